package melvotra.geometry.objs.elem;

/**
 * The elements of a single primitive, one a corner.
 */
public class ElementPoly<T> extends ElementMesh<T>
{
    public ElementPoly(T[] elements)
    {
        super(Mapping.PER_PRIM_VERTEX, elements, elements.length);
    }
    
    static final long serialVersionUID = 1L;
}
