/*
 * Drives MainActivity under Robolectric and checks the viewer through the renderer's static
 * fields. Each test builds a fresh activity, finds its GL view and renderer, and where drawing
 * matters calls onSurfaceCreated and onSurfaceChanged by hand, as the GL thread would. Touch tests
 * send synthetic ACTION_MOVE events with one or two pointers to the view, then inspect fcube's
 * axes, the camera's fields of view, or the projection.
 */
package mobile.application.forfree.moonviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** The jobs, through MainActivity, its GL view and renderer as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MoonViewerTest
{
    /**
     * Rebuilt for every test by start().
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    OpenGLES20SurfaceView view;
    OpenGLES20Renderer renderer;

    @Before
    public void start() throws Exception
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = MoonViewerStart.view(activity);
        renderer = MoonViewerStart.renderer(activity);
    }

    /**
     * Null GL and config arguments are passed, as this test's host has no real context.
     */
    void surface(int width, int height)
    {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    /** Where the moon's front, the side that faces the camera at the start, is now. */
    static M3DVECTOR front()
    {
        // The point is mapped with w = 1, so fcube's translation is included as well as its turn.
        return M3DMATRIX.VxM(new M3DVECTOR(0, 0, -1), OpenGLES20Renderer.fcube.world);
    }

    void move(float... xy)
    {
        // xy holds x, y pairs, one per pointer. Pointer ids 0 and 1 match the pointers from one
        // move to the next.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // No ACTION_DOWN is sent before the moves.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void startShowsTheGLViewAndBuildsTheScene()
    {
        assertNotNull(view);
        assertEquals(8, OpenGLES20Renderer.mBitmap1.getWidth());
        assertEquals(8, OpenGLES20Renderer.mBitmap2.getWidth());
        assertSame(OpenGLES20Renderer.fcube, OpenGLES20Renderer.scene.children.get(0));
        assertSame(OpenGLES20Renderer.earth, OpenGLES20Renderer.fcube.meshes.get(0));
    }

    @Test
    public void drawSetsTexturesCameraAndDecaysTheSpin()
    {
        surface(480, 800);
        assertEquals(2, OpenGLES20Renderer.earth.Textures);
        assertSame(OpenGLES20Renderer.texture, OpenGLES20Renderer.earth.textures[0]);
        assertSame(OpenGLES20Renderer.texture1, OpenGLES20Renderer.earth.textures[1]);
        M3DM dev = OpenGLES20Renderer.DEV;
        assertEquals(480, dev.SCREEN_WIDTH);
        assertEquals(800, dev.SCREEN_HEIGHT);
        // the whole moon, 2 * asin(1 / 2.7) wide, fits across the narrower width
        assertTrue(dev.P_fov_horiz > 2 * Math.asin(1 / 2.7));
        // Links the stored matrix to the field: element 5 equals 1 / tan(P_fov_vert / 2).
        assertEquals(1 / Math.tan(dev.P_fov_vert / 2), dev.projectionMatrix[5], 1e-4);

        // A turn of 0.3 radians about y through the origin, which the next draw applies to fcube.
        OpenGLES20Renderer.mRotation = M3DMATRIX.POINTROTATE_MATRIX(new M3DVECTOR(0, 0, 0), new M3DVECTOR(0, 1, 0), 0.3f);
        renderer.onDrawFrame(null);
        assertEquals(Math.sin(0.3), front().x, 1e-5);
        assertEquals(Math.cos(0.3), front().z, 1e-5);
        // The expected value is 0.95 times the turn's cos 0.3 plus 0.05 times the identity's 1.
        assertEquals(0.95 * Math.cos(0.3) + 0.05, OpenGLES20Renderer.mRotation.m[0][0], 1e-5);
        assertFalse(OpenGLES20Renderer.reloadedTextures);
    }

    @Test
    public void dragTurnsTheFrontWithTheFinger()
    {
        surface(480, 800);
        move(100, 400);
        move(160, 460);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        // The drag moves 60 pixels right and 60 down, then two draws run, so the front has to move
        // toward +x and -y.
        assertTrue(front().x > 0.01);
        assertTrue(front().y < -0.01);
    }

    @Test
    public void twoFingersZoomAndRoll()
    {
        surface(480, 800);
        float fov = OpenGLES20Renderer.DEV.P_fov_vert;
        // The fingers start 100 apart in both x and y. The next move puts them 60 and 240 apart,
        // which both spreads them and turns the line between them.
        move(200, 400, 300, 500);
        // spread, and turned clockwise on the screen
        move(170, 280, 230, 520);
        M3DM dev = OpenGLES20Renderer.DEV;
        // The new angle is the old one times sqrt(old distance / new distance): sqrt(141.4 /
        // 247.4) is about 0.756, so spreading narrows the view.
        assertEquals(fov * Math.sqrt(Math.hypot(100, 100) / Math.hypot(60, 240)), dev.P_fov_vert, 1e-5);
        assertEquals(1 / Math.tan(dev.P_fov_vert / 2), dev.projectionMatrix[5], 1e-4);
        // Rolling swings Up sideways while Orientation stays on -z.
        assertTrue(OpenGLES20Renderer.fcube.Up.x > 0.1);
        assertEquals(-1, OpenGLES20Renderer.fcube.Orientation.z, 1e-5);
    }

    @Test
    public void fieldsOfViewStayWithinTheirCaps()
    {
        surface(480, 800);
        // Fingers move from about 721 to about 28 pixels apart, which would widen the view about
        // fivefold. Both angles have to stop exactly at their caps instead.
        move(100, 100, 500, 700);
        move(290, 390, 310, 410);
        assertEquals(1.4415927f, OpenGLES20Renderer.DEV.P_fov_vert, 0);
        assertEquals(2.1415927f, OpenGLES20Renderer.DEV.P_fov_horiz, 0);
    }

    @Test
    public void menuEntryTogglesTheLiveLight()
    {
        surface(480, 800);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(activity.getString(R.string.light), menu.findItem(1).getTitle().toString());
        // The first selection turns the live light on; the next draw places light 0 by the moon
        // phase.
        activity.onOptionsItemSelected(menu.findItem(1));
        renderer.onDrawFrame(null);
        Calendar c = Calendar.getInstance();
        // moonPhase returns a fraction of the cycle, turned into radians here.
        double angle = 2 * Math.PI * renderer.moonPhase(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        // new moon: the light behind the moon (z = -100); full moon: beside the camera (z = 100)
        M3DVECTOR light = OpenGLES20Renderer.DEV.Light[0].Pos;
        assertEquals(100 * Math.sin(angle), light.x, 1e-3);
        assertEquals(-100 * Math.cos(angle), light.z, 1e-3);

        // A second selection turns the live light off and puts light 0 back at (15, 5, 30).
        activity.onOptionsItemSelected(menu.findItem(1));
        assertFalse(OpenGLES20Renderer.mLiveLight);
        light = OpenGLES20Renderer.DEV.Light[0].Pos;
        assertEquals(15, light.x, 0);
        assertEquals(5, light.y, 0);
        assertEquals(30, light.z, 0);
    }

    @Test
    public void pauseAndResumeReachTheGLView()
    {
        // The same GL view must still be the content after a pause and resume.
        controller.pause().resume();
        assertSame(view, MoonViewerStart.view(activity));
    }

    @Test
    public void moonPhaseOfKnownNewAndFullMoons()
    {
        // new moon on 9 February 2024, full moon on 25 January 2024; months as Calendar gives them
        float phase = renderer.moonPhase(2024, Calendar.FEBRUARY, 9);
        assertTrue(phase < 0.05 || phase > 0.95);
        // A full moon lies at phase 0.5, within 0.05.
        assertEquals(0.5, renderer.moonPhase(2024, Calendar.JANUARY, 25), 0.05);
        // from 31 March to 1 April the phase steps on by about a day
        float step = renderer.moonPhase(2024, Calendar.APRIL, 1) - renderer.moonPhase(2024, Calendar.MARCH, 31);
        assertEquals(1 / 29.53, step, 0.5 / 29.53);
    }
}
