/*
 * Stores elements in an array and finds the element at a primitive's corner through a slot chosen
 * by the mapping: slot 0 for ALL_SAME, the primitive index for PER_PRIM, and primitive times
 * corners per primitive plus corner for PER_PRIM_VERTEX. With an index array the slot is looked up
 * there to get the element's position, so slots can share elements; with DIRECT the slot is the
 * position. Subsets and transforms return new meshes, and generation returns this mesh only when
 * the requested corner count matches.
 */
package melvotra.geometry.objs.elem;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * Elements in an array, looked up through indices (or directly) by the mapping: one for all, one
 * a primitive, or one a corner of each primitive.
 */
public class ElementMesh<T> implements IElemSource<T>
{
    public enum Mapping
    {
        ALL_SAME,
        PER_PRIM,
        PER_PRIM_VERTEX
    }
    
    /**
     * Indices that say index i is element i.
     */
    public static final int[] DIRECT = null;
    
    public final Mapping mapping;
    private final T[] d_elements;
    private final int[] d_indices;
    /**
     * Corners of each primitive; the slot stride under PER_PRIM_VERTEX.
     */
    private final int d_vertPerPrim;
    
    public ElementMesh(Mapping mapping, T[] elements, int vertPerPrim)
    {
        this(mapping, elements, DIRECT, vertPerPrim);
    }
    
    public ElementMesh(Mapping mapping, T[] elements, int[] indices, int vertPerPrim)
    {
        this.mapping = mapping;
        d_elements = elements;
        d_indices = indices;
        d_vertPerPrim = vertPerPrim;
    }
    
    /**
     * How many index slots one primitive takes.
     */
    private int slotsPerPrim()
    {
        // ALL_SAME never reaches this, since subset returns before calling it.
        return mapping == Mapping.PER_PRIM ? 1 : d_vertPerPrim;
    }
    
    public T getPrimVertElement(int prim, int vert)
    {
        int i = 0;
        // ALL_SAME leaves i at 0. With PER_PRIM_VERTEX and 3 corners, primitive 2 corner 1 gives
        // slot 2 * 3 + 1 = 7.
        if(mapping == Mapping.PER_PRIM) i = prim;
        else if(mapping == Mapping.PER_PRIM_VERTEX) i = prim * d_vertPerPrim + vert;
        
        return d_elements[d_indices == DIRECT ? i : d_indices[i]];
    }
    
    @Override
    public T getPrimElement(int prim)
    {
        return getPrimVertElement(prim, 0);
    }
    
    @Override
    public IElemSource<T> getPrimSource(int prim)
    {
        return subset(prim, 1);
    }
    
    @Override
    public ElementMesh<T> subset(int primStart, int primCount)
    {
        // A single element serves every primitive, so there is nothing to slice.
        if(mapping == Mapping.ALL_SAME) return this;
        
        // For PER_PRIM_VERTEX with 4 corners, subset(1, 2) takes slots 4 up to 12.
        int from = primStart * slotsPerPrim();
        int to = (primStart + primCount) * slotsPerPrim();
        
        // Under DIRECT the slots are element positions, so the elements themselves are sliced;
        // otherwise the shared element array stays whole and only the indices are sliced.
        if(d_indices == DIRECT) return new ElementMesh<>(mapping, Arrays.copyOfRange(d_elements, from, to), d_vertPerPrim);
        return new ElementMesh<>(mapping, d_elements, Arrays.copyOfRange(d_indices, from, to), d_vertPerPrim);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ElementMesh<T> transform(Class<T> clazz, UnaryOperator<T> func)
    {
        // Built through clazz so the array has the real element type at run time; each stored
        // element is mapped once, however many slots share it.
        T[] arr = (T[])Array.newInstance(clazz, d_elements.length);
        for(int i = 0; i < arr.length; i++) arr[i] = func.apply(d_elements[i]);
        
        return new ElementMesh<>(mapping, arr, d_indices, d_vertPerPrim);
    }
    
    @Override
    public ElementMesh<T> generate(Class<T> clazz, Mesh mesh, IElemSource<Elements.Orient> orient, IPropsSrc props)
    {
        return generate(mesh.getNumVertsPerPrim());
    }
    
    @Override
    public ElementMesh<T> generate(Class<T> clazz, List<IFace> faces, IElemSource<Elements.Orient> orient, IPropsSrc props, int vertCount, boolean mergeDup)
    {
        return generate(vertCount);
    }
    
    /**
     * Itself, where its primitives have vertCount corners.
     */
    private ElementMesh<T> generate(int vertCount)
    {
        // Any other corner count yields null; orientation and props play no part.
        return d_vertPerPrim == vertCount ? this : null;
    }
    
    static final long serialVersionUID = 1L;
}
