package com.zalravia.ZalraVia.Service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNComment;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.Network.TNSocketAtt;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public notes and comments through the note server. A public note of another user is kept in
 * the Note table as a row of no local user (userLocalId 0) in no folder (catLocalId -1); a note
 * of the device's own has its share fields set in place. Comments are kept in the Comment table.
 */
public class TNShareService {
	private static TNShareService singleton = null;

	private TNShareService() {
		TNAction.regRunner(TNActionType.ShareNote, this, "ShareNote");
		TNAction.regRunner(TNActionType.NetGetShareNotes, this, "NetGetShareNotes");
		TNAction.regRunner(TNActionType.GetShareNoteBrief, this, "GetShareNoteBrief");
		TNAction.regRunner(TNActionType.GetShareNoteThumbnail, this, "GetShareNoteThumbnail");
		TNAction.regRunner(TNActionType.GetCommentList, this, "GetCommentList");
		TNAction.regRunner(TNActionType.SyncComment, this, "SyncComment");
		TNAction.regRunner(TNActionType.SyncAddComment, this, "SyncAddComment");
		TNAction.regRunner(TNActionType.DeleteComment, this, "DeleteComment");
	}

	public static TNShareService getInstance() {
		if (singleton == null) {
			synchronized (TNShareService.class) {
				if (singleton == null)
					singleton = new TNShareService();
			}
		}
		return singleton;
	}

	/** Sends the command of the name, value pairs aCmd; returns the reply. */
	private static JSONObject send(TNAction aAction, Object... aCmd) {
		aAction.runChildAction(TNActionType.SocketSend, TNUtils.makeJSON(aCmd));
		return (JSONObject) aAction.childAction.outputs.get(0);
	}

	/** inputs: the note's local id, the MD5 of its password or "" for none. */
	public void ShareNote(TNAction aAction) {
		long noteId = TNDbUtils.getLong("SELECT `noteId` FROM `Note` WHERE `noteLocalId` = ?", aAction.inputs.get(0));
		JSONObject r = send(aAction, "CMD", "SHARE_NOTE", "NOTE_ID", noteId, "PASSWORD", aAction.inputs.get(1));
		if (r.optInt("RESULT", -1) != 0) {
			aAction.failed(TNErrorCode.Net_UnknownError, r);
			return;
		}
		TNDbUtils.exec("UPDATE `Note` SET `shareTime` = ?, `sharePassword` = ?, `orderPoint` = ? WHERE `noteId` = ?",
				r.optLong("SHARE_TIME"), aAction.inputs.get(1), r.optLong("ORDER_POINT"), noteId);
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
	}

	/**
	 * inputs: how many, the order point to go on below (0 the top), the length of the short
	 * contents, the user (0 everyone). Keeps the public notes fetched; outputs how many came.
	 */
	public void NetGetShareNotes(TNAction aAction) {
		JSONObject r = send(aAction, "CMD", "GET_SHARE_NOTES", "COUNT", aAction.inputs.get(0), "ORDER_POINT", aAction.inputs.get(1),
				"LENGTH", aAction.inputs.get(2), "USER_ID", aAction.inputs.get(3));
		JSONArray notes = r.optJSONArray("NOTES");
		if (notes == null) {
			aAction.failed(TNErrorCode.Net_UnknownError, r);
			return;
		}
		for (int i = 0; i < notes.length(); i++) {
			JSONObject n = notes.optJSONObject(i);
			long noteId = n.optLong("NOTE_ID");
			if (TNDbUtils.getLong("SELECT COUNT(*) FROM `Note` WHERE `noteId` = ?", noteId) == 0)
				TNDbUtils.exec("INSERT INTO `Note` (`noteId`, `userLocalId`, `catLocalId`, `createTime`) VALUES (?, 0, -1, ?)",
						noteId, n.optLong("CREATE_TIME"));
			TNDbUtils.exec("UPDATE `Note` SET `creatorUserId` = ?, `cretorNicke` = ?, `shareTime` = ?, `sharePassword` = ?, "
					+ "`orderPoint` = ?, `comCount` = ?, `copyCount` = ?, `star` = ? WHERE `noteId` = ?", n.optLong("CREATOR"),
					n.optString("CREATOR_NICK"), n.optLong("SHARE_TIME"), n.optString("SHARE_PASSWORD"), n.optLong("ORDER_POINT"),
					n.optInt("COM_COUNT"), n.optInt("COPY_COUNT"), n.optInt("STAR"), noteId);
			TNDbUtils.exec("UPDATE `Note` SET `title` = ?, `shortContent` = ?, `lastUpdate` = ?, `thumbnailId` = ?, `attCounts` = ?, "
					+ "`contentDigest` = CASE `contentDigest` WHEN ? THEN `contentDigest` ELSE '' END WHERE `noteId` = ? AND `userLocalId` = 0",
					n.optString("TITLE"), n.optString("SHORT_CONTENT"), n.optLong("UPDATE_TIME"), n.optLong("THUMBNAIL_ID"),
					n.optInt("ATT_COUNT"), n.optString("DIGEST"), noteId);
		}
		TNDb.addChange(TNDb.DB_NOTES_CHANGED);
		aAction.finished(notes.length());
	}

	/** Fills the brief given as input 1 from the note of input 0. */
	public void GetShareNoteBrief(TNAction aAction) {
		aAction.runChildAction(TNActionType.GetNoteBrief, aAction.inputs.get(0), aAction.inputs.get(1));
		aAction.finished(aAction.childAction.outputs.get(0));
	}

	/**
	 * inputs: the note's hashed id, the attachment id of its thumbnail, width, height. Outputs the
	 * path of the thumbnail saved, "" when there is none.
	 */
	public void GetShareNoteThumbnail(TNAction aAction) {
		JSONObject r = send(aAction, "CMD", "GET_NOTE_THUMBNAIL", "ATT_ID", aAction.inputs.get(1));
		byte[] data = (byte[]) r.opt("DATA");
		Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			aAction.finished("");
			return;
		}
		TNAction saved = new TNAction(aAction.type);
		saved.outputs.add(Bitmap.createScaledBitmap(bitmap, (Integer) aAction.inputs.get(2), (Integer) aAction.inputs.get(3), true));
		saved.outputs.add(Long.valueOf(aAction.inputs.get(0).toString()));
		TNSocketAtt.handle_GET_NOTE_THUMBNAIL(saved);
		aAction.finished(saved.outputs.get(2));
	}

	/** outputs: the count and the comments of the note of the local id, oldest first. */
	public void GetCommentList(TNAction aAction) {
		Vector<TNComment> comments = new Vector<TNComment>();
		for (Vector<Object> r : TNDbUtils.query("SELECT `commentLocalId`, `userId`, `nickName`, `email`, `content`, `postTime`, `status` "
				+ "FROM `Comment` WHERE `noteLocalId` = ? ORDER BY `postTime`, `commentLocalId`", aAction.inputs.get(0))) {
			TNComment c = new TNComment();
			c.commentLocalId = (Long) r.get(0);
			c.userId = (Long) r.get(1);
			c.nickName = (String) r.get(2);
			c.email = (String) r.get(3);
			c.content = (String) r.get(4);
			c.postTime = (Long) r.get(5);
			c.status = ((Long) r.get(6)).intValue();
			comments.add(c);
		}
		aAction.finished(comments.size(), comments);
	}

	/**
	 * inputs: the comment revision to go on from, how many, the note's id and local id. Outputs 0
	 * when comments came, 1 when there were none new, 2 when the note may not be read.
	 */
	public void SyncComment(TNAction aAction) {
		aAction.runChildAction(TNActionType.SocketSend, TNUtils.makeJSON("CMD", "SYNC_COMMENT", "NOTE_ID", aAction.inputs.get(2),
				"REVISION", aAction.inputs.get(0), "COUNT", aAction.inputs.get(1)), aAction.inputs.get(3));
		JSONObject r = (JSONObject) aAction.childAction.outputs.get(0);
		if (r.optInt("RESULT", -1) == 2)
			aAction.finished(2);
		else if (r.optInt("RESULT", -1) == 0)
			aAction.finished(r.optJSONArray("COMMENTS").length() > 0 ? 0 : 1);
		else
			aAction.failed(TNErrorCode.Net_UnknownError, r);
	}

	/**
	 * inputs: the note's id, the text, the note's local id and revision, the writer's user id,
	 * nickname and email. Outputs 0 posted, 1 not allowed, 2 the note may not be read.
	 */
	public void SyncAddComment(TNAction aAction) {
		aAction.runChildAction(TNActionType.SocketSend, TNUtils.makeJSON("CMD", "ADD_COMMENT", "NOTE_ID", aAction.inputs.get(0),
				"CONTENT", aAction.inputs.get(1), "REVISION", aAction.inputs.get(3)), aAction.inputs.get(2), aAction.inputs.get(4),
				aAction.inputs.get(5), aAction.inputs.get(6));
		int result = ((JSONObject) aAction.childAction.outputs.get(0)).optInt("RESULT", -1);
		if (result >= 0 && result <= 2)
			aAction.finished(result);
		else
			aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs.get(0));
	}

	/** input: the comment's local id. Outputs 0 deleted, 1 not allowed, 2 no such comment. */
	public void DeleteComment(TNAction aAction) {
		JSONObject r = send(aAction, "CMD", "DELETE_COMMENT", "COMMENT_ID",
				TNDbUtils.getLong("SELECT `commentId` FROM `Comment` WHERE `commentLocalId` = ?", aAction.inputs.get(0)));
		int result = r.optInt("RESULT", -1);
		if (result == 0) {
			TNDbUtils.exec("UPDATE `Comment` SET `status` = 1 WHERE `commentLocalId` = ?", aAction.inputs.get(0));
			TNDb.addChange(TNDb.DB_COMMENT_CHANGED);
		}
		aAction.finished(result);
	}
}
