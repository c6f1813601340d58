/*
 * Renders one mesh built by M3DM.createEllipsoid under a single light, with two bitmaps decoded
 * from raw resources as its textures, on the GLSurfaceView's GL thread. All state is static, so
 * the activity and surface view reach it directly. initialize() builds the device, light, frames
 * and mesh and decodes the bitmaps; onSurfaceCreated uploads them as GL textures; onSurfaceChanged
 * sets the viewport and camera. onDrawFrame applies the rotation matrix written by touch input,
 * lets it decay, can place the light by moon phase, and renders the scene. initialize() must run
 * before any surface callback or touch handler uses DEV or fcube.
 */
package mobile.application.forfree.moonviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLES20Renderer implements GLSurfaceView.Renderer
{
    static final String TAG = "GLES20Renderer";
    public static M3DM DEV;
    static long _t1, _t2;
    static float FPS = 50;
    static float Tc = 1 / FPS;
    static int Nrenderedframe = 0;
    /**
     * Rotation applied to fcube's orientation and up vectors on every frame. Touch input replaces
     * it, and onDrawFrame pulls it back toward identity.
     */
    public static M3DMATRIX mRotation;
    static Context mContext;
    static M3DM.mD3DTexture tcube;
    public static M3DM.mD3DFrame fcube;
    static M3DM.mD3DFrame scene;
    static M3DM.mD3DMesh earth;
    public static int mBump = 5;
    /**
     * When true, onDrawFrame places the light from today's moon phase; MainActivity toggles it.
     */
    public static boolean mLiveLight=false;
    static M3DVECTOR At = new M3DVECTOR(0, 0, 0);
    static M3DVECTOR Gt = new M3DVECTOR(0, 0, 0);
    static M3DVECTOR orientation = new M3DVECTOR(0, 0, -1);
    static M3DVECTOR up = new M3DVECTOR(0, 1, 0);
    /**
     * Set whenever textures are uploaded; the next onDrawFrame clears it after rendering a second
     * time.
     */
    static boolean reloadedTextures = false;
    static boolean preferencesChanged = false;
    /**
     * Decoded once in initialize() and kept, so each newly created surface can upload them again.
     */
    static Bitmap mBitmap1 = null;
    static Bitmap mBitmap2 = null;
    static Bitmap mBitmap3 = null;
    /**
     * GL texture names, created on the first upload and reused on later calls.
     */
    public static M3DM.mD3DTexture texture=null;
    public static M3DM.mD3DTexture texture1=null;
    public static  M3DM.mD3DTexture texture2=null;


    /**
     * The context must be stored first, because initialize() reads the raw resources through it.
     */
    public OpenGLES20Renderer(Context ctx)
    {
        mContext = ctx;
        initialize();
    }
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {
        reloadedTextures = true;
        _t2 = System.nanoTime();
        // DEV is rebuilt only if it is missing, so a surface recreated after a pause keeps the
        // current scene state.
        if (DEV == null) initialize();
        DEV.initializeGL();
        initializeGLTextures();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }
    /**
     * Must run on the GL thread with a current context, after initialize() has decoded the bitmaps
     * and built earth. Only mip level 0 is uploaded, so the non-mipmap linear min filter is what
     * keeps each texture complete.
     */
    public static void initializeGLTextures()
    {
        if( texture  == null)
        {
            int[] nt1 = new int[1];
            GLES20.glGenTextures(1, nt1, 0);
            texture = new M3DM.mD3DTexture(); texture.id = nt1[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.id);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

        // texture receives mBitmap1 and becomes the mesh's texture 0; texture1 below receives
        // mBitmap2 and becomes texture 1.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap1, 0);


        if( texture1  == null)
        {
            int[] nt1 = new int[1];
            GLES20.glGenTextures(1, nt1, 0);
            texture1 = new M3DM.mD3DTexture(); texture1.id = nt1[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1.id);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap2, 0);


        // initialize() leaves the count at 0; it becomes 2 only here, once both GL textures exist.
        earth.Textures = 2;
        earth.setTexture(0, texture);
        earth.setTexture(1, texture1);


        reloadedTextures = true;
    }
    /**
     * Replaces DEV and every scene object on each call. The light gets ambient 0.03, diffuse 1.2
     * and specular 0.4 on each colour channel.
     */
    public static void initialize()
    {
        DEV = new M3DM();
        DEV.N_Lights = 1;
        DEV.Light[0].AR = 0.03f;
        DEV.Light[0].AG = 0.03f;
        DEV.Light[0].AB = 0.03f;

        DEV.Light[0].DR = 1.2f;
        DEV.Light[0].DG = 1.2f;
        DEV.Light[0].DB = 1.2f;


        DEV.Light[0].SR = 0.4f;
        DEV.Light[0].SG = 0.4f;
        DEV.Light[0].SB = 0.4f;

        DEV.Light[0].AT = 0;

        DEV.Light[0].Pos = new M3DVECTOR(15, 5, 30);

        scene = new M3DM.mD3DFrame();
        earth = M3DM.createEllipsoid(1, 0.996f, 9, 12, 0, 0, 1, 1);
        earth.Textures = 0;
        M3DM.M3DMATERIAL earth_mat = new M3DM.M3DMATERIAL(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 7, 0, 1, 1);
        earth.setMaterial(earth_mat);
        // fcube is constructed with scene and holds the mesh; onDrawFrame renders scene and
        // rotates only fcube.
        fcube = new M3DM.mD3DFrame(scene);
        fcube.Position = new M3DVECTOR(0, 0, 0);
        fcube.Up = up;
        fcube.Orientation = orientation;
        fcube.addMesh(earth);
        mRotation = M3DMATRIX.IdentityMatrix();

        // The bitmaps are decoded here, before any GL context exists. Each stream is closed even
        // if decoding throws, and a failure to close is ignored.
        InputStream is = mContext.getResources().openRawResource(R.raw.normalmap);
        try
        {
            mBitmap1 = BitmapFactory.decodeStream(is);
        } finally
        {
            try {
                is.close();
            } catch (IOException e)
            {
                // Ignore.
            }
        }

        InputStream is1 = mContext.getResources().openRawResource(R.raw.texture);
        try
        {
            mBitmap2= BitmapFactory.decodeStream(is1);
        } finally
        {
            try {
                is1.close();
            } catch (IOException e)
            {
                // Ignore.
            }
        }

    }

    /**
     * Takes Calendar's 0-based month and the day of month. It counts days at 365.25 per year and
     * 30.6 per month, treating January and February as months 13 and 14 of the previous year, and
     * subtracts a fixed offset. It then divides by the cycle length and keeps only the fraction:
     * for example, 30.2 cycles gives b = 30 and a result of about 0.2.
     */
    float moonPhase(int year,int month,int d)
    {
        // calculates the moon's phase (0-1)
        float c,e;
        double jd;
        int b;
        ++month;  // Calendar's 0-based month to 1-based
        if (month < 3)
        {
            year--;
            month += 12;
        }
        // The formula's own step: e.g. March gives 3, then 4 here, so e = 122.4.
        ++month;
        c = 365.25f*year;
        e = 30.6f*month;
        jd = c+e+d-694039.09;  // jd is total days elapsed
        jd /= 29.53;      // divide by the moon cycle
        b = (int) jd;       // int(jd) -> b, take integer part of jd
        jd -= b;           // subtract integer part to leave fractional part of original jd
        return (float) jd;
    }
    @Override
    public synchronized void onDrawFrame(GL10 unused)
    {
        // Synchronized on the renderer, like the two-finger touch branch, so a pinch cannot change
        // fcube or the projection while a frame is drawn.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Both vectors are multiplied by the same matrix before fcube.setWorldM() runs, so they
        // turn together.
        fcube.Orientation = M3DMATRIX.VxM(fcube.Orientation, mRotation);
        fcube.Up = M3DMATRIX.VxM(fcube.Up, mRotation);
        // let the rotation decay towards the identity matrix
        float decay = 0.95f;
        mRotation.m[0][0] = decay * mRotation.m[0][0] + (1 - decay) * 1;
        mRotation.m[1][0] = decay * mRotation.m[1][0] + (1 - decay) * 0;
        mRotation.m[2][0] = decay * mRotation.m[2][0] + (1 - decay) * 0;
        mRotation.m[3][0] = decay * mRotation.m[3][0] + (1 - decay) * 0;
        mRotation.m[0][1] = decay * mRotation.m[0][1] + (1 - decay) * 0;
        mRotation.m[1][1] = decay * mRotation.m[1][1] + (1 - decay) * 1;
        mRotation.m[2][1] = decay * mRotation.m[2][1] + (1 - decay) * 0;
        mRotation.m[3][1] = decay * mRotation.m[3][1] + (1 - decay) * 0;
        mRotation.m[0][2] = decay * mRotation.m[0][2] + (1 - decay) * 0;
        mRotation.m[1][2] = decay * mRotation.m[1][2] + (1 - decay) * 0;
        mRotation.m[2][2] = decay * mRotation.m[2][2] + (1 - decay) * 1;
        mRotation.m[3][2] = decay * mRotation.m[3][2] + (1 - decay) * 0;
        mRotation.m[0][3] = decay * mRotation.m[0][3] + (1 - decay) * 0;
        mRotation.m[1][3] = decay * mRotation.m[1][3] + (1 - decay) * 0;
        mRotation.m[2][3] = decay * mRotation.m[2][3] + (1 - decay) * 0;
        mRotation.m[3][3] = decay * mRotation.m[3][3] + (1 - decay) * 1;
        fcube.setWorldM();

        if (mLiveLight)
        {
            Calendar c = Calendar.getInstance();
            float phase = moonPhase(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE));
            // The light starts at (0,0,-100) and is rotated about the y axis through the origin by
            // π minus phase·2π. Phase 0.5 leaves it at (0,0,-100), and phase 0 gives a half turn
            // to (0,0,100).
            DEV.Light[0].Pos = M3DVECTOR.POINTROTATE(new M3DVECTOR(0, 0, -100), new M3DVECTOR(0, 0, 0), new M3DVECTOR(0, 1, 0), (float) Math.PI - phase * 2 * (float) Math.PI);
            // Carrying the light through fcube.world keeps it fixed relative to the mesh as the
            // user turns the mesh.
            DEV.Light[0].Pos = M3DMATRIX.VxM(DEV.Light[0].Pos, fcube.world);
        }

        DEV.renderFrame(scene);
        // After a texture upload, the scene is drawn a second time in the same frame; the flag is
        // cleared first, so only that one frame does so.
        if (reloadedTextures)
        {
            reloadedTextures = false;
            DEV.renderFrame(scene);
        }
       // Only one error flag is read and logged per frame, and rendering goes on either way.
       int err= GLES20.glGetError();
        if(err!=GLES20.GL_NO_ERROR)
        Log.e("OpenGL error", "Error code " +err );
    }

    /**
     * Runs after onSurfaceCreated and again on every size change. The viewport covers the whole
     * surface, and DEV gets the size, the values 1 and 10, and a camera at (0,0,2.7) facing -z
     * with +y up.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
        GLES20.glViewport(0, 0, width, height);
        DEV.initialize(width, height, 1, 10, new M3DVECTOR(0, 0, 2.7f), new M3DVECTOR(0, 0, -1), new M3DVECTOR(0, 1, 0));
    }
}
