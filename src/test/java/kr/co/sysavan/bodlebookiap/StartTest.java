/*
 * Runs the intro screen under Robolectric in a Korean landscape tablet configuration and follows
 * it from the permission dialog to the cover screen. The looper is idled so the dialog shows, and
 * its confirm button makes the activity request permissions. The test then grants them and hands
 * the result to onRequestPermissionsResult itself, since Robolectric only records the request.
 * Afterwards the dialog must be closed and CoverActivity must be the next started activity.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspermission.PermissionDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class StartTest {
    @Test
    public void introShowsPermissionDialogAndConfirmingGoesOnToCover() throws Exception {
        SampleServer.installMediaPlayer(new java.util.ArrayList<>());
        IntroView intro = Robolectric.buildActivity(IntroView.class).setup().get();
        // Moves the main looper's clock on five seconds, so tasks posted with delays inside that
        // span run before the dialog is looked up.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog);
        assertTrue(dialog.isShowing());
        // A title and a row for each of the required and the optional permissions, the optional
        // ones' note, and the notice.
        androidx.recyclerview.widget.RecyclerView list = dialog.findViewById(kr.co.sysavan.sspermission.R.id.recyclerview);
        assertEquals(6, list.getAdapter().getItemCount());
        dialog.findViewById(kr.co.sysavan.sspermission.R.id.confirm).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertNotNull(request);
        // Only the required permission is asked for; the optional ones are skipped by default.
        assertEquals(java.util.Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), java.util.Arrays.asList(request.requestedPermissions));
        shadowOf(intro.getApplication()).grantPermissions(request.requestedPermissions);
        // The grant array lines up with requestedPermissions: one PERMISSION_GRANTED for the
        // single permission asked.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(!dialog.isShowing());
        // Takes the next recorded start intent; null here would mean nothing was started, and the
        // next line would then fail.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(CoverActivity.class.getName(), next.getComponent().getClassName());
    }
}
