package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;
import java.io.Serializable;

import javax.vecmath.Matrix4d;

public interface ITransform extends Serializable
{
    /**
     * The transform that applies other first, then this one. When either side is the identity, the
     * other instance itself is returned.
     */
    ITransform concatenate(ITransform other);
    
    boolean isIdentity();
    
    ITransform invert() throws NoninvertibleTransformException;
    
    /**
     * With copy false the matrix may be the transform's own and must not be changed.
     */
    Matrix4d toMatrix(boolean copy);
}
