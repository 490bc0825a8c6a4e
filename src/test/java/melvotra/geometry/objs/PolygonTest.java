/*
 * Checks that a square polygon with a hole treats the hole as outside, for both box tests and
 * picks. HOLED spans 0 to 4 in x and y with a hole from 1 to 3, and small cubes around chosen
 * points serve as search regions. Picks shoot a ray straight down from z = 5 to z = -5, which
 * crosses the polygon's plane at the chosen point, and gather every reported hit.
 */
package melvotra.geometry.objs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.util.TaskProgress;

class PolygonTest
{
    static Point3d p(double x, double y) { return new Point3d(x, y, 0); }
    
    // A 4x4 square in z = 0 with a 2x2 hole in its middle.
    static final Polygon HOLED = new Polygon(new Point3d[] {p(0, 0), p(4, 0), p(4, 4), p(0, 4)},
            new Point3d[] {p(1, 1), p(1, 3), p(3, 3), p(3, 1)});
    
    /** A cube of half size 0.25 around (x, y, 0): it touches no edge of HOLED. */
    static ConvexHull cube(double x, double y)
    {
        // The planes pair up to bound x to x ± 0.25, y to y ± 0.25 and z to ± 0.25; cube(1, 2)
        // spans x 0.75 to 1.25 and y 1.75 to 2.25.
        return new ConvexHull(new Vector4d(1, 0, 0, -x - 0.25), new Vector4d(-1, 0, 0, x - 0.25),
                new Vector4d(0, 1, 0, -y - 0.25), new Vector4d(0, -1, 0, y - 0.25),
                new Vector4d(0, 0, 1, -0.25), new Vector4d(0, 0, -1, -0.25));
    }
    
    static List<Point3d> pick(double x, double y)
    {
        List<Point3d> hits = new ArrayList<>();
        // The collector records every hit point, finite or infinite, and reports no progress.
        HOLED.pickPoints(new IIsectCollector()
        {
            public void add(Object gen, Point3d pt, GeomType type, IPrimitive prim) { hits.add(pt); }
            public void addInfinite(Object gen, Point3d pt, GeomType type, IPrimitive prim) { hits.add(pt); }
            public TaskProgress getProgress() { return null; }
        }, null, null, new Point3d(x, y, 5), new Point3d(x, y, -5), new Vector3d(0, 0, -1), b -> Containment.PARTLY);
        return hits;
    }
    
    @Test
    void holesAreOutside()
    {
        // A region that meets no edge reaches the polygon only when it lies in its body.
        assertTrue(HOLED.intersectsBox(null, null, cube(0.5, 0.5)));
        // cube(2, 2) spans 1.75 to 2.25 on both axes, wholly inside the hole.
        assertFalse(HOLED.intersectsBox(null, null, cube(2, 2)));
        // cube(6, 2) lies past the square's edge at x = 4.
        assertFalse(HOLED.intersectsBox(null, null, cube(6, 2)));
        // cube(1, 2) straddles the hole's edge at x = 1, so its part from 0.75 to 1 lies in the
        // body.
        assertTrue(HOLED.intersectsBox(null, null, cube(1, 2)));
        
        // At (0.5, 0.5) the ray meets the body once, at that point in z = 0.
        assertEquals(List.of(p(0.5, 0.5)), pick(0.5, 0.5));
        // (2, 2) is the centre of the hole, so no hit.
        assertEquals(List.of(), pick(2, 2));
        // (5, 2) lies outside the square.
        assertEquals(List.of(), pick(5, 2));
    }
}
