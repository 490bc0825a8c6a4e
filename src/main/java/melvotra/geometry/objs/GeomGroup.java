/*
 * Treats a list of geometries as one. Each query is forwarded to every member in list order and
 * the answers are combined: counts add, an intersection test succeeds if any member succeeds, and
 * the DOF is the highest among the members. The member list is copied on construction and exposed
 * only read-only, so later changes to the caller's list do not reach the group.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * Member geometries taken as one. Primitives are numbered through the members in order.
 */
public class GeomGroup implements IGeom
{
    private final List<IGeom> d_members;
    
    public GeomGroup(List<IGeom> members)
    {
        d_members = new ArrayList<>(members);
    }
    
    public List<IGeom> getMembers()
    {
        return Collections.unmodifiableList(d_members);
    }
    
    @Override
    public void getBoundingBox(AABox box)
    {
        for(IGeom member : d_members) member.getBoundingBox(box);
    }
    
    @Override
    public int getNumPrims(int typeBits)
    {
        return d_members.stream().mapToInt(member -> member.getNumPrims(typeBits)).sum();
    }
    
    @Override
    public IGeom transform(TransformInfo xform)
    {
        // An identity transform would reproduce the same members, so the group itself is returned.
        if(xform.isIdentity()) return this;
        
        return new GeomGroup(d_members.stream().map(member -> member.transform(xform)).collect(Collectors.toList()));
    }
    
    @Override
    public boolean intersectsBox(Object gen, IIsectFilter isf, ConvexHull hull)
    {
        // anyMatch stops at the first member that meets the hull.
        return d_members.stream().anyMatch(member -> member.intersectsBox(gen, isf, hull));
    }
    
    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter isecFilter, Object gen, Point3d l1, Point3d l2, Vector3d dir, ITest<AABox> pathTester)
    {
        for(IGeom member : d_members) member.pickPoints(isects, isecFilter, gen, l1, l2, dir, pathTester);
    }
    
    @Override
    public IDOF getDOF()
    {
        // Collecting to a set drops duplicates, and groupDOFs takes the highest by enum order. For
        // example, SURFACE and SOLID give SOLID, and an empty member list gives EMPTY.
        return GeomUtil.groupDOFs(d_members.stream().map(IGeom::getDOF).collect(Collectors.toSet()));
    }
    
    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
    {
        for(IGeom member : d_members) member.find(test, result);
    }
    
    @Override
    public void getAll(IResult<? super IPrimitive> result)
    {
        for(IGeom member : d_members) member.getAll(result);
    }
    
    static final long serialVersionUID = 1L;
}
