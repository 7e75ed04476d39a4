package com.zalravia.ZalraVia.Database;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNCat;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.General.TNUtils;

import java.util.Vector;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;

/**
 * Small lookups and updates on the database.
 */
public class TNDbUtils {
	/** SET part that marks a row changed for the next sync; a row not yet sent stays new (1). */
	public static final String MARK_CHANGED = "`syncState` = CASE `syncState` WHEN 0 THEN 2 ELSE `syncState` END";

	/** SET part for a note moved or deleted: sent without its content, unless that changed too. */
	public static final String MARK_MOVED = "`syncState` = CASE `syncState` WHEN 0 THEN 3 ELSE `syncState` END";

	/** Runs a statement with its arguments; returns Db_Execute's first output. */
	public static Object exec(String aSql, Object... aArgs) {
		return TNAction.runAction(TNActionType.Db_Execute, concat(aSql, aArgs)).outputs.get(0);
	}

	@SuppressWarnings("unchecked")
	public static Vector<Vector<Object>> query(String aSql, Object... aArgs) {
		return (Vector<Vector<Object>>) exec(aSql, aArgs);
	}

	/** The first column of the first row, 0 when there is none. */
	public static long getLong(String aSql, Object... aArgs) {
		Vector<Vector<Object>> rows = query(aSql, aArgs);
		return rows.isEmpty() || rows.get(0).get(0) == null ? 0 : Long.valueOf(rows.get(0).get(0).toString());
	}

	public static Object[] concat(Object aFirst, Object[] aRest) {
		Object[] all = new Object[aRest.length + 1];
		all[0] = aFirst;
		System.arraycopy(aRest, 0, all, 1, aRest.length);
		return all;
	}

	public static String shortContent(String aContent) {
		String text = aContent.replaceAll("<[^>]*>", "");
		return text.length() > 100 ? text.substring(0, 100) : text;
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

	/** A new folder under aParent (0 the root), with the privileges of its parent or group. */
	public static void addCat(String aName, long aParent) {
		TNCat parent = aParent > 0 ? TNCache.getCatData(aParent) : TNCache.getFictionedRootCat();
		TNSettings s = TNSettings.getInstance();
		TNAction.runAction(TNActionType.Db_Execute, "INSERT INTO `Category` (`catName`, `userLocalId`, `pCatLocalId`, "
				+ "`projectLocalId`, `syncState`, `createPriv`, `readPriv`, `writePriv`, `deletePriv`) VALUES (?, ?, ?, ?, 1, ?, ?, ?, ?)",
				aName, s.userLocalId, Math.max(aParent, 0), s.projectLocalId,
				parent.createPriv, parent.readPriv, parent.writePriv, parent.deletePriv);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
	}

	public static void renameCat(long aCatLocalId, String aName) {
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Category` SET `catName` = ?, " + MARK_CHANGED + " WHERE `catLocalId` = ?",
				aName, aCatLocalId);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
	}

	/** Saves a new note (local id 0 or less) into its folder, or the changes of one. */
	public static void saveNote(TNNote aNote) {
		String shortContent = shortContent(aNote.content);
		long now = System.currentTimeMillis() / 1000;
		if (aNote.noteLocalId <= 0) {
			TNSettings s = TNSettings.getInstance();
			TNAction.runAction(TNActionType.Db_Execute, "INSERT INTO `Note` (`userLocalId`, `catLocalId`, `projectLocalId`, `title`, "
					+ "`content`, `shortContent`, `contentDigest`, `createTime`, `lastUpdate`, `syncState`, `creatorUserId`, `cretorNicke`) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)", s.userLocalId, aNote.catLocalId, s.projectLocalId, aNote.title,
					aNote.content, shortContent, TNUtils.toMd5(aNote.content), now, now, s.userId, s.username);
		} else {
			TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Note` SET `title` = ?, `content` = ?, `shortContent` = ?, "
					+ "`contentDigest` = ?, `lastUpdate` = ?, " + MARK_CHANGED + " WHERE `noteLocalId` = ?", aNote.title,
					aNote.content, shortContent, TNUtils.toMd5(aNote.content), now, aNote.noteLocalId);
		}
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
	}

	/** Puts the note in the recycler. */
	public static void deleteNote(long aNoteLocalId) {
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Note` SET `trash` = 1, " + MARK_MOVED + " WHERE `noteLocalId` = ?", aNoteLocalId);
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
	}

	public static void moveNote(long aNoteLocalId, long aCatLocalId) {
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Note` SET `catLocalId` = ?, " + MARK_MOVED + " WHERE `noteLocalId` = ?",
				aCatLocalId, aNoteLocalId);
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
	}

	/** Gives the note the tags named in aTagStr (separated by commas), making the new ones. */
	public static void setNoteTags(long aNoteLocalId, String aTagStr) {
		long user = TNSettings.getInstance().userLocalId;
		TNAction.runAction(TNActionType.Db_Execute, "DELETE FROM `NoteTag` WHERE `noteLocalId` = ?", aNoteLocalId);
		StringBuilder tagStr = new StringBuilder();
		for (String name : aTagStr.split("[,，]")) {
			name = name.trim();
			if (name.length() == 0)
				continue;
			long tag = getLong("SELECT `tagLocalId` FROM `Tag` WHERE `userLocalId` = ? AND `tagName` = ? AND `trash` = 0", user, name);
			if (tag == 0)
				tag = (Long) TNAction.runAction(TNActionType.Db_Execute, "INSERT INTO `Tag` (`tagName`, `userLocalId`, `syncState`) "
						+ "VALUES (?, ?, 1)", name, user).outputs.get(0);
			TNAction.runAction(TNActionType.Db_Execute, "INSERT INTO `NoteTag` (`noteLocalId`, `tagLocalId`) VALUES (?, ?)", aNoteLocalId, tag);
			tagStr.append(tagStr.length() > 0 ? ", " : "").append(name);
		}
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Note` SET `tagStr` = ?, `tagSyncState` = 1 WHERE `noteLocalId` = ?",
				tagStr.toString(), aNoteLocalId);
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
		TNDb.addChange(TNDb.DB_TAGS_CHANGED);
	}
}
