/*
 * Turns touch input into rotation and zoom of the scene drawn by OpenGLES20Renderer. A one-finger
 * drag builds a small rotation about the y and x axes, which the renderer applies and decays on
 * each frame. Two fingers twist the mesh about the camera axis by the turn of the line between
 * them, and scale both fields of view by the change in their distance before rebuilding the
 * projection. Previous positions persist between events, with -1 meaning "none", and are cleared
 * on release or when the finger count changes, so a new gesture starts from its own first point.
 */
package mobile.application.forfree.moonviewer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;

public class OpenGLES20SurfaceView extends GLSurfaceView
{
    private OpenGLES20Renderer mRenderer;
    private float mPreviousX = -1;
    private float mPreviousY = -1;
    private float mPreviousX2 = -1;
    private float mPreviousY2 = -1;
    private float mPreviousxtheta = 0;
    private float mPreviousytheta = 0;
    /**
     * Records which branch handled the last move, so that going from two fingers to one can reset
     * the stored points.
     */
    private int previousPointerCount=0;

    public OpenGLES20SurfaceView(Context context)
    {
        super(context);
        // Requests an OpenGL ES 2.0 context; this must happen before setRenderer.
        this.setEGLContextClientVersion(2);
        mRenderer = new OpenGLES20Renderer(context);
        setRenderer(mRenderer);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        float x, y;
        float xtheta, ytheta;
        float x2,  y2;
        float _x, _y, _r, _angle;
        float __x, __y, __r, __angle;
        float dz;
        float fov;

        // The action is compared without masking, so secondary-finger down and up events match no
        // case and leave the state as it is.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            {
                mPreviousX = -1;
                mPreviousY = -1;
                mPreviousX2 = -1;
                mPreviousY2 = -1;
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                if(event.getPointerCount()==1)
                {
                    // The stored points still belong to the pinch, so they are cleared, and this
                    // event becomes the drag's first point with zero movement.
                    if(previousPointerCount>=2)
                    {
                        mPreviousX = -1;
                        mPreviousY = -1;
                        mPreviousX2 = -1;
                        mPreviousY2 = -1;
                    }
                    x = event.getX(0);
                    y = event.getY(0);
                    if (mPreviousX == -1) mPreviousX = x;
                    if (mPreviousY == -1) mPreviousY = y;
                    // The angle is the drag as a fraction of the screen size, averaged half and
                    // half with the last angle. For example, a 108-pixel move on a 1080-pixel
                    // width after a previous angle of 0 gives 0.5*0.1 = 0.05.
                    xtheta = mPreviousxtheta * 0.5f + 0.5f * ((x - mPreviousX) / OpenGLES20Renderer.DEV.SCREEN_WIDTH);
                    ytheta = mPreviousytheta * 0.5f + 0.5f * ((y - mPreviousY) / OpenGLES20Renderer.DEV.SCREEN_HEIGHT);
                    // The matrix is replaced, not accumulated; the renderer keeps applying it
                    // until the decay brings it back to identity.
                    OpenGLES20Renderer.mRotation = M3DMATRIX.POINTROTATE_MATRIX(new M3DVECTOR(0, 0, 0), new M3DVECTOR(0, 1, 0), xtheta);
                    OpenGLES20Renderer.mRotation = M3DMATRIX.MUL(OpenGLES20Renderer.mRotation, M3DMATRIX.POINTROTATE_MATRIX(new M3DVECTOR(0, 0, 0), new M3DVECTOR(1, 0, 0), ytheta));
                    mPreviousX = x;
                    mPreviousY = y;
                    // Clearing the second point lets a later pinch start from finger 1's first
                    // position.
                    mPreviousX2 = -1.0f;
                    mPreviousY2 = -1.0f;
                    mPreviousxtheta = xtheta;
                    mPreviousytheta = ytheta;
                    previousPointerCount=1;

                }
                else if(event.getPointerCount()>=2)
                // onDrawFrame, on the GL thread, holds this lock too.
                synchronized (mRenderer)
                {
                    // Each finger line is normalized by the screen size, and its angle is compared
                    // with the previous pair's angle to get the twist.
                    x = event.getX(0);
                    y = event.getY(0);
                    x2 = event.getX(1);
                    y2 = event.getY(1);
                    if (mPreviousX == -1) mPreviousX = x;
                    if (mPreviousY == -1) mPreviousY = y;
                    if (mPreviousX2 == -1) mPreviousX2 = x2;
                    if (mPreviousY2 == -1) mPreviousY2 = y2;
                    _x = (x - x2) / OpenGLES20Renderer.DEV.SCREEN_WIDTH;
                    _y = (y - y2) / OpenGLES20Renderer.DEV.SCREEN_HEIGHT;
                    __x = (mPreviousX - mPreviousX2) / OpenGLES20Renderer.DEV.SCREEN_WIDTH;
                    __y = (mPreviousY - mPreviousY2) / OpenGLES20Renderer.DEV.SCREEN_HEIGHT;
                    // The twist is skipped when either finger pair lies exactly level or upright
                    // on screen, which keeps each atan ratio finite and nonzero.
                    if (_x != 0 && __x != 0 && _y != 0 && __y != 0)
                    {
                        // atan returns only angles within ±π/2, so π is subtracted when finger 1
                        // is left of finger 0. For example, (100,100) and (0,0) on a square screen
                        // give π/4 - π = -3π/4.
                        _angle = (float) Math.atan((double) _y / _x);
                        if (x2 < x) _angle -= (float) Math.PI;
                        __angle = (float) Math.atan((double) __y / __x);
                        if (mPreviousX2 < mPreviousX) __angle -= (float) Math.PI;
                        dz = _angle - __angle;
                        // Orientation and up both turn by dz about DEV.CameraOrientation through
                        // the origin, and then the world matrix is rebuilt.
                        OpenGLES20Renderer.fcube.Orientation = M3DVECTOR.POINTROTATE(OpenGLES20Renderer.fcube.Orientation, new M3DVECTOR(0, 0, 0), OpenGLES20Renderer.DEV.CameraOrientation, dz);
                        OpenGLES20Renderer.fcube.Up = M3DVECTOR.POINTROTATE(OpenGLES20Renderer.fcube.Up, new M3DVECTOR(0, 0, 0), OpenGLES20Renderer.DEV.CameraOrientation, dz);
                        OpenGLES20Renderer.fcube.setWorldM();
                    }
                    _x = x - x2;
                    _y = y - y2;
                    __x = mPreviousX - mPreviousX2;
                    __y = mPreviousY - mPreviousY2;
                    // The distances are in pixels, and the factor is sqrt(previous/current).
                    // Spreading from 200 to 400 pixels gives sqrt(0.5) ≈ 0.707, which narrows both
                    // fields of view and so magnifies.
                    _r = (float) Math.sqrt(_x * _x + _y * _y);
                    __r = (float) Math.sqrt(__x * __x + __y * __y);
                    fov = (float)Math.sqrt(__r / _r);
                    OpenGLES20Renderer.DEV.P_fov_horiz *= fov;
                    // Each field is capped at a fixed maximum, and a non-positive value is reset
                    // to 0.01.
                    if (OpenGLES20Renderer.DEV.P_fov_horiz > 2.1415927f) OpenGLES20Renderer.DEV.P_fov_horiz = 2.1415927f;
                    else if (OpenGLES20Renderer.DEV.P_fov_horiz <= 0) OpenGLES20Renderer.DEV.P_fov_horiz = 0.01f;
                    OpenGLES20Renderer.DEV.P_fov_vert *= fov;
                    if (OpenGLES20Renderer.DEV.P_fov_vert > 1.4415927f) OpenGLES20Renderer.DEV.P_fov_vert = 1.4415927f;
                    else if (OpenGLES20Renderer.DEV.P_fov_vert <= 0) OpenGLES20Renderer.DEV.P_fov_vert = 0.01f;
                    // The bounds come from the vertical field at the near plane, widened by the
                    // width/height ratio. For example, P_NPlane 1 and P_fov_vert 1 give top =
                    // tan(0.5) ≈ 0.546.
                    float left = -OpenGLES20Renderer.DEV.P_NPlane * ((float) OpenGLES20Renderer.DEV.SCREEN_WIDTH / OpenGLES20Renderer.DEV.SCREEN_HEIGHT) * (float) Math.tan(OpenGLES20Renderer.DEV.P_fov_vert / 2);
                    float right = OpenGLES20Renderer.DEV.P_NPlane * ((float) OpenGLES20Renderer.DEV.SCREEN_WIDTH / OpenGLES20Renderer.DEV.SCREEN_HEIGHT) * (float) Math.tan(OpenGLES20Renderer.DEV.P_fov_vert / 2);
                    float bottom = -OpenGLES20Renderer.DEV.P_NPlane * (float) Math.tan(OpenGLES20Renderer.DEV.P_fov_vert / 2);
                    float top = OpenGLES20Renderer.DEV.P_NPlane * (float) Math.tan(OpenGLES20Renderer.DEV.P_fov_vert / 2);
                    // The matrix is written in place while the renderer lock is held, so no frame
                    // draws with half of it updated.
                    Matrix.frustumM(OpenGLES20Renderer.DEV.projectionMatrix, 0, left, right, bottom, top, OpenGLES20Renderer.DEV.P_NPlane, OpenGLES20Renderer.DEV.P_FPlane);
                    mPreviousX = x;
                    mPreviousY = y;
                    mPreviousX2 = x2;
                    mPreviousY2 = y2;
                    previousPointerCount=2;

                }
                else
                {
                    // With no pointers reported, every stored point is cleared, as on release.
                    mPreviousX = -1;
                    mPreviousY = -1;
                    mPreviousX2 = -1;
                    mPreviousY2 = -1;
                    previousPointerCount=0;

                }
            }
        }
        // Every event is consumed, so the view keeps receiving the later events of a gesture.
        return true;
    }
}
