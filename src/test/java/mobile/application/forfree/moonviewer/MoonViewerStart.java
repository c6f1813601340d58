package mobile.application.forfree.moonviewer;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The start under Robolectric, the app's host here: launches MainActivity and does what the GL
 * thread does on a device, on the activity's own renderer. Run it with
 * mvn test -Dtest=MoonViewerStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class MoonViewerStart
{
    /** The activity's content view: its GL view. */
    static OpenGLES20SurfaceView view(MainActivity activity)
    {
        // Relies on the GL view being the first child of the content frame.
        return (OpenGLES20SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The renderer that the activity's GL view created and set. */
    static OpenGLES20Renderer renderer(MainActivity activity) throws Exception
    {
        // Read by reflection, so the field name must match the one in OpenGLES20SurfaceView.
        Field field = OpenGLES20SurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (OpenGLES20Renderer) field.get(view(activity));
    }

    @Test
    public void start() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        OpenGLES20Renderer renderer = renderer(activity);
        // The renderer is called directly with null GL arguments, as no GL thread runs here.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        for (int frame = 0; frame < 60; frame++) renderer.onDrawFrame(null);
        M3DVECTOR light = OpenGLES20Renderer.DEV.Light[0].Pos;
        System.out.println("MainActivity started; 60 frames drawn at 1080x1920 with the light at ("
                + light.x + ", " + light.y + ", " + light.z + ")");
    }
}
