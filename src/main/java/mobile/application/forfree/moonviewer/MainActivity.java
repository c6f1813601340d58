/*
 * Shows an OpenGLES20SurfaceView as the whole screen and adds one options-menu entry that toggles
 * the renderer's live-light flag. Pause and resume are forwarded to the view so its GL thread
 * stops and restarts with the activity. The menu handler writes static fields of
 * OpenGLES20Renderer directly, and the GL thread reads them on the next frame.
 */
package mobile.application.forfree.moonviewer;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends Activity
{
    private  final  int ID_MENU_LIGHT  = 1;
    private GLSurfaceView mGLView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mGLView = new OpenGLES20SurfaceView(this);
        setContentView(mGLView);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        menu.add(Menu.NONE, ID_MENU_LIGHT, Menu.NONE,R.string.light);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mGLView.onPause();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        mGLView.onResume();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case ID_MENU_LIGHT:
                // Turning live light off puts the light back at (15, 5, 30), the same position
                // initialize() uses. Turning it on lets onDrawFrame recompute the position from
                // the date on every frame.
                if (OpenGLES20Renderer.mLiveLight)
                {
                    OpenGLES20Renderer.mLiveLight = false;
                    OpenGLES20Renderer.DEV.Light[0].Pos = new M3DVECTOR(15, 5, 30);
                }
                else OpenGLES20Renderer.mLiveLight = true;
                return true;
        }
        return false;
    }
}
