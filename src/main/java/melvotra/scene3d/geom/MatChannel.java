/*
 * Eight material channels, ambient to specular, one constant each.
 */
package melvotra.scene3d.geom;

public enum MatChannel
{
    AMBIENT,
    BUMP,
    DIFFUSE,
    EMISSIVE,
    NORMAL,
    OPACITY,
    REFLECTION,
    SPECULAR
}
