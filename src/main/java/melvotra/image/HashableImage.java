/*
 * Passes width and pixels through to a wrapped image and defines equality by content: two wrappers
 * are equal when their widths match and their pixel arrays hold the same values, and the hash
 * combines the width with the array hash so equal wrappers hash alike. Each comparison or hash
 * reads the pixels again and walks all of them.
 */
package melvotra.image;

import java.util.Arrays;

/**
 * Wraps an image so that it equals any other wrapped image with the same pixels.
 */
public class HashableImage implements IImage
{
    private final IImage d_image;
    
    public HashableImage(IImage image)
    {
        d_image = image;
    }
    
    @Override
    public int getWidth()
    {
        return d_image.getWidth();
    }
    
    @Override
    public int[] getPixels()
    {
        return d_image.getPixels();
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Only another wrapper can be equal; a bare IImage with the same pixels is not.
        if(!(o instanceof HashableImage)) return false;
        
        HashableImage other = (HashableImage)o;
        return getWidth() == other.getWidth() && Arrays.equals(getPixels(), other.getPixels());
    }
    
    @Override
    public int hashCode()
    {
        return 31 * getWidth() + Arrays.hashCode(getPixels());
    }
}
