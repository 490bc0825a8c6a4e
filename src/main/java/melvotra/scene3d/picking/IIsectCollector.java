package melvotra.scene3d.picking;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.IPrimitive;
import melvotra.util.TaskProgress;

/**
 * Receives the hits of a pick.
 */
public interface IIsectCollector
{
    void add(Object gen, Point3d pt, GeomType type, IPrimitive prim);
    
    /**
     * A hit on geometry that has no end, such as an infinite plane.
     */
    void addInfinite(Object gen, Point3d pt, GeomType type, IPrimitive prim);
    
    TaskProgress getProgress();
}
