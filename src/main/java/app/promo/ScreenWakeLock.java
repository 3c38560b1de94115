/*
 * Keeps the screen on at full brightness through one wake lock created per instance;
 * ON_AFTER_RELEASE lets the screen stay on a little after release.
 */
package app.promo;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

public class ScreenWakeLock {
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    public ScreenWakeLock(Activity activity) {
        this.powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The tag string only labels this lock and has no effect on behaviour.
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BODLEBOOK_MP1");
    }

    public void release() {
        // Releasing a lock that is not held throws, so release is skipped in that case.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    public void acquire() {
        this.wakeLock.acquire();
    }
}
