package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A face bounded by loops of points: loop 0 is the outer boundary, the rest are holes.
 */
public interface IPolygon extends IFace
{
    /**
     * A new unit vector; ccw false gives it flipped.
     */
    Vector3d getNormal(boolean ccw);
    
    int getNumLoops();
    
    int getNumPoints(int loop);
    
    Point3d getPoint(int loop, int i);
}
