/*
 * Shows one non-cancelable, indeterminate progress dialog over an activity, and brings its message
 * back after the activity is recreated, through onSaveInstanceState and then onCreate.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * The progress message that a store screen shows over itself while the store works. The message
 * is kept across a restart of the screen.
 */
public class StoreCompat {
    private static final String KEY_MESSAGE = "storeCompatMessage";

    private ProgressDialog dialog;
    private String message;

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // A message in the saved state means the dialog was up when the state was saved, so it is
        // shown again.
        if (savedInstanceState != null && savedInstanceState.getString(KEY_MESSAGE) != null) {
            show(activity, savedInstanceState.getString(KEY_MESSAGE));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // The message is saved only while the dialog shows, so a hidden dialog stays hidden after
        // a restart.
        if (isShowing()) {
            outState.putString(KEY_MESSAGE, message);
        }
    }

    public void show(Activity activity, String message) {
        this.message = message;
        // The dialog is built once and reused, so a later show only swaps its message.
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
        }
        dialog.setMessage(message);
        dialog.show();
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
