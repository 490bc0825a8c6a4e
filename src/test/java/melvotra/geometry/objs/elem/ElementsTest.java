/*
 * Checks the static helpers that build and reshape element sets: per-primitive UV maps, normals,
 * creases and orientation stored in an IPropertySet. Covers the collapse of all-default sets to
 * the shared NONE, moving the legacy diffuse UV into the UV map, normal and crease generation for
 * grouped polygons and for meshes, combining sources, transforms, subsets, compression and
 * serialization of the shared defaults. The fixtures are small polygons grouped with
 * GeomUtil.group, so a primitive's index is its position in the argument list, and vectors are
 * compared to within 1e-9.
 */
package melvotra.geometry.objs.elem;

import static melvotra.geometry.objs.elem.Elements.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Polygon;
import melvotra.geometry.objs.TransformInfo;
import melvotra.geometry.objs.elem.ElementMesh.Mapping;
import melvotra.geometry.objs.transform.MatrixTransform;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;

@SuppressWarnings("unchecked")
class ElementsTest
{
    /**
     * A property source whose subset returns itself, so any primitive range sliced during
     * generation sees the same empty source.
     */
    static final IPropsSrc NO_PROPS = new IPropsSrc()
    {
        public IPropsSrc subset(int start, int count) { return this; }
    };
    /**
     * About 0.7071, the component of a unit vector at 45 degrees; TILT rises 2 over 2 in x, so its
     * CCW normal is (-R, 0, R).
     */
    static final double R = Math.sqrt(0.5);
    /**
     * Halfway between +Z and (-R, 0, R): they are 45 degrees apart, so half is 22.5 degrees, or
     * PI/8, giving (-sin(PI/8), 0, cos(PI/8)), the smoothed normal on the shared edge x = 4.
     */
    static final Vector3d MID = v(-Math.sin(Math.PI / 8), 0, Math.cos(Math.PI / 8));
    
    static Point3d p(double x, double y, double z) { return new Point3d(x, y, z); }
    
    static Vector3d v(double x, double y, double z) { return new Vector3d(x, y, z); }
    
    // A 4x4 square in z = 0, a right neighbour tilted by 0.3 degrees, one folded up by 45, a hole
    // for the square and a square that fills the hole.
    static final Point3d[] SQ = {p(0, 0, 0), p(4, 0, 0), p(4, 4, 0), p(0, 4, 0)};
    /**
     * Rises 0.02 over 4 in x. The assertions below expect this small tilt to be handled as flat
     * against SQ, with no crease and a single uniform normal.
     */
    static final Point3d[] NEXT = {p(4, 0, 0), p(8, 0, 0.02), p(8, 4, 0.02), p(4, 4, 0)};
    /**
     * Shares SQ's edge from (4, 0, 0) to (4, 4, 0), then climbs to z = 2 at x = 6.
     */
    static final Point3d[] TILT = {p(4, 0, 0), p(6, 0, 2), p(6, 4, 2), p(4, 4, 0)};
    /**
     * Runs clockwise seen from +Z, opposite to SQ, and is only ever used as SQ's inner ring.
     */
    static final Point3d[] HOLE = {p(1, 1, 0), p(1, 3, 0), p(3, 3, 0), p(3, 1, 0)};
    /**
     * The same square as HOLE, wound counter-clockwise like SQ.
     */
    static final Point3d[] FILL = {p(1, 1, 0), p(3, 1, 0), p(3, 3, 0), p(1, 3, 0)};
    
    /**
     * HOLE is matched by identity and becomes SQ with HOLE as its inner ring, an 8-corner
     * primitive: outer corners 0 to 3, hole corners 4 to 7.
     */
    static IGeom geom(Point3d[]... polys)
    {
        List<IGeom> list = new ArrayList<>();
        for(Point3d[] poly : polys) list.add(poly == HOLE ? new Polygon(SQ, HOLE) : new Polygon(poly));
        return GeomUtil.group(list);
    }
    
    static void assertVec(Vector3d expected, Vector3d actual)
    {
        // The epsilon absorbs rounding from sqrt, sin, cos and normalize.
        assertTrue(actual.epsilonEquals(expected, 1e-9), expected + " != " + actual);
    }
    
    /**
     * Expected values are listed flat in corner order, vpp corners to a primitive: with vpp 4,
     * entry 6 is primitive 1, corner 2.
     */
    static <T> void assertCorners(T[] expected, ElementMesh<T> mesh, int vpp)
    {
        for(int i = 0; i < expected.length; i++)
        {
            assertEquals(expected[i], mesh.getPrimVertElement(i / vpp, i % vpp));
        }
    }
    
    /**
     * The 16 values are the matrix rows in order. So MIRROR negates x, and TURN maps (x, y) to
     * (-y, x), a quarter turn about z that takes (1, 0, 0) to (0, 1, 0).
     */
    static TransformInfo xf(double... m) { return new TransformInfo(new MatrixTransform(new Matrix4d(m))); }
    
    /**
     * One element per primitive, under the PER_PRIM mapping.
     */
    static <T> ElementMesh<T> perPrim(T... elems) { return new ElementMesh<>(Mapping.PER_PRIM, elems, 1); }
    
    /**
     * Plain Java serialization to a byte array and back. The result is a new object unless the
     * class swaps in a shared instance on reading.
     */
    static Object roundTrip(Object o) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(o);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
    
    static final TransformInfo MIRROR = xf(-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
    static final TransformInfo TURN = xf(0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
    /**
     * Boxed once so the expected Boolean arrays stay short.
     */
    static final Boolean T = true, F = false;
    /**
     * Two uniform UV sources that are told apart only by identity.
     */
    static final IElemSource<Point2d> UV1 = new ElementUniform<>(new Point2d(1, 2)), UV2 = new ElementUniform<>(new Point2d(3, 4));
    static final IElemSource<Vector3d> NX = new ElementUniform<>(v(1, 0, 0));
    
    @Test
    void buildsElementSets()
    {
        // Positional form: UV source, normal, crease, orientation. The UV source lands under
        // DEFAULT_UVSET_NAME, and the null crease reads as ALL_CREASE.
        IPropertySet e = newElements(UV1, NX, null, CW);
        assertSame(UV1, e.get(UV).get(DEFAULT_UVSET_NAME));
        assertSame(NX, e.get(NORMAL));
        assertSame(ALL_CREASE, e.get(CREASE));
        assertSame(CW, e.get(ORIENT));
        
        // String keys gather UV sets in order; a repeated name keeps the last source.
        IPropertySet k = newElements(NORMAL, NX, "a", UV1, "b", UV2, "a", UV2);
        assertEquals(List.of("a", "b"), new ArrayList<>(k.get(UV).keySet()));
        assertSame(UV2, k.get(UV).get("a"));
        
        IPropertySet copy = copyOf(e);
        assertNotSame(e, copy);
        assertEquals(e, copy);
        // makeMutable returns an ordinary set as it is, but replaces NONE, which ignores set
        // calls, with a new set that accepts writes.
        assertSame(copy, makeMutable(copy));
        IPropertySet m = makeMutable(NONE);
        m.set(NORMAL, NX);
        assertSame(NX, m.get(NORMAL));
    }
    
    @Test
    void allDefaultSetsAreNone()
    {
        // Every slot here equals its default object, so the shared NONE comes back instead of a
        // new set.
        assertSame(NONE, newElements(null, NO_NORMAL, ALL_CREASE, CCW));
        IPropertySet s = newElements();
        s.set(CREASE, ALL_CREASE);
        // UV.defVal is the shared default map object.
        s.set(UV, UV.defVal);
        assertSame(NONE, finalizeElements(s));
        // Only the shared default object counts, not an equal copy.
        s.set(UV, new HashMap<>());
        assertSame(s, finalizeElements(s));
        
        // Writes to NONE are dropped silently rather than rejected, and copying NONE still gives a
        // distinct set.
        NONE.set(NORMAL, NX);
        assertFalse(NONE.isDefined(NORMAL));
        assertNotSame(NONE, copyOf(NONE));
    }
    
    @Test
    void fixLegacyMovesDiffuseIntoUV()
    {
        IPropertySet legacy = newElements();
        legacy.set(UV_DIFFUSE, UV1);
        // The diffuse source moves under the default UV set name and the old key is cleared.
        IPropertySet fixed = fixLegacy(legacy);
        assertFalse(fixed.isDefined(UV_DIFFUSE));
        assertEquals(Map.of(DEFAULT_UVSET_NAME, UV1), fixed.get(UV));
    }
    
    @Test
    void fixLegacyReplacesDefaultSet()
    {
        IPropertySet legacy = newElements(DEFAULT_UVSET_NAME, UV1, "x", UV2);
        // Without UV_DIFFUSE there is nothing to move, so the same set comes back.
        assertSame(legacy, fixLegacy(legacy));
        
        legacy.set(UV_DIFFUSE, UV2);
        // The diffuse source replaces the default set's entry in place, so key order holds; a new
        // set is returned and the input keeps UV1.
        Map<String, IElemSource<Point2d>> uvs = fixLegacy(legacy).get(UV);
        assertEquals(List.of(DEFAULT_UVSET_NAME, "x"), new ArrayList<>(uvs.keySet()));
        assertSame(UV2, uvs.get(DEFAULT_UVSET_NAME));
        assertSame(UV1, legacy.get(UV).get(DEFAULT_UVSET_NAME));
    }
    
    @Test
    void generatesPolygonNormals()
    {
        IGeom fold = geom(SQ, TILT);
        IElemSource<Vector3d> flat = generateNormals(fold, CCW, false);
        assertVec(v(0, 0, 1), flat.getPrimElement(0));
        assertVec(v(-R, 0, R), flat.getPrimElement(1));
        
        // Smooth mode gives per-corner normals. SQ's corner 1 and TILT's corner 0 are both (4, 0,
        // 0) on the shared edge, so both get MID; corners off the edge keep their face normal.
        ElementMesh<Vector3d> smooth = (ElementMesh<Vector3d>)generateNormals(fold, CCW, true);
        assertVec(v(0, 0, 1), smooth.getPrimVertElement(0, 0));
        assertVec(MID, smooth.getPrimVertElement(0, 1));
        assertVec(MID, smooth.getPrimVertElement(1, 0));
        assertVec(v(-R, 0, R), smooth.getPrimVertElement(1, 1));
    }
    
    @Test
    void polygonNormalsTakeCompactForms()
    {
        for(boolean smooth : new boolean[] {false, true})
        {
            // SQ and NEXT count as one flat surface, so both modes collapse to a single uniform
            // source, and CW turns it to -Z.
            IElemSource<Vector3d> n = generateNormals(geom(SQ, NEXT), CW, smooth);
            assertInstanceOf(ElementUniform.class, n);
            assertVec(v(0, 0, -1), n.getPrimElement(1));
        }
        
        // Mixed vertex counts: one source a face, hole corners included.
        IElemSource<Vector3d> flat = generateNormals(geom(HOLE, TILT), CCW, false);
        assertInstanceOf(ElementFlattened.class, flat);
        assertVec(v(-R, 0, R), flat.getPrimElement(1));
        
        IElemSource<Vector3d> smooth = generateNormals(geom(HOLE, TILT), CCW, true);
        // Expands the holed face's source into 8 corners. Corner 2 is (4, 4, 0), shared with TILT,
        // so it gets MID; corner 5 is the hole corner (1, 3, 0) and stays +Z.
        ElementMesh<Vector3d> holed = smooth.getPrimSource(0).generate(Vector3d.class, null, CCW, NO_PROPS, 8, false);
        assertVec(v(0, 0, 1), holed.getPrimVertElement(0, 0));
        assertVec(MID, holed.getPrimVertElement(0, 2));
        assertVec(v(0, 0, 1), holed.getPrimVertElement(0, 5));
        // The same 8-corner request made on the 4-corner face returns null.
        assertNull(smooth.getPrimSource(1).generate(Vector3d.class, null, CCW, NO_PROPS, 8, false));
    }
    
    /**
     * Triangles 0-1-2 in z = 0 and 2-1-3, with vertex 3 lifted to z = 1, share edge 1-2. For the
     * second, the cross product of (1, -1, 0) and (1, 0, 1) is (-1, -1, 1), normalized to (-a, -a,
     * a).
     */
    static final Mesh FOLD = new Mesh(2, new Point3d[] {p(0, 0, 0), p(1, 0, 0), p(0, 1, 0), p(1, 1, 1)}, new int[] {0, 1, 2, 2, 1, 3});
    
    @Test
    void generatesMeshNormals()
    {
        double a = 1 / Math.sqrt(3);
        IElemSource<Vector3d> flat = generateNormals(FOLD, CCW, false);
        assertVec(v(0, 0, 1), flat.getPrimElement(0));
        assertVec(v(-a, -a, a), flat.getPrimElement(1));
        // A null orientation reads as the default, CCW.
        assertVec(v(-a, -a, a), generateNormals(FOLD, null, false).getPrimElement(1));
        
        ElementMesh<Vector3d> smooth = (ElementMesh<Vector3d>)generateNormals(FOLD, CCW, true);
        // Vertex 1 is shared: the sum of the two unit face normals, (0, 0, 1) plus (-a, -a, a),
        // normalized.
        Vector3d shared = v(-a, -a, 1 + a);
        shared.normalize();
        assertVec(v(0, 0, 1), smooth.getPrimVertElement(0, 0));
        assertVec(shared, smooth.getPrimVertElement(0, 1));
        assertVec(shared, smooth.getPrimVertElement(1, 1));
        assertVec(v(-a, -a, a), smooth.getPrimVertElement(1, 2));
    }
    
    @Test
    void meshNormalsSpecialCases()
    {
        // For index pairs the shared NO_NORMAL comes back rather than a new source.
        assertSame(NO_NORMAL, generateNormals(new Mesh(1, FOLD.vertices, new int[] {0, 1}), CCW, false));
        // The second triangle repeats vertex 0, so it has zero area.
        Mesh flatTri = new Mesh(2, FOLD.vertices, new int[] {0, 1, 2, 0, 0, 1});
        // Orientation can vary per primitive: CW turns the first triangle's normal to -Z.
        IElemSource<Vector3d> n = generateNormals(flatTri, perPrim(Orient.CW, Orient.CCW), false);
        assertVec(v(0, 0, -1), n.getPrimElement(0));
        // A degenerate triangle gets +Z.
        assertVec(v(0, 0, 1), n.getPrimElement(1));
    }
    
    @Test
    void meshCreasesOnCanonicalEdges()
    {
        // A and B are coplanar, C folds up along B's edge 3-2.
        Mesh strip = new Mesh(2, new Point3d[] {p(0, 0, 0), p(1, 0, 0), p(0, 1, 0), p(1, 1, 0), p(0.5, 2, 1)},
                new int[] {0, 1, 2, 2, 1, 3, 2, 3, 4});
        // Each corner flags the edge leaving it, and outer edges always crease. The A-B edge is
        // coplanar, so it is F on both sides. The B-C fold is T at B's corner 2 (edge 3-2) but F
        // at C's corner 0 (edge 2-3), so only one side of a shared mesh edge carries the flag.
        IElemSource<Boolean> c = generateCreasesFromNormals(strip, NO_PROPS, generateNormals(strip, CCW, false), CCW);
        assertCorners(new Boolean[] {T, F, T, F, T, T, F, T, T}, (ElementMesh<Boolean>)c, 3);
    }
    
    @Test
    void meshCreaseSharedResults()
    {
        Mesh tet = new Mesh(2, new Point3d[] {p(0, 0, 0), p(1, 0, 0), p(0, 1, 0), p(0, 0, 1)},
                new int[] {0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3});
        // Flat normals differ across every tetrahedron edge, so all crease and ALL_CREASE is
        // shared. Smooth normals agree at every vertex, and a uniform normal agrees everywhere, so
        // both give NO_CREASE.
        assertSame(ALL_CREASE, generateCreasesFromNormals(tet, NO_PROPS, generateNormals(tet, CCW, false), CCW));
        assertSame(NO_CREASE, generateCreasesFromNormals(tet, NO_PROPS, generateNormals(tet, CCW, true), CCW));
        assertSame(NO_CREASE, generateCreasesFromNormals(tet, NO_PROPS, NX, CCW));
        // Normals for quads cannot serve triangles.
        ElementMesh<Vector3d> quadNormals = new ElementMesh<>(Mapping.ALL_SAME, new Vector3d[] {v(0, 0, 1)}, 4);
        assertSame(ALL_CREASE, generateCreasesFromNormals(tet, NO_PROPS, quadNormals, CCW));
    }
    
    @Test
    void polygonCreases()
    {
        IGeom fold = geom(SQ, TILT);
        // Every edge is either outer or across the 45-degree fold, so the shared ALL_CREASE is
        // returned.
        assertSame(ALL_CREASE, generateCreasesFromFacets(fold, NO_PROPS, CCW));
        IElemSource<Boolean> c = generateCreasesFromNormals(fold, NO_PROPS, generateNormals(fold, CCW, true), CCW);
        // Smooth normals agree at both ends of edge x = 4, so SQ's corner 1 and TILT's corner 3
        // are both F. Unlike the mesh case, polygons clear the flag on both sides.
        assertCorners(new Boolean[] {T, F, T, T, T, T, T, F}, (ElementMesh<Boolean>)c, 4);
        
        // From the facets alone, the 0.3-degree bend counts as smooth across the shared edge.
        c = generateCreasesFromFacets(geom(SQ, NEXT), NO_PROPS, CCW);
        assertCorners(new Boolean[] {T, F, T, T, T, T, T, F}, (ElementMesh<Boolean>)c, 4);
        // A null orientation reads as CCW for both the normals and the creases.
        assertCorners(new Boolean[] {T, F, T, T, T, T, T, F}, (ElementMesh<Boolean>)generateCreasesFromFacets(geom(SQ, NEXT), NO_PROPS, null), 4);
    }
    
    @Test
    void polygonCreaseRules()
    {
        // Runs of 8 corners (the holed square) and 4 (the filler and the folded square).
        IGeom g = geom(HOLE, FILL, TILT);
        IElemSource<Boolean> c = generateCreasesFromNormals(g, NO_PROPS, generateNormals(g, CCW, true), CCW);
        // The holed square's outer edges follow the SQ-TILT rule, and its hole edges are F because
        // FILL lies coplanar against them.
        assertCorners(new Boolean[] {T, F, T, T, F, F, F, F}, (ElementMesh<Boolean>)c.getPrimSource(0), 8);
        assertCorners(new Boolean[] {F, F, F, F}, (ElementMesh<Boolean>)c.getPrimSource(1), 4);
        assertCorners(new Boolean[] {T, T, T, F}, (ElementMesh<Boolean>)c.getPrimSource(2), 4);
        
        // Without normals every edge is taken as a crease.
        assertSame(ALL_CREASE, generateCreasesFromNormals(geom(SQ, NEXT), NO_PROPS, NO_NORMAL, CCW));
        // Normals agree at (4, 0) only: the shared edge creases.
        Vector3d z = v(0, 0, 1);
        // Only TILT-side corner 7, at (4, 4, 0), points along x. Its normals then disagree with
        // SQ's at that end of the edge.
        IElemSource<Vector3d> bent = new ElementMesh<>(Mapping.PER_PRIM_VERTEX, new Vector3d[] {z, z, z, z, z, z, z, v(1, 0, 0)}, 4);
        assertSame(ALL_CREASE, generateCreasesFromNormals(geom(SQ, NEXT), NO_PROPS, bent, CCW));
    }
    
    /**
     * Values 1, 2 and 3, one per primitive, with 2 corners to a primitive.
     */
    static final ElementMesh<Integer> A = new ElementMesh<>(Mapping.PER_PRIM, new Integer[] {1, 2, 3}, 2);
    
    @Test
    void combinesAndBuildsMeshes()
    {
        ElementMesh<Integer> b = new ElementMesh<>(Mapping.ALL_SAME, new Integer[] {9}, 2);
        // Each pair is a source and how many primitives to take from it: primitives 0 and 1 of A,
        // then 1 of b. That makes 3 primitives of 2 corners, each value repeated on both corners.
        ElementMesh<Integer> c = combine(Integer.class, List.of(new Pair<>(A, 2), new Pair<>(b, 1)), 3, 2);
        assertCorners(new Integer[] {1, 1, 2, 2, 9, 9}, c, 2);
        
        List<Integer> list = List.of(5, 1, 5, 1);
        assertCorners(new Integer[] {5, 1, 5, 1}, toMesh(Integer.class, list, 2, false), 2);
        // Merged values keep first-seen order, which the indices rely on.
        assertCorners(new Integer[] {5, 1, 5, 1}, toMesh(Integer.class, list, 2, true), 2);
    }
    
    @Test
    void combineAndToMeshShortcuts()
    {
        // One pair covering all 3 primitives returns that source as it is.
        assertSame(A, combine(Integer.class, List.of(new Pair<>(A, 3)), 3, 2));
        // When all values are equal, the result collapses to the ALL_SAME mapping.
        ElementMesh<Integer> same = toMesh(Integer.class, List.of(7, 7, 7, 7), 2, true);
        assertEquals(Mapping.ALL_SAME, same.mapping);
        assertEquals(7, same.getPrimVertElement(1, 1));
    }
    
    @Test
    void transformMovesNormalsAndFlipsOrient()
    {
        IPropertySet e = newElements(null, NX, null, null);
        // TURN carries +x to +y, and the input set keeps its original normal.
        assertVec(v(0, 1, 0), transform(e, TURN).get(NORMAL).getPrimElement(0));
        assertVec(v(1, 0, 0), e.get(NORMAL).getPrimElement(0));
        
        // The mirror has determinant -1, so orientation flips from the default CCW to CW.
        IPropertySet mirrored = transform(e, MIRROR);
        assertVec(v(-1, 0, 0), mirrored.get(NORMAL).getPrimElement(0));
        assertSame(CW, mirrored.get(ORIENT));
        
        // Stretched along x, the face z = x becomes z = x / 2: its normal stays perpendicular.
        IPropertySet tilted = newElements(null, new ElementUniform<>(v(-R, 0, R)), null, null);
        Vector3d n = v(-1, 0, 2);
        n.normalize();
        // Normals take the inverse transpose: halving x maps (-R, 0, R) to (-R/2, 0, R), which is
        // along (-1, 0, 2).
        assertVec(n, transform(tilted, xf(2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1)).get(NORMAL).getPrimElement(0));
    }
    
    @Test
    void transformKeepsUnchangedSets()
    {
        IPropertySet e = newElements(null, NX, NO_CREASE, null);
        assertSame(e, transform(e, xf(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1)));
        IPropertySet creaseOnly = newElements(null, null, NO_CREASE, null);
        // A set holding only creases has nothing a rotation changes, so it comes back as it is.
        assertSame(creaseOnly, transform(creaseOnly, TURN));
        // transformEq works in place and reports false for NONE, which cannot be written.
        assertFalse(transformEq(NONE, MIRROR));
        
        IPropertySet mixed = newElements(ORIENT, perPrim(Orient.CCW, Orient.CW));
        // In place, each per-primitive orientation flips, and true is returned.
        assertTrue(transformEq(mixed, MIRROR));
        assertEquals(Orient.CW, mixed.get(ORIENT).getPrimElement(0));
        assertEquals(Orient.CCW, mixed.get(ORIENT).getPrimElement(1));
    }
    
    static final ElementMesh<Vector3d> N3 = perPrim(v(1, 0, 0), v(0, 1, 0), v(0, 0, 1));
    
    @Test
    void primElementsAndSubsets()
    {
        IPropertySet e = newElements(NORMAL, N3, "a", perPrim(new Point2d(0, 0), new Point2d(1, 0), new Point2d(2, 0)));
        // Picks primitive 1 from every source, UV sets included, into a one-primitive set.
        IPropertySet one = getPrimElements(e, 1);
        assertVec(v(0, 1, 0), one.get(NORMAL).getPrimElement(0));
        assertEquals(new Point2d(1, 0), one.get(UV).get("a").getPrimElement(0));
        
        // Primitives 1 to 2, renumbered from 0: the subset's index 1 is the original index 2.
        IPropertySet two = subset(e, 1, 2);
        assertVec(v(0, 0, 1), two.get(NORMAL).getPrimElement(1));
        assertEquals(new Point2d(2, 0), two.get(UV).get("a").getPrimElement(1));
    }
    
    @Test
    void emptyRangesAndSetsGiveNone()
    {
        // A zero count, or NONE as input, gives the shared NONE.
        assertSame(NONE, subset(newElements(NORMAL, N3), 1, 0));
        assertSame(NONE, subset(NONE, 2, 5));
        assertSame(NONE, getPrimElements(NONE, 3));
    }
    
    @Test
    void decompressesAndCompresses()
    {
        // Flattens primitives 1 and 2 of N3 into an array-backed source.
        ElementFlattened<Vector3d> d = decompress(N3, 1, 2, false);
        assertVec(v(0, 1, 0), d.getPrimElement(0));
        assertVec(v(0, 0, 1), d.getPrimElement(1));
        
        IElemSource<Vector3d> c = compress(NORMAL, d);
        assertVec(v(0, 1, 0), c.getPrimElement(0));
        assertVec(v(0, 0, 1), c.getPrimElement(1));
    }
    
    @Test
    void compressionShortcuts()
    {
        ElementFlattened<Vector3d> d = decompress(N3, 0, 3, false);
        assertSame(d, decompress(d, 0, 3, false));
        // The true flag forces a new array but reuses the same element objects.
        ElementFlattened<Vector3d> copy = decompress(d, 0, 3, true);
        assertNotSame(d.getArray(), copy.getArray());
        assertSame(d.getArray()[2], copy.getArray()[2]);
        
        assertSame(N3, compress(NORMAL, N3));
        // Flattening NX and compressing again gives back NX itself.
        assertSame(NX, compress(NORMAL, decompress(NX, 0, 3, false)));
        // With no sources, the normal default comes back.
        assertSame(NO_NORMAL, compress(NORMAL));
    }
    
    @Test
    void sharedInstancesSurviveSerialization() throws Exception
    {
        for(Object o : new Object[] {NONE, NO_UV, NO_NORMAL, ALL_CREASE, NO_CREASE, CCW, CW})
        {
            assertSame(o, roundTrip(o));
        }
        
        // Builds the private nested EmptyDefault directly and sets d_type by reflection. On
        // reading it resolves to the shared default for that element type.
        Class<?> c = Class.forName(Elements.class.getName() + "$EmptyDefault");
        Constructor<?> ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object old = ctor.newInstance();
        Field type = c.getDeclaredField("d_type");
        type.setAccessible(true);
        type.set(old, Point2d.class);
        assertSame(NO_UV, roundTrip(old));
        type.set(old, Vector3d.class);
        assertSame(NO_NORMAL, roundTrip(old));
    }
    
    @Test
    void orientFlips()
    {
        assertSame(Orient.CW, Orient.CCW.flip());
        assertSame(Orient.CCW, Orient.CW.flip());
    }
}
