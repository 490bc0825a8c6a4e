package melvotra.scene3d.geom;

import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;

/**
 * A geometry node with the display properties of its primitives.
 */
public class DisplayGeom
{
    public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, new FlattenedProps());
    
    public final IGeomNode node;
    public final IPropsSrc props;
    
    public DisplayGeom(IGeomNode node, IPropsSrc props) {
        this.node = node;
        this.props = props;
    }
}
