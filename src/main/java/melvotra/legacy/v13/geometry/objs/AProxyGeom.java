package melvotra.legacy.v13.geometry.objs;

import java.io.Serializable;

/**
 * The serialized form of a v13 geometry that wrapped another: an IGeom or an IGeomNode.
 */
public abstract class AProxyGeom implements Serializable
{
    protected Object geom;
    
    static final long serialVersionUID = 1L;
}
