/*
 * Static helpers built around one Application reference that init stores, which most methods
 * dereference, so init must run before them. Unit conversions and screen sizes read the display
 * metrics of the current resources. setLocale rewrites that same configuration in place, so later
 * conversions see any density it forces. Toasts are handed as Runnables to
 * AppContextHolder.runOnMainThread instead of being shown directly. The view helpers find the
 * window's content view and switch it to a software layer on API 11 and above.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kr.co.sysavan.sspatcher.AppContextHolder;

public class AppUtils {
    /**
     * Set only by init and null until then; getApplication returns it as is, and PrefsHelper
     * checks it for null before each typed get and set.
     */
    private static Application application=null;

    /**
     * Returned by getLayerType; Unknown covers both LAYER_TYPE_NONE and API levels below 11.
     */
    public enum LayerType {
        Hardware,
        Sofeware,
        Unknown,
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
     * + 0.5 = 28 px.
     */
    public static int dpToPx(float dp)
    {
        return (int)(dp* application.getResources().getDisplayMetrics().density + 0.5);
    }

    /**
     * Returns null for a null activity or when the lookup throws; setSoftwareLayer(Activity)
     * checks for that.
     */
    public static View findContentView(Activity activity) {
        View contentView = null;
        try {
            if (activity != null) {
                contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            }
        } catch (Exception e) {}
        return contentView;
    }

    /**
     * Below API 11 the view is not read and Unknown is returned.
     */
    @SuppressLint("NewApi")
    public static LayerType getLayerType(View view) {
        LayerType retval = LayerType.Unknown;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int layerType = view.getLayerType();
            if (layerType == View.LAYER_TYPE_HARDWARE) {
                retval = LayerType.Hardware;

            } else if (layerType == View.LAYER_TYPE_SOFTWARE) {
                retval = LayerType.Sofeware;

            } else {
                retval = LayerType.Unknown;
            }
        }
        return retval;
    }

    /**
     * Captures the printed trace in memory and decodes it with the platform default charset. A
     * null throwable or any failure yields an empty string, which ContactLoader treats as no
     * error.
     */
    public static String stackTraceToString(Throwable e) {
        if (e == null) return "";
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(os));
            os.flush();
            return new String( os.toByteArray() );
        } catch (Exception e2) {
            return "";
        }
    }

    /**
     * Delimiters go only between elements: [a, b, c] with "," gives "a,b,c", and an empty
     * collection gives "". Elements are appended by their string form, so a null element becomes
     * "null".
     */
    public static String join(Collection<?> strs, String delimiter) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> iter = strs.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            if (!iter.hasNext()) {
                break;
            }
            sb.append(delimiter);
        }
        return sb.toString();
    }

    public static void showToast(final int stringId)
    {
        AppContextHolder.runOnMainThread(new Runnable() {
            public void run() {
                Toast.makeText(application, application.getString(stringId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Must run before the other helpers; it also passes the application to AppContextHolder, which
     * the toast methods go through.
     */
    public static void init(Application app)
    {
        application = app;
        AppContextHolder.init(application);
    }

    public static void showToast(final String text)
    {
        AppContextHolder.runOnMainThread(new Runnable() {
            public void run() {
                Toast.makeText(application, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the language changes; the current country and variant are kept, and a null or empty
     * code leaves the locale alone. With lockNormalSize, density is pinned to 1 for every size
     * class below xlarge, undefined included, so dpToPx and pxToDp then map 1 dp to 1 px.
     */
    @Deprecated
    public static void setLocale(String langCode, boolean lockNormalSize)
    {
        Resources resources = application.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        if (!TextUtils.isEmpty(langCode)) {
            conf.locale = new Locale(langCode, conf.locale.getCountry(), conf.locale.getVariant());
        }

        if (lockNormalSize) {
            int screenLayout = conf.screenLayout;
            // The &= changes only the local copy, so conf.screenLayout keeps its other bits for
            // the edits below.
            if ((screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                // anything below xlarge is forced to the xlarge layout at medium density
                conf.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_MASK;
                conf.screenLayout |= Configuration.SCREENLAYOUT_SIZE_XLARGE;
                dm.density = 1.0f;
                dm.densityDpi = DisplayMetrics.DENSITY_MEDIUM;
                dm.scaledDensity = 1.0f;
            }
        }
        resources.updateConfiguration(conf, dm);
    }

    public static Application getApplication() {
        return application;
    }

    public static String getString(int resId) {
        return application.getString(resId);
    }

    public static void setSoftwareLayer(Activity activity) {
        View contentView = findContentView(activity);
        if (contentView != null) {
            setSoftwareLayer(contentView);
        }
    }

    @SuppressLint("NewApi")
    public static void setSoftwareLayer(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Whitespace-only text counts as blank: "  " returns true, " a " returns false.
     */
    public static boolean isBlank(String text) {
        if (text == null) return true;
        return (text.trim().length() == 0);
    }


    /**
     * No rounding, unlike dpToPx: 28 px at density 2.75 gives about 10.18 dp.
     */
    public static float pxToDp(int px)
    {
        return px/ application.getResources().getDisplayMetrics().density;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return application.getResources().getDisplayMetrics();
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * Always false below API 21, whatever the device supports.
     */
    public static boolean isLeanback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } else {
            return false;
        }
    }

    /**
     * Returns true if the application info carries the debuggable flag.
     */
    public static boolean isDebuggable() {
        // Any exception, such as a null application before init, leaves the result false.
        boolean debug = false;

        try {
            debug = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (final Exception e) {
        }
        return debug;
    }
}
