package com.zalravia.ZalraVia.General;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Where attachments, thumbnails and skins are kept, and work on their files.
 */
public class TNUtilsAtt {
	private static final String TAG = "TNUtilsAtt";
	/** Attachment type of an image, the kind that can go to Weibo. */
	public static final int ATT_TYPE_IMAGE = 1;

	private static String filesPath() {
		return TNUtils.getAppContext().getFilesDir().getPath() + "/";
	}

	public static String getSkinsPath() {
		return filesPath() + "skins/";
	}

	public static String getAttPath(long aAttLocalId, int aNetdisk) {
		return filesPath() + (aNetdisk > 0 ? "netdisk/" : "att/") + aAttLocalId;
	}

	public static String getShareNoteThumbnailPath(long aNoteId) {
		return filesPath() + "thumbnail/" + aNoteId + ".png";
	}

	public static String fileToMd5(String aPath) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(aPath);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
			in.close();
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "fileToMd5 " + aPath + ": " + e);
			return "";
		}
	}

	public static BitmapFactory.Options getImageSize(String aPath) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(aPath, o);
		return o;
	}

	/** Writes aBitmap as PNG to aPath; returns aPath, or null when it can't be written. */
	public static String SaveBitmapToImage(Bitmap aBitmap, String aPath) {
		try {
			File f = new File(aPath);
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return aPath;
		} catch (IOException e) {
			Log.e(TAG, "SaveBitmapToImage " + aPath + ": " + e);
			return null;
		}
	}

	public static boolean isCanSendWeiboImage(int aType) {
		return aType == ATT_TYPE_IMAGE;
	}

	/** The image at aPath scaled to aHeight high (or aWidth wide when aHeight is 0), keeping its shape. */
	public static Bitmap resizeImage(String aPath, int aWidth, int aHeight) {
		Bitmap b = BitmapFactory.decodeFile(aPath);
		if (b == null)
			return null;
		int w = aHeight > 0 ? b.getWidth() * aHeight / b.getHeight() : aWidth;
		int h = aHeight > 0 ? aHeight : b.getHeight() * aWidth / b.getWidth();
		return Bitmap.createScaledBitmap(b, Math.max(w, 1), Math.max(h, 1), true);
	}
}
