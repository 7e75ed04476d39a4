/*
 * Runs one method, Synchronize, for every synchronization action type, and decides what to do from
 * the action's type and inputs. It first sends local changes (folders, then tags and the user for
 * the account's own notes, then notes, their tags and their attachments). It then asks for the
 * server's changes since the stored revisions and fetches note contents whose digest is empty and
 * attachments not yet whole. Afterwards it repeats with the matching More type while a reply sets
 * needSyncMore, and finally marks the user, folder, tag and note data changed. needSyncMore and
 * noteRevision live on the singleton, so More rounds read what the earlier round's reply handlers
 * left there.
 */
package com.zalravia.ZalraVia.Service;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNSyncUtils;
import com.zalravia.ZalraVia.General.TNUtils;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Synchronization with the note server: local changes go up, then the server's come down. The
 * Synchronize family syncs a group (input 1, 0 for the account's own), the Cat family one folder
 * (input 0) and the Note family one note (input 0); an All type takes everything from the start,
 * the others only what changed since the last sync. SyncNoteContent and SyncNoteAtt fetch a note's
 * content or attachments. While a reply leaves more to fetch (needSyncMore), More rounds follow.
 */
public class TNSyncService {
	private static TNSyncService singleton = null;
	/**
	 * Caps the More rounds of one sync at 10, however often a reply asks for more.
	 */
	private static final int MORE_ROUNDS = 10;

	/** Set by a reply that leaves more to fetch, so that another round runs. */
	public boolean needSyncMore = false;
	/** The REVISION that the last SYNC_NOTE page ended at, where a folder's More round goes on. */
	public long noteRevision = 0;

	private TNSyncService() {
		// && binds tighter than ||, so this keeps every Synchronize type except
		// SynchronizeProjectsAll, plus SyncNoteContent and SyncNoteAtt.
		for (TNActionType t : TNActionType.values())
			if (t.name().startsWith("Synchronize") && t != TNActionType.SynchronizeProjectsAll || t == TNActionType.SyncNoteContent
					|| t == TNActionType.SyncNoteAtt)
				TNAction.regRunner(t, this, "Synchronize");
	}

	public static TNSyncService getInstance() {
		if (singleton == null) {
			synchronized (TNSyncService.class) {
				if (singleton == null)
					singleton = new TNSyncService();
			}
		}
		return singleton;
	}

	/**
	 * Accepts any input whose string form is a number, such as an Integer, a Long or "12".
	 */
	private static long toLong(Object aValue) {
		return Long.valueOf(aValue.toString());
	}

	/** Sends the command of the name, value pairs aCmd; aExtras go to its reply's handler. */
	private static void send(TNAction aAction, Object[] aCmd, Object... aExtras) {
		// The extras are appended after the command's JSON, so the SocketSend child receives them
		// as its later inputs.
		aAction.runChildAction(TNActionType.SocketSend, TNDbUtils.concat(TNUtils.makeJSON(aCmd), aExtras));
	}

	/**
	 * Packs the pairs into an array so that send can take the command and the extras as two
	 * separate variable parts.
	 */
	private static Object[] cmd(Object... aPairs) {
		return aPairs;
	}

	public void Synchronize(TNAction aAction) {
		// Cleared at the start of every round, including the More rounds, so the loop below sees
		// only what the latest round's replies set.
		needSyncMore = false;
		TNActionType type = aAction.type;
		long id = toLong(aAction.inputs.get(0));
		long project = aAction.inputs.size() > 1 ? toLong(aAction.inputs.get(1)) : 0;
		// The server's id for the group, which commands carry as PROJECT_ID, looked up from the
		// local id.
		long projectId = TNDbUtils.getLong("SELECT `projectId` FROM `Project` WHERE `projectLocalId` = ?", project);
		String where;
		Object[] args;
		// The same where clause and arguments pick the notes for the uploads, content downloads
		// and attachment downloads below.
		if (TNSyncUtils.isSyncNote(aAction) || type == TNActionType.SyncNoteContent || type == TNActionType.SyncNoteAtt) {
			where = "`noteLocalId` = ?";
			args = new Object[] { id };
		} else if (TNSyncUtils.isSyncCat(aAction)) {
			where = "`catLocalId` = ?";
			args = new Object[] { id };
		} else {
			where = "`userLocalId` = ? AND `projectLocalId` = ?";
			args = new Object[] { TNSettings.getInstance().userLocalId, project };
		}
		// SyncNoteContent and SyncNoteAtt skip all uploads and sync requests and go straight to
		// fetching.
		if (type != TNActionType.SyncNoteContent && type != TNActionType.SyncNoteAtt) {
			upCats(aAction, project, projectId);
			if (project == 0)
				upTagsAndUser(aAction);
			upNotes(aAction, where, args, projectId);
			if (TNSyncUtils.isSynchronize(aAction)) {
				// Only the first pass of an All type starts from revision 0; its More rounds go on
				// from the stored revisions.
				boolean all = TNSyncUtils.isSyncAll(aAction) && !TNSyncUtils.isSyncMore(aAction);
				// A group's revisions are kept on its Project row, the account's own on its User
				// row.
				String revisions = project > 0 ? "FROM `Project` WHERE `projectLocalId` = ?" : "FROM `User` WHERE `userLocalId` = ?";
				Object owner = project > 0 ? project : TNSettings.getInstance().userLocalId;
				send(aAction, cmd("CMD", "SYNC_CAT", "PROJECT_ID", projectId, "REVISION",
						all ? 0 : TNDbUtils.getLong("SELECT `catSyncRevision` " + revisions, owner)), project);
				if (project == 0) {
					send(aAction, cmd("CMD", "SYNC_TAG", "REVISION", all ? 0 : TNDbUtils.getLong("SELECT `tagSyncRevision` " + revisions, owner)));
					send(aAction, cmd("CMD", "SYNC_USER"));
				}
				send(aAction, cmd("CMD", "SYNC_NOTE", "PROJECT_ID", projectId, "REVISION",
						all ? 0 : TNDbUtils.getLong("SELECT `noteSyncRevision` " + revisions, owner)), project, true);
			} else if (TNSyncUtils.isSyncCat(aAction)) {
				// A folder's first round starts at revision 0, and its More rounds go on from the
				// revision where the last page ended.
				send(aAction, cmd("CMD", "SYNC_NOTE", "PROJECT_ID", projectId, "REVISION",
						TNSyncUtils.isSyncMore(aAction) ? noteRevision : 0, "CAT_ID",
						TNDbUtils.getLong("SELECT `catId` FROM `Category` WHERE `catLocalId` = ?", id)), project, false);
			} else {
				// A single note's digest is cleared when it has no local changes, so that
				// downContents below fetches its content again.
				TNDbUtils.exec("UPDATE `Note` SET `contentDigest` = '' WHERE `noteLocalId` = ? AND `syncState` = 0", id);
			}
		}
		if (type != TNActionType.SyncNoteAtt)
			downContents(aAction, where, args);
		if (type != TNActionType.SyncNoteContent)
			downAtts(aAction, where, args);
		// Only the top-level action runs More rounds; inside a More round the check is false, so
		// rounds do not nest.
		if (!TNSyncUtils.isSyncMore(aAction) && type != TNActionType.SyncNoteContent && type != TNActionType.SyncNoteAtt)
			for (int i = 0; i < MORE_ROUNDS && needSyncMore; i++)
				aAction.runChildAction(TNActionType.valueOf(type.name() + "More"), aAction.inputs.toArray());
		// All four flags are raised whatever type ran, even when nothing changed.
		for (int flag : new int[] { TNDb.DB_USER_CHANGED, TNDb.DB_CATS_CHANGED, TNDb.DB_TAGS_CHANGED, TNDb.DB_NOTES_CHANGED })
			TNDb.addChange(flag);
	}

	/** New folders first, parents before children, then changed ones. */
	private static void upCats(TNAction aAction, long aProject, long aProjectId) {
		// Ordering by syncState sends new folders (state 1) before changed ones, and ordering by
		// local id within a state sends a parent before the children created after it.
		for (Vector<Object> r : TNDbUtils.query("SELECT `catLocalId`, `catName`, `trash`, `syncState`, `catId` FROM `Category` "
				+ "WHERE `userLocalId` = ? AND `projectLocalId` = ? AND `syncState` > 0 ORDER BY `syncState`, `catLocalId`",
				TNSettings.getInstance().userLocalId, aProject)) {
			// The parent's server id is looked up for each row, so it reflects what earlier sends
			// in this loop stored.
			Object parent = TNDbUtils.getLong("SELECT p.`catId` FROM `Category` p, `Category` c WHERE c.`catLocalId` = ? "
					+ "AND p.`catLocalId` = c.`pCatLocalId`", r.get(0));
			// A new folder that is already in the trash was never on the server, so it is only
			// marked synced.
			if ((Long) r.get(3) == 1 && (Long) r.get(2) == 1)
				TNDbUtils.exec("UPDATE `Category` SET `syncState` = 0 WHERE `catLocalId` = ?", r.get(0));
			else if ((Long) r.get(3) == 1)
				send(aAction, cmd("CMD", "ADD_CAT", "CAT_NAME", r.get(1), "PARENT_ID", parent, "PROJECT_ID", aProjectId), r.get(0));
			else
				send(aAction, cmd("CMD", "UPDATE_CAT", "CAT_ID", r.get(4), "CAT_NAME", r.get(1), "PARENT_ID", parent, "TRASH", r.get(2)), r.get(0));
		}
	}

	private static void upTagsAndUser(TNAction aAction) {
		long user = TNSettings.getInstance().userLocalId;
		for (Vector<Object> r : TNDbUtils.query("SELECT `tagLocalId`, `tagName`, `syncState`, `tagId`, `trash` FROM `Tag` "
				+ "WHERE `userLocalId` = ? AND `syncState` > 0", user)) {
			// State 1 is a new tag, and any other positive state updates an existing one.
			if ((Long) r.get(2) == 1)
				send(aAction, cmd("CMD", "ADD_TAG", "TAG_NAME", r.get(1)), r.get(0));
			else
				send(aAction, cmd("CMD", "UPDATE_TAG", "TAG_ID", r.get(3), "TAG_NAME", r.get(1), "TRASH", r.get(4)), r.get(0));
		}
		// PARENT_ID and DEFAULT_CAT_ID are sent as server ids, looked up from the local ids.
		if (TNDbUtils.getLong("SELECT `syncState` FROM `User` WHERE `userLocalId` = ?", user) == 1)
			send(aAction, cmd("CMD", "UPDATE_USER", "DEFAULT_CAT_ID", TNDbUtils.getLong("SELECT c.`catId` FROM `Category` c, `User` u "
					+ "WHERE u.`userLocalId` = ? AND c.`catLocalId` = u.`defaultCatLocalId`", user)));
	}

	private static void upNotes(TNAction aAction, String aWhere, Object[] aArgs, long aProjectId) {
		for (Vector<Object> r : TNDbUtils.query("SELECT `noteLocalId`, `syncState`, `title`, `content`, `createTime`, `trash`, "
				+ "(SELECT `catId` FROM `Category` c WHERE c.`catLocalId` = `Note`.`catLocalId`) FROM `Note` WHERE " + aWhere
				+ " AND `syncState` > 0", aArgs)) {
			long syncState = (Long) r.get(1);
			// A note created and trashed before it was ever sent is only marked synced; state 2
			// sends UPDATE_NOTE, and higher states send UPDATE_NOTE_WITHOUT_CONTENT.
			if (syncState == 1 && (Long) r.get(5) == 1)
				TNDbUtils.exec("UPDATE `Note` SET `syncState` = 0 WHERE `noteLocalId` = ?", r.get(0));
			else if (syncState == 1)
				send(aAction, cmd("CMD", "ADD_NOTE", "CAT_ID", r.get(6), "TITLE", r.get(2), "CONTENT", r.get(3), "CREATE_TIME", r.get(4),
						"PROJECT_ID", aProjectId, "TRASH", r.get(5)), r.get(0));
			else
				send(aAction, cmd("CMD", syncState == 2 ? "UPDATE_NOTE" : "UPDATE_NOTE_WITHOUT_CONTENT", "NOTE_ID", noteId(r.get(0)),
						"CAT_ID", r.get(6), "TITLE", r.get(2), "CONTENT", r.get(3), "TRASH", r.get(5)), r.get(0));
		}
		// Tag and attachment lists are sent only for notes that have a server id and are not in
		// the trash; each send carries the note's full list, not only the changes.
		String sent = " AND `noteId` > 0 AND `trash` = 0";
		for (Vector<Object> r : TNDbUtils.query("SELECT `noteLocalId` FROM `Note` WHERE " + aWhere + sent + " AND `tagSyncState` > 0", aArgs)) {
			JSONArray tags = new JSONArray();
			for (Vector<Object> t : TNDbUtils.query("SELECT t.`tagId` FROM `Tag` t, `NoteTag` nt WHERE nt.`noteLocalId` = ? "
					+ "AND t.`tagLocalId` = nt.`tagLocalId`", r.get(0)))
				tags.put(t.get(0));
			send(aAction, cmd("CMD", "UPDATE_NOTE_TAG", "NOTE_ID", noteId(r.get(0)), "TAGS", tags), r.get(0));
		}
		for (Vector<Object> r : TNDbUtils.query("SELECT `noteLocalId` FROM `Note` WHERE " + aWhere + sent + " AND `attSyncState` > 0", aArgs)) {
			JSONArray atts = new JSONArray();
			for (Vector<Object> a : TNDbUtils.query("SELECT `attLocalId`, `attId`, `path`, `size`, `digest`, `type` FROM `Attachment` "
					+ "WHERE `noteLocalId` = ?", r.get(0)))
				atts.put(TNUtils.makeJSON("LOCAL_ID", a.get(0), "ATT_ID", a.get(1), "FILE_NAME", new File((String) a.get(2)).getName(),
						"SIZE", a.get(3), "DIGEST", a.get(4), "TYPE", a.get(5)));
			send(aAction, cmd("CMD", "UPDATE_NOTE_ATT", "NOTE_ID", noteId(r.get(0)), "ATTS", atts), r.get(0));
		}
		// Uploads each attachment that has a server id and is flagged for upload; its id, path,
		// local id and size go to the reply's handler.
		for (Vector<Object> a : TNDbUtils.query("SELECT `attId`, `path`, `attLocalId`, `size` FROM `Attachment` WHERE `serverUploadFlag` = 1 "
				+ "AND `attId` > 0 AND `noteLocalId` IN (SELECT `noteLocalId` FROM `Note` WHERE " + aWhere + ")", aArgs))
			send(aAction, cmd("CMD", "UPLOAD_ATT", "ATT_ID", a.get(0)), a.get(0), a.get(1), a.get(2), a.get(3));
	}

	private static long noteId(Object aNoteLocalId) {
		return TNDbUtils.getLong("SELECT `noteId` FROM `Note` WHERE `noteLocalId` = ?", aNoteLocalId);
	}

	private static void downContents(TNAction aAction, String aWhere, Object[] aArgs) {
		// An empty contentDigest marks a note whose content must be fetched.
		for (Vector<Object> r : TNDbUtils.query("SELECT `noteLocalId`, `noteId` FROM `Note` WHERE " + aWhere
				+ " AND `contentDigest` = '' AND `noteId` > 0 AND `trash` = 0", aArgs))
			send(aAction, cmd("CMD", "SYNC_NOTE_BY_ID", "NOTE_ID", r.get(1)), r.get(0));
	}

	/** Fetches each attachment not yet whole, a piece at a time, while the pieces come. */
	private static void downAtts(TNAction aAction, String aWhere, Object[] aArgs) {
		String downloaded = "SELECT `downloadSize` FROM `Attachment` WHERE `attLocalId` = ? AND `uploadFlag` = 1";
		for (Vector<Object> a : TNDbUtils.query("SELECT `attLocalId`, `attId`, `size`, `digest` FROM `Attachment` WHERE `uploadFlag` = 1 "
				+ "AND `attId` > 0 AND `noteLocalId` IN (SELECT `noteLocalId` FROM `Note` WHERE " + aWhere + ")", aArgs)) {
			// Stops when a request adds nothing to downloadSize or uploadFlag is no longer 1; for
			// example, if the handler records 4096 after the piece that started at 0, the next
			// request starts at 4096.
			long before = -1, size = TNDbUtils.getLong(downloaded, a.get(0));
			while (size > before && TNDbUtils.getLong("SELECT `uploadFlag` FROM `Attachment` WHERE `attLocalId` = ?", a.get(0)) == 1) {
				send(aAction, cmd("CMD", "SYNC_ATT_DATA_BY_ID", "ATT_ID", a.get(1), "START", size), a.get(0), a.get(2), size, a.get(3), 0);
				before = size;
				size = TNDbUtils.getLong(downloaded, a.get(0));
			}
		}
	}
}
