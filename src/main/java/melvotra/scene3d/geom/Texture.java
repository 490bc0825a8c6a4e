package melvotra.scene3d.geom;

import java.util.Objects;

import melvotra.image.IImage;

/**
 * An image laid on a surface through a UV set. Equal when all three values are equal.
 */
public class Texture
{
    public final IImage image;
    public final String uvSet;
    /**
     * Whether the image repeats beyond the unit square of UV space.
     */
    public final boolean repeat;
    
    public Texture(IImage image, String uvSet, boolean repeat) {
        this.image = image;
        this.uvSet = uvSet;
        this.repeat = repeat;
    }
    
    public static Texture repeated(IImage image, String uvSet) {
        return new Texture(image, uvSet, true);
    }
    
    /**
     * The same texture on another image.
     */
    public Texture apply(IImage newImage) {
        return new Texture(newImage, uvSet, repeat);
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Texture)) {
            return false;
        }
        Texture t = (Texture)o;
        return Objects.equals(image, t.image) && Objects.equals(uvSet, t.uvSet) && repeat == t.repeat;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(image, uvSet, repeat);
    }
}
