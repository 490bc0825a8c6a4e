/*
 * Builds, slices and transforms per-primitive element data (normals, creases, orientation and
 * named UV sets) held in property sets keyed by the props defined near the end. Factory methods
 * fill a fresh LWPropertySet and pass it through finalizeElements, which returns the shared NONE
 * when nothing differs from the defaults, so callers can test for empty data by identity.
 * generateNormals derives flat or smooth normals from an IGeom or a Mesh, and the generateCreases
 * methods mark edges where neighbouring faces' normals differ by more than one degree. Shared
 * constants such as NONE, NO_NORMAL and ALL_CREASE are compared with == in several places, and
 * their subclasses return those same instances after transform or deserialization.
 */
package melvotra.geometry.objs.elem;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.TransformInfo;
import melvotra.geometry.objs.elem.ElementMesh.Mapping;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.CollectionUtil;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.LWPropertySet;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.PropertySet;

public class Elements
{
    /**
     * Shared empty result. Its set and remove do nothing, so writes to it are dropped. Call
     * makeMutable before filling a set that may be NONE.
     */
    public static final IPropertySet NONE = new DefElements();
    
    /**
     * Each non-null source is stored under its prop. The UV source goes into a one-entry UV map
     * under DEFAULT_UVSET_NAME. With all four null, finalizeElements gives back NONE.
     */
    public static IPropertySet newElements(IElemSource<Point2d> nullableUV, IElemSource<Vector3d> nullableNormal, IElemSource<Boolean> nullableCrease, IElemSource<Orient> nullableOrient)
    {
        // Starts from a fresh mutable set, so the shared NONE is never written to here.
        IPropertySet builder = newElements();
        
        if(nullableUV != null) builder.setIfNotDefault(UV, newUVMap(DEFAULT_UVSET_NAME, nullableUV));
        if(nullableNormal != null) builder.setIfNotDefault(NORMAL, nullableNormal);
        if(nullableCrease != null) builder.setIfNotDefault(CREASE, nullableCrease);
        if(nullableOrient != null) builder.setIfNotDefault(ORIENT, nullableOrient);

        return finalizeElements(builder);
    }
    
    /**
     * Arguments alternate name and source, so (name, src) gives one entry. The assert checks that
     * the count is even. A non-String name or a non-source value fails at the cast.
     */
    private static ListMap<String, IElemSource<Point2d>> newUVMap(Object... mapElems)
    {
        assert (mapElems.length % 2) == 0;
        
        ListMap<String, IElemSource<Point2d>> map = new ListMap<>();
        
        for(int i = 0; i < mapElems.length; i += 2)
        {
            map.put((String)mapElems[i], (IElemSource<Point2d>)mapElems[i + 1]);
        }
        
        return map;
    }
    
    /**
     * Varargs form of the list overload. For example, newElements(NORMAL, n, "uv1", s) stores n as
     * the normal and s as UV set uv1.
     */
    public static IPropertySet newElements(Object... valuesKeyAlternating)
    {
        return newElements(Arrays.asList(valuesKeyAlternating));
    }

    // list values must match prop value
    // key may be prop or String with name.
    public static IPropertySet newElements(List<?> valuesKeyAlternating)
    {
        // With an odd size the last key has no value, and get(i + 1) then throws.
        assert (valuesKeyAlternating.size() % 2) == 0;
        
        IPropertySet builder = newElements();
        
        // Created only when a String key appears, so the UV prop stays unset if none does. A
        // repeated name keeps the later source, following Map.put.
        Map<String, IElemSource<Point2d>> uvmap = null;
        
        for(int i = 0; i < valuesKeyAlternating.size(); i += 2)
        {
            Object key = valuesKeyAlternating.get(i);
            Object value = valuesKeyAlternating.get(i + 1);
            
            if(key instanceof String)
            {
                if(uvmap == null) uvmap = new ListMap<>();
                
                uvmap.put((String)key, (IElemSource<Point2d>)value);
            }
            else
            {
                // Any non-String key is cast to a Prop; the value's type is not checked here.
                builder.setIfNotDefault((Prop<Object>)key, value);
            }
        }
        
        if(uvmap != null) builder.setIfNotDefault(UV, uvmap);
        
        return finalizeElements(builder);
    }
    
    /**
     * Moves the UV_DIFFUSE source into the UV map under DEFAULT_UVSET_NAME, replacing any source
     * already under that name. A set without UV_DIFFUSE is returned unchanged, as the same object.
     */
    public static IPropertySet fixLegacy(IPropertySet legacy)
    {
        if(!legacy.isDefined(UV_DIFFUSE)) return legacy;
        
        IElemSource<Point2d> diffuse = legacy.get(UV_DIFFUSE);
        
        // copyOf passes ALL, which does not list UV_DIFFUSE, to merge. The remove below ensures
        // the prop is absent from the copy either way.
        IPropertySet retval = copyOf(legacy);
        
        retval.remove(UV_DIFFUSE);
        
        // A new ListMap is built from the existing map and the put goes into it, so the map held
        // by legacy is not edited.
        Map<String, IElemSource<Point2d>> map = new ListMap<>(retval.get(UV));
        map.put(DEFAULT_UVSET_NAME, diffuse);
        retval.setIfNotDefault(UV, map);
        
        return finalizeElements(retval);
    }
    
    public static IPropertySet newElements()
    {
        return new LWPropertySet();
    }
        
    /**
     * NONE ignores set and remove, so a caller holding it gets a fresh empty set to write to. Any
     * other set is returned as is and edited in place.
     */
    public static IPropertySet makeMutable(IPropertySet builder)
    {
        if(builder == NONE) return newElements();
        return builder;
    }
    
    /**
     * Builds a new mutable set holding the props listed in ALL from toCopy, so changes to it leave
     * toCopy's own entries alone.
     */
    public static IPropertySet copyOf(IPropertySet toCopy)
    {
        IPropertySet builder = newElements();
        builder.merge(toCopy, ALL);
        return builder;
    }
    
    /**
     * Returns NONE when builder is a PropertySet with no entries, or when every prop in ALL still
     * holds its exact default object. The test uses !=, not equals, so a default that is equal but
     * a distinct object counts as non-default and the builder is returned.
     */
    public static IPropertySet finalizeElements(IPropertySet builder)
    {
        if(builder instanceof PropertySet && ((PropertySet)builder).size() == 0)
        {
            return NONE;
        }
        else
        {
            for(Prop<?> prop : ALL)
            {
                if(builder.get(prop) != prop.defVal)
                {
                    return builder;
                }
            }
            
            return NONE;
        }
    }
    
    /**
     * For unit vectors the dot product is the cosine of the angle between them. dot >= cos(1°) ≈
     * 0.99985 therefore means the normals are within one degree. Opposite normals give -1 and
     * count as different.
     */
    private static boolean normalsEqual(Vector3d n1, Vector3d n2)
    {
        return n1.dot(n2) >= CREASE_FROM_NORMAL_DOT_TOL;
    }
    
    /**
     * Derives normals from an IGeom's faces. Smooth mode sums each face normal into every vertex
     * at the same position and then normalizes; flat mode keeps one normal per face. The result is
     * a uniform value when all agree within one degree, an indexed ElementMesh when all faces are
     * polygons with one shared vertex count, and otherwise a per-face list built by
     * ElementBuilder.
     */
    public static IElemSource<Vector3d> generateNormals(IGeom geom, IElemSource<Orient> nullableOrient, boolean smooth)
    {
        // A null orientation falls back to ORIENT's default, the shared CCW source.
        if(nullableOrient == null) nullableOrient = ORIENT.defVal;
        int faceCount = getAllFaceCount(geom);
        // getAllFaceCount also returns 0 when the two prim counts it compares disagree, so such
        // geometry gets NO_NORMAL too.
        if(faceCount == 0) return NO_NORMAL;
        
        List<IFace> prims = GeomUtil.explode(geom, IFace.class);
        
        // commonVertCount is the vertex count shared by all faces, or -1 if they differ or a face is not a polygon.
        if(smooth)
        {
            // Generate a vertex list.
            Map<Point3d, Pair<Integer, Vector3d>> map = new LinkedHashMap<>();
            // map keys vertices by Point3d value, so faces meeting at one position share a summed
            // normal. Each entry's index is map.size() before insertion, giving 0, 1, 2 in
            // first-seen order; this matches the LinkedHashMap iteration used to fill arr below.
            // commonVertCount becomes the first face's vc, then -1 on any mismatch: 3,3,3 stays 3
            // and 3,4 becomes -1. A non-polygon face has vc -1.
            int commonVertCount = 0;
            
            // This function fills in the values of the map above.
            Function<Point3d, Pair<Integer, Vector3d>> newVertexEntry = p -> new Pair<>(map.size(), new Vector3d());
            
            for(int i = 0; i < prims.size(); i++)
            {
                IFace prim = prims.get(i);
                
                int vc = -1;
                
                if(prim instanceof IPolygon)
                {
                    IPolygon poly = (IPolygon)prim;
                    vc = PolyUtil.getNumVerts(poly);
                    
                    // The face's position i in prims picks its orientation, so prims must follow
                    // the same order as the orientation source.
                    Vector3d norm = poly.getNormal(nullableOrient.getPrimElement(i) == Orient.CCW);
                    
                    Point3d[] ps = PolyUtil.getAllVerts(poly, false);
                    
                    for(Point3d p : ps)
                    {
                        // Adds norm to this vertex's running sum, starting from a zero vector the
                        // first time the position is seen.
                        map.computeIfAbsent(p, newVertexEntry)
                            .v2.add(norm);
                    }
                }
                                                
                if(commonVertCount == 0) commonVertCount = vc;
                else if(commonVertCount != vc) commonVertCount = -1;
            }
            
            // Turns each summed normal into a unit direction.
            for(Pair<Integer, Vector3d> pair : map.values())
            {
                pair.v2.normalize();
            }
            
            // Empty only when no face contributed a vertex.
            if(map.isEmpty()) return NO_NORMAL;
            
            Vector3d firstValue = map.values().iterator().next().v2;
            
            // A normal within one degree of the first one counts as the same, so a nearly flat
            // surface collapses to one uniform normal.
            if(map.values().stream().allMatch(p -> normalsEqual(p.v2, firstValue)))
            {
                return new ElementUniform<>(firstValue);
            }
            
            if(commonVertCount > 0)
            {
                Vector3d[] arr = new Vector3d[map.size()];
                
                {
                    int i = 0;
                    for(Pair<Integer, Vector3d> pair : map.values()) arr[i++] = pair.v2;
                }
            
                if(CollectionUtil.isUniform(arr))
                {
                    return new ElementUniform<>(arr[0]);
                }
                else
                {
                    // One index per face corner: faceCount faces times commonVertCount corners.
                    // For example, 10 triangles give 30 entries, each pointing at its vertex's
                    // slot in arr.
                    int[] ind = new int[faceCount * commonVertCount];
                
                    {
                        int fillInd = 0;
                    
                        for(IFace p : prims)
                        {
                            assert p instanceof IPolygon;
                        
                            Point3d[] verts = PolyUtil.getAllVerts((IPolygon)p, false);
                            
                            for(Point3d v : verts)
                            {
                                // The first pass added every vertex of these same polygons, so the
                                // lookup finds an entry.
                                Pair<Integer, Vector3d> pp = map.get(v);
                                ind[fillInd++] = pp.v1;
                            }
                        }
                    }
                    
                    return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, arr, ind, commonVertCount);
                }
            }
            else
            {
                // Mixed vertex counts: each polygon gets its own source, uniform when all its
                // corners share one normal, and non-polygon faces get NO_NORMAL.
                ElementBuilder<Vector3d> builder = ElementBuilders.normal();
                
                for(IFace prim : prims)
                {
                    if(prim instanceof IPolygon)
                    {
                        IPolygon p = (IPolygon)prim;
                        Point3d[] verts = PolyUtil.getAllVerts(p, false);
                        
                        Vector3d[] arr = new Vector3d[verts.length];
                        
                        for(int i = 0; i < verts.length; i++)
                        {
                            arr[i] = map.get(verts[i]).v2;
                        }
                        
                        IElemSource<Vector3d> es = CollectionUtil.isUniform(arr) ? new ElementUniform<>(arr[0]) : new ElementPoly(arr);
                        // One source per face, added as a single prim so the builder's prims line
                        // up with prims.
                        builder.add(es, 1);
                    }
                    else
                    {
                        builder.add(NO_NORMAL, 1);
                    }
                }
                
                return builder.finish();
            }
        }
        else // Flat shading
        {
            // Flat shading stores one normal per face; a non-polygon face gets +Z.
            Vector3d[] arr = new Vector3d[faceCount];
            int commonVertCount = 0;
            {
                int arrInd = 0;
                
                for(int j = 0; j < prims.size(); j++)
                {
                    IFace prim = prims.get(j);
                    
                    int vc = -1;
                    
                    if(prim instanceof IPolygon)
                    {
                        IPolygon poly = (IPolygon)prim;
                        vc = PolyUtil.getNumVerts(poly);
                        
                        arr[arrInd] = poly.getNormal(nullableOrient.getPrimElement(j) == Orient.CCW);
                    }
                    else
                    {
                        arr[arrInd] = GeomConstants.VEC3D_ZPOS;
                    }
                    
                    if(commonVertCount == 0) commonVertCount = vc;
                    else if(commonVertCount != vc) commonVertCount = -1;
                    
                    arrInd++;
                }
            }
            
            // faceCount is positive here, so arr[0] exists.
            // Uniform within about 1 degree, not exact equality.
            if(CollectionUtil.isUniform(arr, Elements::normalsEqual)) return new ElementUniform<>(arr[0]);
            
            if(commonVertCount > 0)
            {
                // Every face is a polygon with commonVertCount corners, so PER_PRIM gives each
                // face's corners arr[face].
                return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, arr, commonVertCount);
            }
            else
            {
                // Mixed counts: one uniform source per face, each added as one prim.
                ElementBuilder<Vector3d> builder = ElementBuilders.normal();
                
                for(Vector3d v : arr)
                {
                    builder.add(new ElementUniform<>(v), 1);
                }
                
                return builder.finish();
            }
        }
    }
    
    /**
     * Mesh variant. indices holds vertCt entries per primitive, so 12 triangle indices make 4
     * prims. Smooth mode returns one normal per vertex, indexed through mesh.indices; flat mode
     * returns one per prim.
     */
    public static IElemSource<Vector3d> generateNormals(Mesh mesh, IElemSource<Orient> nullableOrient, boolean smooth)
    {
        if(nullableOrient == null) nullableOrient = ORIENT.defVal;
        // Mesh types other than faces carry no normals.
        if(!isFaceType(mesh.primtype)) return NO_NORMAL;
        
        int vertCt = Mesh.getNumVertsPerElement(mesh.primtype);
        
        // Smooth mode uses one slot per vertex; flat mode uses one per primitive, so 12 indices
        // with vertCt 3 give 4 slots.
        Vector3d[] arr = new Vector3d[smooth ? mesh.vertices.length : (mesh.indices.length / vertCt)];
        
        if(smooth)
        {
            for(int i = 0; i < mesh.vertices.length; i++) arr[i] = new Vector3d(0, 0, 0); 
        }
        
        // p3d is refilled for each primitive. Arrays.asList gives a view backed by that array, so
        // simplePolygonNormal sees the new points without a new list.
        Point3d[] p3d = new Point3d[vertCt];
        List<Point3d> p3dlist = Arrays.asList(p3d);
        
        int primNo = 0;
        for(int i = 0; i < mesh.indices.length;)
        {
            for(int j = 0; j < vertCt; j++)
            {
                p3d[j] = mesh.vertices[mesh.indices[i + j]];
            }
            
            Vector3d n = Util3D.simplePolygonNormal(p3dlist, nullableOrient.getPrimElement(primNo) == Orient.CCW);
            // When simplePolygonNormal returns null, the primitive gets +Z.
            if(n == null) n = GeomConstants.VEC3D_ZPOS;
            
            if(smooth)
            {
                for(int j = 0; j < vertCt; j++)
                {
                    // Adds to the vertex's sum, so a vertex shared by several primitives ends up
                    // with the direction of their summed normals after normalize below.
                    arr[mesh.indices[i + j]].add(n);
                }
            }
            else
            {
                // i is the first index of this primitive, so i / vertCt is its prim number.
                arr[i / vertCt] = n;
            }
            
            i += vertCt;
            primNo++;
        }
        
        if(smooth)
        {
            for(int i = 0; i < mesh.vertices.length; i++)
            {
                arr[i].normalize();
            }
            
            // Normals are stored per vertex, so mesh.indices serves as the normal index too.
            return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, arr, mesh.indices, vertCt);
        }
        else
        {
            // arr holds one normal per prim, in prim order.
            return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, arr, ElementMesh.DIRECT, vertCt);
        }
    }
    
    // Only face primitive types (codes 2 and 3) carry normals.
    private static boolean isFaceType(int primtype)
    {
        switch(primtype)
        {
            case 2:
            case 3:
                return true;
                
            default:
                return false;
        }
    }
    
    /**
     * cos(1°), the dot-product threshold used by normalsEqual.
     */
    private static final double CREASE_FROM_NORMAL_DOT_TOL = Math.cos(Math.toRadians(1));
    
    /**
     * Mesh variant of crease detection. Every index-pair edge is collected with each (prim,
     * corner) slot that uses it. Only the first slot records a crease flag and the others get
     * false, so each edge is decided once. An edge is a crease when one primitive uses it, or when
     * the normals at its first vertex differ by more than one degree between primitives.
     */
    public static IElemSource<Boolean> generateCreasesFromNormals(Mesh mesh, IPropsSrc src, IElemSource<Vector3d> normals, IElemSource<Orient> orient)
    {
        // Expands the normal source to an ElementMesh over this mesh. If that yields null, every
        // edge is treated as a crease.
        ElementMesh<Vector3d> normalMesh = normals.generate(Vector3d.class, mesh, orient, src);
        
        if(normalMesh == null) return ALL_CREASE;

        // IxEdge ignores direction, so edges (3,7) and (7,3) share one list. Each entry is {prim
        // number, corner j}, where the edge runs from corner j to corner j+1.
        Map<IxEdge, List<int[]>> edgeAdj = new LinkedHashMap<>();
        
        Function<IxEdge, List<int[]>> newAdjList = e -> new ArrayList<>();

        int vpp = mesh.getNumVertsPerPrim();
        
        for(int vernum = 0; vernum < mesh.indices.length; vernum += vpp)
        {
            for(int j = 0; j < vpp; j++)
            {
                int i1 = mesh.indices[vernum + j];
                // The modulo wraps the last corner back to the first: for vpp 3, corner 2 pairs
                // with corner 0.
                int i2 = mesh.indices[vernum + ((j + 1) % vpp)];
              
                IxEdge edge = new IxEdge(i1, i2);
                
                List<int[]> adj = edgeAdj.computeIfAbsent(edge, newAdjList);
                
                adj.add(new int[] {vernum / vpp, j});
            }
        }
        
        Boolean[] arr = new Boolean[mesh.indices.length];
        
        int total = 0;
        int ct = 0;
        
        for(int vernum = 0; vernum < mesh.indices.length; vernum += vpp)
        {
            for(int j = 0; j < vpp; j++)
            {
                int vi1 = mesh.indices[vernum + j];
                int vi2 = mesh.indices[vernum + ((j + 1) % vpp)];
              
                IxEdge edge = new IxEdge(vi1, vi2);
                
                List<int[]> adj = edgeAdj.get(edge);
                
                int[] pe1 = adj.get(0);
                
                // Only the first slot recorded for this edge decides it; later uses of the same
                // edge get false below.
                if((pe1[1] == j) && (pe1[0] == vernum / vpp)) // Winding is canonical.
                {
                    Boolean crease = false;
                    
                    // Used by one primitive only: a boundary edge, which always counts as a
                    // crease.
                    if(adj.size() == 1)
                    {
                        crease = true;
                    }
                    else if(normalMesh.mapping != Mapping.ALL_SAME)
                    {
                        // With a single normal for the whole mesh, interior edges cannot differ,
                        // so the lookups are skipped. Otherwise norm1 is this prim's normal at
                        // corner j, which is vertex vi1.
                        Vector3d norm1 = normalMesh.getPrimVertElement(pe1[0], pe1[1]);
                        
                        for(int i = 1; i < adj.size(); i++)
                        {
                            int[] pe2 = adj.get(i);
                            int pe2vernum = pe2[0] * vpp;
                            
                            int pe2vi = pe2[1];
                            int pe2vi1 = mesh.indices[pe2vernum + pe2vi];
                            
                            // The other primitive may wind the edge either way, so vi1 sits at its
                            // corner pe2[1], the next corner or the previous one. Each is tried in
                            // turn; with vpp 4 and pe2[1] = 1, corners 1, 2 and 0.
                            if(pe2vi1 != vi1)
                            {
                                pe2vi = (pe2[1] + 1) % vpp;
                                pe2vi1 = mesh.indices[pe2vernum + pe2vi];
                                
                                if(pe2vi1 != vi1)
                                {
                                    pe2vi = (pe2[1] + (vpp - 1)) % vpp;
                                    pe2vi1 = mesh.indices[pe2vernum + pe2vi];
                                    assert pe2vi1 == vi1;
                                }
                            }
                            
                            // Normals are compared at the shared vertex vi1 only.
                            Vector3d norm2 = normalMesh.getPrimVertElement(pe2[0], pe2vi);
                            
                            if(!normalsEqual(norm1, norm2))
                            {
                                crease = true;
                                break;
                            }
                        }
                    }
                    
                    total++;
                    if(crease) ct++;
                    
                    arr[vernum + j] = crease;
                }
                else
                {
                    arr[vernum + j] = false;
                }
            }
        }
        
        // When every decided edge is creased, the shared ALL_CREASE is returned. That includes an
        // empty mesh, where total and ct are both 0.
        if(total == ct) return ALL_CREASE;
        
        if(ct == 0) return NO_CREASE;
        
        // Mixed result: one flag per corner, true only on the deciding slot of a creased edge.
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, arr, ElementMesh.DIRECT, vpp); 
    }
    
    /**
     * Returns the getNumPrims(1) count when it is non-zero and equal to getNumPrims(7), and 0
     * otherwise.
     */
    private static int getAllFaceCount(IGeom geom)
    {
        int r = geom.getNumPrims(1);
        if(r == 0) return 0;
        if(geom.getNumPrims(7) != r) return 0;
        return r;
    }
        
    /**
     * IGeom variant. Faces are handled in runs of consecutive prims with the same vertex count,
     * non-polygons counting as 0. The first pass records, for each position-based edge, the
     * normals each face gives at each end. The second pass marks an edge as a crease when nothing
     * was recorded, when one face uses it, or when the normals at either end disagree by more than
     * one degree. Each run adds one source to the builder, so the result lines up with prims.
     */
    public static IElemSource<Boolean> generateCreasesFromNormals(IGeom geom, IPropsSrc src, IElemSource<Vector3d> normals, IElemSource<Orient> nullableOrient)
    {
        if(nullableOrient == null) nullableOrient = ORIENT.defVal;
        // Without normals, CREASE's default, ALL_CREASE, is returned.
        if(normals == NO_NORMAL) return CREASE.defVal;
        
        if(getAllFaceCount(geom) == 0) return CREASE.defVal;
                
        List<IFace> prims = GeomUtil.explode(geom, IFace.class);
        
        List<Integer> vertCounts = new ArrayList<>(prims.size());
        
        for(IFace p : prims)
        {
            int vc = 0;
            if(p instanceof IPolygon) vc = PolyUtil.getNumVerts((IPolygon)p);
            
            vertCounts.add(vc);
        }
        
        // Key is the edge, value maps each of its vertices to the normals seen there.
        Map<PEdge, Map<Point3d, List<Vector3d>>> map = new LinkedHashMap<>();
        
        Function<Point3d, List<Vector3d>> newNormalList = p -> new ArrayList<>();
        Function<PEdge, Map<Point3d, List<Vector3d>>> newVertexMap = e -> new ListMap<>();
                    
        for(int i = 0; i < prims.size();)
        {
            // The uCt prims starting at i are handled together with vertex count vc, and i then
            // moves past them.
            int uCt = CollectionUtil.getUniformCount(vertCounts.subList(i, vertCounts.size()));
            int vc = vertCounts.get(i);
            
            // Runs of non-polygons add nothing to the map.
            if(vc == 0) 
            { 
                i += uCt;
                continue; 
            }
            
            List<IFace> faces = prims.subList(i, i + uCt);
            // Props, normals and orientation are cut to the same run, so their prim indices line
            // up with faces.
            IPropsSrc fsrc = src.subset(i, uCt);
            IElemSource<Vector3d> fnorms = normals.subset(i, uCt);
            IElemSource<Orient> forients = nullableOrient.subset(i, uCt);
            
            i += uCt;
            
            if(fnorms != NO_NORMAL)
            {
                // The run's normals as an ElementMesh with vc corners per face.
                ElementMesh<Vector3d> normemesh = fnorms.generate(Vector3d.class, faces, forients, fsrc, vc, false);
                
                for(int fi = 0; fi < faces.size(); fi++)
                {
                    IFace prim = faces.get(fi);
                    
                    assert prim instanceof IPolygon;
                    IPolygon poly = (IPolygon)prim;
                    
                    // Corners of all loops are numbered consecutively, so the corner index is
                    // baseVertIndex + vi. Loops of 4 and 3 points use corners 0-3 and 4-6.
                    int baseVertIndex = 0;
                    for(int l = 0; l < poly.getNumLoops(); l++)
                    {
                        int vcl = poly.getNumPoints(l);
                        
                        for(int vi = 0; vi < vcl; vi++)
                        {
                            int vi2 = (vi + 1) % vcl;
                            
                            Point3d p1_3d = poly.getPoint(l, vi);
                            Point3d p2_3d = poly.getPoint(l, vi2);
        
                            // PEdge ignores direction and compares points by value, so neighbours
                            // that wind the edge either way meet in one entry.
                            PEdge pe = new PEdge(p1_3d, p2_3d);
        
                            Map<Point3d, List<Vector3d>> vmap = map.computeIfAbsent(pe, newVertexMap);
                            
                            // Each use of the edge adds one normal at each end, so a list's size
                            // equals the number of times faces use the edge.
                            List<Vector3d> vlist1 = vmap.computeIfAbsent(p1_3d, newNormalList);
                            List<Vector3d> vlist2 = vmap.computeIfAbsent(p2_3d, newNormalList);
                            
                            Vector3d n1 = normemesh.getPrimVertElement(fi, baseVertIndex + vi);
                            Vector3d n2 = normemesh.getPrimVertElement(fi, baseVertIndex + vi2);
        
                            vlist1.add(n1);
                            vlist2.add(n2);
                        }
                        
                        baseVertIndex += vcl;
                    }
                }
            }
        }
        
        BiPredicate<Vector3d, Vector3d> eqFunc = Elements::normalsEqual;
        ElementBuilder<Boolean> builder = ElementBuilders.crease();
        
        // Second pass over the same runs, now producing one flag per face corner.
        for(int i = 0; i < prims.size();)
        {
            int uCt = CollectionUtil.getUniformCount(vertCounts.subList(i, vertCounts.size()));
            int vc = vertCounts.get(i);
            
            if(vc == 0) 
            { 
                i += uCt;
 
                // Runs of non-polygons are fully creased.
                builder.add(ALL_CREASE, uCt);
                continue; // This array will be set to all true.
            }
            
            List<IFace> faces = prims.subList(i, i + uCt);
            i += uCt;
            
            // vc corners per face across all loops, matching the corner numbering of the first
            // pass.
            Boolean[] arr = new Boolean[faces.size() * vc];
            
            int arrInd = 0;
            
            for(int fi = 0; fi < faces.size(); fi++)
            {
                IFace prim = faces.get(fi);
                
                assert prim instanceof IPolygon;
                IPolygon poly = (IPolygon)prim;
                
                for(int l = 0; l < poly.getNumLoops(); l++)
                {
                    int vcl = poly.getNumPoints(l);
                    
                    for(int vi = 0; vi < vcl; vi++)
                    {    
                        Point3d p1_3d = poly.getPoint(l, vi);
                        Point3d p2_3d = poly.getPoint(l, (vi + 1) % vcl);
                        
                        Boolean crease;
                        
                        PEdge pe = new PEdge(p1_3d, p2_3d);                            
                        Map<Point3d, List<Vector3d>> vmap = map.get(pe);
                        
                        // No entry means this run's normals were NO_NORMAL and nothing was
                        // recorded, so the edge counts as a crease.
                        if(vmap == null)
                        {
                            crease = true;
                        }
                        else
                        {                                
                            // Both ends were added together in the first pass, so both lists exist
                            // here.
                            List<Vector3d> vlist1 = vmap.get(p1_3d);
                            List<Vector3d> vlist2 = vmap.get(p2_3d);
                            
                            crease = (vlist1.size() == 1) // One side is boundary edge
                                || !CollectionUtil.isUniform(vlist1, eqFunc) // One side is not unanimous
                                || !CollectionUtil.isUniform(vlist2, eqFunc);
                        }
            
                        arr[arrInd++] = crease;
                    }
                }
            }
            
            IElemSource<Boolean> creases;
            
            // A run whose flags all match collapses to a shared constant.
            if(CollectionUtil.isUniform(arr))
            {
                creases = (arr[0] == Boolean.TRUE) ? ALL_CREASE : NO_CREASE;
            }
            else
            {
                creases = new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, arr, vc);
            }

            // The run's result covers faces.size() prims, keeping the builder aligned with prims.
            builder.add(creases, faces.size());
        }
        
        return builder.finish();
    }
    
    /**
     * Flat normals of neighbouring faces differ unless the faces are coplanar within a degree, so
     * every such shared edge becomes a crease.
     */
    public static IElemSource<Boolean> generateCreasesFromFacets(IGeom geom, IPropsSrc src, IElemSource<Orient> nullableOrient)
    {
        IElemSource<Vector3d> normals = generateNormals(geom, nullableOrient, false);
        
        return generateCreasesFromNormals(geom, src, normals, nullableOrient);
    }
        
    /**
     * Concatenates per-prim-vertex data. Each pair is (mesh, prim count) and contributes count ×
     * vertPerPrim values in order; pairs (a, 2) and (b, 3) with 3 corners fill 15 slots. A single
     * pair is returned unchanged. primCount must equal the summed counts, or slots stay null or
     * the index runs past the array.
     */
    public static <T> ElementMesh<T> combine(Class<T> c, Collection<Pair<ElementMesh<T>, Integer>> arrNumPrimVertPairs, int primCount, int vertPerPrim)
    {
        if(arrNumPrimVertPairs.size() == 1) return arrNumPrimVertPairs.iterator().next().v1;
        
        T[] arr = (T[])Array.newInstance(c, primCount * vertPerPrim);
        int arrInd = 0;
        
        for(Pair<ElementMesh<T>, Integer> arrNumPairs : arrNumPrimVertPairs)
        {
            ElementMesh<T> mesh = arrNumPairs.v1;
            
            int count = arrNumPairs.v2;
            
            for(int i = 0; i < count; i++)
            {
                for(int v = 0; v < vertPerPrim; v++)
                {
                    arr[arrInd++] = mesh.getPrimVertElement(i, v);
                }
            }
        }
        
        return new ElementMesh<>(Mapping.PER_PRIM_VERTEX, arr, vertPerPrim);
    }
    
    public static <T> ElementMesh<T> toMesh(Class<T> c, List<T> things, int vertPerPrim, boolean mergeDup)
    {
        // A list that is already an ElementMesh is returned as is, ignoring vertPerPrim and
        // mergeDup.
        if(things instanceof ElementMesh) return (ElementMesh<T>)things;
        
        if(!mergeDup) return new ElementMesh<>(Mapping.PER_PRIM_VERTEX, CollectionUtil.toArray(things, c), vertPerPrim);
        
        // mergeDup stores each distinct value once, indexed in first-seen order: [a, b, a, c]
        // gives values [a, b, c] and indices [0, 1, 0, 2]. nextIndex reads the size before
        // insertion, which is the new entry's index.
        Map<T, Integer> valueIndices = new LinkedHashMap<>();
        
        Function<T, Integer> nextIndex = o -> valueIndices.size();
        
        int[] inds = new int[things.size()];
        
        {
            int j = 0;
            
            for(T e : things)
            {
                int index = valueIndices.computeIfAbsent(e, nextIndex);
                inds[j++] = index;
            }
        }
        
        // With one distinct value the result is ALL_SAME, keeping the full list as its array.
        if(valueIndices.size() == 1)
        {
            return new ElementMesh<>(Mapping.ALL_SAME, CollectionUtil.toArray(things, c), vertPerPrim);
        }
        else
        {
            return new ElementMesh<>(Mapping.PER_PRIM_VERTEX, CollectionUtil.toArray(valueIndices.keySet(), c), inds, vertPerPrim);
        }
    }
    
    // Transforms the elements in place; returns whether anything changed.
    public static boolean transformEq(IPropertySet elements, TransformInfo xform)
    {
        // NONE ignores writes and an identity transform changes nothing, so both cases return
        // false at once.
        if(elements == NONE || xform.isIdentity()) return false;
        
        // Normals take the inverse transpose, so they stay perpendicular to their faces under a
        // non-uniform scale; a singular matrix has none and maps them as it maps directions.
        Matrix4d normalMatrix = new Matrix4d(xform.getMatrix());
        if(normalMatrix.determinant() != 0)
        {
            normalMatrix.invert();
            normalMatrix.transpose();
        }
        
        UnaryOperator<Vector3d> normalXform = n -> {
            Vector3d result = Util3D.xform(normalMatrix, n);
            Util3D.safeNormalize(result, 0.0);
            return result;
        };
        
        boolean changed = false;
        
        // A transform result that is the same instance means no change. EmptyElem constants such
        // as NO_NORMAL always return themselves.
        IElemSource<Vector3d> normals = elements.get(NORMAL);
        IElemSource<Vector3d> newNormals = normals.transform(Vector3d.class, normalXform);
        
        if(normals != newNormals)
        {
            elements.set(NORMAL, newNormals);
            changed = true;
        }
        
        // A mirror reverses winding, so each orientation value is flipped.
        if(xform.hasNegativeScale())
        {
            UnaryOperator<Orient> flipper = o -> o.flip();
            
            IElemSource<Orient> orients = elements.get(ORIENT);
            IElemSource<Orient> newOrients = orients.transform(Orient.class, flipper);
            
            if(orients != newOrients)
            {
                elements.set(ORIENT, newOrients);
                changed = true;
            }
        }
        
        return changed;
    }
    
    /**
     * Works on a copy so the caller's set is not edited. If nothing changed, the copy is dropped
     * and the original is returned.
     */
    public static IPropertySet transform(IPropertySet elements, TransformInfo xform)
    {
        if(xform.isIdentity()) return elements;
        
        IPropertySet retval = copyOf(elements);
        
        if(!transformEq(retval, xform)) return elements;
        
        return retval;
    }
    
    /**
     * Builds the element set for one primitive by slicing each fixed prop and each UV set. An
     * all-default result comes back as NONE.
     */
    public static IPropertySet getPrimElements(IPropertySet elements, int primIndex)
    {
        IPropertySet builder = newElements();
        
        for(ElemProp prop : FIXED)
        {
            builder.setIfNotDefault(prop, ((IElemSource)elements.get(prop)).getPrimSource(primIndex));
        }
        
        Map<String, IElemSource<Point2d>> uvmap = new ListMap<>();
        
        for(Map.Entry<String, IElemSource<Point2d>> entry : elements.get(UV).entrySet())
        {
            uvmap.put(entry.getKey(), entry.getValue().getPrimSource(primIndex));
        }
        
        builder.setIfNotDefault(UV, uvmap);
        
        return finalizeElements(builder);
    }
    
    /**
     * Expands a source into one sub-source per primitive. An ElementFlattened is passed through,
     * with its array copied when copy is set. Otherwise primCount sources are read starting at
     * firstPrim.
     */
    public static <T> ElementFlattened<T> decompress(IElemSource<T> source, int firstPrim, int primCount, boolean copy)
    {
        if(source instanceof ElementFlattened)
        {
            IElemSource[] array = ((ElementFlattened)source).getArray();
            assert array.length == primCount;
            
            return copy ? new ElementFlattened<>(Arrays.copyOf(array, array.length)) : (ElementFlattened<T>)source;
        }
        
        Iterator primIter = source.getPrimIterator(firstPrim);
        IElemSource[] sources = new IElemSource[primCount];
        
        for(int i = 0; i < primCount; i++)
        {
            // The iterator must yield at least primCount sources from firstPrim on, or next fails.
            sources[i] = (IElemSource)primIter.next();
        }
        
        return new ElementFlattened<>(sources);
    }
    
    /**
     * Rebuilds one source from per-primitive parts, one prim each, using prop's default for the
     * builder.
     */
    public static <T> IElemSource<T> compress(ElemProp<T> prop, IElemSource<T>... sources)
    {
        ElementBuilder<T> builder = new ElementBuilder<>(prop.defVal);
        
        for(IElemSource<T> source : sources)
        {
            builder.add(source, 1);
        }
        
        return builder.finish();
    }
    
    /**
     * Only ElementFlattened is rebuilt; any other source is returned as is.
     */
    public static <T> IElemSource<T> compress(ElemProp<T> prop, IElemSource<T> source)
    {
        if(source instanceof ElementFlattened) return compress(prop, ((ElementFlattened)source).getArray());
        
        return source;
    }
    
    /**
     * Slices each fixed prop and each UV set to prims primStart up to primStart + primCount, so 2
     * and 3 cover prims 2, 3 and 4. A zero count gives NONE.
     */
    public static IPropertySet subset(IPropertySet elements, int primStart, int primCount)
    {
        if(primCount == 0) return NONE;
        
        IPropertySet builder = newElements();
        
        for(ElemProp prop : FIXED)
        {
            builder.setIfNotDefault(prop, ((IElemSource)elements.get(prop)).subset(primStart, primCount));
        }
        
        Map<String, IElemSource<Point2d>> uvmap = new ListMap<>();
        
        for(Map.Entry<String, IElemSource<Point2d>> entry : elements.get(UV).entrySet())
        {
            uvmap.put(entry.getKey(), entry.getValue().subset(primStart, primCount));
        }
        
        builder.setIfNotDefault(UV, uvmap);
        
        return finalizeElements(builder);
    }
    
    public static final String DEFAULT_UVSET_NAME = "teciuv0x193fa";
    
    /**
     * Face winding. CCW is passed as true to getNormal and simplePolygonNormal.
     */
    public enum Orient
    {
        CCW, 
        CW;
        
        /**
         * Returns the opposite winding, so flipping twice gives back the start.
         */
        public Orient flip()
        {
            switch(this)
            {
                case CCW:
                    return CW;
                    
                default:
                    return CCW;
            }
        }
    }
    
    // A set of data bound to the primitives of a geometry.
    public static class ElemProp<ElemT> extends Prop<IElemSource<ElemT>>
    {
        /**
         * Runtime class of the element values, since the type argument is erased.
         */
        public final Class<ElemT> type;
        
        public ElemProp(Object propId, Class<ElemT> type, IElemSource<ElemT> defaultValue)
        {
            super(propId, defaultValue);
            this.type = type;
        }        
    }
    
    // UV set name -> UV info.
    public static final Prop<Map<String, IElemSource<Point2d>>> UV = new Prop<>(5, Collections.emptyMap());

    /**
     * Shared defaults. EmptyElem keeps its identity under transform, subset and getPrimSource;
     * UniformDefault maps transform and deserialization results back to these instances.
     */
    public static final IElemSource<Point2d> NO_UV = new EmptyElem<>(new Point2d(0, 0));
    public static final IElemSource<Vector3d> NO_NORMAL = new EmptyElem<>(new Vector3d(0, 0, 1));
    public static final IElemSource<Boolean> ALL_CREASE = new UniformDefault<>(Boolean.TRUE);
    public static final IElemSource<Boolean> NO_CREASE = new UniformDefault<>(Boolean.FALSE);
    public static final IElemSource<Orient> CCW = new UniformDefault<>(Orient.CCW);
    public static final IElemSource<Orient> CW = new UniformDefault<>(Orient.CW);
    
    /**
     * Prop ids are 1 to 4 here and 5 for UV. Defaults are no normal, all creased, CCW and no UV.
     */
    public static final ElemProp<Vector3d> NORMAL = new ElemProp<>(1, Vector3d.class, NO_NORMAL);
    public static final ElemProp<Boolean> CREASE = new ElemProp<>(2, Boolean.class, ALL_CREASE);
    public static final ElemProp<Orient> ORIENT = new ElemProp<>(3, Orient.class, CCW);
    public static final ElemProp<Point2d> UV_DIFFUSE = new ElemProp<>(4, Point2d.class, NO_UV);
    
    /**
     * FIXED lists the props sliced one by one in subset and getPrimElements. ALL adds UV and
     * drives copyOf and finalizeElements. UV_DIFFUSE is in neither list.
     */
    public static final List<ElemProp<?>> FIXED = Arrays.asList(NORMAL, CREASE, ORIENT);
    private static final List<Prop<?>> ALL = new ArrayList<>();
    
    /**
     * Runs after FIXED and ALL are initialized, since it comes after them in the class.
     */
    static
    {
        ALL.addAll(FIXED);
        ALL.add(UV);
    }
    
    /**
     * Backs NONE. Writes are ignored, so the shared empty set stays empty.
     */
    private static class DefElements extends PropertySet
    {    
        @Override
        public <T> void set(Prop<T> key, T value)
        {        
        }
        
        @Override
        public <T> void remove(Prop<T> prop)
        {
        }
        
        /**
         * Deserialization returns the singleton, so identity checks against NONE still hold.
         */
        private Object readResolve() throws ObjectStreamException
        {
            return NONE;
        }
        
        static final long serialVersionUID = 1L;
    }
    
    /**
     * Uniform source that returns itself from transform, subset and getPrimSource, so NO_UV and
     * NO_NORMAL keep their identity.
     */
    private static class EmptyElem<ElemT> extends ElementUniform<ElemT> implements Serializable
    {
        public EmptyElem(ElemT def)
        {
            super(def);
        }
        
        @Override
        public EmptyElem<ElemT> transform(Class<ElemT> clazz, UnaryOperator<ElemT> func)
        {
            return this;
        }
        
        @Override
        public IElemSource<ElemT> subset(int primstart, int primct)
        {
            return this;
        }
        
        @Override
        public IElemSource<ElemT> getPrimSource(int vnum)
        {
            return this;
        }
        
        /**
         * Maps a deserialized copy back to the shared constant by element type; other types stay
         * as read.
         */
        private Object readResolve() throws ObjectStreamException
        {
            if(element instanceof Point2d)
            {
                return Elements.NO_UV;
            }
            else if(element instanceof Vector3d)
            {
                return Elements.NO_NORMAL;
            }
            else
            {
                return this;
            }
        }
        
        static final long serialVersionUID = 1L;
    }

    /**
     * Only its readResolve is used. A deserialized instance is replaced by NO_UV or NO_NORMAL
     * based on d_type; any other type trips the assert.
     */
    @Deprecated
    private static class EmptyDefault<ElemT> implements Serializable
    {
        private Class<ElemT> d_type;
        
        private Object readResolve() throws ObjectStreamException
        {
            if(d_type.equals(Point2d.class))
            {
                return Elements.NO_UV;
            }
            else if(d_type.equals(Vector3d.class))
            {
                return Elements.NO_NORMAL;
            }
            else
            {
                assert false;
                return this;
            }
        }
        
        static final long serialVersionUID = 1L;
    }
    
    /**
     * Uniform default whose transform and deserialization results are mapped back to the shared
     * crease and orientation constants.
     */
    private static class UniformDefault<ElemT> extends ElementUniform<ElemT>
    {        
        private UniformDefault(ElemT def)
        {
            super(def);
        }
        
        @Override
        public ElementUniform<ElemT> transform(Class<ElemT> clazz, UnaryOperator<ElemT> func)
        {
            // Flipping CCW, for example, yields the shared CW instance rather than a new object.
            return optimize(super.transform(clazz, func));
        }
        
        private Object readResolve() throws ObjectStreamException
        {
            return optimize(this);
        }
        
        /**
         * Booleans match by value, since one read back is a new object; the enum constants match
         * by identity. Both map back to the shared instances.
         */
        private static <ElemT> ElementUniform<ElemT> optimize(ElementUniform<ElemT> value)
        {
            if(Boolean.FALSE.equals(value.element)) return (ElementUniform)Elements.NO_CREASE;
            if(Boolean.TRUE.equals(value.element)) return (ElementUniform)Elements.ALL_CREASE;
            if(value.element == Orient.CCW) return (ElementUniform)Elements.CCW;
            if(value.element == Orient.CW) return (ElementUniform)Elements.CW;
            
            return value;
        }
        
        static final long serialVersionUID = 1L;
    }
    
    /**
     * Unordered edge between two positions, so (a, b) equals (b, a). The hash adds both point
     * hashes, so it is the same for either order.
     */
    private static class PEdge
    {
        public final Point3d first;
        public final Point3d second;
        
        public PEdge(Point3d p1, Point3d p2)
        {
            first = p1;
            second = p2;
        }

        public int hashCode()
        {
            return first.hashCode() + second.hashCode();
        }
        
        public boolean equals(Object e)
        {
            if(e == this) return true;

            if(!(e instanceof PEdge)) return false;
            
            PEdge e2 = (PEdge)e;
            return (first.equals(e2.first) && second.equals(e2.second)) 
                 ||(first.equals(e2.second) && second.equals(e2.first)); 
        }
    }
    
    /**
     * Unordered edge between two vertex indices. The sum hash is the same for (3, 7) and (7, 3).
     */
    private static class IxEdge
    {
        public final int first;
        public final int second;

        public IxEdge(int p1, int p2)
        {
            first = p1;
            second = p2;
        }

        public int hashCode()
        {
            return first + second;
        }
        
        public boolean equals(Object e)
        {
            if(e == this) return true;

            if(!(e instanceof IxEdge)) return false;
            
            IxEdge e2 = (IxEdge)e;
            return (first == e2.first && second == e2.second) 
                 ||(first == e2.second && second == e2.first); 
        }
    }
}
