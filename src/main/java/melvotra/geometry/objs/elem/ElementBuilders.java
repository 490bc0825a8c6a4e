package melvotra.geometry.objs.elem;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

/**
 * Builders that start from the defaults of UV, NORMAL and CREASE.
 */
public class ElementBuilders
{
    public static ElementBuilder<Point2d> uv()
    {
        return new ElementBuilder<>(Elements.NO_UV);
    }
    
    public static ElementBuilder<Vector3d> normal()
    {
        return new ElementBuilder<>(Elements.NORMAL.defVal);
    }
    
    public static ElementBuilder<Boolean> crease()
    {
        return new ElementBuilder<>(Elements.CREASE.defVal);
    }
}
