/*
 * Applies the note server's replies to note and comment commands to the local database, using
 * TNSocketCat's result and request helpers. Every handler skips its work unless RESULT is 0.
 * Upload replies store server ids or revisions and clear the matching sync-state column. SYNC_NOTE
 * merges note headers, tags and attachment rows, and empties a note's content digest when it
 * differs, leaving the body to SYNC_NOTE_BY_ID. The comment handlers store comments and the note's
 * comment count, then flag comment and note data as changed.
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
 * Replies to the note server's note commands. SocketSend's input 1 is the note's local id, or
 * for SYNC_NOTE the group's, with input 2 whether to keep the revision it reached.
 */
public class TNSocketNote {

	private static JSONObject reply(TNAction aAction) {
		return (JSONObject) aAction.outputs.get(0);
	}

	public static void handle_ADD_NOTE(TNAction aAction) {
		// The note gets the server's id and revision, and syncState 0 marks it as no longer
		// waiting to upload.
		if (TNSocketCat.result(aAction) == 0)
			TNDbUtils.exec("UPDATE `Note` SET `noteId` = ?, `revision` = ?, `syncState` = 0 WHERE `noteLocalId` = ?",
					reply(aAction).optLong("NOTE_ID"), reply(aAction).optLong("REVISION"), aAction.inputs.get(1));
	}

	/** Also the reply to UPDATE_NOTE_WITHOUT_CONTENT. */
	public static void handle_UPDATE_NOTE(TNAction aAction) {
		// Only the revision comes back, since the note already has its server id.
		if (TNSocketCat.result(aAction) == 0)
			TNDbUtils.exec("UPDATE `Note` SET `revision` = ?, `syncState` = 0 WHERE `noteLocalId` = ?",
					reply(aAction).optLong("REVISION"), aAction.inputs.get(1));
	}

	public static void handle_UPDATE_NOTE_TAG(TNAction aAction) {
		// Only the tag sync flag is cleared; nothing is read from the reply.
		if (TNSocketCat.result(aAction) == 0)
			TNDbUtils.exec("UPDATE `Note` SET `tagSyncState` = 0 WHERE `noteLocalId` = ?", aAction.inputs.get(1));
	}

	/** The server's ids of the note's attachments. */
	public static void handle_UPDATE_NOTE_ATT(TNAction aAction) {
		if (TNSocketCat.result(aAction) != 0)
			return;
		// Each entry pairs a server ATT_ID with the LOCAL_ID that was sent, matched against
		// attLocalId.
		JSONArray atts = reply(aAction).optJSONArray("ATTS");
		for (int i = 0; i < atts.length(); i++)
			TNDbUtils.exec("UPDATE `Attachment` SET `attId` = ? WHERE `attLocalId` = ?", atts.optJSONObject(i).optLong("ATT_ID"),
					atts.optJSONObject(i).optLong("LOCAL_ID"));
		TNDbUtils.exec("UPDATE `Note` SET `attSyncState` = 0 WHERE `noteLocalId` = ?", aAction.inputs.get(1));
	}

	/**
	 * Notes changed on the server, with their tags and attachments; a note whose change waits to
	 * go up keeps it, and one whose content differs waits for SYNC_NOTE_BY_ID (empty digest).
	 */
	public static void handle_SYNC_NOTE(TNAction aAction) {
		JSONObject r = reply(aAction);
		if (TNSocketCat.result(aAction) != 0)
			return;
		long project = (Long) aAction.inputs.get(1);
		JSONArray notes = r.optJSONArray("NOTES");
		for (int i = 0; i < notes.length(); i++) {
			JSONObject n = notes.optJSONObject(i);
			// Folder and note are both found by server id; 0 is taken to mean not stored locally.
			long cat = TNDbUtils.getLong("SELECT `catLocalId` FROM `Category` WHERE `catId` = ?", n.optLong("CAT_ID"));
			long local = TNDbUtils.getLong("SELECT `noteLocalId` FROM `Note` WHERE `noteId` = ?", n.optLong("NOTE_ID"));
			// An unknown note first gets a bare row with its creation fields, and the Long the
			// insert returns becomes its local id.
			if (local == 0)
				local = (Long) TNDbUtils.exec("INSERT INTO `Note` (`noteId`, `userLocalId`, `projectLocalId`, `createTime`, "
						+ "`creatorUserId`, `cretorNicke`) VALUES (?, ?, ?, ?, ?, ?)", n.optLong("NOTE_ID"), TNSettings.getInstance().userLocalId,
						project, n.optLong("CREATE_TIME"), n.optLong("CREATOR"), n.optString("CREATOR_NICK"));
			// Only rows with syncState 0 change, so pending local edits survive. The digest stays
			// when it equals the server's DIGEST; any other stored value, such as "abc" against
			// "abd", becomes ''.
			TNDbUtils.exec("UPDATE `Note` SET `userLocalId` = ?, `projectLocalId` = ?, `catLocalId` = ?, `title` = ?, `trash` = ?, "
					+ "`revision` = ?, `lastUpdate` = ?, `contentDigest` = CASE `contentDigest` WHEN ? THEN `contentDigest` ELSE '' END "
					+ "WHERE `noteLocalId` = ? AND `syncState` = 0", TNSettings.getInstance().userLocalId, project, cat, n.optString("TITLE"),
					n.optInt("TRASH"), n.optLong("REVISION"), n.optLong("UPDATE_TIME"), n.optString("DIGEST"), local);
			// Tags are replaced only when no local tag change waits to go up.
			if (TNDbUtils.getLong("SELECT `tagSyncState` FROM `Note` WHERE `noteLocalId` = ?", local) == 0) {
				TNDbUtils.exec("DELETE FROM `NoteTag` WHERE `noteLocalId` = ?", local);
				JSONArray tags = n.optJSONArray("TAGS");
				// The INSERT ... SELECT adds nothing for a server tag id with no stored Tag row.
				for (int t = 0; t < tags.length(); t++)
					TNDbUtils.exec("INSERT INTO `NoteTag` (`noteLocalId`, `tagLocalId`) SELECT ?, `tagLocalId` FROM `Tag` WHERE `tagId` = ?",
							local, tags.optLong(t));
				// tagStr is rebuilt from the stored links joined with ", ", or '' when the note
				// has none.
				TNDbUtils.exec("UPDATE `Note` SET `tagStr` = COALESCE((SELECT GROUP_CONCAT(t.`tagName`, ', ') FROM `Tag` t, `NoteTag` nt "
						+ "WHERE nt.`noteLocalId` = `Note`.`noteLocalId` AND t.`tagLocalId` = nt.`tagLocalId`), '') WHERE `noteLocalId` = ?", local);
			}
			JSONArray atts = n.optJSONArray("ATTS");
			for (int a = 0; a < atts.length(); a++) {
				JSONObject att = atts.optJSONObject(a);
				// An attachment already stored under its attId is skipped; only new ones get a row
				// with uploadFlag 1.
				if (TNDbUtils.getLong("SELECT COUNT(*) FROM `Attachment` WHERE `attId` = ?", att.optLong("ATT_ID")) == 0)
					TNDbUtils.exec("INSERT INTO `Attachment` (`noteLocalId`, `attId`, `type`, `size`, `digest`, `uploadFlag`) "
							+ "VALUES (?, ?, ?, ?, ?, 1)", local, att.optLong("ATT_ID"), att.optInt("TYPE"), att.optLong("SIZE"), att.optString("DIGEST"));
			}
			// The count is the server's list length, so already-known attachments are counted too.
			TNDbUtils.exec("UPDATE `Note` SET `attCounts` = ? WHERE `noteLocalId` = ?", atts.length(), local);
		}
		// Only Boolean.TRUE in input 2 stores the revision; noteRevision on the sync service is
		// set either way.
		if (Boolean.TRUE.equals(aAction.inputs.get(2)))
			TNSocketCat.setRevision(project, "noteSyncRevision", r.optLong("REVISION"));
		TNSyncService.getInstance().noteRevision = r.optLong("REVISION");
		if (r.optInt("MORE") == 1)
			TNSyncService.getInstance().needSyncMore = true;
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
	}

	public static void handle_SYNC_NOTE_BY_ID(TNAction aAction) {
		JSONObject r = reply(aAction);
		if (TNSocketCat.result(aAction) != 0)
			return;
		// The same syncState 0 guard applies here, and shortContent is derived from the new
		// content.
		TNDbUtils.exec("UPDATE `Note` SET `title` = ?, `content` = ?, `shortContent` = ?, `contentDigest` = ? WHERE `noteLocalId` = ? "
				+ "AND `syncState` = 0", r.optString("TITLE"), r.optString("CONTENT"), TNDbUtils.shortContent(r.optString("CONTENT")),
				r.optString("DIGEST"), aAction.inputs.get(1));
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
	}

	/** A comment posted: kept with the writer of inputs 2 to 4 on the note of input 1. */
	public static void handle_ADD_COMMENT(TNAction aAction) {
		JSONObject r = reply(aAction);
		if (TNSocketCat.result(aAction) != 0)
			return;
		// The comment text comes from the request that was sent, and the id and post time from the
		// reply.
		TNDbUtils.exec("INSERT INTO `Comment` (`commentId`, `noteLocalId`, `userId`, `nickName`, `email`, `content`, `postTime`) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?)", r.optLong("COMMENT_ID"), aAction.inputs.get(1), aAction.inputs.get(2),
				aAction.inputs.get(3), aAction.inputs.get(4), TNSocketCat.request(aAction).optString("CONTENT"), r.optLong("POST_TIME"));
		// The count is the server's figure, not a local increment.
		TNDbUtils.exec("UPDATE `Note` SET `comCount` = ? WHERE `noteLocalId` = ?", r.optInt("COM_COUNT"), aAction.inputs.get(1));
		TNDb.addChange(TNDb.DB_COMMENT_CHANGED);
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
	}

	/** Comments of the note of input 1 changed on the server, and the revisions to go on from. */
	public static void handle_SYNC_COMMENT(TNAction aAction) {
		JSONObject r = reply(aAction);
		if (TNSocketCat.result(aAction) != 0)
			return;
		Object note = aAction.inputs.get(1);
		JSONArray comments = r.optJSONArray("COMMENTS");
		for (int i = 0; i < comments.length(); i++) {
			JSONObject c = comments.optJSONObject(i);
			// The values follow both statements' placeholders, with commentId and note last for
			// the WHERE, so one array serves both. The UPDATE's Integer result of 0 means no row
			// matched, and the comment is then inserted.
			Object[] values = { c.optLong("USER_ID"), c.optString("NICKNAME"), c.optString("EMAIL"), c.optString("CONTENT"),
					c.optLong("POST_TIME"), c.optInt("STATUS"), c.optLong("COMMENT_ID"), note };
			// whole rows only: the screen may read the list meanwhile
			if ((Integer) TNDbUtils.exec("UPDATE `Comment` SET `userId` = ?, `nickName` = ?, `email` = ?, `content` = ?, `postTime` = ?, "
					+ "`status` = ? WHERE `commentId` = ? AND `noteLocalId` = ?", values) == 0)
				TNDbUtils.exec("INSERT INTO `Comment` (`userId`, `nickName`, `email`, `content`, `postTime`, `status`, `commentId`, "
						+ "`noteLocalId`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", values);
		}
		// Both revisions from the reply are stored, along with the server's comment count.
		TNDbUtils.exec("UPDATE `Note` SET `comSyncRevision` = ?, `comLatestSyncRevision` = ?, `comCount` = ? WHERE `noteLocalId` = ?",
				r.optLong("REVISION"), r.optLong("LATEST_REVISION"), r.optInt("COM_COUNT"), note);
		TNDb.addChange(TNDb.DB_COMMENT_CHANGED);
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
	}
}
