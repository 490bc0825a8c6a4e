package melvotra.geometry.objs;

/**
 * What kind of geometry a getDOF call reports, from the least to the most.
 */
public enum IDOF
{
    EMPTY,
    SURFACE,
    SOLID
}
