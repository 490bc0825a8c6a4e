package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * An axis-aligned box. A new box is empty: min lies above max until a point is added.
 */
public class AABox
{
    public final Point3d min = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    public final Point3d max = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    
    public AABox()
    {
    }
    
    public AABox(AABox box)
    {
        min.set(box.min);
        max.set(box.max);
    }
    
    /**
     * Geometry grows a box only through this method, so a subclass may map each point first.
     */
    public void add(Point3d p)
    {
        min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
        max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
    }
    
    /**
     * Becomes the box of its eight corners mapped by m. An empty box stays empty.
     */
    public void transformEq(Matrix4d m)
    {
        if(min.x > max.x) return;
        
        Point3d lo = new Point3d(min);
        Point3d hi = new Point3d(max);
        min.set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        max.set(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        
        for(int i = 0; i < 8; i++)
        {
            Point3d corner = new Point3d((i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y, (i & 4) == 0 ? lo.z : hi.z);
            add(Util3D.xform(m, corner));
        }
    }
}
