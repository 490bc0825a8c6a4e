/*
 * Holds indexed primitives of a single type. Each primitive reads primtype + 1 consecutive entries
 * of indices, so triangles take three.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/**
 * Indexed primitives of one type: 0 points, 1 lines, 2 triangles, 3 quads.
 */
public class Mesh
{
    public final int primtype;
    public final Point3d[] vertices;
    public final int[] indices;
    
    public Mesh(int primtype, Point3d[] vertices, int[] indices)
    {
        this.primtype = primtype;
        this.vertices = vertices;
        this.indices = indices;
    }
    
    public static int getNumVertsPerElement(int primtype)
    {
        // Type 0 (points) takes 1, 1 (lines) takes 2, 2 (triangles) takes 3 and 3 (quads) takes 4.
        return primtype + 1;
    }
    
    public int getNumVertsPerPrim()
    {
        return getNumVertsPerElement(primtype);
    }
}
