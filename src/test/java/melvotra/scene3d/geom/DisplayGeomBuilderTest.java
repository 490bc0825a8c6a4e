/*
 * Exercises per-primitive element tables (UV sets and crease flags) and how they line up with
 * geometry. ElementsBuilder takes runs of primitives and pads missing UV sets with NO_UV and
 * missing creases with ALL_CREASE. When nothing varies, finish hands back shared sources. merge
 * concatenates Reps so element i matches flattened primitive i. DisplayGeomBuilder collects
 * geometry with props and elements and drops empty geometry, and Rep.toDisplay wraps a Rep as a
 * DisplayGeom.
 */
package melvotra.scene3d.geom;

import static melvotra.geometry.objs.elem.Elements.*;
import static melvotra.scene3d.geom.DisplayGeomBuilder.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Polygon;
import melvotra.geometry.objs.elem.ElementFlattened;
import melvotra.geometry.objs.elem.ElementUniform;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.util.IPropertySet;

class DisplayGeomBuilderTest
{
    /**
     * Ignores its arguments; tests only check that this exact object is passed through.
     */
    static final IPropsSrc P = (s, c) -> new FlattenedProps();
    /**
     * Yields the same Point2d for every primitive.
     */
    static final IElemSource<Point2d> UV1 = new ElementUniform<>(new Point2d(1, 2));

    /**
     * One triangle at height z, so calls with different z give distinct geometries whose order can
     * be checked.
     */
    static IGeom sq(double z)
    {
        return new Polygon(new Point3d[] {new Point3d(0, 0, z), new Point3d(1, 0, z), new Point3d(1, 1, z)});
    }

    /**
     * Samples the source for primitives 0 to n-1 so whole sequences compare with
     * assertArrayEquals.
     */
    static Object[] arr(IElemSource<?> s, int n)
    {
        return IntStream.range(0, n).mapToObj(s::getPrimSource).toArray();
    }

    @Test
    void elementsBuilderPadsUVSets()
    {
        ElementsBuilder b = new ElementsBuilder();
        // Primitives 0-1 carry nothing, primitive 2 carries UV "x" and NO_CREASE, and primitives
        // 3-4 take entries 1 and 2 of c (NO_CREASE, ALL_CREASE).
        b.add(NONE, 2);
        b.add(newElements("x", UV1, CREASE, NO_CREASE), 1);
        IElemSource<Boolean> c = new ElementFlattened<>(new IElemSource[] {ALL_CREASE, NO_CREASE, ALL_CREASE});
        b.addRange(newElements(CREASE, c), 1, 2);
        IPropertySet e = b.finish();
        // UV "x" is NO_UV everywhere except primitive 2, while unset creases default to
        // ALL_CREASE.
        assertArrayEquals(new Object[] {NO_UV, NO_UV, UV1, NO_UV, NO_UV}, arr(e.get(UV).get("x"), 5));
        assertArrayEquals(new Object[] {ALL_CREASE, ALL_CREASE, NO_CREASE, NO_CREASE, ALL_CREASE}, arr(e.get(CREASE), 5));
        ElementsBuilder u = new ElementsBuilder();
        // A single run covering every primitive finishes as the very sources passed in, not a
        // flattened copy.
        u.add(CREASE, NO_CREASE, 3);
        u.addUV("x", UV1, 3);
        e = u.finish();
        assertSame(NO_CREASE, e.get(CREASE));
        assertSame(UV1, e.get(UV).get("x"));
    }

    @Test
    void defaultElementsFinishAsNone()
    {
        // An empty builder, or one given only empty element sets, finishes as the shared NONE.
        assertSame(NONE, new ElementsBuilder().finish());
        ElementsBuilder b = new ElementsBuilder();
        b.add(NONE, 2);
        b.addRange(NONE, 0, 1);
        assertSame(NONE, b.finish());
    }

    @Test
    void mergeLinesUpGeometryAndElements()
    {
        IGeom g0 = sq(0), g1 = sq(1), g2 = sq(2);
        // EMPTY_REP adds no primitives, so UV1 covers only g0, and g1 and g2 get NO_UV; g0 had no
        // crease, so it gets ALL_CREASE.
        Rep m = merge(List.of(new Rep(g0, newElements("x", UV1), P), EMPTY_REP,
                new Rep(GeomUtil.group(List.of(g1, g2)), newElements(CREASE, NO_CREASE), P)));
        assertEquals(List.of(g0, g1, g2), GeomUtil.flatten(m.geom));
        assertArrayEquals(new Object[] {UV1, NO_UV, NO_UV}, arr(m.elements.get(UV).get("x"), 3));
        assertArrayEquals(new Object[] {ALL_CREASE, NO_CREASE, NO_CREASE}, arr(m.elements.get(CREASE), 3));
    }

    @Test
    void mergeSharesEmptyAndSingleReps()
    {
        Rep a = new Rep(sq(0), NONE, P);
        // No reps, or only empty ones, give the shared EMPTY_REP; one non-empty rep among empties
        // comes back as itself.
        assertSame(EMPTY_REP, merge(List.of()));
        assertSame(EMPTY_REP, merge(List.of(EMPTY_REP, EMPTY_REP)));
        assertSame(a, merge(List.of(a)));
        assertSame(a, merge(List.of(EMPTY_REP, a, EMPTY_REP)));
    }

    @Test
    void builderDropsEmptyGeometry()
    {
        DisplayGeomBuilder b = new DisplayGeomBuilder();
        // Both geometries have no primitives, so they are dropped with their elements and UV set
        // "y" never reaches the result.
        b.add(EmptyGeom.INSTANCE, P, newElements("y", UV1));
        b.add(new GeomGroup(List.of()), P, newElements("y", UV1));
        assertSame(EMPTY_REP, b.finish());
        IGeom g = sq(0);
        b.add(g, P, newElements("x", UV1));
        // A lone geometry is returned as the same object rather than wrapped in a group.
        Rep r = b.finish();
        assertSame(g, r.geom);
        assertEquals(Set.of("x"), r.elements.get(UV).keySet());
    }

    @Test
    void repToDisplay()
    {
        IGeom g = sq(0);
        IPropertySet e = newElements(CREASE, NO_CREASE);
        DisplayGeom d = new Rep(g, e, P).toDisplay();
        assertSame(g, d.node.getGeom());
        assertSame(e, d.node.getElements());
        assertSame(P, d.props);
        // An empty Rep, or one whose geometry is empty, maps to the shared DisplayGeom.EMPTY even
        // when it has elements.
        assertSame(DisplayGeom.EMPTY, EMPTY_REP.toDisplay());
        assertSame(DisplayGeom.EMPTY, new Rep(EmptyGeom.INSTANCE, e, P).toDisplay());
    }
}
