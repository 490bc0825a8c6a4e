/*
 * Stores its loops as given, without copying, and derives everything else from them on demand. The
 * normal comes from Newell's method on the outer loop, the bounding box is rebuilt for each query,
 * and containment uses an even-odd test over all loops so that points in holes count as outside.
 * Picking intersects the segment with the plane through the first outer point and then applies the
 * containment test. A region test first checks each loop edge against the hull, and only if none
 * meets it does it clip a rectangle in the polygon's plane. A transform yields a new polygon and
 * leaves this one unchanged.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * A planar polygon: the first loop is its outer boundary, the others are holes. One face.
 */
public class Polygon implements IPolygon
{
    private final Point3d[][] d_loops;
    
    public Polygon(Point3d[]... loops)
    {
        d_loops = loops;
    }
    
    /**
     * A polygon with no area faces +Z.
     */
    @Override
    public Vector3d getNormal(boolean ccw)
    {
        // Only the outer loop determines the normal; hole points are ignored here.
        Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(d_loops[0]), ccw);
        return n != null ? n : new Vector3d(GeomConstants.VEC3D_ZPOS);
    }
    
    @Override
    public int getNumLoops()
    {
        return d_loops.length;
    }
    
    @Override
    public int getNumPoints(int loop)
    {
        return d_loops[loop].length;
    }
    
    @Override
    public Point3d getPoint(int loop, int i)
    {
        return d_loops[loop][i];
    }
    
    @Override
    public void getBoundingBox(AABox box)
    {
        for(Point3d[] loop : d_loops)
        {
            for(Point3d p : loop) box.add(p);
        }
    }
    
    private AABox getBox()
    {
        AABox box = new AABox();
        getBoundingBox(box);
        return box;
    }
    
    @Override
    public int getNumPrims(int typeBits)
    {
        // Bit 1 selects faces, and a polygon counts as one face with no edges or points, so 7
        // gives 1 and 6 gives 0.
        return (typeBits & 1) != 0 ? 1 : 0;
    }
    
    @Override
    public Polygon transform(TransformInfo xform)
    {
        if(xform.isIdentity()) return this;
        
        Point3d[][] loops = new Point3d[d_loops.length][];
        for(int l = 0; l < loops.length; l++)
        {
            loops[l] = new Point3d[d_loops[l].length];
            for(int i = 0; i < loops[l].length; i++) loops[l][i] = Util3D.xform(xform.getMatrix(), d_loops[l][i]);
        }
        
        return new Polygon(loops);
    }
    
    @Override
    public boolean intersectsBox(Object gen, IIsectFilter isf, ConvexHull hull)
    {
        for(Point3d[] loop : d_loops)
        {
            for(int i = 0; i < loop.length; i++)
            {
                if(hull.intersectsSegment(loop[i], loop[(i + 1) % loop.length])) return true;
            }
        }
        
        // No edge reaches the hull, so the hull's section of this plane lies either wholly inside
        // the polygon or wholly outside it.
        List<Point3d> section = hull.clip(getPlaneRect());
        // The section lies in this polygon's plane, so any of its points suits contains. An empty
        // section means the hull misses the plane rectangle.
        return !section.isEmpty() && contains(section.get(0));
    }
    
    /**
     * The rectangle in this polygon's plane that bounds its outer loop.
     */
    private List<Point3d> getPlaneRect()
    {
        Vector3d n = getNormal(true);
        Vector3d u = new Vector3d();
        // Crossing with X, or with Y when n lies nearly along X, keeps u away from zero length; u
        // and v then span the plane.
        u.cross(n, Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0));
        u.normalize();
        Vector3d v = new Vector3d();
        v.cross(n, u);
        
        double[] range = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for(Point3d p : d_loops[0])
        {
            Vector3d pv = new Vector3d(p);
            range[0] = Math.min(range[0], u.dot(pv));
            range[1] = Math.max(range[1], u.dot(pv));
            range[2] = Math.min(range[2], v.dot(pv));
            range[3] = Math.max(range[3], v.dot(pv));
        }
        
        List<Point3d> rect = new ArrayList<>();
        // The index pairs pick (min u, min v), (max u, min v), (max u, max v) and (min u, max v),
        // which form the closed convex quad that clip requires.
        for(int[] c : new int[][] {{0, 2}, {1, 2}, {1, 3}, {0, 3}})
        {
            Vector3d corner = new Vector3d(n);
            // Starting from n scaled by the plane offset n·p0 puts the corner on the plane, for
            // example (0, 0, 10) for normal +Z at z = 10; u and v then add the in-plane extents.
            corner.scale(n.dot(new Vector3d(d_loops[0][0])));
            corner.scaleAdd(range[c[0]], u, corner);
            corner.scaleAdd(range[c[1]], v, corner);
            rect.add(new Point3d(corner));
        }
        
        return rect;
    }
    
    /**
     * Even-odd test over all loops of a point in this polygon's plane, projected along the
     * normal's largest axis.
     */
    private boolean contains(Point3d p)
    {
        Vector3d n = getNormal(true);
        n.absolute();
        // Dropping the largest normal axis avoids projecting onto a plane the polygon stands
        // edge-on to; ties go to x, then y.
        int drop = (n.x >= n.y && n.x >= n.z) ? 0 : (n.y >= n.z ? 1 : 2);
        int ax = (drop + 1) % 3, ay = (drop + 2) % 3;
        
        double[] q = new double[3], a = new double[3], b = new double[3];
        p.get(q);
        boolean inside = false;
        
        for(Point3d[] loop : d_loops)
        {
            for(int i = 0, j = loop.length - 1; i < loop.length; j = i++)
            {
                loop[i].get(a);
                loop[j].get(b);
                
                // An edge counts when it straddles q's second coordinate and crosses that line
                // beyond q on the first. The strict > on both ends counts a vertex at q's height
                // once, and the straddle ensures that b[ay] differs from a[ay], so the division is
                // never by zero.
                if((a[ay] > q[ay]) != (b[ay] > q[ay]) && q[ax] < (b[ax] - a[ax]) * (q[ay] - a[ay]) / (b[ay] - a[ay]) + a[ax])
                {
                    inside = !inside;
                }
            }
        }
        
        return inside;
    }
    
    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter isecFilter, Object gen, Point3d l1, Point3d l2, Vector3d dir, ITest<AABox> pathTester)
    {
        if(pathTester.test(getBox()) == Containment.OUTSIDE) return;
        
        Vector3d n = getNormal(true);
        Vector3d seg = new Vector3d();
        seg.sub(l2, l1);
        double denom = n.dot(seg);
        // A segment parallel to the plane does not cross it.
        if(denom == 0) return;
        
        Vector3d toPlane = new Vector3d();
        toPlane.sub(d_loops[0][0], l1);
        double t = n.dot(toPlane) / denom;
        // t runs from 0 at l1 to 1 at l2. For example, plane z = 10 with l1 at z = 20 and l2 at z
        // = 0 gives t = 0.5.
        if(t < 0 || t > 1) return;
        
        Point3d pt = new Point3d();
        pt.scaleAdd(t, seg, l1);
        if(contains(pt)) isects.add(gen, pt, GeomType.FACE, this);
    }
    
    @Override
    public IDOF getDOF()
    {
        return IDOF.SURFACE;
    }
    
    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
    {
        Containment c = test.test(getBox());
        // Only the bounding box is tested, so a box the test finds PARTLY marks this polygon
        // PARTLY even when its area misses.
        if(c != Containment.OUTSIDE) result.mark(this, c);
    }
    
    @Override
    public void getAll(IResult<? super IPrimitive> result)
    {
        result.mark(this, Containment.INSIDE);
    }
    
    static final long serialVersionUID = 1L;
}
