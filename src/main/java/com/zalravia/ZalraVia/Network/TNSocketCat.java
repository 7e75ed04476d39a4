/*
 * Applies the note server's replies to folder commands to the local database. Each handler reads
 * the reply JSON from output 0 and the sent request from input 0, and skips its work unless RESULT
 * is 0. handle_SYNC_CAT merges folders, relinks parents, keeps the revision, refreshes the group's
 * privileges and flags folder data as changed. The package-visible result, request and setRevision
 * are shared with TNSocketNote.
 */
package com.zalravia.ZalraVia.Network;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.Service.TNSyncService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replies to the note server's folder commands. SocketSend's input 1 is the folder's local id
 * (ADD_CAT, UPDATE_CAT) or the group's (SYNC_CAT).
 */
public class TNSocketCat {

	static int result(TNAction aAction) {
		// A reply without RESULT gives -1, which every caller treats as failure.
		return ((JSONObject) aAction.outputs.get(0)).optInt("RESULT", -1);
	}

	static JSONObject request(TNAction aAction) {
		return (JSONObject) aAction.inputs.get(0);
	}

	/** Keeps the revision to sync a group's (or the account's) changes from next time. */
	static void setRevision(long aProjectLocalId, String aColumn, long aRevision) {
		// A positive id selects a group's row; 0 or less selects the signed-in user's row. aColumn
		// is joined into the SQL text, so callers pass only fixed column names.
		if (aProjectLocalId > 0)
			TNDbUtils.exec("UPDATE `Project` SET `" + aColumn + "` = ? WHERE `projectLocalId` = ?", aRevision, aProjectLocalId);
		else
			TNDbUtils.exec("UPDATE `User` SET `" + aColumn + "` = ? WHERE `userLocalId` = ?", aRevision, TNSettings.getInstance().userLocalId);
	}

	public static void handle_ADD_CAT(TNAction aAction) {
		JSONObject r = (JSONObject) aAction.outputs.get(0);
		// The parent id comes from the request sent; the server id and revision come from the
		// reply. syncState 0 marks the folder as no longer waiting to go up.
		if (result(aAction) == 0)
			TNDbUtils.exec("UPDATE `Category` SET `catId` = ?, `pCatId` = ?, `revision` = ?, `syncState` = 0 WHERE `catLocalId` = ?",
					r.optLong("CAT_ID"), request(aAction).optLong("PARENT_ID"), r.optLong("REVISION"), aAction.inputs.get(1));
	}

	public static void handle_UPDATE_CAT(TNAction aAction) {
		if (result(aAction) == 0)
			TNDbUtils.exec("UPDATE `Category` SET `pCatId` = ?, `revision` = ?, `syncState` = 0 WHERE `catLocalId` = ?",
					request(aAction).optLong("PARENT_ID"), ((JSONObject) aAction.outputs.get(0)).optLong("REVISION"), aAction.inputs.get(1));
	}

	/** Folders changed on the server; a folder whose change waits to go up keeps it. */
	public static void handle_SYNC_CAT(TNAction aAction) {
		JSONObject r = (JSONObject) aAction.outputs.get(0);
		if (result(aAction) != 0)
			return;
		long project = (Long) aAction.inputs.get(1);
		JSONArray cats = r.optJSONArray("CATS");
		for (int i = 0; i < cats.length(); i++) {
			JSONObject c = cats.optJSONObject(i);
			// A local id of 0 is taken to mean no folder with this server id is stored yet.
			long local = TNDbUtils.getLong("SELECT `catLocalId` FROM `Category` WHERE `catId` = ?", c.optLong("CAT_ID"));
			if (local == 0)
				TNDbUtils.exec("INSERT INTO `Category` (`catName`, `userLocalId`, `catId`, `pCatId`, `trash`, `revision`, `projectLocalId`) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?)", c.optString("CAT_NAME"), TNSettings.getInstance().userLocalId,
						c.optLong("CAT_ID"), c.optLong("PARENT_ID"), c.optInt("TRASH"), c.optLong("REVISION"), project);
			else
				TNDbUtils.exec("UPDATE `Category` SET `catName` = ?, `pCatId` = ?, `trash` = ?, `revision` = ? WHERE `catLocalId` = ? "
						+ "AND `syncState` = 0", c.optString("CAT_NAME"), c.optLong("PARENT_ID"), c.optInt("TRASH"), c.optLong("REVISION"), local);
		}
		// Parents are linked after all inserts, so a child listed before its parent still finds
		// it. A parent id of 0, or one not stored locally, gives pCatLocalId 0.
		TNDbUtils.exec("UPDATE `Category` SET `pCatLocalId` = COALESCE((SELECT p.`catLocalId` FROM `Category` p WHERE p.`catId` = "
				+ "`Category`.`pCatId` AND `Category`.`pCatId` > 0), 0) WHERE `projectLocalId` = ? AND `syncState` = 0", project);
		// The next folder sync of this group starts from the reply's revision.
		setRevision(project, "catSyncRevision", r.optLong("REVISION"));
		TNSocketProject.setPrivileges(project);
		// MORE 1 means the reply held only part of the changes, and the sync service is told to
		// ask again.
		if (r.optInt("MORE") == 1)
			TNSyncService.getInstance().needSyncMore = true;
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
	}
}
