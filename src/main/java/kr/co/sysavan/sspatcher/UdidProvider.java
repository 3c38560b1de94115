package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.UUID;
import java.util.regex.Pattern;

// 없어졌던 것 또는 처음 UDID 인 경우만 새로 UDID 값이 만들어진다. (내부 저장소 또는 다른 app 또는 UUID)
public class UdidProvider
{
    private static final String LOG_TAG = "sspatcher_ssudid";

	private static final String UDID_DIR = "sysavan/.common";
	private static final String UID_FILE_NAME = "sspatcheruid";
	private static final String UID_EXTERNAL_FILE_NAME = "sspatcheruidnew";
	static final String SSUDID_KEY = "SSUDID.ssudid";
	
	private static String cachedUdid = null;
	/**
	 * Needs at least four letters, digits or hyphens over the whole string; a UUID string such as
	 * 8-4-4-4-12 hex matches.
	 */
	private static Pattern UDID_PATTERN = Pattern.compile("^[0-9A-Za-z-]{4,}?$");

	/**
	 * Synchronized with syncUdid so the cache and files are not raced; after the first success it
	 * returns the cached value without touching storage.
	 */
	public synchronized static String getUdid(Context context){
		AppContextHolder.init(context);
		// try in memory
		if (!TextUtils.isEmpty(cachedUdid)) {
			return cachedUdid;
		}

        boolean useExternalFile = false;
        try {
            // Missing resources land in the catch and leave external storage off.
            if (context.getResources().getBoolean(ResourceIds.BoolResources.sspatcher_ssudid_use_external_force) ||
                    (context.getResources().getBoolean(ResourceIds.BoolResources.sspatcher_ssudid_use_external_under_android_m) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
                useExternalFile = true;
            }
        } catch (Exception ignored){
            Logger.error(LOG_TAG, "", ignored);
        }

        Logger.info(LOG_TAG, "Use external storage for saving SSUDID : " + useExternalFile);

		boolean writeToInternalStorage = true;

        File internalDir = FileHelper2.getInternalFile(UDID_DIR);
        File internalFile = new File(internalDir, UID_FILE_NAME);
        File externalDir = FileHelper2.getExternalStorageFile(UDID_DIR);
        File externalFile = new File(externalDir, UID_EXTERNAL_FILE_NAME);

        // try internal storage
        String udidFromInternalStorage = FileHelper2.readTextUtf8(internalFile);
        String udidFromExternalStorage = null;

        if (useExternalFile) {
            udidFromExternalStorage = FileHelper2.readTextUtf8(externalFile);
        }


        // A valid internal value wins and nothing is rewritten; an external copy is only written
        // when internal is invalid and external is empty.
        if (isValidUdid(udidFromInternalStorage)){
            if(TextUtils.isEmpty(udidFromExternalStorage)){
                writeToInternalStorage = false;
            } else {
                writeToInternalStorage = false;
                useExternalFile = false;
            }
            cachedUdid = udidFromInternalStorage;
        }
        else if(isValidUdid(udidFromExternalStorage))
        {
            cachedUdid = udidFromExternalStorage;
            useExternalFile = false;
        }
        else
        {
            // Neither file held a valid value, so it comes from another app or a fresh UUID and is
            // written to both enabled locations.
            cachedUdid = resolveUdid(context);
        }

        if(writeToInternalStorage)
        {
            internalDir.mkdirs();
            if(!FileHelper2.writeTextUtf8(internalFile, cachedUdid)) {
                Log.e(LOG_TAG, "It's failed to write UDID in internal storage");
            }
        }

        if (useExternalFile) {
            externalDir.mkdirs();

            if (!FileHelper2.writeTextUtf8(externalFile, cachedUdid)) {
                Log.e(LOG_TAG, "It's failed to write UDID in external storage");
            }
        }

        // Published every call so other processes and apps can read the same identifier.
        SSInterProcessDataProvider.putValue(context, SSUDID_KEY, cachedUdid);
        Logger.info(LOG_TAG, "UDID : " + cachedUdid + " " + udidFromInternalStorage + " " + udidFromExternalStorage);

		return cachedUdid;
	}

    static boolean isValidUdid(String udid) {
        if (TextUtils.isEmpty(udid)) {
            return false;
        }
        try {
            return UDID_PATTERN.matcher(udid).matches();
        } catch (Exception ignored) {
            Logger.error(LOG_TAG, "", ignored);
        }
        return false;
    }

    /**
     * Returns the other app's value unchecked against the pattern; a non-empty value is used as
     * is.
     */
    private static String resolveUdid(Context context) {
        String udidInOtherProvider = SSInterProcessDataProvider.getSsUdid(context);
        Logger.info(LOG_TAG, "UDID from Other app : " + udidInOtherProvider);
        if (!TextUtils.isEmpty(udidInOtherProvider)) {
            return udidInOtherProvider;
        }

        Logger.info(LOG_TAG, "UDID is generated by using UUID");
        // create uuid udid
        return UUID.randomUUID().toString();
    }

    // getUdid()가 호출된 적이 없으면 내부 저장소 파일에서 정보를 읽어오게 된다.
    synchronized static void syncUdid(Context context)
    {
        // Publishes only when no shared value exists yet, preferring the in-memory value over the
        // internal file; an existing shared value is never overwritten.
        AppContextHolder.init(context);

        String udid = null;
        String crossUdid = SSInterProcessDataProvider.getValue(context, SSUDID_KEY);

        if (TextUtils.isEmpty(crossUdid)) {
            udid = cachedUdid;
            if (TextUtils.isEmpty(udid)) {
                File internalDir = FileHelper2.getInternalFile(UDID_DIR);
                File file = new File(internalDir, UID_FILE_NAME);
                udid = FileHelper2.readTextUtf8(file);
            }

            if (!TextUtils.isEmpty(udid)) {
                SSInterProcessDataProvider.putValue(context, SSUDID_KEY, udid);
            }
        }
    }
}
