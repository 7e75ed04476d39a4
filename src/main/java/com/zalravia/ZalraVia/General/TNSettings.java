/*
 * Process-wide settings object, loaded once from the private preferences file TNSettings on the
 * first getInstance. Callers change its public fields directly, then call savePref or
 * savePrefByUserId to persist them. Per-user values are stored under keys suffixed with
 * userLocalId. projectLocalId and revision are neither read from nor written to preferences here,
 * so they return to their defaults each time the process starts.
 */
package com.zalravia.ZalraVia.General;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. savePref writes the account settings;
 * savePrefByUserId writes the ones kept per user (sync times).
 */
public class TNSettings {
	private static TNSettings singleton = null;

	public int loginStatus;
	public int userType;
	public String username = "";
	public String password = "";
	public String accessToken = "";
	public String refreshToken = "";
	public String uniqueId = "";
	public String sinaUid = "";
	public String devKey = "";
	public long userLocalId;
	public long userId;
	public long projectLocalId;
	public int noteListOrder;
	public long originalSyncProjectTime;
	public long originalSyncShareNotesTime;
	public int revision = 1;
	public String skinName = "default";

	private TNSettings() {
		SharedPreferences p = prefs();
		loginStatus = p.getInt("loginStatus", 0);
		userType = p.getInt("userType", 0);
		username = p.getString("username", "");
		password = p.getString("password", "");
		accessToken = p.getString("accessToken", "");
		refreshToken = p.getString("refreshToken", "");
		uniqueId = p.getString("uniqueId", "");
		sinaUid = p.getString("sinaUid", "");
		devKey = p.getString("devKey", "");
		userLocalId = p.getLong("userLocalId", 0);
		userId = p.getLong("userId", 0);
		noteListOrder = p.getInt("noteListOrder", 0);
		skinName = p.getString("skinName", "default");
		// For example, userLocalId 3 reads the key originalSyncProjectTime3, which is 0 when that
		// user has none yet.
		originalSyncProjectTime = p.getLong("originalSyncProjectTime" + userLocalId, 0);
		originalSyncShareNotesTime = p.getLong("originalSyncShareNotesTime" + userLocalId, 0);
	}

	public static TNSettings getInstance() {
		if (singleton == null) {
			synchronized (TNSettings.class) {
				if (singleton == null)
					singleton = new TNSettings();
			}
		}
		return singleton;
	}

	private static SharedPreferences prefs() {
		// TNUtils.setAppContext must have run first, as it must before the first getInstance.
		return TNUtils.getAppContext().getSharedPreferences("TNSettings", Context.MODE_PRIVATE);
	}

	/** Writes the settings; aSync writes at once, else in the background. */
	public void savePref(boolean aSync) {
		SharedPreferences.Editor e = prefs().edit()
				.putInt("loginStatus", loginStatus).putInt("userType", userType)
				.putString("username", username).putString("password", password)
				.putString("accessToken", accessToken).putString("refreshToken", refreshToken)
				.putString("uniqueId", uniqueId).putString("sinaUid", sinaUid)
				.putString("devKey", devKey).putLong("userLocalId", userLocalId)
				.putLong("userId", userId).putInt("noteListOrder", noteListOrder)
				.putString("skinName", skinName);
		// commit blocks and writes to disk now; apply updates memory at once and writes later.
		if (aSync)
			e.commit();
		else
			e.apply();
	}

	public void savePrefByUserId() {
		// Keys are suffixed with the current userLocalId, matching the keys the constructor reads.
		prefs().edit().putLong("originalSyncProjectTime" + userLocalId, originalSyncProjectTime)
				.putLong("originalSyncShareNotesTime" + userLocalId, originalSyncShareNotesTime).apply();
	}

	public boolean isInProject() {
		// A positive projectLocalId means a group is selected; 0 or below means none.
		return projectLocalId > 0;
	}

	/** User type 4 is the local trial account, which has no account on the note server. */
	public boolean isTrialUser() {
		return userType == 4;
	}
}
