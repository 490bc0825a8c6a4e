package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

/**
 * A convex region: the points p where a*p.x + b*p.y + c*p.z + d <= 0 for every plane (a, b, c, d).
 */
public class ConvexHull
{
    private final Vector4d[] d_planes;
    
    public ConvexHull(Vector4d... planes)
    {
        d_planes = planes;
    }
    
    /**
     * The region mapped by m, which must be invertible: each plane goes through the transposed
     * inverse.
     */
    public ConvexHull transform(Matrix4d m)
    {
        Matrix4d planeXform = new Matrix4d(m);
        planeXform.invert();
        planeXform.transpose();
        
        Vector4d[] planes = new Vector4d[d_planes.length];
        for(int i = 0; i < planes.length; i++)
        {
            planes[i] = new Vector4d();
            planeXform.transform(d_planes[i], planes[i]);
        }
        
        return new ConvexHull(planes);
    }
    
    private static double eval(Vector4d plane, Point3d p)
    {
        return plane.x * p.x + plane.y * p.y + plane.z * p.z + plane.w;
    }
    
    /**
     * True when any part of the segment a-b lies in the region.
     */
    public boolean intersectsSegment(Point3d a, Point3d b)
    {
        double t0 = 0, t1 = 1;
        
        for(Vector4d plane : d_planes)
        {
            double da = eval(plane, a);
            double db = eval(plane, b);
            
            if(da > 0 && db > 0) return false;
            // The segment crosses the plane at t; the part on the positive side is cut away.
            if(da > 0) t0 = Math.max(t0, da / (da - db));
            else if(db > 0) t1 = Math.min(t1, da / (da - db));
            
            if(t0 > t1) return false;
        }
        
        return true;
    }
    
    /**
     * The part of a convex polygon that lies in the region; empty when none does.
     */
    public List<Point3d> clip(List<Point3d> polygon)
    {
        List<Point3d> result = polygon;
        
        for(Vector4d plane : d_planes)
        {
            List<Point3d> in = result;
            result = new ArrayList<>();
            
            for(int i = 0; i < in.size(); i++)
            {
                Point3d a = in.get(i);
                Point3d b = in.get((i + 1) % in.size());
                double da = eval(plane, a);
                double db = eval(plane, b);
                
                if(da <= 0) result.add(a);
                if((da <= 0) != (db <= 0))
                {
                    Point3d crossing = new Point3d();
                    crossing.interpolate(a, b, da / (da - db));
                    result.add(crossing);
                }
            }
        }
        
        return result;
    }
}
