/*
 * Holds one element source per primitive and answers each per-primitive question by going to the
 * matching source and asking for its primitive 0. Subsets copy a slice of the source array and
 * transforms map every source, so both return new flattened sources. Generation asks each source
 * for the elements of its own primitive, passing it only that primitive's slice of the orientation
 * and props sources, then joins the results in order through Elements.combine.
 */
package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.Pair;

/**
 * One source a primitive: primitive i is primitive 0 of source i.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ElementFlattened<T> implements IElemSource<T>
{
    // Kept as given, not copied; getArray returns this same array, so writes through it change
    // this source.
    private final IElemSource[] d_sources;
    
    public ElementFlattened(IElemSource[] sources)
    {
        d_sources = sources;
    }
    
    public IElemSource[] getArray()
    {
        return d_sources;
    }
    
    @Override
    public IElemSource<T> getPrimSource(int prim)
    {
        return d_sources[prim];
    }
    
    @Override
    public ElementFlattened<T> subset(int primStart, int primCount)
    {
        // Copies positions primStart up to primStart + primCount; for example subset(2, 3) of five
        // sources keeps sources 2, 3 and 4.
        return new ElementFlattened<>(Arrays.copyOfRange(d_sources, primStart, primStart + primCount));
    }
    
    @Override
    public T getPrimElement(int prim)
    {
        // Source prim covers just primitive prim, which is its own primitive 0.
        return (T)d_sources[prim].getPrimElement(0);
    }
    
    @Override
    public ElementFlattened<T> transform(Class<T> clazz, UnaryOperator<T> func)
    {
        IElemSource[] sources = new IElemSource[d_sources.length];
        for(int i = 0; i < sources.length; i++) sources[i] = d_sources[i].transform(clazz, func);
        
        return new ElementFlattened<>(sources);
    }
    
    @Override
    public ElementMesh<T> generate(Class<T> clazz, Mesh mesh, IElemSource<Elements.Orient> orient, IPropsSrc props)
    {
        // Each source gets the whole mesh but only primitive i's orientation and props; the mesh's
        // corners per primitive become the corner count of the joined result.
        return combine(clazz, mesh.getNumVertsPerPrim(), 
                i -> d_sources[i].generate(clazz, mesh, orient.subset(i, 1), props.subset(i, 1)));
    }
    
    @Override
    public ElementMesh<T> generate(Class<T> clazz, List<IFace> faces, IElemSource<Elements.Orient> orient, IPropsSrc props, int vertCount, boolean mergeDup)
    {
        // Source i gets the one-face list holding face i, so faces needs at least as many entries
        // as there are sources.
        return combine(clazz, vertCount, 
                i -> d_sources[i].generate(clazz, faces.subList(i, i + 1), orient.subset(i, 1), props.subset(i, 1), vertCount, mergeDup));
    }
    
    /**
     * Joins the per-corner elements that each source generates for its primitive; null when any
     * source has none.
     */
    private ElementMesh<T> combine(Class<T> clazz, int vertCount, IntFunction<ElementMesh<T>> primMesh)
    {
        List<Pair<ElementMesh<T>, Integer>> prims = new ArrayList<>();
        
        for(int i = 0; i < d_sources.length; i++)
        {
            ElementMesh<T> prim = primMesh.apply(i);
            // One source without per-corner elements makes the whole result null rather than a
            // partial join.
            if(prim == null) return null;
            // Each result covers exactly one primitive, hence the count of 1.
            prims.add(new Pair<>(prim, 1));
        }
        
        return Elements.combine(clazz, prims, d_sources.length, vertCount);
    }
    
    static final long serialVersionUID = 1L;
}
