/*
 * Reads values from the application's manifest meta-data. Each typed readMetaData overload fetches
 * the bundle through getMetaDataBundle and returns the caller's default on any exception. A failed
 * package lookup, an app with no meta-data (a null bundle, which throws NullPointerException here)
 * or a lookup error all yield defValue rather than throwing. Each call queries PackageManager
 * afresh, and nothing is cached.
 */
package ir.misalia.tools.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Manifest {
	
	public static String readMetaData(Context context, String key, String defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getString(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}
	
	public static int readMetaData(Context context, String key, int defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getInt(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static long readMetaData(Context context, String key, long defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			// Bundle getters return the default when the stored value has another type. A manifest
			// value such as 5 is stored as an Integer, so this long overload returns defValue for
			// it.
			return bundle.getLong(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static int[] readMetaData(Context context, String key, int[] defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			// Bundle array getters take no default, so containsKey decides. A key present with a
			// different type still yields null here, not defValue.
			return bundle.containsKey(key) ? bundle.getIntArray(key) : defValue;
		} catch (Exception e) {
			return defValue;
		}
	}
	public static long[] readMetaData(Context context, String key, long[] defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.containsKey(key) ? bundle.getLongArray(key) : defValue;
		} catch (Exception e) {
			return defValue;
		}
	}

	public static byte readMetaData(Context context, String key, byte defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getByte(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}
	public static char readMetaData(Context context, String key, char defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getChar(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static String[] readMetaData(Context context, String key, String[] defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.containsKey(key) ? bundle.getStringArray(key) : defValue;
		} catch (Exception e) {
			return defValue;
		}
	}

	public static float readMetaData(Context context, String key, float defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getFloat(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}
	public static float[] readMetaData(Context context, String key, float[] defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.containsKey(key) ? bundle.getFloatArray(key) : defValue;
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * Returns null when the package lookup fails or the manifest declares no meta-data, so callers
	 * must check the result before use.
	 */
	public static Bundle getMetaDataBundle(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
}
