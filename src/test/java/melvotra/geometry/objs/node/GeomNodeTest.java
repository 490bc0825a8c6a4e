/*
 * Checks IGeomNode trees made by GeomNodeUtil.newNode, each node holding a transform, geometry, an
 * element set and children. Covers the factory and apply methods returning EMPTY_NODE or the same
 * node when nothing changes, bounding boxes, picking and hull tests through nested and singular
 * transforms, and flattening that bakes transforms into geometry and elements. Also covers
 * quickFlatten, prune, modify, the per-node element appliers and the pre-order iterators. Most
 * trees use a unit square, translations, a mirror in x and a collector that records each hit.
 */
package melvotra.geometry.objs.node;

import static melvotra.geometry.objs.node.GeomNodeUtil.EMPTY_NODE;
import static melvotra.geometry.objs.node.GeomNodeUtil.newNode;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Polygon;
import melvotra.geometry.objs.SolidGeom;
import melvotra.geometry.objs.TransformInfo;
import melvotra.geometry.objs.elem.ElementUniform;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixTransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

class GeomNodeTest
{
    static final ITransform MIRROR = new MatrixTransform(new Matrix4d(-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1));
    
    /**
     * Each call makes a new square, so identity checks can tell copies apart.
     */
    static Polygon sq()
    {
        return new Polygon(new Point3d[] {new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0)});
    }
    
    static ITransform move(double x, double y, double z)
    {
        Matrix4d m = new Matrix4d();
        // Matrix4d.set(Vector3d) gives a pure translation with an identity rotation.
        m.set(new Vector3d(x, y, z));
        return new MatrixTransform(m);
    }
    
    static IPropertySet normal(double x, double y, double z)
    {
        return Elements.newElements(Elements.NORMAL, new ElementUniform<>(new Vector3d(x, y, z)));
    }
    
    /** Up by 10: the square as is, and a mirrored copy of it at x -1..0. */
    static IGeomNode pair()
    {
        IGeomNode leaf = newNode(sq());
        // The same leaf node sits under both branches, once directly and once under the mirror.
        return newNode(move(0, 0, 10), List.of(leaf, newNode(MIRROR, List.of(leaf))));
    }
    
    static void assertBox(IGeom g, double x0, double y0, double z0, double x1, double y1, double z1)
    {
        AABox b = new AABox();
        g.getBoundingBox(b);
        // Exact comparison works because every coordinate here is a small whole number.
        assertEquals(new Point3d(x0, y0, z0), b.min);
        assertEquals(new Point3d(x1, y1, z1), b.max);
    }
    
    static <T> List<T> list(Iterator<T> it)
    {
        List<T> l = new ArrayList<>();
        it.forEachRemaining(l::add);
        return l;
    }
    
    /**
     * Records every hit point and primitive, treats infinite hits the same way and reports no
     * progress.
     */
    static IIsectCollector collector(List<Point3d> pts, List<IPrimitive> prims)
    {
        return new IIsectCollector()
        {
            public void add(Object gen, Point3d pt, GeomType type, IPrimitive prim)
            {
                pts.add(pt);
                prims.add(prim);
            }
            
            public void addInfinite(Object gen, Point3d pt, GeomType type, IPrimitive prim)
            {
                add(gen, pt, type, prim);
            }
            
            public TaskProgress getProgress()
            {
                return null;
            }
        };
    }
    
    static Vector3d shift(Matrix4d m)
    {
        Vector3d v = new Vector3d();
        // Matrix4d.get(Vector3d) reads the translation column.
        m.get(v);
        return v;
    }
    
    @Test
    void buildTreesAndIdentityReturns()
    {
        IGeomNode leaf = newNode(sq(), normal(1, 0, 0));
        assertSame(EMPTY_NODE, newNode(EmptyGeom.INSTANCE));
        // Empty geometry yields EMPTY_NODE even with a transform and elements attached.
        assertSame(EMPTY_NODE, newNode(move(1, 0, 0), EmptyGeom.INSTANCE, normal(1, 0, 0)));
        assertSame(EMPTY_NODE, leaf.applyGeom(EmptyGeom.INSTANCE));
        assertThrows(ClassCastException.class, () -> newNode(List.of()));
        
        IGeomNode group = newNode(move(1, 0, 0), List.of(leaf));
        assertEquals(List.of(leaf), List.copyOf(group.getChildren()));
        // A node with children survives emptied geometry. Reapplying its own transform, NONE
        // elements or the identity transform returns the same node.
        assertSame(group, group.applyGeom(EmptyGeom.INSTANCE));
        assertSame(group, group.applyTransform(group.getTransform()));
        assertSame(group, group.applyElements(Elements.NONE));
        assertSame(group, group.transform(TransformUtil.IDENTITY));
        
        IGeom g = sq();
        IGeomNode withGeom = group.applyGeom(g);
        assertSame(g, withGeom.getGeom());
        assertEquals(group.getChildren(), withGeom.getChildren());
        ITransform t = move(0, 2, 0);
        assertSame(t, group.applyTransform(t).getTransform());
        IPropertySet e = normal(0, 1, 0);
        assertSame(e, leaf.applyElements(e).getElements());
        // The new transform composes with the old: x + 1 then z + 3 gives a translation of (1, 0,
        // 3), and the children are kept.
        IGeomNode moved = group.transform(move(0, 0, 3));
        assertEquals(new Vector3d(1, 0, 3), shift(moved.getTransform().toMatrix(false)));
        assertEquals(group.getChildren(), moved.getChildren());
    }
    
    @Test
    void boundingBoxThroughNestedTransforms()
    {
        IGeomNode inner = newNode(move(0, 5, 0), List.of(newNode(sq())));
        IGeomNode tree = newNode(move(10, 0, 0), List.of(inner, newNode(MIRROR, sq())));
        AABox box = new AABox();
        // The box passed in is filled and returned. The inner square moves to y 5..6 and then x
        // 10..11, the mirrored one to x -1..0 and then 9..10, so the union is (9, 0, 0) to (11, 6,
        // 0).
        assertSame(box, tree.getBoundingBox(box));
        assertEquals(new Point3d(9, 0, 0), box.min);
        assertEquals(new Point3d(11, 6, 0), box.max);
    }
    
    @Test
    void flattenBakesTransformsIntoGeometryAndElements()
    {
        IGeomNode leaf = newNode(sq(), normal(1, 0, 0));
        // A leaf with no transform to bake flattens to itself.
        assertSame(leaf, leaf.flatten());
        IGeomNode root = newNode(move(0, 0, 5), List.of(leaf, newNode(MIRROR, List.of(leaf))));
        
        IGeomNode flat = root.flatten();
        assertTrue(flat.isLeaf());
        assertTrue(flat.getTransform().isIdentity());
        assertEquals(2, flat.getNumPrims(7));
        assertBox(flat.getGeom(), -1, 0, 5, 1, 1, 5);
        // Elements follow their geometry: the mirrored copy's normal and orientation flip.
        IElemSource<Vector3d> n = flat.getElements(Elements.NORMAL);
        assertEquals(new Vector3d(1, 0, 0), n.getPrimElement(0));
        assertEquals(new Vector3d(-1, 0, 0), n.getPrimElement(1));
        IElemSource<Elements.Orient> o = flat.getElements(Elements.ORIENT);
        assertEquals(Elements.Orient.CCW, o.getPrimElement(0));
        assertEquals(Elements.Orient.CW, o.getPrimElement(1));
        
        // The root transform stays on the result and only the levels below are baked, so the
        // geometry remains at z = 0.
        IGeomNode kept = root.flatten(IGeomNode.FOPT_EXCLUDE_ROOT_XFORM);
        assertSame(root.getTransform(), kept.getTransform());
        assertTrue(kept.isLeaf());
        assertBox(kept.getGeom(), -1, 0, 0, 1, 1, 0);
        
        // A childless node bakes its own transform too.
        IGeomNode one = newNode(MIRROR, sq(), normal(1, 0, 0)).flatten();
        assertTrue(one.getTransform().isIdentity());
        assertBox(one.getGeom(), -1, 0, 0, 0, 1, 0);
        assertEquals(new Vector3d(-1, 0, 0), one.getElements(Elements.NORMAL).getPrimElement(0));
    }
    
    @Test
    void quickFlattenListsNodesAndOptionallyGroupMembers()
    {
        IGeom a = sq(), b = sq(), c = sq();
        IGeom ab = GeomUtil.group(List.of(a, b));
        IGeomNode root = newNode(move(0, 0, 1), ab, Elements.NONE, List.of(newNode(move(1, 0, 0), c)));
        
        // One entry per node with geometry, with transforms accumulated from the root: ab at z +
        // 1, and c at (1, 0, 0) plus (0, 0, 1).
        List<Pair<TransformInfo, IGeom>> q = root.quickFlatten();
        assertEquals(2, q.size());
        assertSame(ab, q.get(0).v2);
        assertEquals(new Vector3d(0, 0, 1), shift(q.get(0).v1.getMatrix()));
        assertSame(c, q.get(1).v2);
        assertEquals(new Vector3d(1, 0, 1), shift(q.get(1).v1.getMatrix()));
        
        // The option splits geometry groups into their members, which share one TransformInfo
        // instance.
        q = root.quickFlatten(IGeomNode.QFOPT_FLATTEN_GEOM_GROUPS);
        assertEquals(3, q.size());
        assertSame(a, q.get(0).v2);
        assertSame(b, q.get(1).v2);
        assertSame(q.get(0).v1, q.get(1).v1);
        assertSame(c, q.get(2).v2);
    }
    
    @Test
    void primsLeafAndDofOverSubtree()
    {
        IGeomNode surf = newNode(sq());
        IGeomNode tree = newNode(TransformUtil.IDENTITY, sq(), Elements.NONE,
                List.of(surf, newNode(new SolidGeom(sq()))));
        // Three primitives: the root's own square, the surface leaf and the solid-wrapped square.
        assertEquals(3, tree.getNumPrims(7));
        assertEquals(0, tree.getNumPrims(2));
        assertFalse(tree.isLeaf());
        assertTrue(EMPTY_NODE.isLeaf());
        // A solid anywhere in the subtree makes the whole tree report SOLID.
        assertEquals(IDOF.SOLID, tree.getDOF());
        assertEquals(IDOF.SURFACE, newNode(List.of(surf)).getDOF());
        assertEquals(IDOF.EMPTY, EMPTY_NODE.getDOF());
    }
    
    @Test
    void pickPointsComeBackInCallersFrame()
    {
        List<Point3d> pts = new ArrayList<>();
        List<IPrimitive> prims = new ArrayList<>();
        IGeomNode tree = pair();
        // Boxes reach the tester in the caller's frame, where every square lies at z = 10.
        tree.pickPoints(collector(pts, prims), null, "g", new Point3d(-0.5, 0.5, 20), new Point3d(-0.5, 0.5, 0),
                new Vector3d(0, 0, -1), bb -> bb.min.z == 10 ? Containment.PARTLY : Containment.OUTSIDE);
        // The hit point and the primitive come back in the caller's frame at z = 10, not in the
        // leaf's frame.
        assertEquals(List.of(new Point3d(-0.5, 0.5, 10)), pts);
        assertBox(prims.get(0), -1, 0, 10, 0, 1, 10);
    }
    
    @Test
    void intersectsBoxMovesRegionIntoEachNode()
    {
        IGeomNode tree = pair();
        // These assertions only hold if each plane keeps points where (a, b, c)·p + d is at most
        // zero. below and above then bound z to 9.5..10.5, x ≤ -0.5 overlaps the mirrored square,
        // and x ≥ 1.5 misses both squares.
        Vector4d below = new Vector4d(0, 0, 1, -10.5), above = new Vector4d(0, 0, -1, 9.5);
        assertTrue(tree.intersectsBox(null, null, new ConvexHull(below, above, new Vector4d(1, 0, 0, 0.5))));
        assertFalse(tree.intersectsBox(null, null, new ConvexHull(below, above, new Vector4d(-1, 0, 0, 1.5))));
        // The slab |z| ≤ 0.5 sits where the squares were before the lift to z = 10.
        assertFalse(tree.intersectsBox(null, null, new ConvexHull(new Vector4d(0, 0, 1, -0.5), new Vector4d(0, 0, -1, -0.5))));
    }
    
    @Test
    void nonInvertibleTransformHidesSubtree()
    {
        Matrix4d flat = new Matrix4d();
        flat.setIdentity();
        // Zeroing the z scale makes the matrix singular.
        flat.setElement(2, 2, 0);
        IGeomNode node = newNode(new MatrixTransform(flat), List.of(newNode(sq())));
        List<Point3d> pts = new ArrayList<>();
        node.pickPoints(collector(pts, new ArrayList<>()), null, "g", new Point3d(0.5, 0.5, 1), new Point3d(0.5, 0.5, -1),
                new Vector3d(0, 0, -1), bb -> Containment.PARTLY);
        assertTrue(pts.isEmpty());
        ConvexHull slab = new ConvexHull(new Vector4d(0, 0, 1, -0.5), new Vector4d(0, 0, -1, -0.5));
        // The child alone meets the slab around z = 0, but behind the singular transform the node
        // reports no intersection and no pick hits.
        assertTrue(node.getChildren().iterator().next().intersectsBox(null, null, slab));
        assertFalse(node.intersectsBox(null, null, slab));
    }
    
    @Test
    void applyElementsReadsEachNodesOwnElements()
    {
        IElemSource<Point2d> b = new ElementUniform<>(new Point2d(1, 1));
        IGeomNode leafA = newNode(sq(), Elements.newElements(Elements.NORMAL, new ElementUniform<>(new Vector3d(0, 1, 0)),
                "a", new ElementUniform<>(new Point2d(2, 3)), "b", b));
        IGeomNode leafB = newNode(sq());
        // The root's own square is primitive 0, leafA's 1 and leafB's 2.
        IGeomNode tree = newNode(TransformUtil.IDENTITY, sq(), Elements.NONE, List.of(leafA, leafB));
        // A function that returns its input unchanged leaves the tree as it is.
        assertSame(tree, tree.applyElements(Elements.NORMAL, (i, el) -> el));
        
        // i is the primitive index in tree order and el is that node's own normal source. Only
        // index 1, leafA, gets a new source, so leafB is kept as the same node and the root keeps
        // NONE.
        IGeomNode r = tree.applyElements(Elements.NORMAL, (i, el) -> {
            Vector3d v = new Vector3d(el.getPrimElement(0));
            v.negate();
            return i == 1 ? new ElementUniform<>(v) : el;
        });
        assertSame(Elements.NONE, r.getElements());
        List<IGeomNode> kids = List.copyOf(r.getChildren());
        assertEquals(new Vector3d(0, -1, 0), kids.get(0).getElements(Elements.NORMAL).getPrimElement(0));
        assertSame(leafB, kids.get(1));
        
        // Only UV set "a" passes through the function, and set "b" keeps its source instance.
        r = tree.applyUVElements("a", (i, el) -> {
            Point2d v = new Point2d(el.getPrimElement(0));
            v.negate();
            return i == 1 ? new ElementUniform<>(v) : el;
        });
        IGeomNode a = r.getChildren().iterator().next();
        assertEquals(new Point2d(-2, -3), a.getElements().get(Elements.UV).get("a").getPrimElement(0));
        assertSame(b, a.getElements().get(Elements.UV).get("b"));
        
        // The crease source goes on every node that has geometry, the root and leafB included,
        // while leafA's normal is kept. Applying it again changes nothing and returns the same
        // tree.
        r = tree.applyUniformElements(Elements.CREASE, Elements.NO_CREASE);
        kids = List.copyOf(r.getChildren());
        assertSame(Elements.NO_CREASE, r.getElements(Elements.CREASE));
        assertSame(Elements.NO_CREASE, kids.get(1).getElements(Elements.CREASE));
        assertSame(Elements.NO_CREASE, kids.get(0).getElements(Elements.CREASE));
        assertEquals(new Vector3d(0, 1, 0), kids.get(0).getElements(Elements.NORMAL).getPrimElement(0));
        assertSame(r, r.applyUniformElements(Elements.CREASE, Elements.NO_CREASE));
        IGeomNode group = newNode(List.of(newNode(List.of(leafB))));
        // This root has no geometry, so its element set stays NONE.
        assertSame(Elements.NONE, group.applyUniformElements(Elements.CREASE, Elements.NO_CREASE).getElements());
    }
    
    @Test
    void pruneDropsEmptySubtreesAndCollapsesSingleChild()
    {
        IGeom g = sq();
        IGeomNode tree = newNode(move(1, 0, 0), List.of(newNode(List.of(EMPTY_NODE)),
                newNode(move(0, 2, 0), g)));
        // The child holding only EMPTY_NODE is dropped, and the single remaining child merges with
        // its parent. The result is a leaf whose translation is (1, 0, 0) plus (0, 2, 0).
        IGeomNode p = tree.prune();
        assertTrue(p.isLeaf());
        assertSame(g, p.getGeom());
        assertEquals(new Vector3d(1, 2, 0), shift(p.getTransform().toMatrix(false)));
        assertSame(p, p.prune());
        // A group holding only the empty node prunes to EMPTY_NODE itself.
        assertSame(EMPTY_NODE, tree.getChildren().iterator().next().prune());
    }
    
    @Test
    void findAndGetAllGivePrimsInCallersFrame()
    {
        IGeomNode tree = pair();
        List<IPrimitive> found = new ArrayList<>();
        List<Containment> marks = new ArrayList<>();
        // The tester sees boxes in the caller's frame, so x ≤ 0 at z = 10 picks only the mirrored
        // copy, and the consumer gets each primitive with its containment.
        tree.find(bb -> bb.max.x <= 0 && bb.min.z == 10 ? Containment.INSIDE : Containment.OUTSIDE, (prim, c) -> {
            found.add(prim);
            marks.add(c);
        });
        assertEquals(List.of(Containment.INSIDE), marks);
        assertBox(found.get(0), -1, 0, 10, 0, 1, 10);
        
        found.clear();
        // getAll visits both squares; their combined box spans x -1..1 at z = 10.
        tree.getAll((prim, c) -> found.add(prim));
        assertEquals(2, found.size());
        assertBox(GeomUtil.group(new ArrayList<>(found)), -1, 0, 10, 1, 1, 10);
    }
    
    @Test
    void modifyMapsEveryNode()
    {
        IGeom a = sq();
        IGeomNode leafA = newNode(a), leafB = newNode(sq());
        IGeomNode tree = newNode(move(1, 0, 0), List.of(leafA, leafB));
        // Identity mappers return the same tree.
        assertSame(tree, tree.modify(Function.identity(), Function.identity()));
        
        IGeomNode m = tree.modify(g -> g == a ? EmptyGeom.INSTANCE : g, Function.identity());
        assertSame(tree.getTransform(), m.getTransform());
        // leafA's geometry maps to empty, so it becomes EMPTY_NODE, while leafB passes through as
        // the same instance.
        assertEquals(List.of(EMPTY_NODE, leafB), List.copyOf(m.getChildren()));
        
        IPropertySet e = normal(0, 1, 0);
        // The element mapper runs on every node, the root included.
        m = tree.modify(Function.identity(), x -> e);
        for(IGeomNode n : list(m.flatIterator()))
        {
            assertSame(e, n.getElements());
        }
    }
    
    @Test
    void flatIteratorsRunPreOrder()
    {
        IPropertySet e = normal(0, 1, 0);
        ITransform ta = move(1, 0, 0);
        IGeomNode c = newNode(sq(), e), b = newNode(sq());
        IGeomNode a = newNode(ta, sq(), Elements.NONE, List.of(c));
        IGeomNode root = newNode(List.of(a, b));
        
        // Pre-order: each node comes before its children, and children keep their list order.
        assertEquals(List.of(root, a, c, b), list(root.flatIterator()));
        assertEquals(List.of(root.getGeom(), a.getGeom(), c.getGeom(), b.getGeom()), list(root.flatGeomIterator()));
        assertEquals(List.of(Elements.NONE, Elements.NONE, e, Elements.NONE), list(root.flatElemIterator()));
        // Nodes without normals yield the shared NO_NORMAL.
        assertEquals(List.of(Elements.NO_NORMAL, Elements.NO_NORMAL, e.get(Elements.NORMAL), Elements.NO_NORMAL),
                list(root.flatElemIterator(Elements.NORMAL)));
        // Each node's own transform is listed, so a contributes ta.
        assertEquals(List.of(root.getTransform(), ta, c.getTransform(), b.getTransform()), list(root.flatTransformIterator()));
    }
}
