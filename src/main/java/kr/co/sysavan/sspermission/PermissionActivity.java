/*
 * Asks the user for this app's runtime permissions one at a time and reports the outcome through
 * handleResult, which subclasses override. onCreate copies the required and optional lists from
 * PermissionManager and drops entries already granted. A subclass then calls startPermissionCheck,
 * or calls showPermissionDialog, whose confirm button starts the check. checkPermissions builds
 * pendingPermissions and asks for index 0; each result callback asks for the next index, and the
 * end of a round increments retryCount and checks again. After MAX_ATTEMPTS rounds, or when
 * nothing is pending, finishWithResult turns the remaining lists into a Result, while permissions
 * denied for good get a dialog pointing to app settings.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {

    /**
     * Outcome passed to handleResult. SUCCESS_ALL means nothing is left ungranted,
     * SUCCESS_REQUIRED means only optional entries remain, FAIL means required entries remain, and
     * FAIL_FINISH comes only from the denied dialog's finish button.
     */
    public enum Result {
        SUCCESS_ALL,
        SUCCESS_REQUIRED,
        FAIL,
        FAIL_FINISH
    }

    /**
     * Number of full request rounds before the check stops asking and reports what is still
     * ungranted.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Counts finished rounds. It is reset by finishWithResult, and also when the required entries
     * become granted while the permission dialog shows.
     */
    private int retryCount = 0;
    private PermissionDialog dialog;

    private List<String> requiredPermissions;
    private List<String> optionalPermissions;
    /**
     * Entries of the current round; each entry's index doubles as its request code.
     */
    private List<String> pendingPermissions;


    /**
     * Filters in place so the field keeps the same list object; these lists are copies, so the
     * manager's lists are untouched.
     */
    private void removeGranted(List<String> list) {
        List<String> newList = new ArrayList<>();
        for (String permission : list) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                newList.add(permission);
            }
        }
        list.clear();
        list.addAll(newList);
    }

    private void requestPermission(List<String> list, int index) {
        // The rationale flag is false both before the first request and after a permanent denial,
        // so a preference stored under the permission name tells the two cases apart.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, list.get(index))) {

            // Asked before and no rationale any more: treated as permanently denied
            boolean alreadyAsked = PermissionManager.getInstance().getBooleanPref(list.get(index), false);

            // If this is the last entry, nothing more is requested, so no result callback follows
            // and the round waits on the dialog's buttons.
            if (alreadyAsked) {
                showDeniedDialog();
                // The entries after it are still asked; the dialog's buttons answer for this one.
                if (index + 1 < list.size()) {
                    requestPermission(list, index + 1);
                }
                return;
            } else {
                PermissionManager.getInstance().putBooleanPref(list.get(index), true);
            }
        }
        // The index is passed as the request code, which onRequestPermissionsResult uses to find
        // the next entry.
        ActivityCompat.requestPermissions(this, new String[] { list.get(index) }, index);
    }

    /**
     * isPermissionRequestAfterCheck is true only when called from the permission dialog's confirm
     * button, where a stored flag may add optional entries to the round.
     */
    private void checkPermissions(boolean isPermissionRequestAfterCheck) {
        if (!PermissionManager.getInstance().supportsRuntimePermission()) {
            finishWithResult();
            return;
        }

        if (retryCount < MAX_ATTEMPTS) {
            pendingPermissions = new ArrayList<>();

            removeGranted(requiredPermissions);
            removeGranted(optionalPermissions);

            boolean requestOptionalOnce = isPermissionRequestAfterCheck && PermissionManager.getInstance().isRequestOptionalOnce();

            // Optional entries join a round that has required ones only under the request-once
            // flag.
            if (requiredPermissions.size() > 0) {
                pendingPermissions.addAll(requiredPermissions);

                if (requestOptionalOnce) {
                    pendingPermissions.addAll(optionalPermissions);
                }
            } else {
                // Every required entry is now granted, so the dialog closes and the round count
                // restarts for the optional entries.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    retryCount = 0;
                }
                // The skip flag defaults to true, so optional entries are asked here only under
                // the request-once flag or after the skip flag is cleared.
                // setShowPermissionDialog(false) clears it after a success.
                if (!PermissionManager.getInstance().isSkipOptionalRequest() || requestOptionalOnce) {
                    pendingPermissions.addAll(optionalPermissions);
                }
            }

            if (pendingPermissions.size() > 0) {
                requestPermission(pendingPermissions, 0);
                return;
            }
        }
        else
        {
            // Refreshes both lists so the result reflects grants made during the last round.
            removeGranted(requiredPermissions);
            removeGranted(optionalPermissions);
        }

        finishWithResult();
    }

    /**
     * For example, an empty required list and an optional list holding one ungranted entry give
     * SUCCESS_REQUIRED.
     */
    private void finishWithResult() {
        retryCount = 0;

        if (requiredPermissions.size() == 0 && optionalPermissions.size() == 0) {
            handleResult(Result.SUCCESS_ALL);
        } else if (requiredPermissions.size() == 0) {
            handleResult(Result.SUCCESS_REQUIRED);
        } else {
            handleResult(Result.FAIL);
        }
    }

    private void initPermissions() {
        PermissionManager.getInstance().setActivity(this);
        PermissionManager.getInstance().loadPermissions();

        requiredPermissions = new ArrayList<>();
        optionalPermissions = new ArrayList<>();

        // Below Android 6.0 both lists stay empty, so any result is SUCCESS_ALL.
        if (!PermissionManager.getInstance().supportsRuntimePermission()) {
            return;
        }

        requiredPermissions.addAll(PermissionManager.getInstance().getRequiredPermissions());
        optionalPermissions.addAll(PermissionManager.getInstance().getOptionalPermissions());

        removeGranted(requiredPermissions);
        removeGranted(optionalPermissions);
    }

    private void showDeniedDialog() {

        String message = getString(R.string.sspermission_denied_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(PermissionActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(R.string.sspermission_denied_go_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens this app's details page; if no activity handles that screen,
                            // the general app list opens instead.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                        }
                    }
                });

        // The finish button appears only while required entries are ungranted. It reports
        // FAIL_FINISH, which closes the activity, once the permission dialog has been marked
        // shown, and FAIL otherwise.
        if (requiredPermissions.size() > 0) {
            builder.setNegativeButton(R.string.sspermission_denied_finish, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (PermissionManager.getInstance().isPermissionDialogShown())
                        handleResult(Result.FAIL_FINISH);
                    else
                        handleResult(Result.FAIL);
                }
            });
        }

        builder.create().show();
    }

    public void startPermissionCheck() {
        checkPermissions(false);
    }

    /**
     * Subclasses call this first. Both success cases store that the permission dialog need not
     * show again, which also clears the skip flag. FAIL_FINISH closes the activity, and FAIL takes
     * no action here.
     */
    public void handleResult(Result result) {
        if (Result.SUCCESS_ALL == result) {
            PermissionManager.getInstance().setShowPermissionDialog(false);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } else if (Result.SUCCESS_REQUIRED == result) {
            PermissionManager.getInstance().setShowPermissionDialog(false);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } else if (Result.FAIL_FINISH == result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            finish();
        } else if (Result.FAIL == result) {
        }
    }

    public void showAllowDialog() {
        String message = getString(R.string.sspermission_allow_message);
        (new AlertDialog.Builder(PermissionActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(R.string.sspermission_allow_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
        ).create().show();
    }

    public void showPermissionDialog() {
        // The dialog shows only for a supported language and while its stored flag is set. An
        // unsupported language goes straight to the check, and a cleared flag reports the current
        // result without asking.
        if (PermissionManager.getInstance().isSupportedLanguage() && PermissionManager.getInstance().isShowPermissionDialog()) {

            dialog = new PermissionDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the manager's full lists rather than the filtered copies. It finishes
                    // at once when there are no required entries and optional ones would not be
                    // asked; otherwise it starts a round.
                    if (!PermissionManager.getInstance().supportsRuntimePermission() || PermissionManager.getInstance().getRequiredPermissions().size() <= 0
                            && (!PermissionManager.getInstance().isRequestOptionalOnce() || PermissionManager.getInstance().getOptionalPermissions().size() <= 0)) {
                        finishWithResult();
                    } else {
                        checkPermissions(true);
                    }
                }
            });
            // Not cancelable, so only the confirm button closes it.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            if (!PermissionManager.getInstance().isSupportedLanguage())
                startPermissionCheck();
            else {
                finishWithResult();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sspermission_activity_permission);
        initPermissions();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // Back sends the task to the background, finishes the activity and ends the whole process,
        // so it leaves the app rather than skipping the check.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }


        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Fade animations apply on leaving, and the keep-screen-on flag is held only while the
        // activity is in the foreground.
        overridePendingTransition(R.anim.sspermission_activity_fade_in, R.anim.sspermission_activity_fade_out);
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not read, since the next check reads grants directly. For example, with
        // three entries pending, code 0 asks for index 1, and code 2 ends the round.
        if (++requestCode < pendingPermissions.size()) {
            requestPermission(pendingPermissions, requestCode);
        } else {
            retryCount++;
            startPermissionCheck();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
