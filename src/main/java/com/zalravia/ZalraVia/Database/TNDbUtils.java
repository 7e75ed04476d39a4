package com.zalravia.ZalraVia.Database;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;

/**
 * Small lookups and updates on the database.
 */
public class TNDbUtils {
	private static long getLong(String aSql, Object... aArgs) {
		String v = TNDb.getData(TNAction.runAction(TNActionType.Db_Execute, concat(aSql, aArgs)), 0, 0);
		return v == null ? 0 : Long.valueOf(v);
	}

	private static Object[] concat(String aSql, Object[] aArgs) {
		Object[] all = new Object[aArgs.length + 1];
		all[0] = aSql;
		System.arraycopy(aArgs, 0, all, 1, aArgs.length);
		return all;
	}

	/** The local id of the logged-in user's default folder. */
	public static long getDefaultCatId() {
		return getLong("SELECT `defaultCatLocalId` FROM `User` WHERE `userLocalId` = ?", TNSettings.getInstance().userLocalId);
	}

	public static void setInviteUser(long aUserLocalId) {
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `User` SET `inviteUser` = 1 WHERE `userLocalId` = ?", aUserLocalId);
	}

	public static long getCatLocalIdForNote(long aNoteLocalId) {
		return getLong("SELECT `catLocalId` FROM `Note` WHERE `noteLocalId` = ?", aNoteLocalId);
	}

	public static long getProjectLocalIdByNote(long aNoteLocalId) {
		return getLong("SELECT `projectLocalId` FROM `Note` WHERE `noteLocalId` = ?", aNoteLocalId);
	}
}
