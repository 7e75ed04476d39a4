/*
 * Fetches skins and selects one. DownloadSkin gets the skin's zip archive over HTTPS from a fixed
 * server and copies it to name.zip under the skins path, reporting the running byte count as
 * progress. It then unpacks the archive into a directory named after the skin. ChangeSkin only
 * records the skin's name in the settings and saves them. It does not check that the skin was
 * downloaded. Both methods are runners that the singleton registers when it is first built.
 */
package com.zalravia.ZalraVia.Service;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsAtt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Skins: downloads a skin's archive and unpacks it under the skins path, and changes the skin.
 */
public class TNSkinService {
	private static final String TAG = "TNSkinService";
	private static final String SKIN_SERVER = "https://skin.notes.example/skins/";
	private static TNSkinService singleton = null;

	private TNSkinService() {
		TNAction.regRunner(TNActionType.DownloadSkin, this, "DownloadSkin");
		TNAction.regRunner(TNActionType.ChangeSkin, this, "ChangeSkin");
	}

	public static TNSkinService getInstance() {
		if (singleton == null) {
			synchronized (TNSkinService.class) {
				if (singleton == null)
					singleton = new TNSkinService();
			}
		}
		return singleton;
	}

	/** inputs: name, list position. Progress: bytes so far; the archive unpacks into skinsPath/name. */
	public void DownloadSkin(TNAction aAction) {
		String name = (String) aAction.inputs.get(0);
		// The skins path is joined without a separator, so for name "blue" the archive is
		// skinsPath + "blue.zip" and is unpacked into skinsPath + "blue".
		String path = TNUtilsAtt.getSkinsPath() + name;
		try {
			HttpsURLConnection c = (HttpsURLConnection) new URL(SKIN_SERVER + name + ".zip").openConnection();
			InputStream in = c.getInputStream();
			// Creates the skins directory, the parent of path, and not path itself, which unzip
			// fills.
			new File(path).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(path + ".zip");
			byte[] buf = new byte[8192];
			int n, done = 0;
			// read returns -1 at the end of the stream; after each piece of up to 8 KB, progress
			// receives the total so far, for example 8192, then 16384.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				aAction.progress(done);
			}
			out.close();
			in.close();
			// A false result from unzip is reported with the same code as a network failure.
			if (!TNUtils.unzip(path + ".zip", path))
				aAction.failed(TNErrorCode.Net_Unreachable);
		} catch (IOException e) {
			Log.e(TAG, "DownloadSkin " + name + ": " + e);
			aAction.failed(TNErrorCode.Net_Unreachable);
		}
	}

	/** inputs: name ("default" for the app's own images). */
	public void ChangeSkin(TNAction aAction) {
		// The name is stored as given; nothing here checks it against the skins on disk.
		TNSettings.getInstance().skinName = (String) aAction.inputs.get(0);
		TNSettings.getInstance().savePref(false);
	}
}
