/*
 * Builds two polygons and a two-triangle mesh, then drives them through the library step by step
 * and prints each result. The grouped polygons' flat normals and creases become the elements of
 * one leaf node. The tree holds that leaf twice, once under a mirror, and places both under a lift
 * along Z. The tree is then measured, flattened, picked with rays and tested against slabs. Last,
 * two reps are merged for display, and a material is saved to TeciProps and loaded back, with its
 * image stored by name.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Polygon;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.MatrixTransform;
import melvotra.geometry.search.Containment;
import melvotra.image.IImage;
import melvotra.scene3d.geom.DisplayGeomBuilder;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.util.TaskProgress;
import melvotra.util.TeciProps;

/**
 * Uses the library as a caller would; run with `mvn -q compile exec:exec`.
 */
public class Example
{
    /** Per-primitive display properties: none here, so every subset is the same. */
    static final IPropsSrc NO_PROPS = new IPropsSrc() {
        // Returning itself for any start and count gives every range of primitives the same empty
        // source.
        public IPropsSrc subset(int start, int count) { return this; }
    };
    
    static Point3d p(double x, double y, double z) { return new Point3d(x, y, z); }
    
    public static void main(String[] args)
    {
        // A unit square in z = 0 with a square hole, and a tilted square that shares its right edge.
        Polygon holed = new Polygon(new Point3d[] {p(0, 0, 0), p(4, 0, 0), p(4, 4, 0), p(0, 4, 0)},
                new Point3d[] {p(1, 1, 0), p(1, 3, 0), p(3, 3, 0), p(3, 1, 0)});
        // Its edge from (4, 0, 0) to (4, 4, 0) is the right edge of the outer loop above, and
        // Newell's method gives it the normal (-16, 0, 16) before normalizing.
        Polygon tilted = new Polygon(new Point3d[] {p(4, 0, 0), p(6, 0, 2), p(6, 4, 2), p(4, 4, 0)});
        // Two members make a GeomGroup, so primitive 0 is the holed polygon and primitive 1 the
        // tilted one.
        IGeom geom = GeomUtil.group(Arrays.asList(holed, tilted));
        
        IElemSource<Vector3d> smooth = Elements.generateNormals(geom, Elements.CCW, true);
        // Only the last argument differs from the call above; the creases below are derived from
        // this set.
        IElemSource<Vector3d> flat = Elements.generateNormals(geom, Elements.CCW, false);
        IElemSource<Boolean> creases = Elements.generateCreasesFromNormals(geom, NO_PROPS, flat, Elements.CCW);
        System.out.println("flat normals: " + flat.getPrimElement(0) + " " + flat.getPrimElement(1));
        System.out.println("smooth normal at the first corner: " + smooth.getPrimElement(0));
        
        // Two triangles folded along their shared edge.
        Mesh mesh = new Mesh(2, new Point3d[] {p(0, 0, 0), p(1, 0, 0), p(0, 1, 0), p(1, 1, 1)}, new int[] {0, 1, 2, 2, 1, 3});
        // Type 2 takes three indices per triangle: (0, 1, 2) lies in z = 0, and (2, 1, 3) shares
        // edge 1-2 with it and rises to z = 1 at vertex 3.
        IElemSource<Vector3d> meshNormals = Elements.generateNormals(mesh, Elements.CCW, false);
        IElemSource<Boolean> meshCreases = Elements.generateCreasesFromNormals(mesh, NO_PROPS, meshNormals, Elements.CCW);
        System.out.println("mesh normals: " + meshNormals.getPrimElement(0) + " " + meshNormals.getPrimElement(1));
        System.out.println("mesh crease on the shared edge: " + meshCreases.getPrimElement(1));
        
        // A tree: the polygons moved up by 10, and a mirrored copy of them.
        Matrix4d up = new Matrix4d();
        up.set(new Vector3d(0, 0, 10));
        // The matrix is row-major and negates x only, so its determinant is -1 and
        // TransformInfo.hasNegativeScale reports it as mirroring.
        Matrix4d mirror = new Matrix4d(-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
        IGeomNode leaf = GeomNodeUtil.newNode(geom, Elements.newElements(null, flat, creases, null));
        // The same leaf is used twice. The translation and the mirror commute, so the copies span
        // x 0 to 6 and x -6 to 0, with y 0 to 4 and z 10 to 12.
        IGeomNode tree = GeomNodeUtil.newNode(new MatrixTransform(up),
                Arrays.asList(leaf, GeomNodeUtil.newNode(new MatrixTransform(mirror), Arrays.asList(leaf))));
        
        AABox box = tree.getBoundingBox(new AABox());
        System.out.println("tree: " + tree.getNumPrims(7) + " primitives, " + tree.getDOF() + ", box " + box.min + " to " + box.max);
        
        IGeomNode flatTree = tree.flatten();
        IElemSource<Vector3d> flatNormals = flatTree.getElements(Elements.NORMAL);
        System.out.println("flattened: leaf " + flatTree.isLeaf() + ", mirrored tilted normal " + flatNormals.getPrimElement(3)
                + ", orientation " + flatTree.getElements(Elements.ORIENT).getPrimElement(3));
        
        List<Point3d> hits = new ArrayList<>();
        IIsectCollector collector = new IIsectCollector() {
            public void add(Object gen, Point3d pt, GeomType type, IPrimitive prim) { hits.add(pt); }
            public void addInfinite(Object gen, Point3d pt, GeomType type, IPrimitive prim) { hits.add(pt); }
            public TaskProgress getProgress() { return null; }
        };
        // A ray down through x = -0.5 hits the mirrored square; one through the hole hits nothing.
        tree.pickPoints(collector, null, "ray", p(-0.5, 0.5, 20), p(-0.5, 0.5, 0), new Vector3d(0, 0, -1), b -> Containment.PARTLY);
        // The point (2, 2) lies in the hole, which spans 1 to 3 on both axes, so the even-odd test
        // crosses two loops and ends outside.
        tree.pickPoints(collector, null, "ray", p(2, 2, 20), p(2, 2, 0), new Vector3d(0, 0, -1), b -> Containment.PARTLY);
        System.out.println("pick hits: " + hits);
        
        // The slab 9 <= z <= 9.5 lies below every polygon; the slab 10.5 <= z <= 11 cuts the tilted ones.
        ConvexHull low = new ConvexHull(new Vector4d(0, 0, 1, -9.5), new Vector4d(0, 0, -1, 9));
        // The plane (0, 0, 1, -11) keeps z <= 11 and (0, 0, -1, 10.5) keeps z >= 10.5. The holed
        // squares sit at z = 10, outside both slabs, while the tilted ones rise from 10 to 12.
        ConvexHull high = new ConvexHull(new Vector4d(0, 0, 1, -11), new Vector4d(0, 0, -1, 10.5));
        System.out.println("region tests: low " + tree.intersectsBox(null, null, low) + ", high " + tree.intersectsBox(null, null, high));
        
        DisplayGeomBuilder.Rep merged = DisplayGeomBuilder.merge(Arrays.asList(
                new DisplayGeomBuilder.Rep(holed, Elements.NONE, NO_PROPS),
                new DisplayGeomBuilder.Rep(tilted, Elements.newElements(Elements.CREASE, Elements.NO_CREASE), NO_PROPS)));
        System.out.println("merged display geometry: " + merged.geom.getNumPrims(7) + " primitives, creases "
                + merged.elements.get(Elements.CREASE).getPrimElement(0) + " " + merged.elements.get(Elements.CREASE).getPrimElement(1));
        
        // A material saved under names and loaded back, its image kept by name.
        IImage checker = new IImage() {
            // Four pixels at width 2 make two rows of two, the second row being the first
            // reversed.
            public int getWidth() { return 2; }
            public int[] getPixels() { return new int[] {0xff000000, 0xffffffff, 0xffffffff, 0xff000000}; }
        };
        IMatAttrs mat = new MatAttrs(Arrays.asList(IMatAttrs.DIFFUSE_TEXTURE, Texture.repeated(checker, "uv"),
                IMatAttrs.SHININESS, 0.5, IMatAttrs.SPECULAR_COLOR, java.awt.Color.ORANGE));
        TeciProps saved = new TeciProps();
        // Loading turns the saved name back into the same image object, and any other name gives
        // null.
        mat.save(saved, image -> "checker.png");
        IMatAttrs loaded = IMatAttrs.load(saved, name -> name.equals("checker.png") ? checker : null);
        System.out.println("loaded material: equal " + loaded.equals(mat) + ", shininess " + loaded.get(IMatAttrs.SHININESS)
                + ", specular " + loaded.get(IMatAttrs.SPECULAR_COLOR) + ", UV sets " + loaded.getUVSets());
    }
}
