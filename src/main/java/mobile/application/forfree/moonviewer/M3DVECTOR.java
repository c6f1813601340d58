package mobile.application.forfree.moonviewer;

/**
 * A point or direction in 3D; the static operations return new vectors and leave their inputs
 * as they were, since vectors such as the renderer's up and orientation are shared.
 */
public class M3DVECTOR
{
    public float x, y, z;

    public M3DVECTOR(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * p turned by angle (radians, right-hand rule) around the axis through origin.
     */
    public static M3DVECTOR POINTROTATE(M3DVECTOR p, M3DVECTOR origin, M3DVECTOR axis, float angle)
    {
        // Builds the matrix on every call. For many points, build it once with POINTROTATE_MATRIX
        // and apply VxM to each.
        return M3DMATRIX.VxM(p, M3DMATRIX.POINTROTATE_MATRIX(origin, axis, angle));
    }
}
