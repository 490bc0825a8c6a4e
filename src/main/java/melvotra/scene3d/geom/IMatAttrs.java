/*
 * Defines the material property keys and accessors that look values up by channel. Each key has a
 * default value plus a loader and saver for TeciProps. Texture, color and fade are looked up per
 * MatChannel by switching to the matching key; channels without such a key get a fixed fallback.
 * load reads every key in ALL from a TeciProps into a MatAttrs, and save writes each value back
 * through that key's saver. Image references are converted in both directions through functions
 * the caller supplies.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import melvotra.image.IImage;
import melvotra.util.IPropertySet;
import melvotra.util.TeciProps;

/**
 * Set of material properties.
 */
public interface IMatAttrs extends IPropertySet
{
    int OPT_ONESIDED = 0x02;
    
    /**
     * The first argument is the key identity handed to Prop; the string names the TeciProps entry.
     * Texture keys default to null.
     */
    MatProp<Texture> BUMP = MatUtil.newTexProp(0x00, "bump.tex");
    MatProp<Double> BUMP_SCALE = MatUtil.newProp(0x01, "bump.scale", 1.0d);
    MatProp<Color> AMBIENT_COLOR = MatUtil.newColorProp(0x02, "ambient.color", new Color(0.2f, 0.2f, 0.2f));
    MatProp<Texture> AMBIENT_TEXTURE = MatUtil.newTexProp(0x03, "ambient.tex");
    MatProp<Double> AMBIENT_FADE = MatUtil.newProp(0x04, "ambient.fade", 1.0d);
    
    MatProp<Color> DIFFUSE_COLOR = MatUtil.newColorProp(0x05, "diffuse.color", Color.WHITE);
    MatProp<Texture> DIFFUSE_TEXTURE = MatUtil.newTexProp(0x06, "diffuse.tex");
    MatProp<Double> DIFFUSE_FADE = MatUtil.newProp(0x07, "diffuse.fade", 1.0d);
    MatProp<Color> EMISSIVE_COLOR = MatUtil.newColorProp(0x08, "emissive.color", Color.BLACK);
    MatProp<Texture> EMISSIVE_TEXTURE = MatUtil.newTexProp(0x09, "emissive.tex");
    MatProp<Double> EMISSIVE_FADE = MatUtil.newProp(0x0A, "emissive.fade", 1.0d);
    MatProp<Texture> NORMAL = MatUtil.newTexProp(0x0B, "normal.tex");
    MatProp<Color> OPACITY_COLOR = MatUtil.newColorProp(0x0C, "opacity.color", Color.WHITE);
    MatProp<Texture> OPACITY_TEXTURE = MatUtil.newTexProp(0x0D, "opacity.tex");
    MatProp<Double> OPACITY_FADE = MatUtil.newProp(0x0E, "opacity.fade", 1.0d);
    MatProp<Color> REFLECTION_COLOR = MatUtil.newColorProp(0x0F, "reflection.color", Color.BLACK);
    MatProp<Texture> REFLECTION_TEXTURE = MatUtil.newTexProp(0x10, "reflection.tex");
    MatProp<Double> REFLECTION_FADE = MatUtil.newProp(0x11, "reflection.fade", 1.0d);
    MatProp<Color> SPECULAR_COLOR = MatUtil.newColorProp(0x12, "specular.color", Color.BLACK);
    MatProp<Texture> SPECULAR_TEXTURE = MatUtil.newTexProp(0x13, "specular.tex");
    MatProp<Double> SPECULAR_FADE = MatUtil.newProp(0x14, "specular.fade", 1.0d);
    MatProp<Double> SHININESS = MatUtil.newProp(0x15, "shininess", 0.0d);
    /**
     * Default 0, so no option bits are set.
     */
    MatProp<Integer> OPTIONS = MatUtil.newProp(0x16, "options", 0x00000000);
    
    /**
     * Lists all 23 declared keys; this order is the order in which load, save and
     * MatUtil.makeImagesHashable visit them.
     */
    public static final List<MatProp<?>> ALL = Arrays.asList(
            BUMP, BUMP_SCALE,
            AMBIENT_COLOR, AMBIENT_TEXTURE, AMBIENT_FADE,
            DIFFUSE_COLOR, DIFFUSE_TEXTURE, DIFFUSE_FADE,
            EMISSIVE_COLOR, EMISSIVE_TEXTURE, EMISSIVE_FADE,
            NORMAL,
            OPACITY_COLOR, OPACITY_TEXTURE, OPACITY_FADE,
            REFLECTION_COLOR, REFLECTION_TEXTURE, REFLECTION_FADE,
            SPECULAR_COLOR, SPECULAR_TEXTURE, SPECULAR_FADE,
            SHININESS,
            OPTIONS
            );
    
    /**
     * Gets texture for the given channel.
     */
    default Texture getTexture(final MatChannel channel) {
        // BUMP and NORMAL have only a texture key, which is returned directly; unmatched channels
        // yield null.
        switch (channel) {
            case AMBIENT:
                return get(AMBIENT_TEXTURE);
            case BUMP:
                return get(BUMP);
            case DIFFUSE:
                return get(DIFFUSE_TEXTURE);
            case EMISSIVE:
                return get(EMISSIVE_TEXTURE);
            case NORMAL:
                return get(NORMAL);
            case OPACITY:
                return get(OPACITY_TEXTURE);
            case REFLECTION:
                return get(REFLECTION_TEXTURE);
            case SPECULAR:
                return get(SPECULAR_TEXTURE);
            default:
                return null;
        }
    }
    
    /**
     * Gets color for the given channel.
     */
    default Color getColor(MatChannel channel) {
        // BUMP and NORMAL have no color, so MatUtil.isSupported decides those channels on their
        // texture alone.
        switch (channel) {
            case AMBIENT:
                return get(AMBIENT_COLOR);
            case BUMP:
                return null;
            case DIFFUSE:
                return get(DIFFUSE_COLOR);
            case EMISSIVE:
                return get(EMISSIVE_COLOR);
            case NORMAL:
                return null;
            case OPACITY:
                return get(OPACITY_COLOR);
            case REFLECTION:
                return get(REFLECTION_COLOR);
            case SPECULAR:
                return get(SPECULAR_COLOR);
            default:
                return null;
        }
    }
    
    /**
     * Gets fade for the given channel.
     */
    default double getFade(final MatChannel channel) {
        // Channels without a fade key return 1.0, the same value the fade keys default to.
        switch (channel) {
            case AMBIENT:
                return get(AMBIENT_FADE);
            case BUMP:
                return 1.0d;
            case DIFFUSE:
                return get(DIFFUSE_FADE);
            case EMISSIVE:
                return get(EMISSIVE_FADE);
            case NORMAL:
                return 1.0d;
            case OPACITY:
                return get(OPACITY_FADE);
            case REFLECTION:
                return get(REFLECTION_FADE);
            case SPECULAR:
                return get(SPECULAR_FADE);
            default:
                return 1.0d;
        }
    }
    
    /**
     * Returns the raw OPTIONS bits, which are 0 by default.
     */
    default int getOptions() {
        return get(OPTIONS);
    }

    /**
     * A material property with its loader and saver for {@link TeciProps}.
     */
    static class MatProp<T> extends Prop<T>
    {
        /**
         * Writes a value into TeciProps, turning images into resource names with the function
         * given.
         */
        public final TriConsumer<TeciProps,Function<IImage,String>,T> xmlSaver;
        /**
         * Reads a value back, resolving resource names to images.
         */
        public final BiFunction<TeciProps,Function<String,IImage>,T> xmlLoader;
        
        public MatProp(Object key, T defVal,
                TriConsumer<TeciProps,Function<IImage,String>,T> xmlSaver,
                BiFunction<TeciProps,Function<String,IImage>,T> xmlLoader) {
            super(key, defVal);
            this.xmlSaver = xmlSaver;
            this.xmlLoader = xmlLoader;
        }
        
        public T load(TeciProps props,Function<String,IImage>imageLoader) {
            return xmlLoader.apply(props,imageLoader);
        }
        
        public void save(TeciProps props,Function<IImage,String>imageSaver, T value) {
            xmlSaver.accept(props,imageSaver,value);
        }
    }
    
    /**
     * Three-argument counterpart of BiConsumer, needed because a saver takes the output, the image
     * saver and the value.
     */
    static interface TriConsumer<T1,T2,T3> {
        public void accept(T1 t1, T2 t2, T3 t3);
    }

    /**
     * Builds alternating key and value entries in ALL order, the layout MatAttrs receives; every
     * key is present, even when its loader returns the default or null.
     */
    public static IMatAttrs load(TeciProps props, Function<String,IImage>imageLoader) {
        List<Object> cfg = new ArrayList<>();
        for (MatProp<?> prop : ALL) {
            cfg.add(prop);
            cfg.add(prop.load(props, imageLoader));
        }
        return new MatAttrs(cfg);
    }

    @SuppressWarnings({"rawtypes","unchecked"})
    public default void save(TeciProps props, Function<IImage,String>imageSaver) {
        for (MatProp prop : ALL) {
            prop.save(props, imageSaver, this.get(prop));
        }
    }

    /**
     * Collects the UV set names of the textures in use.
     */
    public default Set<String> getUVSets() {
        return MatUtil.getUVSets(this);
    }
}
