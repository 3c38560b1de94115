/*
 * Stores per-app string properties in one private SharedPreferences file and tells registered
 * listeners when a value changes. getProperty, getPropertyOrDefault and setProperty lowercase keys
 * with Locale.US, so "Paid_User" and "paid_user" name the same entry. setProperty writes through
 * the editor and then calls notifyListeners. clearAll notifies first and clears afterwards.
 * Listeners run synchronously on the calling thread while the class lock is held.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 각 어플별 동적으로 선언하고 얻어올 수 있는 속성.
 *
 */
public class AppProperties {
	private static final String LOG_TAG = "sspatcher_ssappprop";

	/**
	 * {@link #getProperty(Context, String)} 등에서 사용하는 프리퍼런스 이름.
	 */
	private static final String PREFS_NAME = "sspatcher_app_property";

	public interface PropertyListener {
		public abstract void onPropertyChanged(Context c, String key, String newValue, String oldValue);
	}

	public static final String PAID_USER_KEY = "paid_user";

	public static final String PAID_VALUE = "paid";

	public static final String FREE_VALUE = "free";
	
	public static final String PURCHASED_ITEM_IDS_KEY = "purchased_item_ids";
	
	private static final HashSet<PropertyListener> listeners = new HashSet<PropertyListener>();

	public synchronized static String getProperty(Context c, 
			String propertyName) {
		propertyName = propertyName.toLowerCase(Locale.US); // 소문자 처리
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(propertyName, null);
	}

	public synchronized static String getPropertyOrDefault(Context c, 
			String propertyName, String defaultValue) {
		propertyName = propertyName.toLowerCase(Locale.US); // 소문자 처리
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(propertyName, defaultValue);
	}

	public static boolean isPaidUser(Context c) {
		String value = getProperty(c, AppProperties.PAID_USER_KEY);
		// A missing or empty value counts as free, and the comparison ignores case. For example,
		// "PAID" gives true, while null, "" or any other text gives false.
		if (TextUtils.isEmpty(value)) {
			value = FREE_VALUE;
		}
		return PAID_VALUE.equalsIgnoreCase(value);
	}

	public synchronized static void clearAll(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// 관련 리스너들 불러주기
		Map<String, String> oldProperties = (Map<String, String>)prefs.getAll();
		// The getAll map is cast unchecked, so a non-String value throws ClassCastException at the
		// assignment below and only that key is skipped. Exceptions thrown by a listener are
		// swallowed the same way. Every other non-null value is reported as changing to null
		// before the file is cleared.
		for(Entry<String, String> e : oldProperties.entrySet()) {
			try {
				String oldValue = e.getValue();
				if(oldValue != null) {
					notifyListeners(c, e.getKey(), null, oldValue);
				}
			} catch(Exception ex) {
				// Ignore
			}
		}
		
		// 값지우기
		Editor editor = prefs.edit();
		editor.clear();
		editor.apply();
	}

	private synchronized static void notifyListeners(Context c, String key, String newValue,
			String oldValue) {
		Iterator<PropertyListener> iter = listeners.iterator();
		while (iter.hasNext()) {
			PropertyListener l = iter.next();
			// Listeners are notified only on a real change. The same reference, including both
			// null, is skipped, and a null new value always notifies. Otherwise equals decides:
			// "a" to "a" is skipped, and "a" to "b" notifies.
			if (newValue != oldValue) {
				if (newValue == null || !newValue.equals(oldValue)) {
					l.onPropertyChanged(c, key, newValue, oldValue);
				}
			}
		}
	}

	public synchronized static void addListener(PropertyListener l) {
		listeners.add(l);
	}

	public synchronized static void setProperty(Context c, String key, String newValue) {
		key = key.toLowerCase(Locale.US); // 소문자 처리
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The old value is read before the write so listeners receive both values. apply updates
		// the in-memory preferences at once, so a listener that calls getProperty already sees
		// newValue.
		String oldValue = prefs.getString(key, null);
		Editor editor = prefs.edit();
		editor.putString(key, newValue);
		editor.apply();
		notifyListeners(c, key, newValue, oldValue);

		Logger.debug(LOG_TAG, String.format("setAppProperty: %s=", key)
				+ newValue);
	}

	public synchronized static void removeListener(PropertyListener l) {
		listeners.remove(l);
	}
}
