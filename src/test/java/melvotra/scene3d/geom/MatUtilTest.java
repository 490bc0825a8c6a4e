/*
 * Tests material attributes built from key/value pairs and the MatUtil helpers around them. It
 * covers per-channel queries for texture, colour, fade and options, and which channels count as
 * supported. It checks a save/load round trip through TeciProps, with images named and found
 * through callbacks. It also checks the ordering of UV-set names and making textures with equal
 * pixels compare equal.
 */
package melvotra.scene3d.geom;

import static melvotra.scene3d.geom.IMatAttrs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import melvotra.image.IImage;
import melvotra.util.Pair;
import melvotra.util.TeciProps;

class MatUtilTest
{
    /**
     * A one-pixel-wide image over the given ints; each call is a new object, even for equal
     * pixels.
     */
    static IImage img(int... px)
    {
        return new IImage()
        {
            public int getWidth()
            {
                return 1;
            }

            public int[] getPixels()
            {
                return px;
            }
        };
    }

    /**
     * Arguments alternate key and value.
     */
    static IMatAttrs mat(Object... cfg)
    {
        return new MatAttrs(cfg);
    }

    @Test
    void channelQueries()
    {
        Texture t = Texture.repeated(img(1), "u");
        IMatAttrs m = mat(DIFFUSE_TEXTURE, t, DIFFUSE_FADE, 0.5, OPTIONS, OPT_ONESIDED, SPECULAR_COLOR, Color.RED);
        assertSame(t, m.getTexture(MatChannel.DIFFUSE));
        assertEquals(Color.RED, m.getColor(MatChannel.SPECULAR));
        assertEquals(0.5, m.getFade(MatChannel.DIFFUSE));
        assertEquals(OPT_ONESIDED, m.getOptions());
        // A diffuse channel with a texture and no colour set reports WHITE paired with that
        // texture.
        Pair<Color, Texture> c = MatUtil.getChannel(m, MatChannel.DIFFUSE);
        assertEquals(Color.WHITE, c.v1);
        assertSame(t, c.v2);
        assertTrue(MatUtil.isSupported(m, MatChannel.AMBIENT));
    }

    @Test
    void bumpAndNormalNeedTexture()
    {
        // An empty material lists these six channels in this order; NORMAL and BUMP are absent.
        assertEquals(List.of(MatChannel.AMBIENT, MatChannel.DIFFUSE, MatChannel.EMISSIVE, MatChannel.OPACITY,
                MatChannel.REFLECTION, MatChannel.SPECULAR), List.of(MatUtil.getSupportedChannels(mat())));
        // A normal texture adds NORMAL, BUMP stays unsupported while unset, and an unset normal
        // fade reads as 1.0.
        IMatAttrs m = mat(NORMAL, Texture.repeated(img(1), "u"));
        assertTrue(List.of(MatUtil.getSupportedChannels(m)).contains(MatChannel.NORMAL));
        assertFalse(MatUtil.isSupported(m, MatChannel.BUMP));
        assertEquals(1.0, m.getFade(MatChannel.NORMAL));
    }

    @Test
    void saveAndLoad()
    {
        IImage i = img(1, 2);
        IMatAttrs m = mat(DIFFUSE_TEXTURE, Texture.repeated(i, "u"), SPECULAR_COLOR, new Color(10, 20, 30, 200), SHININESS, 0.5);
        TeciProps t = new TeciProps();
        // The namer names only image i, and the loader maps that name back to i, so the material,
        // including the colour's alpha of 200, comes back equal.
        m.save(t, x -> x == i ? "a.png" : null);
        IMatAttrs back = IMatAttrs.load(t, n -> n.equals("a.png") ? i : null);
        assertEquals(m, back);
        assertEquals(200, back.getColor(MatChannel.SPECULAR).getAlpha());
    }

    @Test
    void noImageNameSavesNothing()
    {
        IImage i = img(1);
        TeciProps t = new TeciProps();
        // The namer names only a null image, so the diffuse texture gets no name and writes no UV
        // set; loading then yields a material equal to an empty one, though the loader answers
        // every name.
        mat(DIFFUSE_TEXTURE, Texture.repeated(i, "u"), AMBIENT_TEXTURE, Texture.repeated(null, "v"))
                .save(t, x -> x == null ? "n" : null);
        assertNull(t.get(new TeciProps.Prop<>("diffuse.tex.uvSet", String.class)));
        assertEquals(mat(), IMatAttrs.load(t, n -> i));
    }

    @Test
    void uvSetsInChannelOrderOnce()
    {
        IImage i = img(1);
        IMatAttrs m = mat(SPECULAR_TEXTURE, Texture.repeated(i, "s"), DIFFUSE_TEXTURE, Texture.repeated(i, "d"),
                AMBIENT_TEXTURE, Texture.repeated(i, "s"), BUMP, Texture.repeated(i, "b"));
        // The pairs give s, d, s, b, but the set holds s, b, d: each name once, ordered by channel
        // rather than by argument order.
        assertEquals(List.of("s", "b", "d"), new ArrayList<>(m.getUVSets()));
    }

    @Test
    void equalPixelsMakeEqualMaterials()
    {
        IMatAttrs a = mat(DIFFUSE_TEXTURE, Texture.repeated(img(1, 2), "u"));
        IMatAttrs b = mat(DIFFUSE_TEXTURE, Texture.repeated(img(1, 2), "u"));
        // Distinct images with equal pixels make unequal materials until makeImagesHashable; it
        // then returns an already-hashable texture as is and a textureless material unchanged.
        assertNotEquals(a, b);
        IMatAttrs ha = MatUtil.makeImagesHashable(a), hb = MatUtil.makeImagesHashable(b);
        assertEquals(ha, hb);
        assertEquals(ha.hashCode(), hb.hashCode());
        Texture t = ha.get(DIFFUSE_TEXTURE);
        assertSame(t, MatUtil.makeImageHashable(t));
        IMatAttrs plain = mat(SHININESS, 0.5);
        assertSame(plain, MatUtil.makeImagesHashable(plain));
    }
}
