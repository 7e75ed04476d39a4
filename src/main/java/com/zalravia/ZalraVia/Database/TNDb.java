/*
 * Wraps one SQLite file behind the action system. The constructor registers DbExecute as the
 * runner for Db_Execute, so callers use TNAction.runAction and never touch SQLiteDatabase
 * directly. onCreate builds the tables from SCHEMA on first open, results come back in the
 * action's outputs, and getData reads them as text. A process-wide bit mask lets writers flag
 * table changes and readers poll them.
 */
package com.zalravia.ZalraVia.Database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNUtils;

import java.util.Vector;

/**
 * The app's one database. Db_Execute runs a statement with its arguments: a query outputs its
 * rows (a Vector of rows, each a Vector of column values), an INSERT the new row id, any other
 * statement the number of rows it changed. addChange flags a table as changed until isChanges
 * reads the flag.
 */
public class TNDb extends SQLiteOpenHelper {
	/**
	 * Each flag is a separate bit, so several can be combined in one int and tested with a mask;
	 * for example, CATS | NOTES is 20.
	 */
	public static final int DB_USER_CHANGED = 1;
	public static final int DB_PROJECTS_CHANGED = 2;
	public static final int DB_CATS_CHANGED = 4;
	public static final int DB_TAGS_CHANGED = 8;
	public static final int DB_NOTES_CHANGED = 16;
	public static final int DB_COMMENT_CHANGED = 32;

	/**
	 * onCreate runs these statements in order on a fresh database. Tables keep local autoincrement
	 * ids next to server ids, and most counters and states default to 0.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE `User` (`userLocalId` INTEGER PRIMARY KEY AUTOINCREMENT, `userId` INTEGER, "
			+ "`username` TEXT, `nickname` TEXT, `userEmail` TEXT, `defaultCatLocalId` INTEGER DEFAULT 0, "
			+ "`inviteUser` INTEGER DEFAULT 0, `syncState` INTEGER DEFAULT 0, `catSyncRevision` INTEGER DEFAULT 0, "
			+ "`tagSyncRevision` INTEGER DEFAULT 0, `noteSyncRevision` INTEGER DEFAULT 0)",
		"CREATE TABLE `Category` (`catLocalId` INTEGER PRIMARY KEY AUTOINCREMENT, `catName` TEXT, "
			+ "`userLocalId` INTEGER, `trash` INTEGER DEFAULT 0, `syncState` INTEGER DEFAULT 0, "
			+ "`catId` INTEGER DEFAULT 0, `revision` INTEGER DEFAULT 0, `deep` INTEGER DEFAULT 0, "
			+ "`pCatLocalId` INTEGER DEFAULT 0, `pCatId` INTEGER DEFAULT 0, `isLeaf` INTEGER DEFAULT 1, `projectLocalId` INTEGER DEFAULT 0, "
			+ "`createPriv` INTEGER DEFAULT 1, `readPriv` INTEGER DEFAULT 1, `writePriv` INTEGER DEFAULT 1, "
			+ "`deletePriv` INTEGER DEFAULT 1)",
		"CREATE TABLE `Note` (`noteLocalId` INTEGER PRIMARY KEY AUTOINCREMENT, `noteId` INTEGER DEFAULT 0, "
			+ "`userLocalId` INTEGER, `catLocalId` INTEGER, `projectLocalId` INTEGER DEFAULT 0, `title` TEXT, "
			+ "`content` TEXT DEFAULT '', `shortContent` TEXT DEFAULT '', `contentDigest` TEXT DEFAULT '', "
			+ "`createTime` INTEGER DEFAULT 0, `lastUpdate` INTEGER DEFAULT 0, `trash` INTEGER DEFAULT 0, "
			+ "`syncState` INTEGER DEFAULT 0, `tagSyncState` INTEGER DEFAULT 0, `attSyncState` INTEGER DEFAULT 0, "
			+ "`uploadFlag` INTEGER DEFAULT 0, `revision` INTEGER DEFAULT 0, `creatorUserId` INTEGER DEFAULT 0, "
			+ "`cretorNicke` TEXT DEFAULT '', `comCount` INTEGER DEFAULT 0, `comSyncRevision` INTEGER DEFAULT 0, "
			+ "`comLatestSyncRevision` INTEGER DEFAULT 0, `thumbnailId` INTEGER DEFAULT 0, `attCounts` INTEGER DEFAULT 0, "
			+ "`sharePassword` TEXT, `shareTime` INTEGER DEFAULT 0, `orderPoint` INTEGER DEFAULT 0, "
			+ "`star` INTEGER DEFAULT 0, `copyCount` INTEGER DEFAULT 0, `tagStr` TEXT DEFAULT '')",
		"CREATE TABLE `Tag` (`tagLocalId` INTEGER PRIMARY KEY AUTOINCREMENT, `tagName` TEXT, `userLocalId` INTEGER, "
			+ "`tagId` INTEGER DEFAULT 0, `syncState` INTEGER DEFAULT 0, `trash` INTEGER DEFAULT 0, `revision` INTEGER DEFAULT 0)",
		"CREATE TABLE `NoteTag` (`noteLocalId` INTEGER, `tagLocalId` INTEGER)",
		"CREATE TABLE `Attachment` (`attLocalId` INTEGER PRIMARY KEY AUTOINCREMENT, `noteLocalId` INTEGER, "
			+ "`attId` INTEGER DEFAULT 0, `type` INTEGER DEFAULT 0, `size` INTEGER DEFAULT 0, `digest` TEXT DEFAULT '', "
			+ "`path` TEXT DEFAULT '', `uploadFlag` INTEGER DEFAULT 0, `serverUploadFlag` INTEGER DEFAULT 0, "
			+ "`netdiskFlag` INTEGER DEFAULT 0, `revision` INTEGER DEFAULT 0, `downloadSize` INTEGER DEFAULT 0, "
			+ "`syncState` INTEGER DEFAULT 0, `width` INTEGER DEFAULT 0, `height` INTEGER DEFAULT 0)",
		"CREATE TABLE `Project` (`projectLocalId` INTEGER PRIMARY KEY AUTOINCREMENT, `userLocalId` INTEGER, "
			+ "`projectId` INTEGER, `projectName` TEXT, `noteSyncRevision` INTEGER DEFAULT 0, "
			+ "`catSyncRevision` INTEGER DEFAULT 0, `unreadCount` INTEGER DEFAULT 0, `userStatus` TEXT, "
			+ "`createTime` INTEGER DEFAULT 0, `nikeName` TEXT, `status` TEXT, `memberCount` INTEGER DEFAULT 0, "
			+ "`intro` TEXT, `createPriv` INTEGER DEFAULT 0, `readPriv` INTEGER DEFAULT 0, `writePriv` INTEGER DEFAULT 0, "
			+ "`deletePriv` INTEGER DEFAULT 0, `managePriv` INTEGER DEFAULT 0)",
		"CREATE TABLE `UpdateLog` (`logId` INTEGER PRIMARY KEY, `projectLocalId` INTEGER, `noteId` INTEGER, `updateType` TEXT, "
			+ "`userId` INTEGER, `nick` TEXT, `noteTitle` TEXT, `updateTime` INTEGER)",
		"CREATE TABLE `Comment` (`commentLocalId` INTEGER PRIMARY KEY AUTOINCREMENT, `commentId` INTEGER, `noteLocalId` INTEGER, "
			+ "`userId` INTEGER, `nickName` TEXT, `email` TEXT, `content` TEXT, `postTime` INTEGER DEFAULT 0, `status` INTEGER DEFAULT 0)",
	};

	private static TNDb singleton = null;
	/**
	 * Accumulated change bits; only touched under the class lock, through addChange and isChanges.
	 */
	private static int changes = 0;

	private TNDb() {
		super(TNUtils.getAppContext(), "ZalraVia.db", null, 1);
		// This is the only registration in this class, so it happens once per process, when
		// getInstance first builds the instance.
		TNAction.regRunner(TNActionType.Db_Execute, this, "DbExecute");
	}

	/**
	 * Builds the one instance lazily on first use, taking the class lock only while it is still
	 * null.
	 */
	public static TNDb getInstance() {
		if (singleton == null) {
			synchronized (TNDb.class) {
				if (singleton == null)
					singleton = new TNDb();
			}
		}
		return singleton;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : SCHEMA)
			db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Input 0 is the SQL; inputs 1 to n fill the ? placeholders in order. The statement is routed
	 * on the first six characters of the trimmed SQL, upper-cased. SELECT goes through rawQuery
	 * with every argument turned to text; anything else is compiled and bound by type.
	 */
	public void DbExecute(TNAction aAction) {
		String sql = aAction.inputs.get(0).toString();
		SQLiteDatabase db = getWritableDatabase();
		// For example, " select * from Tag" gives SELECT, and an INSERT OR REPLACE also counts as
		// INSERT.
		String verb = sql.trim().substring(0, 6).toUpperCase();
		if (verb.equals("SELECT")) {
			// rawQuery only takes strings, so numbers become their decimal text; SQLite's column
			// affinity still lets them match INTEGER columns.
			String[] args = new String[aAction.inputs.size() - 1];
			for (int i = 0; i < args.length; i++)
				args[i] = String.valueOf(aAction.inputs.get(i + 1));
			Cursor c = db.rawQuery(sql, args);
			Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
			while (c.moveToNext()) {
				Vector<Object> row = new Vector<Object>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Each value keeps SQLite's storage class: integers become Long, reals Double,
					// blobs byte[], NULL null, and text String. So one column can yield different
					// Java types from row to row.
					switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER: row.add(c.getLong(i)); break;
					case Cursor.FIELD_TYPE_FLOAT: row.add(c.getDouble(i)); break;
					case Cursor.FIELD_TYPE_BLOB: row.add(c.getBlob(i)); break;
					case Cursor.FIELD_TYPE_NULL: row.add(null); break;
					default: row.add(c.getString(i));
					}
				}
				rows.add(row);
			}
			c.close();
			aAction.finished(rows);
			return;
		}
		SQLiteStatement st = db.compileStatement(sql);
		// Bind indices are 1-based and line up with the inputs, whose index 0 is the SQL. Integer
		// types bind as long, Double and Float as double, Boolean as 1 or 0, and anything else by
		// toString.
		for (int i = 1; i < aAction.inputs.size(); i++) {
			Object v = aAction.inputs.get(i);
			if (v == null)
				st.bindNull(i);
			else if (v instanceof Number && !(v instanceof Double || v instanceof Float))
				st.bindLong(i, ((Number) v).longValue());
			else if (v instanceof Number)
				st.bindDouble(i, ((Number) v).doubleValue());
			else if (v instanceof Boolean)
				st.bindLong(i, (Boolean) v ? 1 : 0);
			else
				st.bindString(i, v.toString());
		}
		// INSERT outputs the new rowid as a long, which SQLiteStatement gives as -1 on failure;
		// every other statement outputs the count of rows affected.
		if (verb.equals("INSERT"))
			aAction.finished(st.executeInsert());
		else
			aAction.finished(st.executeUpdateDelete());
		st.close();
	}

	/** The value at aRow, aCol of a Db_Execute query's rows, as text; null when there is none. */
	public static String getData(TNAction aAction, int aRow, int aCol) {
		@SuppressWarnings("unchecked")
		Vector<Vector<Object>> rows = (Vector<Vector<Object>>) aAction.outputs.get(0);
		// Returns null for a row past the end or for an SQL NULL. For example, getData(a, 0, 0) on
		// an empty result is null, and on a Long 5 it is "5".
		if (rows.size() <= aRow || rows.get(aRow).get(aCol) == null)
			return null;
		return rows.get(aRow).get(aCol).toString();
	}

	public static synchronized void addChange(int aFlag) {
		// Bits are only ORed in here, so flags from several writers pile up until they are read.
		changes |= aFlag;
	}

	/** Whether aFlag's table changed since the last call that read it; reading clears it. */
	public static synchronized boolean isChanges(int aFlag) {
		boolean changed = (changes & aFlag) != 0;
		// Clears only the bits asked about; the others stay for their own readers. For example,
		// with changes at 20, isChanges(DB_CATS_CHANGED) returns true and leaves 16.
		changes &= ~aFlag;
		return changed;
	}
}
