package melvotra.geometry.objs;

import javax.vecmath.Point3d;

public class PolyUtil
{
    /**
     * Points of all loops.
     */
    public static int getNumVerts(IPolygon poly)
    {
        int count = 0;
        for(int l = 0; l < poly.getNumLoops(); l++) count += poly.getNumPoints(l);
        return count;
    }
    
    /**
     * The points of all loops in order. With copy false they are the polygon's own.
     */
    public static Point3d[] getAllVerts(IPolygon poly, boolean copy)
    {
        Point3d[] verts = new Point3d[getNumVerts(poly)];
        int i = 0;
        
        for(int l = 0; l < poly.getNumLoops(); l++)
        {
            for(int p = 0; p < poly.getNumPoints(l); p++)
            {
                Point3d point = poly.getPoint(l, p);
                verts[i++] = copy ? new Point3d(point) : point;
            }
        }
        
        return verts;
    }
}
