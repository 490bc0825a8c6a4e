/*
 * Deserialization swaps this object for the current SolidGeom wrapping the same geometry,
 * flattening a geometry node into its geometry first.
 */
package melvotra.legacy.v13.geometry.objs;

import java.io.ObjectStreamException;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.IGeomNode;

public class SolidGeom extends AProxyGeom
{
    static final long serialVersionUID = 1L;
    
    /**
     * Any other value of geom, null included, resolves to null.
     */
    private Object readResolve() throws ObjectStreamException
    {
        if (geom instanceof IGeom) {
            return new melvotra.geometry.objs.SolidGeom((IGeom)geom);
        } else if (geom instanceof IGeomNode) {
            IGeomNode node = (IGeomNode)geom;
            return new melvotra.geometry.objs.SolidGeom(node.flatten().getGeom());
        } else {
            return null;
        }
    }
}
