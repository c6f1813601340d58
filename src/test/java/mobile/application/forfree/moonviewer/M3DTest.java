/*
 * Plain JVM tests of the 3D math, run without Android or GL. The first checks that a point turns
 * about an axis through another point, that both calls leave their inputs unchanged, and that MUL
 * applies its first matrix first. The second checks createEllipsoid's vertex and index counts,
 * that each vertex satisfies the ellipsoid equation with a unit outward normal and texture
 * coordinates in 0..1, and that all indices are in range.
 */
package mobile.application.forfree.moonviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the 3D library that the job tests do not reach. */
public class M3DTest
{
    /**
     * The 1e-5 tolerance absorbs float round-off from the trigonometry.
     */
    static void assertVector(float x, float y, float z, M3DVECTOR v)
    {
        assertEquals(x, v.x, 1e-5);
        assertEquals(y, v.y, 1e-5);
        assertEquals(z, v.z, 1e-5);
    }

    @Test
    public void turnsAboutAnAxisThroughAPointAndInOrder()
    {
        M3DVECTOR p = new M3DVECTOR(2, 0, 0);
        M3DVECTOR origin = new M3DVECTOR(1, 0, 0);
        M3DVECTOR y = new M3DVECTOR(0, 1, 0);
        float quarter = (float) (Math.PI / 2);
        // (2, 0, 0) is one unit along +x from the centre (1, 0, 0). A quarter turn about y takes
        // +x to -z, so the point lands at (1, 0, -1).
        assertVector(1, 0, -1, M3DVECTOR.POINTROTATE(p, origin, y, quarter));
        assertVector(1, 0, -1, M3DMATRIX.VxM(p, M3DMATRIX.POINTROTATE_MATRIX(origin, y, quarter)));
        // Neither rotation call may change its inputs.
        assertVector(2, 0, 0, p);
        assertVector(1, 0, 0, origin);

        // MUL(a, b) is a then b: x goes to -z about y, then -z to y about x
        M3DVECTOR zero = new M3DVECTOR(0, 0, 0);
        M3DMATRIX both = M3DMATRIX.MUL(M3DMATRIX.POINTROTATE_MATRIX(zero, y, quarter),
                M3DMATRIX.POINTROTATE_MATRIX(zero, new M3DVECTOR(1, 0, 0), quarter));
        assertVector(0, 1, 0, M3DMATRIX.VxM(new M3DVECTOR(1, 0, 0), both));
    }

    @Test
    public void ellipsoidPointsLieOnItWithUnitOutwardNormals()
    {
        float a = 1, b = 0.5f;
        M3DM.mD3DMesh mesh = M3DM.createEllipsoid(a, b, 9, 12, 0, 0, 1, 1);
        int n = mesh.vertices.capacity() / M3DM.mD3DMesh.STRIDE;
        // Nine bands and twelve segments give 10 rows of 13 vertices.
        assertEquals(10 * 13, n);
        for (int i = 0; i < n; i++)
        {
            float[] v = new float[M3DM.mD3DMesh.STRIDE];
            for (int k = 0; k < v.length; k++) v[k] = mesh.vertices.get(i * v.length + k);
            assertEquals(1, v[0] * v[0] / (a * a) + v[1] * v[1] / (b * b) + v[2] * v[2] / (a * a), 1e-5);
            assertEquals(1, Math.sqrt(v[3] * v[3] + v[4] * v[4] + v[5] * v[5]), 1e-5);
            // Outward means position and normal point the same way.
            assertTrue(v[0] * v[3] + v[1] * v[4] + v[2] * v[5] > 0);
            assertTrue(v[6] >= 0 && v[6] <= 1 && v[7] >= 0 && v[7] <= 1);
        }
        assertEquals(9 * 12 * 6, mesh.indices.capacity());
        for (int i = 0; i < mesh.indices.capacity(); i++) assertTrue(mesh.indices.get(i) < n);
    }
}
