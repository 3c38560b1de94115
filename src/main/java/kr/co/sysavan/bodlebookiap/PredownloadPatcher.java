/*
 * Copies bundled asset files into internal storage once per app version. A caller first asks
 * shouldPredownload, which compares the installed versionCode with the one stored in private
 * SharedPreferences. If that returns true, the caller runs prefetchAssets. It copies the common
 * and galtab asset folders on a background executor, records the current versionCode only if every
 * copy succeeds, and then posts onDone to the UI thread.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.NetworkThreadExecutor;

public class PredownloadPatcher {
    static final String TAG = "PredownloadPatcher";

    private static final String PREFS_NAME = "predownloadpatcher";
    private static final String KEY_LAST_VERSION_CODE = "lastUsedAppVersionCode";


    public static void prefetchAssets(final Activity activity, final Runnable onDone) {
        // The copying runs inside a BackgroundTask on NetworkThreadExecutor, so asset I/O stays
        // off the UI thread.
        final BackgroundTask<Long, Long, Long> task = new BackgroundTask<Long, Long, Long>() {
            @Override
            protected Long doInBackground(Long... params) {
                try {

                    AssetManager am = activity.getAssets();

                    String[] commonFiles = null;
                    try {
                        // If listing a folder fails, its array stays null and that folder is
                        // skipped, not treated as an error.
                        commonFiles = am.list("predownload/common");
                    } catch (Exception e) {
                        Logger.error(TAG, "", e);
                    }

                    String[] galtabFiles = null;
                    try {
                        galtabFiles = am.list("predownload/galtab");
                    } catch (Exception e) {
                        Logger.error(TAG, "", e);
                    }

                    // Both folders copy to the same "gals_" prefix, and common goes first. A
                    // galtab file with the same name therefore overwrites the common copy.
                    if (null != commonFiles) {
                        for (String f : commonFiles) {
                            if (!copyAsset(am, "predownload/common/" + f, "gals_" + f)) {
                                // Throwing here skips the version record below. The outer catch
                                // logs it, so shouldPredownload stays true and the copy is retried
                                // on a later run.
                                throw new Exception("copy failed " + f);
                            }
                        }
                    }

                    if (null != galtabFiles) {
                        for (String f : galtabFiles) {
                            if (!copyAsset(am, "predownload/galtab/" + f, "gals_" + f)) {
                                throw new Exception("copy failed " + f);
                            }
                        }
                    }

                    SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    try {
                        PackageInfo packageinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Storing the versionCode marks this version as done. commit writes
                        // synchronously, which is fine on this background thread.
                        editor.putInt(KEY_LAST_VERSION_CODE, packageinfo.versionCode);
                        editor.commit();
                    } catch (Exception e) {
                        Logger.error(TAG, "", e);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Long v) {
                // onDone runs whether or not the copy succeeded. Callers cannot tell the outcome
                // from this callback.
                if (null != onDone) {
                    activity.runOnUiThread(onDone);
                }

                super.onPostExecute(v);
            }
        };

        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), 0L);
    }


    public static boolean shouldPredownload(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing stored the default is -1, so the first run on any version 0 or above
        // returns true.
        int lastUsedAppVersionCode = prefs.getInt(KEY_LAST_VERSION_CODE, -1);

        int currentAppVersionCode = 0;
        try {
            // If the package lookup fails, the current version stays 0. That still returns true
            // when nothing was stored (0 > -1) and false once any version was stored. For example,
            // stored 12 and installed 13 gives true, while 13 and 13 gives false.
            currentAppVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        Logger.info(TAG, "Version compare " + lastUsedAppVersionCode + " " + currentAppVersionCode);
        return currentAppVersionCode > lastUsedAppVersionCode;
    }

    private static boolean copyAsset(AssetManager am, String source, String destination) {
        Logger.debug(TAG, "copy " + source + " -> " + destination);

        // copy asset file to internal file
        String path = FileHelper.getInstance().getInternalPath(destination);
        // Creates the destination's parent directories first so the FileOutputStream can open the
        // path.
        new File(path).getParentFile().mkdirs();

        boolean success = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = am.open(source);
            out = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            // success turns true only after every chunk is written and flushed. Any exception
            // while opening, reading or writing leaves it false.
            success = true;
        } catch (Exception e) {
            // failure is reported through the return value
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }

            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        }
        return success;
    }
}
