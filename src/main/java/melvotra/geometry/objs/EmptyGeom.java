/*
 * Stands for geometry with no primitives. Every query leaves its box, collector and result
 * untouched, counts zero primitives and answers false, and a transform returns the same object. A
 * private constructor and readResolve keep a single instance, so identity comparisons with
 * INSTANCE hold even after deserialization.
 */
package melvotra.geometry.objs;

import java.io.ObjectStreamException;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * The geometry with no primitives. Compared by identity, so INSTANCE is the only one.
 */
public class EmptyGeom implements IGeom
{
    public static final EmptyGeom INSTANCE = new EmptyGeom();
    
    private EmptyGeom()
    {
    }
    
    // It has no points, no primitives and nothing to hit, so the calls below find nothing.
    
    @Override
    public void getBoundingBox(AABox box)
    {
    }
    
    @Override
    public int getNumPrims(int typeBits)
    {
        return 0;
    }
    
    @Override
    public IGeom transform(TransformInfo xform)
    {
        // There is nothing to move, so no copy is made.
        return this;
    }
    
    @Override
    public boolean intersectsBox(Object gen, IIsectFilter isf, ConvexHull hull)
    {
        return false;
    }
    
    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter isecFilter, Object gen, Point3d l1, Point3d l2, Vector3d dir, ITest<AABox> pathTester)
    {
    }
    
    @Override
    public IDOF getDOF()
    {
        // EMPTY is the lowest IDOF, so GeomUtil.groupDOFs lets any other member outrank it.
        return IDOF.EMPTY;
    }
    
    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
    {
    }
    
    @Override
    public void getAll(IResult<? super IPrimitive> result)
    {
    }
    
    private Object readResolve() throws ObjectStreamException
    {
        // Without this, deserialization would create a second object that fails identity tests
        // against INSTANCE.
        return INSTANCE;
    }
    
    static final long serialVersionUID = 1L;
}
