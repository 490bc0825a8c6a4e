package melvotra.geometry.objs.elem;

import java.lang.reflect.Array;
import java.util.List;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * The elements of a single primitive, one a corner.
 */
public class ElementPoly<T> implements IElemSource<T>
{
    private final T[] d_elements;
    
    public ElementPoly(T[] elements)
    {
        d_elements = elements;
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
        return d_elements[0];
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ElementPoly<T> transform(Class<T> clazz, UnaryOperator<T> func)
    {
        T[] arr = (T[])Array.newInstance(clazz, d_elements.length);
        for(int i = 0; i < arr.length; i++) arr[i] = func.apply(d_elements[i]);
        
        return new ElementPoly<>(arr);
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
     * Only a primitive with as many corners as this has elements.
     */
    private ElementMesh<T> generate(int vertCount)
    {
        return d_elements.length == vertCount ? new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, d_elements, vertCount) : null;
    }
    
    static final long serialVersionUID = 1L;
}
