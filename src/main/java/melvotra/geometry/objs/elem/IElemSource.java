package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * Elements bound to the primitives of a geometry: for each primitive, an element at each corner.
 */
public interface IElemSource<T> extends Serializable
{
    /**
     * A source whose primitive 0 is the given primitive.
     */
    IElemSource<T> getPrimSource(int prim);
    
    IElemSource<T> subset(int primStart, int primCount);
    
    /**
     * The element at corner 0 of the primitive.
     */
    T getPrimElement(int prim);
    
    /**
     * Every element mapped through func.
     */
    IElemSource<T> transform(Class<T> clazz, UnaryOperator<T> func);
    
    /**
     * The per-corner elements of the mesh's primitives, or null when this source has no element for
     * each of their corners.
     */
    ElementMesh<T> generate(Class<T> clazz, Mesh mesh, IElemSource<Elements.Orient> orient, IPropsSrc props);
    
    /**
     * The per-corner elements of faces that have vertCount corners each, or null when this source
     * has no element for each of them.
     */
    ElementMesh<T> generate(Class<T> clazz, List<IFace> faces, IElemSource<Elements.Orient> orient, IPropsSrc props, int vertCount, boolean mergeDup);
    
    /**
     * One source a primitive, from firstPrim on, without end.
     */
    default Iterator<IElemSource<T>> getPrimIterator(int firstPrim)
    {
        return IntStream.iterate(firstPrim, i -> i + 1).mapToObj(this::getPrimSource).iterator();
    }
}
