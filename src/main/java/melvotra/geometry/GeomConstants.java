/*
 * Holds one shared +Z unit vector, which Polygon copies as its fallback normal.
 */
package melvotra.geometry;

import javax.vecmath.Vector3d;

public class GeomConstants
{
    public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
}
