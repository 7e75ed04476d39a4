/*
 * Answers note, folder and tag queries from the local database and applies folder moves, default
 * changes and deletions, as runners for action types registered in the constructor. Readers build
 * SQL, run it through query() and turn each row into TNCat, TNTag, TNNote or TNNoteBrief objects,
 * with fill() mapping note rows laid out by NOTE_COLS. Writers run updates through the Db_Execute
 * action and then raise DB_* change flags. CatSetDefault marks the User row unsynced, so
 * handle_SYNC_USER leaves the new default alone until it is uploaded.
 */
package com.zalravia.ZalraVia.Service;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCat;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.Data.TNNoteAtt;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.Data.TNTag;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNSettings;

import java.util.Vector;

/**
 * Folders, tags and notes in the local database.
 */
public class TNNoteService {
	private static TNNoteService singleton = null;

	/**
	 * Column order here is the index order fill() reads: 0 to 21 feed every brief, 22 to 27 only
	 * full notes, so adding or moving a column means changing fill() to match.
	 */
	private static final String NOTE_COLS = "`noteLocalId`, `noteId`, `title`, `shortContent`, `contentDigest`, "
			+ "`createTime`, `lastUpdate`, `syncState`, `tagSyncState`, `attSyncState`, `uploadFlag`, `thumbnailId`, "
			+ "`attCounts`, `tagStr`, `creatorUserId`, `cretorNicke`, `comCount`, `sharePassword`, `shareTime`, "
			+ "`orderPoint`, `star`, `copyCount`, `catLocalId`, `projectLocalId`, `content`, `revision`, "
			+ "`comSyncRevision`, `comLatestSyncRevision`";

	/**
	 * Registers this object for eight action types, naming the method that handles each.
	 */
	private TNNoteService() {
		TNAction.regRunner(TNActionType.GetAllCats, this, "GetAllCats");
		TNAction.regRunner(TNActionType.GetAllTags, this, "GetAllTags");
		TNAction.regRunner(TNActionType.GetNote, this, "GetNote");
		TNAction.regRunner(TNActionType.GetNoteBrief, this, "GetNoteBrief");
		TNAction.regRunner(TNActionType.GetNoteList, this, "GetNoteList");
		TNAction.regRunner(TNActionType.CatMoveTo, this, "CatMoveTo");
		TNAction.regRunner(TNActionType.CatSetDefault, this, "CatSetDefault");
		TNAction.regRunner(TNActionType.CatDelete, this, "CatDelete");
	}

	public static TNNoteService getInstance() {
		if (singleton == null) {
			synchronized (TNNoteService.class) {
				if (singleton == null)
					singleton = new TNNoteService();
			}
		}
		return singleton;
	}

	private static Vector<Vector<Object>> query(String aSql, Object... aArgs) {
		return TNDbUtils.query(aSql, aArgs);
	}

	/**
	 * Integer columns must come back as Long or the casts throw; a NULL column becomes 0.
	 */
	private static int toInt(Object aValue) {
		return aValue == null ? 0 : ((Long) aValue).intValue();
	}

	private static long toLong(Object aValue) {
		return aValue == null ? 0 : (Long) aValue;
	}

	/**
	 * Also loads the note's tag ids with one extra query per row.
	 */
	private static void fill(TNNoteBrief b, Vector<Object> r) {
		b.noteLocalId = toLong(r.get(0));
		b.noteId = toLong(r.get(1));
		b.title = (String) r.get(2);
		b.shortContent = (String) r.get(3);
		b.contentDigest = (String) r.get(4);
		b.createTime = toInt(r.get(5));
		b.lastUpdate = toInt(r.get(6));
		b.syncState = toInt(r.get(7));
		b.tagSyncState = toInt(r.get(8));
		b.attSyncState = toInt(r.get(9));
		b.uploadFlag = toInt(r.get(10));
		b.thumbnailId = toLong(r.get(11));
		b.attCounts = toInt(r.get(12));
		b.tagStr = (String) r.get(13);
		b.creatorUserId = toLong(r.get(14));
		b.cretorNicke = (String) r.get(15);
		b.comCount = toInt(r.get(16));
		b.sharePassword = (String) r.get(17);
		b.shareTime = toLong(r.get(18));
		b.orderPoint = toLong(r.get(19));
		b.star = toInt(r.get(20));
		b.copyCount = toInt(r.get(21));
		b.tags = new Vector<Long>();
		for (Vector<Object> t : query("SELECT `tagLocalId` FROM `NoteTag` WHERE `noteLocalId` = ?", b.noteLocalId))
			b.tags.add((Long) t.get(0));
		// Indices 22 and above are read only for a TNNote; GetNoteList passes plain briefs, which
		// skip those columns.
		if (b instanceof TNNote) {
			TNNote n = (TNNote) b;
			n.catLocalId = toLong(r.get(22));
			n.projectLocalId = toLong(r.get(23));
			n.content = (String) r.get(24);
			n.revision = toLong(r.get(25));
			n.comSyncRevision = toLong(r.get(26));
			n.comLatestSyncRevision = toLong(r.get(27));
		}
	}

	/** outputs: the folders, the count of notes, the count of notes in the recycler. */
	public void GetAllCats(TNAction aAction) {
		Object user = aAction.inputs.get(0), project = aAction.inputs.get(1);
		// An order input of 2 sorts folders by name; any other value sorts by local id.
		String order = Integer.valueOf(aAction.inputs.get(2).toString()) == 2 ? "c.`catName`" : "c.`catLocalId`";
		Vector<TNCat> cats = new Vector<TNCat>();
		// The three subqueries count each folder's untrashed child folders, its untrashed notes,
		// and its notes with syncState above 0, trashed ones included.
		for (Vector<Object> r : query("SELECT c.`catLocalId`, c.`catId`, c.`catName`, c.`pCatLocalId`, c.`projectLocalId`, "
				+ "c.`createPriv`, c.`readPriv`, c.`writePriv`, c.`deletePriv`, "
				+ "(SELECT COUNT(*) FROM `Category` s WHERE s.`pCatLocalId` = c.`catLocalId` AND s.`trash` = 0), "
				+ "(SELECT COUNT(*) FROM `Note` n WHERE n.`catLocalId` = c.`catLocalId` AND n.`trash` = 0), "
				+ "(SELECT COUNT(*) FROM `Note` n WHERE n.`catLocalId` = c.`catLocalId` AND n.`syncState` > 0) "
				+ "FROM `Category` c WHERE c.`userLocalId` = ? AND c.`projectLocalId` = ? AND c.`trash` = 0 ORDER BY " + order,
				user, project)) {
			TNCat cat = new TNCat();
			cat.catLocalId = toLong(r.get(0));
			cat.catId = toLong(r.get(1));
			cat.catName = (String) r.get(2);
			cat.pCatLocalId = toLong(r.get(3));
			cat.projectLocalId = toLong(r.get(4));
			cat.createPriv = toInt(r.get(5));
			cat.readPriv = toInt(r.get(6));
			cat.writePriv = toInt(r.get(7));
			cat.deletePriv = toInt(r.get(8));
			cat.childCatCount = toInt(r.get(9));
			cat.totalNoteCount = toInt(r.get(10));
			cat.unsyncCounts = toInt(r.get(11));
			cats.add(cat);
		}
		// The same count, run with trash 0 and then 1, gives the second and third outputs.
		String count = "SELECT COUNT(*) FROM `Note` WHERE `userLocalId` = ? AND `projectLocalId` = ? AND `trash` = ?";
		aAction.finished(cats, toInt(query(count, user, project, 0).get(0).get(0)), toInt(query(count, user, project, 1).get(0).get(0)));
	}

	public void GetAllTags(TNAction aAction) {
		Vector<TNTag> tags = new Vector<TNTag>();
		// Only untrashed tags of the account in input 0, sorted by name.
		for (Vector<Object> r : query("SELECT `tagLocalId`, `tagName` FROM `Tag` WHERE `userLocalId` = ? AND `trash` = 0 ORDER BY `tagName`",
				aAction.inputs.get(0))) {
			TNTag tag = new TNTag();
			tag.tagLocalId = (Long) r.get(0);
			tag.tagName = (String) r.get(1);
			tags.add(tag);
		}
		aAction.finished(tags);
	}

	/** outputs the note of the local id, with its attachments, or null. */
	public void GetNote(TNAction aAction) {
		Vector<Vector<Object>> rows = query("SELECT " + NOTE_COLS + " FROM `Note` WHERE `noteLocalId` = ?", aAction.inputs.get(0));
		if (rows.isEmpty()) {
			// The cast passes a single null output instead of a null varargs array.
			aAction.finished((Object) null);
			return;
		}
		TNNote note = new TNNote();
		fill(note, rows.get(0));
		for (Vector<Object> r : query("SELECT `attLocalId`, `path`, `type`, `uploadFlag` FROM `Attachment` WHERE `noteLocalId` = ?", note.noteLocalId)) {
			TNNoteAtt att = new TNNoteAtt();
			att.attLocalId = (Long) r.get(0);
			att.path = (String) r.get(1);
			att.type = toInt(r.get(2));
			att.uploadFlag = toInt(r.get(3));
			note.atts.add(att);
		}
		aAction.finished(note);
	}

	/** Fills the brief given as input 1 from the note of input 0. */
	public void GetNoteBrief(TNAction aAction) {
		// Input 1 is filled in place when given; with no matching note the brief goes back
		// unchanged, or empty when it was created here.
		TNNoteBrief brief = aAction.inputs.size() > 1 ? (TNNoteBrief) aAction.inputs.get(1) : new TNNoteBrief();
		Vector<Vector<Object>> rows = query("SELECT " + NOTE_COLS + " FROM `Note` WHERE `noteLocalId` = ?", aAction.inputs.get(0));
		if (!rows.isEmpty())
			fill(brief, rows.get(0));
		aAction.finished(brief);
	}

	/**
	 * inputs: user, list type (1 all, 2 a folder, 3 the recycler, 4 a tag, 5 a search; public notes
	 * by order point: 7 mine, 8 the others', 9 of the user given in place of the group), the folder,
	 * tag or text, the order (0 last update, 1 creation, 2 title), the group. outputs: the count,
	 * the briefs, the smallest order point.
	 */
	public void GetNoteList(TNAction aAction) {
		Object user = aAction.inputs.get(0), detail = aAction.inputs.get(2), project = aAction.inputs.get(4);
		// The list type must be an Integer object, while the order is parsed from the text of
		// input 3.
		int listType = (Integer) aAction.inputs.get(1);
		int order = Integer.valueOf(aAction.inputs.get(3).toString());
		String sql = "SELECT " + NOTE_COLS + " FROM `Note` WHERE ";
		Object[] args;
		switch (listType) {
		case 2:
			sql += "`catLocalId` = ? AND `trash` = 0";
			args = new Object[] { detail };
			break;
		case 3:
			sql += "`userLocalId` = ? AND `projectLocalId` = ? AND `trash` = 1";
			args = new Object[] { user, project };
			break;
		case 4:
			sql += "`trash` = 0 AND `noteLocalId` IN (SELECT `noteLocalId` FROM `NoteTag` WHERE `tagLocalId` = ?)";
			args = new Object[] { detail };
			break;
		case 5:
			sql += "`userLocalId` = ? AND `projectLocalId` = ? AND `trash` = 0 AND (`title` LIKE ? OR `content` LIKE ?)";
			args = new Object[] { user, project, "%" + detail + "%", "%" + detail + "%" };
			break;
		case 7:
		case 9:
			sql += "`shareTime` > 0 AND `trash` = 0 AND `creatorUserId` = ?";
			// Type 7 matches the signed-in user's server id, and type 9 takes the creator id from
			// input 4, the group slot; types 7 to 9 do not use the user input.
			args = new Object[] { listType == 7 ? TNSettings.getInstance().userId : project };
			break;
		case 8:
			sql += "`shareTime` > 0 AND `trash` = 0 AND `creatorUserId` != ?";
			args = new Object[] { TNSettings.getInstance().userId };
			break;
		default:
			// Type 1 and any type not listed, 6 included, give the group's untrashed notes.
			sql += "`userLocalId` = ? AND `projectLocalId` = ? AND `trash` = 0";
			args = new Object[] { user, project };
		}
		// Public lists (types above 6) always sort by order point, highest first, ignoring the
		// order input; the others use it, with any value besides 1 and 2 meaning last update.
		sql += listType > 6 ? " ORDER BY `orderPoint` DESC" : order == 2 ? " ORDER BY `title`" : order == 1 ? " ORDER BY `createTime` DESC" : " ORDER BY `lastUpdate` DESC";
		Vector<TNNoteBrief> notes = new Vector<TNNoteBrief>();
		long minOrderPoint = 0;
		for (Vector<Object> r : query(sql, args)) {
			TNNoteBrief b = new TNNoteBrief();
			fill(b, r);
			notes.add(b);
			// The first row's point is taken even if 0, and a 0 is replaced by the next row; after
			// that only smaller positive points win. Example: points 50, 30, 0 give 50, then 30,
			// and 0 is skipped, so 30 is output.
			if (minOrderPoint == 0 || (b.orderPoint > 0 && b.orderPoint < minOrderPoint))
				minOrderPoint = b.orderPoint;
		}
		aAction.finished(notes.size(), notes, minOrderPoint);
	}

	public void CatMoveTo(TNAction aAction) {
		// Input 0 is the folder and input 1 its new parent; MARK_CHANGED's assignment is added to
		// the SET list.
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Category` SET `pCatLocalId` = ?, " + TNDbUtils.MARK_CHANGED
				+ " WHERE `catLocalId` = ?", aAction.inputs.get(1), aAction.inputs.get(0));
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
	}

	public void CatSetDefault(TNAction aAction) {
		// syncState 1 keeps handle_SYNC_USER, which updates only rows at syncState 0, from
		// overwriting the new default before it goes up.
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `User` SET `defaultCatLocalId` = ?, `syncState` = 1 WHERE `userLocalId` = ?",
				aAction.inputs.get(1), aAction.inputs.get(0));
		TNDb.addChange(TNDb.DB_USER_CHANGED);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
	}

	/**
	 * Puts the folder, its folders and their notes in the recycler. The default folder refuses;
	 * in a group, so does a folder without delete privilege, with its id.
	 */
	public void CatDelete(TNAction aAction) {
		long defaultCat = TNDbUtils.getDefaultCatId();
		Vector<Long> ids = new Vector<Long>();
		ids.add((Long) aAction.inputs.get(0));
		// Walks the folder tree breadth first, growing ids while it is read. Each query returns
		// the folder itself plus its untrashed children, and the folder's own row is not added
		// again. Example: deleting 5, with children 7 and 8 and with 9 under 7, gives ids 5, 7, 8,
		// 9.
		for (int i = 0; i < ids.size(); i++) {
			for (Vector<Object> r : query("SELECT `catLocalId`, `deletePriv` FROM `Category` WHERE `catLocalId` = ? OR (`pCatLocalId` = ? AND `trash` = 0)",
					ids.get(i), ids.get(i))) {
				long id = (Long) r.get(0);
				// Every check runs before any update, so a refusal anywhere in the tree leaves all
				// folders and notes untouched.
				if (id == defaultCat) {
					aAction.failed(TNErrorCode.Cat_DeleteDefault);
					return;
				}
				// Outside a group privileges are not checked; inside one, deletePriv must be
				// exactly 1.
				if (TNSettings.getInstance().isInProject() && toInt(r.get(1)) != 1) {
					aAction.failed(TNErrorCode.Cat_DeleteNoPriv, id);
					return;
				}
				if (id != ids.get(i))
					ids.add(id);
			}
		}
		for (long id : ids) {
			TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Category` SET `trash` = 1, " + TNDbUtils.MARK_CHANGED + " WHERE `catLocalId` = ?", id);
			// Only notes not already in the recycler are moved and marked with MARK_MOVED.
			TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Note` SET `trash` = 1, " + TNDbUtils.MARK_MOVED + " WHERE `catLocalId` = ? AND `trash` = 0", id);
		}
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
	}
}
