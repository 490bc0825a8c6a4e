/*
 * Wraps a geometry to mark it as a solid. Every query passes straight to the wrapped geometry;
 * only getDOF differs, reporting SOLID whatever the wrapped geometry reports. GeomUtil.explode
 * looks through the wrapper to reach its primitives.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * A geometry taken as a solid. It answers through the wrapped geometry.
 */
public class SolidGeom implements IGeom
{
    public final IGeom geom;
    
    public SolidGeom(IGeom geom)
    {
        this.geom = geom;
    }
    
    @Override
    public void getBoundingBox(AABox box)
    {
        geom.getBoundingBox(box);
    }
    
    @Override
    public int getNumPrims(int typeBits)
    {
        return geom.getNumPrims(typeBits);
    }
    
    @Override
    public IGeom transform(TransformInfo xform)
    {
        IGeom g = geom.transform(xform);
        // When the wrapped geometry comes back unchanged, as a Polygon or GeomGroup does on an
        // identity transform, the wrapper is reused instead of allocating a new one.
        return g == geom ? this : new SolidGeom(g);
    }
    
    @Override
    public boolean intersectsBox(Object gen, IIsectFilter isf, ConvexHull hull)
    {
        return geom.intersectsBox(gen, isf, hull);
    }
    
    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter isecFilter, Object gen, Point3d l1, Point3d l2, Vector3d dir, ITest<AABox> pathTester)
    {
        geom.pickPoints(isects, isecFilter, gen, l1, l2, dir, pathTester);
    }
    
    @Override
    public IDOF getDOF()
    {
        // A group holding this beside surfaces therefore reports SOLID.
        return IDOF.SOLID;
    }
    
    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
    {
        geom.find(test, result);
    }
    
    @Override
    public void getAll(IResult<? super IPrimitive> result)
    {
        geom.getAll(result);
    }
    
    static final long serialVersionUID = 1L;
}
