package melvotra.image;

/**
 * An image as loaders return it: its width and its ARGB pixels, row by row.
 */
public interface IImage
{
    int getWidth();
    
    int[] getPixels();
}
