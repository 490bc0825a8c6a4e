package melvotra.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

public interface IGeom extends Serializable
{
    /**
     * Adds every point of the geometry to box, through box.add.
     */
    void getBoundingBox(AABox box);
    
    /**
     * typeBits: 1 faces, 2 edges, 4 points; 7 counts all.
     */
    int getNumPrims(int typeBits);
    
    IGeom transform(TransformInfo xform);
    
    /**
     * True when any part of the geometry lies in hull.
     */
    boolean intersectsBox(Object gen, IIsectFilter isf, ConvexHull hull);
    
    /**
     * Adds each point where the segment l1-l2 meets the geometry, skipping primitives whose box
     * pathTester finds OUTSIDE.
     */
    void pickPoints(IIsectCollector isects, IIsectFilter isecFilter, Object gen, Point3d l1, Point3d l2, Vector3d dir, ITest<AABox> pathTester);
    
    IDOF getDOF();
    
    /**
     * Marks each primitive whose box the test does not find OUTSIDE.
     */
    void find(ITest<AABox> test, IResult<? super IPrimitive> result);
    
    /**
     * Marks every primitive INSIDE.
     */
    void getAll(IResult<? super IPrimitive> result);
}
