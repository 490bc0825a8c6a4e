/*
 * Holds a single element that answers for every primitive and corner, so lookups and subsets
 * return that element or this source itself, for any index. Transforming applies the function once
 * and wraps the result. Generation, for a mesh or a face list alike, builds a one-element ALL_SAME
 * mesh with the requested corner count, ignoring orientation and props, and so never returns null.
 */
package melvotra.geometry.objs.elem;

import java.lang.reflect.Array;
import java.util.List;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * One element for every primitive and corner.
 */
public class ElementUniform<T> implements IElemSource<T>
{
    public final T element;
    
    public ElementUniform(T element)
    {
        this.element = element;
    }
    
    @Override
    public IElemSource<T> getPrimSource(int prim)
    {
        return this;
    }
    
    @Override
    public IElemSource<T> subset(int primStart, int primCount)
    {
        return this;
    }
    
    @Override
    public T getPrimElement(int prim)
    {
        return element;
    }
    
    @Override
    public ElementUniform<T> transform(Class<T> clazz, UnaryOperator<T> func)
    {
        return new ElementUniform<>(func.apply(element));
    }
    
    @Override
    public ElementMesh<T> generate(Class<T> clazz, Mesh mesh, IElemSource<Elements.Orient> orient, IPropsSrc props)
    {
        return toMesh(clazz, mesh.getNumVertsPerPrim());
    }
    
    @Override
    public ElementMesh<T> generate(Class<T> clazz, List<IFace> faces, IElemSource<Elements.Orient> orient, IPropsSrc props, int vertCount, boolean mergeDup)
    {
        return toMesh(clazz, vertCount);
    }
    
    @SuppressWarnings("unchecked")
    private ElementMesh<T> toMesh(Class<T> clazz, int vertPerPrim)
    {
        // Created through clazz so the array carries the element type at run time.
        T[] arr = (T[])Array.newInstance(clazz, 1);
        arr[0] = element;
        return new ElementMesh<>(ElementMesh.Mapping.ALL_SAME, arr, vertPerPrim);
    }
    
    static final long serialVersionUID = 1L;
}
