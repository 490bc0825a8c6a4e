package melvotra.geometry.objs;

/**
 * A single primitive of a geometry.
 */
public interface IPrimitive extends IGeom
{
    @Override
    IPrimitive transform(TransformInfo xform);
}
