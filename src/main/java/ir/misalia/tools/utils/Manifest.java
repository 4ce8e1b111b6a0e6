package ir.misalia.tools.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Manifest {
	
	public static String readMetaData(Context context, String key, String defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getString(key);
		} catch (Exception e) {
			return defValue;
		}
	}
	
	public static int readMetaData(Context context, String key, int defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getInt(key);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static long readMetaData(Context context, String key, long defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getLong(key);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static int[] readMetaData(Context context, String key, int[] defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getIntArray(key);
		} catch (Exception e) {
			return defValue;
		}
	}
	public static long[] readMetaData(Context context, String key, long[] defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getLongArray(key);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static byte readMetaData(Context context, String key, byte defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getByte(key);
		} catch (Exception e) {
			return defValue;
		}
	}
	public static char readMetaData(Context context, String key, char defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getChar(key);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static String[] readMetaData(Context context, String key, String[] defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getStringArray(key);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static float readMetaData(Context context, String key, float defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getFloat(key);
		} catch (Exception e) {
			return defValue;
		}
	}
	public static float[] readMetaData(Context context, String key, float[] defValue) {
		try {
			Bundle bundle = getMetaDataBundle(context);
			return bundle.getFloatArray(key);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static Bundle getMetaDataBundle(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			return bundle;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
}
