/*
 * Caches the test-mode flag read from SSInterProcessDataProvider on first use, so later calls skip
 * the lookup until clearCache forces a fresh read.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

public class TestModeHolder {
    public static final String TEST_MODE_KEY = "TESTMODE.testmode";
    private static Boolean cachedTestMode = null;

    public static void clearCache() {
        cachedTestMode = null;
    }

    public static boolean isTestMode(Context context) {
        if (cachedTestMode == null) {
            cachedTestMode = SSInterProcessDataProvider.isTestMode(context);
        }
        return cachedTestMode;
    }
}
