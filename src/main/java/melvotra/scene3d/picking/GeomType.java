package melvotra.scene3d.picking;

/**
 * The kind of primitive a pick hit.
 */
public enum GeomType
{
    FACE
}
