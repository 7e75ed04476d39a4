package com.zalravia.ZalraVia.Service;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;

/**
 * The account on the device: its User row and default folder, and the error report.
 */
public class TNUserService {
	private static final String TAG = "TNUserService";
	private static TNUserService singleton = null;

	private TNUserService() {
		TNAction.regRunner(TNActionType.ReportError, this, "ReportError");
	}

	public static TNUserService getInstance() {
		if (singleton == null) {
			synchronized (TNUserService.class) {
				if (singleton == null)
					singleton = new TNUserService();
			}
		}
		return singleton;
	}

	public void ReportError(TNAction aAction) {
		Log.e(TAG, "ReportError: " + aAction.inputs.get(0));
	}

	/**
	 * Adds the User row of a server account, with its default folder; returns its local id.
	 */
	public static long createUser(String aUsername, String aEmail, String aPassword, long aUserId, long aDefaultCatId) {
		long userLocalId = (Long) TNAction.runAction(TNActionType.Db_Execute,
				"INSERT INTO `User` (`userId`, `username`, `nickname`, `userEmail`) VALUES (?, ?, ?, ?)",
				aUserId, aUsername, aUsername, aEmail).outputs.get(0);
		long catLocalId = (Long) TNAction.runAction(TNActionType.Db_Execute,
				"INSERT INTO `Category` (`catName`, `userLocalId`, `catId`) VALUES (?, ?, ?)",
				"便签", userLocalId, aDefaultCatId).outputs.get(0);
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `User` SET `defaultCatLocalId` = ? WHERE `userLocalId` = ?",
				catLocalId, userLocalId);
		TNDb.addChange(TNDb.DB_USER_CHANGED);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
		return userLocalId;
	}
}
