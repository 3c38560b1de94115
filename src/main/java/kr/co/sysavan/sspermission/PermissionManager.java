/*
 * A process-wide holder for the permission state the other classes share: the current activity,
 * the manifest permissions sorted into required and optional lists by two string arrays, and
 * boolean flags kept in SharedPreferences. setActivity must come first, because loading, locale
 * checks and preferences all go through that activity; PermissionActivity sets it in
 * initPermissions. The stored flags decide whether the permission dialog shows, whether optional
 * permissions are skipped, and whether they are asked once after the dialog.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PermissionManager {

	private static PermissionManager instance;
	
    /**
     * Lower-case language codes, compared with the language of the activity's locale.
     */
    public static String[] SUPPORTED_LANGUAGES = {"ko"};

	private Activity activity = null;
	private List<String> requiredPermissions;
	private List<String> optionalPermissions;

	/**
	 * Kept in memory only and changed through setPermissionDialogShown; it decides whether the
	 * denied dialog's finish button closes the activity.
	 */
	public boolean permissionDialogShown = false;

	private static final String KEY_SHOW_PERMISSION_DIALOG = "SHOW_PERMISSION_DIALOG";
	private static final String KEY_SKIP_OPTIONAL_REQUEST = "SKIP_OPTIONAL_REQUEST";
	
	private static final String KEY_REQUEST_OPTIONAL_ONCE = "REQUEST_OPTIONAL_PERMISSIONS_ONCE_AFTER_PERMISSION_DIALOG";


    /**
     * Reads the first configured locale on Android 7.0 and later; it needs the activity to be set.
     */
    private String getLanguage() {
        Locale locale;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = activity.getResources().getConfiguration().locale;
        }
        return locale.getLanguage().toLowerCase(Locale.US);
    }

	/**
	 * Created lazily on first use, without locking.
	 */
	public static PermissionManager getInstance() {
		if (instance == null) {
			instance = new PermissionManager();
		}
		return instance;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setPermissionDialogShown(boolean shown){
		permissionDialogShown = shown;
	}

	public boolean supportsRuntimePermission() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * Each key lives in its own preferences file named after the key; with no activity set, the
	 * default is returned.
	 */
	public boolean getBooleanPref(String key, boolean defaultValue) {
		if (activity == null) {
			return defaultValue;
		}

		SharedPreferences pref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
		if (pref == null) {
			return defaultValue;
		}
		return pref.getBoolean(key, defaultValue);
	}

	public void putBooleanPref(String key, boolean value) {
		if (activity == null) {
			return;
		}

		SharedPreferences pref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
		if (pref == null) {
			return;
		}

		SharedPreferences.Editor editor = pref.edit();
		if (editor != null) {
			editor.putBoolean(key, value);
			editor.apply();
		}
	}

	public void setRequestOptionalOnce(boolean once){
		PermissionManager.getInstance().putBooleanPref(KEY_REQUEST_OPTIONAL_ONCE, once);
	}


    public boolean isSupportedLanguage() {
        return Arrays.asList(SUPPORTED_LANGUAGES).contains(getLanguage());
    }

	/**
	 * Clearing this flag also clears the skip flag, so later checks ask for optional entries too.
	 */
	public void setShowPermissionDialog(boolean showPermissionDialog) {
		PermissionManager.getInstance().putBooleanPref(KEY_SHOW_PERMISSION_DIALOG, showPermissionDialog);
		if(showPermissionDialog == false){
			PermissionManager.getInstance().putBooleanPref(KEY_SKIP_OPTIONAL_REQUEST, false);
		}
	}
	
	public boolean isPermissionDialogShown(){
		return permissionDialogShown;
	}

	public List<String> getOptionalPermissions() {
		return optionalPermissions;
	}

	public void setSkipOptionalRequest(boolean skipOptionalRequest) {
		PermissionManager.getInstance().putBooleanPref(KEY_SKIP_OPTIONAL_REQUEST, skipOptionalRequest);
	}	

	public List<String> getRequiredPermissions() {
		return requiredPermissions;
	}

	/**
	 * Needs setActivity first. Entries keep manifest order, an entry in both arrays counts as
	 * required, and an entry in neither is ignored. If the package lookup fails, the lists keep
	 * their previous values, which are null before the first successful load.
	 */
	public void loadPermissions() {
		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);

            // A manifest that requests no permissions gives none to sort.
            String[] permissions = packageInfo != null && packageInfo.requestedPermissions != null
                    ? packageInfo.requestedPermissions : new String[0];
            String[] required = activity.getResources().getStringArray(R.array.permission_required);
            String[] optional = activity.getResources().getStringArray(R.array.permission_optional);
            requiredPermissions = new ArrayList<>();
            optionalPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (Arrays.asList(required).contains(permission)) {
                    requiredPermissions.add(permission);
                } else if (Arrays.asList(optional).contains(permission)) {
                    optionalPermissions.add(permission);
                }
            }

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public boolean isRequestOptionalOnce() {
		return PermissionManager.getInstance().getBooleanPref(KEY_REQUEST_OPTIONAL_ONCE, false);
	}

	/**
	 * Defaults are: dialog shown, optional requests skipped, and request-once off.
	 */
	public boolean isShowPermissionDialog() {
		return PermissionManager.getInstance().getBooleanPref(KEY_SHOW_PERMISSION_DIALOG, true);
	}

	public boolean isSkipOptionalRequest() {
		return PermissionManager.getInstance().getBooleanPref(KEY_SKIP_OPTIONAL_REQUEST, true);
	}
}
