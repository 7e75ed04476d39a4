/*
 * Applies the note server's tag replies to the local Tag table. Add and update replies record the
 * server's id and revision and mark the row synced. A sync reply merges the server's tags, stores
 * the new tag revision and sets the sync service's flag for another pass when the server has more.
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
 * Replies to the note server's tag commands. SocketSend's input 1 is the tag's local id.
 */
public class TNSocketTag {

	public static void handle_ADD_TAG(TNAction aAction) {
		JSONObject r = (JSONObject) aAction.outputs.get(0);
		// syncState 0 marks the tag as uploaded; a failed result leaves it pending.
		if (TNSocketCat.result(aAction) == 0)
			TNDbUtils.exec("UPDATE `Tag` SET `tagId` = ?, `revision` = ?, `syncState` = 0 WHERE `tagLocalId` = ?",
					r.optLong("TAG_ID"), r.optLong("REVISION"), aAction.inputs.get(1));
	}

	public static void handle_UPDATE_TAG(TNAction aAction) {
		if (TNSocketCat.result(aAction) == 0)
			TNDbUtils.exec("UPDATE `Tag` SET `revision` = ?, `syncState` = 0 WHERE `tagLocalId` = ?",
					((JSONObject) aAction.outputs.get(0)).optLong("REVISION"), aAction.inputs.get(1));
	}

	public static void handle_SYNC_TAG(TNAction aAction) {
		JSONObject r = (JSONObject) aAction.outputs.get(0);
		// On failure nothing is stored, so the saved tagSyncRevision stays as it was.
		if (TNSocketCat.result(aAction) != 0)
			return;
		JSONArray tags = r.optJSONArray("TAGS");
		for (int i = 0; i < tags.length(); i++) {
			JSONObject t = tags.optJSONObject(i);
			long local = TNDbUtils.getLong("SELECT `tagLocalId` FROM `Tag` WHERE `tagId` = ?", t.optLong("TAG_ID"));
			// A tagId with no local row is added for the current account; otherwise the row is
			// updated only while its syncState is 0, so a local edit still waiting to go up is not
			// overwritten.
			if (local == 0)
				TNDbUtils.exec("INSERT INTO `Tag` (`tagName`, `userLocalId`, `tagId`, `trash`, `revision`) VALUES (?, ?, ?, ?, ?)",
						t.optString("TAG_NAME"), TNSettings.getInstance().userLocalId, t.optLong("TAG_ID"), t.optInt("TRASH"), t.optLong("REVISION"));
			else
				TNDbUtils.exec("UPDATE `Tag` SET `tagName` = ?, `trash` = ?, `revision` = ? WHERE `tagLocalId` = ? AND `syncState` = 0",
						t.optString("TAG_NAME"), t.optInt("TRASH"), t.optLong("REVISION"), local);
		}
		TNSocketCat.setRevision(0, "tagSyncRevision", r.optLong("REVISION"));
		// A MORE of 1 sets TNSyncService's needSyncMore flag.
		if (r.optInt("MORE") == 1)
			TNSyncService.getInstance().needSyncMore = true;
		TNDb.addChange(TNDb.DB_TAGS_CHANGED);
	}
}
