package mobile.application.forfree.moonviewer;

/**
 * A 4x4 matrix m[row][col] for row vectors: a point v becomes v x M, with the translation in
 * row 3.
 */
public class M3DMATRIX
{
    /**
     * Starts as all zeros, not identity; IdentityMatrix gives the identity.
     */
    public float[][] m = new float[4][4];

    public static M3DMATRIX IdentityMatrix()
    {
        M3DMATRIX r = new M3DMATRIX();
        for (int i = 0; i < 4; i++) r.m[i][i] = 1;
        return r;
    }

    /**
     * a then b: v x MUL(a, b) = (v x a) x b.
     */
    public static M3DMATRIX MUL(M3DMATRIX a, M3DMATRIX b)
    {
        // Starts at zero, so the sums below accumulate from nothing.
        M3DMATRIX r = new M3DMATRIX();
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++)
                    r.m[i][j] += a.m[i][k] * b.m[k][j];
        return r;
    }

    /**
     * v as a point (w = 1) times m.
     */
    public static M3DVECTOR VxM(M3DVECTOR v, M3DMATRIX m)
    {
        float[] r = new float[3];
        for (int j = 0; j < 3; j++)
            r[j] = v.x * m.m[0][j] + v.y * m.m[1][j] + v.z * m.m[2][j] + m.m[3][j];
        return new M3DVECTOR(r[0], r[1], r[2]);
    }

    /**
     * The turn by angle (radians, right-hand rule) around the axis through origin (Rodrigues'
     * formula), written for row vectors.
     */
    public static M3DMATRIX POINTROTATE_MATRIX(M3DVECTOR origin, M3DVECTOR axis, float angle)
    {
        // A zero axis gives NaN throughout.
        float len = (float) Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        float[] k = {axis.x / len, axis.y / len, axis.z / len};
        float[] o = {origin.x, origin.y, origin.z};
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        M3DMATRIX r = IdentityMatrix();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r.m[i][j] = (i == j ? c : 0) + (1 - c) * k[i] * k[j];
        // Row i is where the unit vector e_i goes: the cross term k x e_i.
        r.m[0][1] += s * k[2];
        r.m[0][2] -= s * k[1];
        r.m[1][0] -= s * k[2];
        r.m[1][2] += s * k[0];
        r.m[2][0] += s * k[1];
        r.m[2][1] -= s * k[0];
        // origin stays where it is: t = origin - origin x R.
        for (int j = 0; j < 3; j++)
            r.m[3][j] = o[j] - (o[0] * r.m[0][j] + o[1] * r.m[1][j] + o[2] * r.m[2][j]);
        return r;
    }
}
