package melvotra.scene3d.geom;

import java.io.Serializable;

/**
 * Display properties bound to the primitives of a geometry.
 */
public interface IPropsSrc extends Serializable
{
    IPropsSrc subset(int primStart, int primCount);
}
