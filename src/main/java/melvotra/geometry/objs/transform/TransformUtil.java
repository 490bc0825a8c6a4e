package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

public class TransformUtil
{
    /**
     * The 4x4 identity matrix, given row by row; MatrixTransform.isIdentity compares against it.
     */
    public static final ITransform IDENTITY = new MatrixTransform(new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1));
}
