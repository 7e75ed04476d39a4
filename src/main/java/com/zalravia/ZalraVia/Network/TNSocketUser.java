package com.zalravia.ZalraVia.Network;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.Service.TNUserService;

import org.json.JSONObject;

/**
 * Replies to the note server's user commands.
 */
public class TNSocketUser {

	/**
	 * A binding (input 2 true) adds the result code; a login that passed adds the local id of the
	 * account's User row, made when the device has none.
	 */
	public static void handle_LOGIN(TNAction aAction) {
		JSONObject respond = (JSONObject) aAction.outputs.get(0);
		int result = Integer.valueOf(TNUtils.getFromJSON(respond, "RESULT").toString());
		if (aAction.inputs.size() > 2 && Boolean.TRUE.equals(aAction.inputs.get(2))) {
			aAction.outputs.add(result);
			return;
		}
		if (result != 0)
			return;
		long userId = Long.valueOf(TNUtils.getFromJSON(respond, "USER_ID").toString());
		String local = TNDb.getData(TNAction.runAction(TNActionType.Db_Execute,
				"SELECT `userLocalId` FROM `User` WHERE `userId` = ?", userId), 0, 0);
		long userLocalId;
		if (local == null) {
			userLocalId = TNUserService.createUser(TNUtils.getFromJSON(respond, "USERNAME").toString(),
					TNUtils.getFromJSON(respond, "EMAIL").toString(), "", userId,
					Long.valueOf(TNUtils.getFromJSON(respond, "DEFAULT_CAT_ID").toString()));
		} else {
			userLocalId = Long.valueOf(local);
		}
		TNSettings.getInstance().userId = userId;
		aAction.outputs.add(userLocalId);
	}

	public static void handle_UPDATE_USER(TNAction aAction) {
		if (TNSocketCat.result(aAction) == 0)
			TNDbUtils.exec("UPDATE `User` SET `syncState` = 0 WHERE `userLocalId` = ?", TNSettings.getInstance().userLocalId);
	}

	/** The account's names and default folder, unless a change of it waits to go up. */
	public static void handle_SYNC_USER(TNAction aAction) {
		JSONObject r = (JSONObject) aAction.outputs.get(0);
		if (TNSocketCat.result(aAction) != 0)
			return;
		TNDbUtils.exec("UPDATE `User` SET `nickname` = ?, `userEmail` = ?, `defaultCatLocalId` = COALESCE((SELECT `catLocalId` "
				+ "FROM `Category` WHERE `catId` = ?), `defaultCatLocalId`) WHERE `userLocalId` = ? AND `syncState` = 0",
				r.optString("NICKNAME"), r.optString("EMAIL"), r.optLong("DEFAULT_CAT_ID"), TNSettings.getInstance().userLocalId);
		TNDb.addChange(TNDb.DB_USER_CHANGED);
	}
}
