package melvotra.geometry;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Util3D
{
    public static Point3d xform(Matrix4d m, Point3d p)
    {
        Point3d result = new Point3d();
        m.transform(p, result);
        return result;
    }
    
    /**
     * Directions take no translation.
     */
    public static Vector3d xform(Matrix4d m, Vector3d v)
    {
        Vector3d result = new Vector3d();
        m.transform(v, result);
        return result;
    }
    
    /**
     * Normalizes only a vector longer than minLength, so a zero vector stays zero rather than NaN.
     */
    public static void safeNormalize(Vector3d v, double minLength)
    {
        if(v.length() > minLength) v.normalize();
    }
    
    /**
     * Unit normal by Newell's method: points in counter-clockwise order, seen from the side the
     * normal points to, give it as is; clockwise callers pass ccw false and get it flipped. Null for
     * a polygon with no area.
     */
    public static Vector3d simplePolygonNormal(List<Point3d> points, boolean ccw)
    {
        Vector3d n = new Vector3d();
        
        for(int i = 0; i < points.size(); i++)
        {
            Point3d a = points.get(i);
            Point3d b = points.get((i + 1) % points.size());
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        
        if(n.length() == 0) return null;
        
        n.normalize();
        if(!ccw) n.negate();
        return n;
    }
}
