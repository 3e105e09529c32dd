/*
 * Static wrapper over one SharedPreferences file named "JalvotiaAppPref". Every getter and setter
 * goes through getSharedPrefernces, which opens the file once and caches it in a static field.
 * Writes use apply, so they update the in-memory values at once and reach disk asynchronously.
 * Each getter supplies its own default for a missing key.
 */
package com.jalvotia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

@SuppressWarnings("unused")
public class AppPreference {
	/**
	 * Set from the first non-null context passed in; later calls reuse it whatever context they
	 * pass.
	 */
	public static SharedPreferences sharedPreferences = null;
	
	/**
	 * Returns null when given a null context before anything has been cached.
	 */
	public static SharedPreferences getSharedPrefernces(Context context){
		if(context != null ){
			if(sharedPreferences == null)
				sharedPreferences = context.getSharedPreferences("JalvotiaAppPref", Context.MODE_PRIVATE);
		}
		
		return sharedPreferences;
	}
	
	public static void putString(String keyName, String value, Context context){
		getSharedPrefernces(context).edit().putString(keyName, value).apply();
	}
	
	public static String getString(String keyName, Context context ){
		return getSharedPrefernces(context).getString(keyName, null);
	}
	
	public static void putLong(String keyName, Long value, Context context ){
		getSharedPrefernces(context).edit().putLong(keyName, value).apply();
	}
	
	public static Long getLong(String keyName, Context context ){
		return getSharedPrefernces(context).getLong(keyName, 0);
	}
	
	public static void putFloat(String keyName, Float value, Context context ){
		getSharedPrefernces(context).edit().putFloat(keyName, value).apply();
	}

	public static Float getFloat(String keyName, Context context ){
		return getSharedPrefernces(context).getFloat(keyName, 0);
	}
	
	public static void putBoolean(String keyName, boolean value, Context context ){
		getSharedPrefernces(context).edit().putBoolean(keyName, value).apply();
	}
	
	public static boolean getBoolean(String keyName, Context context ){
		return getSharedPrefernces(context).getBoolean(keyName, false);
	}

    public static void putInt(String keyName, int value, Context context ){
        getSharedPrefernces(context).edit().putInt(keyName, value).apply();
    }

    /**
     * A missing key yields -1, rather than the 0 that getLong and getFloat return.
     */
    public static int getInt(String keyName, Context context ){
        return getSharedPrefernces(context).getInt(keyName, -1);
    }

    public static void clearData(Context context)
	{
		getSharedPrefernces(context).edit().clear().apply();
	}

    public static void clearKeyData(String keyName, Context context) {
        getSharedPrefernces(context).edit().remove(keyName).apply();
    }

    public static void putStringSet(String key, Set<String> value, Context context) {
        getSharedPrefernces(context).edit().putStringSet(key, value).apply();
    }

    /**
     * Returns null for a missing key. Under the SharedPreferences contract, callers must not
     * modify the returned set.
     */
    public static Set<String> getStringSet(String key, Context context) {
        return getSharedPrefernces(context).getStringSet(key, null);
    }

}
