/*
 * Static helpers used across the app: the application context in one static field, JSON building,
 * MD5, big-endian byte conversions, id and invite-code conversions, device and network queries,
 * Weibo word counting and zip extraction. setAppContext must run before any helper that uses the
 * context.
 */
package com.zalravia.ZalraVia.General;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class TNUtils {
	private static final String TAG = "TNUtils";
	/**
	 * Set by setAppContext; isNetWork, getDeviceId and getMetaData read it, and TNSettings and
	 * TNDb read it through getAppContext.
	 */
	private static Context appContext;

	public static void setAppContext(Context aContext) {
		appContext = aContext;
	}

	public static Context getAppContext() {
		return appContext;
	}

	/** Builds a JSON object from name, value pairs; values may be any object. */
	public static JSONObject makeJSON(Object... aPairs) {
		JSONObject json = new JSONObject();
		try {
			// Reads arguments in pairs and drops an odd trailing name, so ("a", 1, "b") gives
			// {"a":1}. A null value removes the name rather than storing it.
			for (int i = 0; i + 1 < aPairs.length; i += 2)
				json.put(aPairs[i].toString(), aPairs[i + 1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static Object getFromJSON(JSONObject aJson, String aName) {
		return aJson.opt(aName);
	}

	public static String toMd5(String aText) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(aText.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] intToByteArray(int aValue) {
		// Big-endian: 0x01020304 gives the bytes 1, 2, 3, 4, and byteArrayToInt reverses it.
		return new byte[] { (byte) (aValue >>> 24), (byte) (aValue >>> 16), (byte) (aValue >>> 8), (byte) aValue };
	}

	public static byte[] longToByteArray(long aValue) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (aValue >>> (56 - 8 * i));
		return b;
	}

	public static int byteArrayToInt(byte[] b) {
		// Each byte is masked before shifting, so a negative byte doesn't sign-extend into the
		// upper bits.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	/** The group id as users see it: the id times 17, in decimal. */
	public static String Hash17(long aId) {
		// For example, id 5 shows as 85.
		return String.valueOf(aId * 17);
	}

	/** An invite code is the inviter's user id in base 36; -1 when it isn't one. */
	public static long fromInviteCode(String aCode) {
		try {
			// Base 36 accepts digits and letters in either case, so "z" is 35; surrounding spaces
			// are trimmed first.
			return Long.parseLong(aCode.trim(), 36);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static boolean isNetWork() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The client's name as the note server knows it. */
	public static String getClient() {
		return "Android";
	}

	public static String getTimezone() {
		return TimeZone.getDefault().getID();
	}

	public static String getDeviceId() {
		String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getMetaData(String aName) {
		try {
			ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get(aName) != null)
				return ai.metaData.get(aName).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static int dipToPx(float aDensity, int aDip) {
		// Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (aDip * aDensity + 0.5f);
	}

	/** Weibo's count: a character above ASCII counts one word, two ASCII characters count one. */
	public static int getWordCount2(String aText) {
		int halves = 0;
		for (int i = 0; i < aText.length(); i++)
			halves += aText.charAt(i) < 128 ? 1 : 2;
		// Counts half-words and rounds up: "ab" is 1, "abc" is 2, and one non-ASCII character is
		// 1.
		return (halves + 1) / 2;
	}

	/** The longest start of aText whose word count is at most aCount. */
	public static String cutByWordCount(String aText, int aCount) {
		int halves = 0;
		for (int i = 0; i < aText.length(); i++) {
			halves += aText.charAt(i) < 128 ? 1 : 2;
			// Stops before the first character that would push the rounded-up count past aCount.
			// For example, "abc" with a count of 1 returns "ab".
			if ((halves + 1) / 2 > aCount)
				return aText.substring(0, i);
		}
		return aText;
	}

	/** Unpacks the zip file aZip into the folder aDir. */
	public static boolean unzip(String aZip, String aDir) {
		try {
			ZipFile zip = new ZipFile(aZip);
			File dir = new File(aDir);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File f = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parent folders are created first because a file entry can come without its
				// directory entry.
				f.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(f);
				byte[] buf = new byte[8192];
				int n;
				// Copies in 8 KB chunks until read reports no more bytes.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				out.close();
				in.close();
			}
			zip.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "unzip " + aZip + ": " + e);
			// Any IO failure is logged and reported as false; files already written stay in place.
			return false;
		}
	}
}
