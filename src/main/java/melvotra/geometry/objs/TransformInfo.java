package melvotra.geometry.objs;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;

import melvotra.geometry.objs.transform.ITransform;

/**
 * A transform with the facts that geometry needs of it.
 */
public class TransformInfo
{
    private final ITransform d_transform;
    
    public TransformInfo(ITransform transform)
    {
        d_transform = transform;
    }
    
    public Matrix4d getMatrix()
    {
        return d_transform.toMatrix(false);
    }
    
    public boolean isIdentity()
    {
        return d_transform.isIdentity();
    }
    
    /**
     * True for a mirroring transform, which reverses the winding of polygons.
     */
    public boolean hasNegativeScale()
    {
        Matrix3d m = new Matrix3d();
        getMatrix().getRotationScale(m);
        return m.determinant() < 0;
    }
}
