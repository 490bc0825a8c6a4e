/*
 * Wraps a 4x4 matrix that is copied on construction, so the caller's matrix can change afterwards
 * without effect. Concatenation multiplies this matrix by the other's on the right; an identity on
 * either side returns the other instance itself. Inversion works on a copy and turns the vecmath
 * SingularMatrixException into the NoninvertibleTransformException the interface declares.
 */
package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;
import javax.vecmath.SingularMatrixException;

/**
 * A transform given by a 4x4 matrix that maps column vectors.
 */
public class MatrixTransform implements ITransform
{
    private final Matrix4d d_matrix;
    
    public MatrixTransform(Matrix4d matrix)
    {
        d_matrix = new Matrix4d(matrix);
    }
    
    @Override
    public ITransform concatenate(ITransform other)
    {
        if(isIdentity()) return other;
        if(other.isIdentity()) return this;
        
        Matrix4d m = new Matrix4d(d_matrix);
        // m = this * other; for column vectors the other transform acts first. Only m is changed,
        // so the other's matrix can be read without a copy.
        m.mul(other.toMatrix(false));
        return new MatrixTransform(m);
    }
    
    @Override
    public boolean isIdentity()
    {
        // Exact comparison of all sixteen entries, so a matrix off the identity by rounding counts
        // as not the identity.
        return d_matrix.equals(TransformUtil.IDENTITY.toMatrix(false));
    }
    
    @Override
    public ITransform invert() throws NoninvertibleTransformException
    {
        Matrix4d m = new Matrix4d(d_matrix);
        try
        {
            m.invert();
        }
        catch(SingularMatrixException e)
        {
            throw new NoninvertibleTransformException(e.getMessage());
        }
        return new MatrixTransform(m);
    }
    
    @Override
    public Matrix4d toMatrix(boolean copy)
    {
        return copy ? new Matrix4d(d_matrix) : d_matrix;
    }
    
    static final long serialVersionUID = 1L;
}
