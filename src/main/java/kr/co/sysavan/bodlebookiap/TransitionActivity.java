/*
 * Base for full-screen landscape screens. It hides the system UI on create, start and resume,
 * locks to sensor landscape on API 9 and above, and sets fade animations when it pauses.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

public class TransitionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Prefs.hideSystemUi(getWindow().getDecorView());

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set in onPause so the fade applies to the transition away from this activity.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Prefs.hideSystemUi(getWindow().getDecorView());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Prefs.hideSystemUi(getWindow().getDecorView());
    }
}
