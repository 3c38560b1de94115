/*
 * Typed get and set wrappers over one private SharedPreferences file named by PREFS_NAME, opened
 * through the application stored by AppUtils.init. Each getter returns its default when there is
 * no application yet or the preferences object is null. Each setter does nothing in that case.
 * Setters write one key per call and commit it before returning, and dumpAll logs every stored
 * entry for debugging.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class PrefsHelper {

	/**
	 * Every method uses this one file, so all keys share a single namespace across types; reading
	 * a key with a getter of another type makes SharedPreferences throw ClassCastException.
	 */
	private static String PREFS_NAME = "SSPreferrence";
	
	public static float getFloat(String key, Float defValue)
	{
		if (AppUtils.getApplication()==null) return defValue;
		
		SharedPreferences pref = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref == null) return defValue;		
		return pref.getFloat(key, defValue);
	}
	
	public static int getInt(String key, int defValue)
	{
		if (AppUtils.getApplication()==null) return defValue;
		
		SharedPreferences pref = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref == null) return defValue;		
		return pref.getInt(key, defValue);
	}
	
	public static Boolean getBoolean(String key, Boolean defValue)
	{
		if (AppUtils.getApplication()==null) return defValue;
		
		SharedPreferences pref = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref == null) return defValue;		
		return pref.getBoolean(key, defValue);
	}
	
	public static String getString(String key, String defValue)
	{
		if (AppUtils.getApplication()==null) return defValue;
		
		SharedPreferences pref = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref == null) return defValue;		
		return pref.getString(key, defValue);
	}
	
	/**
	 * Unlike the other methods this does not check for a missing application, so it needs init
	 * first. Each entry is printed as (key)=(value)(type), for example (count)=(3)(Integer), and a
	 * null value as (key)=(null).
	 */
	public static void dumpAll()
	{
		SharedPreferences prefs = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		StringBuilder sb = new StringBuilder();
		sb.append("Dumping shared preferences...\n");
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			Object v = entry.getValue();
			if (v == null) {
				sb.append(String.format("(%s)=(null)%n", entry.getKey()));
			} else {
				sb.append(String.format("(%s)=(%s)(%s)%n", entry.getKey(), String.valueOf(v), v.getClass().getSimpleName()));
			}
		}
		sb.append("Dump complete\n");
		String dump = sb.toString();
		Log.d("SSPreference", dump);
	}
	
	public static void setInt(String key, int value)
	{
		if (AppUtils.getApplication()==null) return;
		
		SharedPreferences pref = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref!=null)
		{
			SharedPreferences.Editor editor = pref.edit();
			
			if (editor!=null )
			{
				editor.putInt(key, value);
				// commit writes synchronously on the calling thread, and its success result is
				// ignored here as in the other setters.
				editor.commit();
			}
		}		
	}
	
	public static void setBoolean(String key, Boolean value)
	{
		if (AppUtils.getApplication()==null) return;
		
		SharedPreferences pref = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref!=null)
		{
			SharedPreferences.Editor editor = pref.edit();
			
			if (editor!=null )
			{
				editor.putBoolean(key, value);
				editor.commit();
			}
		}		
	}
	
	public static void setFloat(String key, Float value)
	{
		if (AppUtils.getApplication()==null) return;
		
		SharedPreferences pref = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref!=null)
		{
			SharedPreferences.Editor editor = pref.edit();
			
			if (editor!=null )
			{
				editor.putFloat(key, value);
				editor.commit();
			}
		}		
	}
	
	public static long getLong(String key, long defValue)
	{
		if (AppUtils.getApplication()==null) return defValue;
		
		SharedPreferences pref = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref == null) return defValue;		
		return pref.getLong(key, defValue);
	}
	
	public static void setLong(String key, long value)
	{
		if (AppUtils.getApplication()==null) return;
		
		SharedPreferences pref = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref!=null)
		{
			SharedPreferences.Editor editor = pref.edit();
			
			if (editor!=null )
			{
				editor.putLong(key, value);
				editor.commit();
			}
		}		
	}
	
	public static void setString(String key, String value)
	{
		if (AppUtils.getApplication()==null) return;
		
		SharedPreferences pref = AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref!=null)
		{
			SharedPreferences.Editor editor = pref.edit();
			
			if (editor!=null )
			{
				editor.putString(key, value);
				editor.commit();
			}
		}		
	}
}
