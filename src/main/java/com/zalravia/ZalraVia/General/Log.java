package com.zalravia.ZalraVia.General;

/**
 * The app's log, handed on to Android's.
 */
public class Log {
	public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }
	public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }
	public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }
}
