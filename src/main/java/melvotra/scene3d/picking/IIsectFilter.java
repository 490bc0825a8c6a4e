package melvotra.scene3d.picking;

/**
 * The caller's choice of what a pick or region test may hit; geometry hands it on.
 */
public interface IIsectFilter
{
}
