/*
 * Asks the package manager which activities handle the intent, orders them into one list and shows
 * their labels in an AlertDialog. A pick copies the intent with the chosen activity set as its
 * target and reports RESULT_OK with its package, while cancelling reports RESULT_CANCELED.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick the app that a share intent goes to. Apps named in recommended come first, in
 * that order; when selectable is false only they are offered. The callback gets the intent aimed
 * at the chosen app, or a null intent when the user backs out.
 */
public class ShareLauncher {
    public interface ShareResultCallback {
        void onResult(Activity activity, Intent intent, int resultCode, String pkgName);
    }

    private ShareLauncher() {
    }

    public static void launch(final Activity activity, final Intent intent, final int requestCode, CharSequence title,
            String[] recommended, boolean selectable, final ShareResultCallback callback) {
        PackageManager pm = activity.getPackageManager();
        // The order of recommended decides the order of the first entries.
        List<String> order = Arrays.asList(recommended);
        List<ResolveInfo> targets = pm.queryIntentActivities(intent, 0);
        final List<ResolveInfo> apps = new ArrayList<>();
        for (String pkg : order) {
            // E.g. recommended {a, b} with handlers in packages b, c, a lists a, b, then c when
            // selectable. A package with several matching activities adds each, and a recommended
            // package that cannot handle the intent adds nothing.
            for (ResolveInfo info : targets) {
                if (info.activityInfo.packageName.equals(pkg)) {
                    apps.add(info);
                }
            }
        }
        if (selectable) {
            for (ResolveInfo info : targets) {
                if (!order.contains(info.activityInfo.packageName)) {
                    apps.add(info);
                }
            }
        }
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm);
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResolveInfo chosen = apps.get(which);
                        // A copy with an explicit component, so it goes straight to the chosen
                        // activity and the caller's intent is left as it was.
                        Intent target = new Intent(intent).setClassName(chosen.activityInfo.packageName,
                                chosen.activityInfo.name);
                        callback.onResult(activity, target, Activity.RESULT_OK, chosen.activityInfo.packageName);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside calls onCancel, while picking an item dismisses
                        // without cancelling, so the callback runs once either way.
                        callback.onResult(activity, null, Activity.RESULT_CANCELED, null);
                    }
                })
                .show();
    }
}
