/*
 * Holds the lights, camera and projection of a scene and draws a tree of frames with a GL ES 2.0
 * program that lights each pixel. initialize fixes the screen size, planes and camera vectors and
 * builds projectionMatrix. initializeGL compiles and links the shaders and has to run on each new
 * GL context before renderFrame. renderFrame loads the view-projection, eye and light uniforms
 * once, then drawFrame walks the frame tree depth first, loading each frame's world matrix and
 * each mesh's material, textures and interleaved vertex buffer. setWorldM on the root has to
 * refresh the world matrices before a draw can show a moved frame.
 */
package mobile.application.forfree.moonviewer;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * The device: lights, camera and projection, and the GL ES 2.0 program that draws a frame tree
 * of meshes with per-pixel lighting.
 */
public class M3DM
{
    /**
     * Log tag for shader compile and link errors.
     */
    static final String TAG = "M3DM";
    /**
     * Size of the light uniform arrays and of Light. The shader loop runs to this constant and
     * breaks at uNLights, because GLSL ES 2.0 loops need a constant bound.
     */
    static final int MAX_LIGHTS = 4;
    /** Field of view across the shorter side of the screen: a body of radius 1 seen from 2.7
     * away spans 2 * asin(1 / 2.7), about 0.76 radians. */
    static final float START_FOV = 0.8f;

    /**
     * How many entries of Light are sent and lit. renderFrame reads Light[0] to Light[N_Lights -
     * 1], so the value must stay within 0..MAX_LIGHTS or that loop indexes past the array.
     */
    public int N_Lights;
    /**
     * The constructor fills every slot, so entries are not null. Values in slots at or past
     * N_Lights are ignored.
     */
    public M3DLIGHT[] Light = new M3DLIGHT[MAX_LIGHTS];
    public int SCREEN_WIDTH, SCREEN_HEIGHT;
    /**
     * Angles are in radians. P_fov_vert drives projectionMatrix, and P_fov_horiz follows from it
     * through the aspect ratio.
     */
    public float P_NPlane, P_FPlane, P_fov_horiz, P_fov_vert;
    /**
     * Column-major matrix as Matrix.frustumM writes it. renderFrame multiplies it by a fresh view
     * matrix on every frame.
     */
    public float[] projectionMatrix = new float[16];
    /**
     * These vectors are stored by reference, so changing the objects moves the camera on the next
     * frame. The view looks from CameraPosition toward CameraPosition + CameraOrientation.
     */
    public M3DVECTOR CameraPosition, CameraOrientation, CameraUp;
    /**
     * Set by initializeGL. uniform() queries locations in this program on each call.
     */
    int program;

    /**
     * Passes world-space position, normal and tangent on to the fragment shader. uModel is the
     * frame's world matrix and uViewProj is projection times view. Normals go through uModel with
     * w = 0, which drops the translation. This keeps them perpendicular while uModel is a rotation
     * plus translation, which is the only kind setWorldM builds.
     */
    static final String VERTEX_SHADER =
            "uniform mat4 uModel;\n"
            + "uniform mat4 uViewProj;\n"
            + "attribute vec3 aPosition;\n"
            + "attribute vec3 aNormal;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec3 vPosition;\n"
            + "varying vec3 vNormal;\n"
            + "varying vec3 vTangent;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vec4 p = uModel * vec4(aPosition, 1.0);\n"
            + "  vPosition = p.xyz;\n"
            + "  vNormal = (uModel * vec4(aNormal, 0.0)).xyz;\n"
            // the direction in which u grows around the y axis; zero at the poles
            + "  vTangent = (uModel * vec4(-aNormal.z, 0.0, aNormal.x, 0.0)).xyz;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "  gl_Position = uViewProj * p;\n"
            + "}\n";

    /**
     * Blinn-Phong lighting for each light. Ambient and diffuse are scaled by the texture colour,
     * and specular is added only where the surface faces the light. Each term is damped by 1 / (1
     * + att * distance); for example, att 0.01 at distance 100 gives one half. With textures, the
     * normal-map sample is moved from 0..1 to -1..1 and tilts the normal along vTangent and n x
     * vTangent by uBump. Alpha is the diffuse alpha times the texture alpha.
     */
    static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform int uNLights;\n"
            + "uniform vec3 uLightPos[" + MAX_LIGHTS + "];\n"
            + "uniform vec3 uLightAmbient[" + MAX_LIGHTS + "];\n"
            + "uniform vec3 uLightDiffuse[" + MAX_LIGHTS + "];\n"
            + "uniform vec3 uLightSpecular[" + MAX_LIGHTS + "];\n"
            + "uniform float uLightAtt[" + MAX_LIGHTS + "];\n"
            + "uniform vec4 uDiffuse, uAmbient, uSpecular, uEmissive;\n"
            + "uniform float uPower;\n"
            + "uniform vec3 uEye;\n"
            + "uniform int uTextures;\n"
            + "uniform float uBump;\n"
            + "uniform sampler2D uNormalMap;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec3 vPosition;\n"
            + "varying vec3 vNormal;\n"
            + "varying vec3 vTangent;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vec3 n = normalize(vNormal);\n"
            + "  vec4 color = vec4(1.0);\n"
            + "  if (uTextures > 0) {\n"
            + "    vec3 b = texture2D(uNormalMap, vTexCoord).xyz * 2.0 - 1.0;\n"
            + "    n = normalize(n + uBump * (b.x * vTangent + b.y * cross(n, vTangent)));\n"
            + "    color = texture2D(uTexture, vTexCoord);\n"
            + "  }\n"
            + "  vec3 v = normalize(uEye - vPosition);\n"
            + "  vec3 sum = uEmissive.rgb;\n"
            + "  for (int i = 0; i < " + MAX_LIGHTS + "; i++) {\n"
            + "    if (i >= uNLights) break;\n"
            + "    vec3 l = uLightPos[i] - vPosition;\n"
            + "    float d = length(l);\n"
            + "    l /= d;\n"
            + "    float att = 1.0 / (1.0 + uLightAtt[i] * d);\n"
            + "    float nl = max(dot(n, l), 0.0);\n"
            + "    sum += att * (uLightAmbient[i] * uAmbient.rgb + uLightDiffuse[i] * uDiffuse.rgb * nl) * color.rgb;\n"
            + "    if (nl > 0.0) sum += att * uLightSpecular[i] * uSpecular.rgb * pow(max(dot(n, normalize(l + v)), 0.0), uPower);\n"
            + "  }\n"
            + "  gl_FragColor = vec4(sum, uDiffuse.a * color.a);\n"
            + "}\n";

    /**
     * Each light starts with zero colours, zero attenuation and its position at the origin, so
     * renderFrame can read any slot below N_Lights.
     */
    public M3DM()
    {
        for (int i = 0; i < MAX_LIGHTS; i++) Light[i] = new M3DLIGHT();
    }

    /**
     * Screen, planes and camera; the fields of view show the whole body along the shorter side,
     * and the projection is built from the vertical one as the pinch in OpenGLES20SurfaceView
     * rebuilds it.
     */
    public void initialize(int width, int height, float near, float far, M3DVECTOR position, M3DVECTOR orientation, M3DVECTOR up)
    {
        SCREEN_WIDTH = width;
        SCREEN_HEIGHT = height;
        P_NPlane = near;
        P_FPlane = far;
        CameraPosition = position;
        CameraOrientation = orientation;
        CameraUp = up;
        // width and height must be nonzero, or aspect and both fields of view become infinite or
        // NaN.
        float aspect = (float) width / height;
        // Landscape (aspect >= 1) keeps START_FOV as the vertical angle. Portrait widens the
        // vertical angle so that START_FOV spans the width. For 480x800, aspect is 0.6, tan(0.4)
        // is about 0.423, dividing by 0.6 gives 0.705, and 2 * atan(0.705) is about 1.23 radians.
        P_fov_vert = aspect >= 1 ? START_FOV : 2 * (float) Math.atan(Math.tan(START_FOV / 2) / aspect);
        // In the portrait example this gives back START_FOV: 2 * atan(tan(0.614) * 0.6) = 0.8.
        P_fov_horiz = 2 * (float) Math.atan(Math.tan(P_fov_vert / 2) * aspect);
        // top is half the height of the near plane. frustumM gets a symmetric box of half-width
        // top * aspect, so projectionMatrix[5] = near / top = 1 / tan(P_fov_vert / 2).
        float top = near * (float) Math.tan(P_fov_vert / 2);
        Matrix.frustumM(projectionMatrix, 0, -top * aspect, top * aspect, -top, top, near, far);
    }

    /**
     * Builds the shader program; called for every new GL context.
     */
    public void initializeGL()
    {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        // Slots 0, 1 and 2 must be bound before linking, because drawFrame points and enables
        // attributes by these numbers instead of looking them up.
        GLES20.glBindAttribLocation(program, 0, "aPosition");
        GLES20.glBindAttribLocation(program, 1, "aNormal");
        GLES20.glBindAttribLocation(program, 2, "aTexCoord");
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link only writes the info log to Logcat; initializeGL returns normally and
        // throws nothing.
        if (status[0] == 0) Log.e(TAG, GLES20.glGetProgramInfoLog(program));
    }

    /**
     * Returns the shader handle even when compilation fails, after logging the compiler's message.
     */
    static int loadShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /**
     * The lookup runs on every call, so each uniform set costs one query. A name the linker
     * dropped yields -1, which GL uniform calls ignore.
     */
    int uniform(String name)
    {
        return GLES20.glGetUniformLocation(program, name);
    }

    /**
     * Draws every mesh of root and its child frames with the camera, the projection and the
     * first N_Lights lights.
     */
    public void renderFrame(mD3DFrame root)
    {
        GLES20.glUseProgram(program);
        // Depth testing makes nearer fragments hide farther ones while the tree is drawn.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        float[] view = new float[16];
        float[] viewProj = new float[16];
        // CameraOrientation is used as a direction: the target point is the camera position plus
        // that vector.
        Matrix.setLookAtM(view, 0, CameraPosition.x, CameraPosition.y, CameraPosition.z,
                CameraPosition.x + CameraOrientation.x, CameraPosition.y + CameraOrientation.y, CameraPosition.z + CameraOrientation.z,
                CameraUp.x, CameraUp.y, CameraUp.z);
        // Projection times view, so with GL's column vectors the view is applied first.
        Matrix.multiplyMM(viewProj, 0, projectionMatrix, 0, view, 0);
        GLES20.glUniformMatrix4fv(uniform("uViewProj"), 1, false, viewProj, 0);
        // The eye position in world space lets the shader form the view direction for the specular
        // highlight.
        GLES20.glUniform3f(uniform("uEye"), CameraPosition.x, CameraPosition.y, CameraPosition.z);

        // Four packed arrays of MAX_LIGHTS xyz triples: position, ambient, diffuse and specular.
        // Light i fills floats 3i to 3i + 2 of each array; for example, light 1 fills 3 to 5.
        // Slots at or past N_Lights stay zero.
        float[][] lights = new float[4][3 * MAX_LIGHTS];
        float[] att = new float[MAX_LIGHTS];
        for (int i = 0; i < N_Lights; i++)
        {
            M3DLIGHT l = Light[i];
            float[][] values = {{l.Pos.x, l.Pos.y, l.Pos.z}, {l.AR, l.AG, l.AB}, {l.DR, l.DG, l.DB}, {l.SR, l.SG, l.SB}};
            for (int k = 0; k < 4; k++) System.arraycopy(values[k], 0, lights[k], 3 * i, 3);
            att[i] = l.AT;
        }
        // All MAX_LIGHTS slots are uploaded, but the shader stops at uNLights, so the zero slots
        // add nothing.
        GLES20.glUniform1i(uniform("uNLights"), N_Lights);
        GLES20.glUniform3fv(uniform("uLightPos"), MAX_LIGHTS, lights[0], 0);
        GLES20.glUniform3fv(uniform("uLightAmbient"), MAX_LIGHTS, lights[1], 0);
        GLES20.glUniform3fv(uniform("uLightDiffuse"), MAX_LIGHTS, lights[2], 0);
        GLES20.glUniform3fv(uniform("uLightSpecular"), MAX_LIGHTS, lights[3], 0);
        GLES20.glUniform1fv(uniform("uLightAtt"), MAX_LIGHTS, att, 0);
        GLES20.glUniform1f(uniform("uBump"), OpenGLES20Renderer.mBump);
        // The normal map is on unit 0 and the colour on unit 1. A mesh's textures[0] must
        // therefore be its normal map and textures[1] its colour, because drawFrame binds slot i
        // to unit i.
        GLES20.glUniform1i(uniform("uNormalMap"), 0);
        GLES20.glUniform1i(uniform("uTexture"), 1);
        // Camera and lights are set once here for the whole tree; drawFrame changes only the model
        // and material uniforms.
        drawFrame(root);
    }

    /**
     * Draws this frame's meshes with its cached world matrix, then recurses into each child. Each
     * child uses its own world matrix, which setWorldM has already multiplied by the parent's.
     */
    void drawFrame(mD3DFrame frame)
    {
        // Row-major rows of a row-vector matrix are the columns of the column-vector matrix GL
        // expects, so world flattens as it is.
        float[] model = new float[16];
        for (int r = 0; r < 4; r++) System.arraycopy(frame.world.m[r], 0, model, 4 * r, 4);
        GLES20.glUniformMatrix4fv(uniform("uModel"), 1, false, model, 0);
        for (mD3DMesh mesh : frame.meshes)
        {
            // setMaterial must come before the first draw: a null material throws a
            // NullPointerException on the next line.
            M3DMATERIAL mat = mesh.material;
            GLES20.glUniform4fv(uniform("uDiffuse"), 1, mat.diffuse, 0);
            GLES20.glUniform4fv(uniform("uAmbient"), 1, mat.ambient, 0);
            GLES20.glUniform4fv(uniform("uSpecular"), 1, mat.specular, 0);
            GLES20.glUniform4fv(uniform("uEmissive"), 1, mat.emissive, 0);
            GLES20.glUniform1f(uniform("uPower"), mat.power);
            // Textures is the count of leading slots in textures. 0 draws plain material colour
            // and 2 adds the normal map and colour texture. It cannot exceed 2, the length of the
            // array.
            GLES20.glUniform1i(uniform("uTextures"), mesh.Textures);
            for (int i = 0; i < mesh.Textures; i++)
            {
                // Slot i goes to texture unit i, which matches the sampler units set in
                // renderFrame.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mesh.textures[i].id);
            }
            // All three attributes read one interleaved buffer. Attribute a starts at float 3a (0,
            // 3, 6) and takes 3, 3 and 2 floats, stepping 4 * STRIDE = 32 bytes per vertex.
            for (int a = 0; a < 3; a++)
            {
                // glVertexAttribPointer takes the buffer's current position as the start of
                // attribute a's data.
                mesh.vertices.position(3 * a);
                GLES20.glVertexAttribPointer(a, a < 2 ? 3 : 2, GLES20.GL_FLOAT, false, 4 * mD3DMesh.STRIDE, mesh.vertices);
                GLES20.glEnableVertexAttribArray(a);
            }
            // Rewinds the buffer because put in the constructor left it at the end. Indices are
            // read as unsigned shorts, so a mesh can address at most 65536 vertices.
            mesh.indices.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indices.capacity(), GLES20.GL_UNSIGNED_SHORT, mesh.indices);
        }
        for (mD3DFrame child : frame.children) drawFrame(child);
    }

    /**
     * An ellipsoid of radius a across and b from pole to pole (y): n1 bands of latitude, n2
     * segments of longitude, texture coordinates spread over u0..u1 and v0..v1.
     */
    public static mD3DMesh createEllipsoid(float a, float b, int n1, int n2, float u0, float v0, float u1, float v1)
    {
        // The mesh has (n1 + 1) rows of (n2 + 1) vertices; for example, n1 = 9 and n2 = 12 give
        // 130. The first and last column hold the same point with u at u0 and at u1, so the
        // texture does not wrap back across the seam. Each pole row likewise repeats one point
        // with different u.
        float[] vertices = new float[(n1 + 1) * (n2 + 1) * mD3DMesh.STRIDE];
        int k = 0;
        for (int i = 0; i <= n1; i++)
        {
            // theta runs from 0 at the +y pole to pi at the -y pole, so v grows from v0 at the
            // top.
            double theta = Math.PI * i / n1;
            for (int j = 0; j <= n2; j++)
            {
                double phi = 2 * Math.PI * j / n2;
                float x = a * (float) (Math.sin(theta) * Math.cos(phi));
                float y = b * (float) Math.cos(theta);
                float z = a * (float) (Math.sin(theta) * Math.sin(phi));
                // the normal is the gradient of x^2/a^2 + y^2/b^2 + z^2/a^2
                float nx = x / (a * a), ny = y / (b * b), nz = z / (a * a);
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // For example, with i = n1 / 2 and j = n2 / 2 (on the equator, phi = pi) the point
                // is (-a, 0, 0), the normal is (-1, 0, 0), and u lies halfway between u0 and u1.
                float[] v = {x, y, z, nx / len, ny / len, nz / len, u0 + (u1 - u0) * j / n2, v0 + (v1 - v0) * i / n1};
                System.arraycopy(v, 0, vertices, k, mD3DMesh.STRIDE);
                k += mD3DMesh.STRIDE;
            }
        }
        // Each of the n1 * n2 quads becomes two triangles, so six indices. Values are cast to
        // short, and GL reads them back as unsigned.
        short[] indices = new short[n1 * n2 * 6];
        k = 0;
        for (int i = 0; i < n1; i++)
            for (int j = 0; j < n2; j++)
            {
                // p is the vertex at row i, column j, and q is the one below it in row i + 1. For
                // example, n2 = 12, i = 1, j = 0 gives p = 13 and q = 26, and the triangles (13,
                // 26, 14) and (14, 26, 27).
                short p = (short) (i * (n2 + 1) + j), q = (short) (p + n2 + 1);
                short[] quad = {p, q, (short) (p + 1), (short) (p + 1), q, (short) (q + 1)};
                System.arraycopy(quad, 0, indices, k, 6);
                k += 6;
            }
        // The new mesh has no material and Textures is 0, so setMaterial is still required before
        // drawing.
        return new mD3DMesh(vertices, indices);
    }

    /**
     * renderFrame sends AR, AG, AB to uLightAmbient, DR, DG, DB to uLightDiffuse, SR, SG, SB to
     * uLightSpecular, AT to uLightAtt, and Pos to uLightPos. It reads them fresh on each frame.
     */
    public static class M3DLIGHT
    {
        public float AR, AG, AB, DR, DG, DB, SR, SG, SB, AT;
        public M3DVECTOR Pos = new M3DVECTOR(0, 0, 0);
    }

    /**
     * id is a GL texture name that drawFrame binds; this class neither creates nor uploads the
     * texture.
     */
    public static class mD3DTexture
    {
        public int id;
    }

    public static class M3DMATERIAL
    {
        /**
         * Each array holds four floats and is sent as a vec4. The shader uses only the rgb of
         * ambient, specular and emissive, plus the alpha of diffuse.
         */
        float[] diffuse, ambient, specular, emissive;
        float power;

        /**
         * Diffuse, ambient, specular and emissive RGBA and the specular power; the last three
         * values are not used by this renderer.
         */
        public M3DMATERIAL(float dr, float dg, float db, float da, float ar, float ag, float ab, float aa,
                           float sr, float sg, float sb, float sa, float er, float eg, float eb, float ea,
                           float power, float p1, float p2, float p3)
        {
            diffuse = new float[]{dr, dg, db, da};
            ambient = new float[]{ar, ag, ab, aa};
            specular = new float[]{sr, sg, sb, sa};
            emissive = new float[]{er, eg, eb, ea};
            this.power = power;
        }
    }

    /**
     * Vertex floats and triangle indices in direct buffers ready for GL, with up to two textures
     * and one material.
     */
    public static class mD3DMesh
    {
        /** position, normal and texture coordinates of each vertex */
        static final int STRIDE = 8;
        /**
         * Number of leading entries in textures that drawFrame binds, from 0 to 2.
         */
        public int Textures;
        mD3DTexture[] textures = new mD3DTexture[2];
        M3DMATERIAL material;
        FloatBuffer vertices;
        ShortBuffer indices;

        mD3DMesh(float[] vertices, short[] indices)
        {
            // Native byte order is used because GL reads client-side arrays straight from this
            // memory: 4 bytes per float and 2 per short. put leaves the position at the end, and
            // drawFrame resets it before use.
            this.vertices = ByteBuffer.allocateDirect(4 * vertices.length).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices);
            this.indices = ByteBuffer.allocateDirect(2 * indices.length).order(ByteOrder.nativeOrder()).asShortBuffer().put(indices);
        }

        /**
         * i is the texture unit, 0 for the normal map and 1 for the colour. Textures is not
         * changed here and must be set separately.
         */
        public void setTexture(int i, mD3DTexture t)
        {
            textures[i] = t;
        }

        public void setMaterial(M3DMATERIAL m)
        {
            material = m;
        }
    }

    /**
     * A node of the frame tree: a position and axes relative to the parent, with world caching
     * their product with every ancestor.
     */
    public static class mD3DFrame
    {
        public M3DVECTOR Position = new M3DVECTOR(0, 0, 0);
        public M3DVECTOR Up = new M3DVECTOR(0, 1, 0);
        /** the frame's local z axis in its parent */
        public M3DVECTOR Orientation = new M3DVECTOR(0, 0, 1);
        /**
         * drawFrame reads this cached value, so changes to Position, Up or Orientation show only
         * after setWorldM runs on this frame or an ancestor.
         */
        public M3DMATRIX world = M3DMATRIX.IdentityMatrix();
        /**
         * Null for a root, in which case setWorldM uses the local matrix as the world matrix.
         */
        mD3DFrame parent;
        ArrayList<mD3DFrame> children = new ArrayList<mD3DFrame>();
        ArrayList<mD3DMesh> meshes = new ArrayList<mD3DMesh>();

        public mD3DFrame()
        {
        }

        /**
         * The child is added to the parent's children, so drawing or calling setWorldM on the
         * parent reaches it. A null parent throws here.
         */
        public mD3DFrame(mD3DFrame parent)
        {
            this.parent = parent;
            parent.children.add(this);
        }

        /**
         * A frame can hold several meshes, and all of them are drawn with its world matrix.
         */
        public void addMesh(mD3DMesh mesh)
        {
            meshes.add(mesh);
        }

        /**
         * world = [right, Up, Orientation, Position] times the parent's world, for this frame and
         * its children. Orientation and Up are first made unit and perpendicular again, since the
         * decaying spin in onDrawFrame is no pure rotation and would slowly shrink them.
         */
        public void setWorldM()
        {
            // Orthogonalises by cross products: right = Up x o, then up = o x right. For example,
            // Orientation (0, 0, 2) and Up (0, 3, 0) give o = (0, 0, 1), r = (1, 0, 0) and u = (0,
            // 1, 0). Up must not be parallel to Orientation, or r has zero length and becomes NaN.
            float[] o = unit(Orientation.x, Orientation.y, Orientation.z);
            float[] r = unit(Up.y * o[2] - Up.z * o[1], Up.z * o[0] - Up.x * o[2], Up.x * o[1] - Up.y * o[0]);
            float[] u = {o[1] * r[2] - o[2] * r[1], o[2] * r[0] - o[0] * r[2], o[0] * r[1] - o[1] * r[0]};
            // The cleaned axes are written back as new vectors, so objects read earlier from
            // Orientation or Up stay unchanged.
            Orientation = new M3DVECTOR(o[0], o[1], o[2]);
            Up = new M3DVECTOR(u[0], u[1], u[2]);
            M3DMATRIX local = new M3DMATRIX();
            // The rows are the local axes and the translation in the parent's space. A local point
            // (px, py, pz) lands at px * r + py * u + pz * o + Position.
            local.m[0] = new float[]{r[0], r[1], r[2], 0};
            local.m[1] = new float[]{u[0], u[1], u[2], 0};
            local.m[2] = new float[]{o[0], o[1], o[2], 0};
            local.m[3] = new float[]{Position.x, Position.y, Position.z, 1};
            // The local matrix is applied first, then the parent's. parent.world must already be
            // current, which holds when the call starts at the root.
            world = parent == null ? local : M3DMATRIX.MUL(local, parent.world);
            // Children are refreshed only after this frame's world matrix is set, because each
            // child multiplies by it.
            for (mD3DFrame child : children) child.setWorldM();
        }

        /**
         * A zero vector yields NaN components.
         */
        static float[] unit(float x, float y, float z)
        {
            float len = (float) Math.sqrt(x * x + y * y + z * z);
            return new float[]{x / len, y / len, z / len};
        }
    }
}
