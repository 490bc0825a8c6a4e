package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;

public class GeomUtil
{
    /**
     * None gives EmptyGeom.INSTANCE and one gives itself.
     */
    public static IGeom group(List<IGeom> geoms)
    {
        if(geoms.isEmpty()) return EmptyGeom.INSTANCE;
        if(geoms.size() == 1) return geoms.get(0);
        return new GeomGroup(geoms);
    }
    
    /**
     * The members of a group, nested groups expanded; any other geometry alone.
     */
    public static List<IGeom> flatten(IGeom geom)
    {
        List<IGeom> result = new ArrayList<>();
        
        if(geom instanceof GeomGroup)
        {
            for(IGeom member : ((GeomGroup)geom).getMembers()) result.addAll(flatten(member));
        }
        else
        {
            result.add(geom);
        }
        
        return result;
    }
    
    /**
     * The primitives of geom that are of the given class, in primitive order.
     */
    public static <T> List<T> explode(IGeom geom, Class<T> type)
    {
        List<T> result = new ArrayList<>();
        
        for(IGeom g : flatten(geom))
        {
            if(type.isInstance(g)) result.add(type.cast(g));
            else if(g instanceof SolidGeom) result.addAll(explode(((SolidGeom)g).geom, type));
        }
        
        return result;
    }
    
    /**
     * The most a member of the set is: a surface beside a solid makes a solid.
     */
    public static IDOF groupDOFs(Set<IDOF> dofs)
    {
        return dofs.stream().max(Comparator.naturalOrder()).orElse(IDOF.EMPTY);
    }
    
    /**
     * A box whose added points land in box mapped by xform.
     */
    public static AABox getBoundsTransformer(TransformInfo xform, AABox box)
    {
        if(xform.isIdentity()) return box;
        
        Matrix4d m = xform.getMatrix();
        return new AABox()
        {
            @Override
            public void add(Point3d p)
            {
                box.add(Util3D.xform(m, p));
            }
        };
    }
}
