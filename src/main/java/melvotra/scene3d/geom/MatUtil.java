/*
 * Helpers over IMatAttrs: channel queries, UV set collection, wrapping texture images as
 * HashableImage, and the factories that build the MatProp keys IMatAttrs declares. Each factory
 * pairs a TeciProps entry with a saver lambda and a loader lambda. A texture key stores an image
 * resource name plus a UV set name, a color key stores one packed ARGB integer, and any other key
 * stores its value unchanged.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import melvotra.image.HashableImage;
import melvotra.image.IImage;
import melvotra.util.CollectionUtil;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TeciProps;

public class MatUtil 
{
    /**
     * A channel counts as supported when it yields either a color or a texture.
     */
    public static boolean isSupported(final IMatAttrs mat, final MatChannel channel) {
        return mat.getColor(channel) != null || mat.getTexture(channel) != null;
    }

    /**
     * The result keeps MatChannel declaration order.
     */
    public static MatChannel[] getSupportedChannels(final IMatAttrs mat) {
        List<MatChannel> rep = new ArrayList<>(MatChannel.values().length);
        for (MatChannel chan : MatChannel.values()) {
            if (isSupported(mat, chan)) {
                rep.add(chan);
            }
        }
        return rep.toArray(new MatChannel[rep.size()]);
    }
    
    /**
     * Gets tuple where first value is color, second is texture. If a channel
     * does not supply a color or texture, the corresponding pair value will be null.
     */
    public static Pair<Color, Texture> getChannel(final IMatAttrs mat, final MatChannel mapType) {
        return new Pair<>(mat.getColor(mapType), mat.getTexture(mapType));
    }
    
    /**
     * LinkedHashSet drops repeated UV names and keeps the channel order of first appearance.
     */
    public static Set<String> getUVSets(final IMatAttrs mat) {
        Set<String> rep = new LinkedHashSet<>();
        for (MatChannel channel : MatChannel.values()) {
            Texture texture = mat.getTexture(channel);
            if (texture != null) {
                rep.add(texture.uvSet);
            }
        }
        return rep;
    }
    
    /**
     * Copies every key in ALL into an alternating key and value array with texture images wrapped;
     * when no value is a Texture, the original mat is returned instead.
     */
    public static IMatAttrs makeImagesHashable(IMatAttrs mat) {
        boolean changed = false;
        List<Object> cfg = new ArrayList<>();
        for (IPropertySet.Prop<?> prop : IMatAttrs.ALL) {
            cfg.add(prop);
            Object val = mat.get(prop);
            if (val instanceof Texture) {
                val = makeImageHashable((Texture)val);
                changed = true;
            }
            cfg.add(val);
        }
        if (!changed) {
            return mat;
        } else {
            return new MatAttrs(CollectionUtil.toArray(cfg, Object.class));
        }
    }


    public static Texture makeImageHashable(Texture val) {
        // An image that is already hashable is returned as is, so repeated calls do not wrap it
        // twice.
        if (val.image instanceof HashableImage) {
            return val;
        } else {
            return val.apply(new HashableImage(val.image));
        }
    }


    public static IMatAttrs.MatProp<Texture> newTexProp(Object key, String texName) {
        final TeciProps.Prop<String> pTex = new TeciProps.Prop<>(texName, String.class);
        // The UV set name is stored under the texture name plus ".uvSet", with a fixed default.
        final TeciProps.Prop<String> pUV = new TeciProps.Prop<>(texName + ".uvSet", "teciuv0x193fa");
        return new IMatAttrs.MatProp<Texture>(key, null,
                (out,imageSaver, texVal)->{
                    // Nothing is written when there is no image or the image saver returns null,
                    // so both entries stay absent.
                    if (texVal == null || texVal.image == null) {
                        return;
                    }
                    String resName = imageSaver.apply(texVal.image);
                    if (resName == null) {
                        return;
                    }
                    out.set(pTex, resName);
                    out.set(pUV, texVal.uvSet);
                },
                (in,imageLoader)->{
                    String resName = in.get(pTex);
                    String uvName = in.get(pUV);
                    // A missing or empty resource name, or an image the loader cannot resolve,
                    // loads as null, which is the texture default.
                    if (resName == null || resName.isEmpty()) {
                        return null;
                    }
                    IImage img = imageLoader.apply(resName);
                    if (img == null) {
                        return null;
                    }
                    return Texture.repeated(img, uvName);
                });
    }

    public static IMatAttrs.MatProp<Color> newColorProp(Object key, String argbName, Color defVal) {
        // A color is stored as a single integer entry.
        final TeciProps.Prop<Integer> pARGB = new TeciProps.Prop<>(argbName, Integer.class);
        return new IMatAttrs.MatProp<Color>(key, defVal,
                (out,imageSaver, colorVal)->{
                    // A null color writes nothing, so a later load yields defVal.
                    if (colorVal != null) {
                        out.set(pARGB,  encodeARGB(colorVal));
                    }
                },
                (in,imageLoader)->{
                    // A missing entry falls back to defVal; new Color(int, true) reads alpha from
                    // the top byte, matching what encodeARGB writes.
                    Integer argbVal = in.get(pARGB);
                    if (argbVal == null) {
                        return defVal;
                    } else {
                        return new Color(argbVal, true);
                    }
                });
    }

    /**
     * The default value given also serves as the TeciProps entry's default.
     */
    public static <T> IMatAttrs.MatProp<T> newProp(Object key, String propName, T defVal) {
        return newProp(key,  new TeciProps.Prop<T>(propName, defVal));
    }
    
    public static <T> IMatAttrs.MatProp<T> newProp(Object key, String propName, Class<T> type) {
        return newProp(key,  new TeciProps.Prop<T>(propName, type));
    }
    
    private static <T> IMatAttrs.MatProp<T> newProp(Object key, final TeciProps.Prop<T> prop) {
        // The value passes through unchanged in both directions; the key's default is taken from
        // the TeciProps entry.
        return new IMatAttrs.MatProp<T>(key, prop.defVal,
                (out,imageSaver, value)->{
                    out.set(prop,  value);
                },
                (in,imageLoader)->{
                    return in.get(prop);
                });
    }
    
    private static int encodeARGB(Color color)
    {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        int a = color.getAlpha();

        int rep = 0x00000000;
        rep |= (a<<24) & 0xff000000;
        rep |= (r<<16) & 0x00ff0000;
        rep |= (g<<8)  & 0x0000ff00;
        rep |= (b<<0)  & 0x000000ff;
        
        return rep;
    }
}
