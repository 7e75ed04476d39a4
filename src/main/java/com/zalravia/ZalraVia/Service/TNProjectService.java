package com.zalravia.ZalraVia.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Activity.TNProjectsAct;
import com.zalravia.ZalraVia.Data.TNUpdateLog;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Groups: the account's groups, joining one, a group's update logs and join requests, and the
 * reminder that reopens the groups list.
 */
public class TNProjectService {
	private static TNProjectService singleton = null;
	private static final long DAY = 24 * 3600 * 1000L;

	private TNProjectService() {
		for (String r : new String[] { "SyncProject", "SynchronizeProjectsAll", "JoinProject", "GetUnreadList", "GetUpdateLogs",
				"SetNoteReaded", "ApproveUser", "SetRemindTime" })
			TNAction.regRunner(TNActionType.valueOf(r), this, r);
	}

	public static TNProjectService getInstance() {
		if (singleton == null) {
			synchronized (TNProjectService.class) {
				if (singleton == null)
					singleton = new TNProjectService();
			}
		}
		return singleton;
	}

	private static long projectId(Object aProjectLocalId) {
		return TNDbUtils.getLong("SELECT `projectId` FROM `Project` WHERE `projectLocalId` = ?", aProjectLocalId);
	}

	/** Sends the command of the name, value pairs aCmd, with input 1 (a group's local id) for its reply's handler. */
	private static JSONObject send(TNAction aAction, Object... aCmd) {
		aAction.runChildAction(TNActionType.SocketSend, TNUtils.makeJSON(aCmd), aAction.inputs.size() > 1 ? aAction.inputs.get(1) : 0);
		return (JSONObject) aAction.childAction.outputs.get(0);
	}

	/** The account's groups, with their privileges, unread counts and creators. */
	public void SyncProject(TNAction aAction) {
		if (send(aAction, "CMD", "SYNC_PROJECT").optInt("RESULT", -1) != 0)
			aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
	}

	/** The account's groups, then each group's folders and notes. */
	public void SynchronizeProjectsAll(TNAction aAction) {
		aAction.runChildAction(TNActionType.SyncProject);
		for (Vector<Object> r : TNDbUtils.query("SELECT `projectLocalId` FROM `Project` WHERE `userLocalId` = ? AND `userStatus` IN "
				+ "('creator', 'active')", TNSettings.getInstance().userLocalId))
			aAction.runChildAction(TNActionType.Synchronize, r.get(0), r.get(0));
	}

	/** Asks to join group input 0 with message input 1; outputs the result, 0 to 4 (0: joined, the group is stored). */
	public void JoinProject(TNAction aAction) {
		send(aAction, "CMD", "JOIN_PROJECT", "PROJECT_ID", aAction.inputs.get(0), "MESSAGE", aAction.inputs.get(1));
		int result = (Integer) aAction.childAction.outputs.get(1);
		if (result == 0)
			send(aAction, "CMD", "GET_PROJECT", "PROJECT_ID", aAction.inputs.get(0));
		aAction.finished(result);
	}

	/** The unread logs of group input 1, then the group's sync, so that their notes are there to open. */
	public void GetUnreadList(TNAction aAction) {
		send(aAction, "CMD", "GET_UNREAD_LIST", "PROJECT_ID", projectId(aAction.inputs.get(1)));
		aAction.runChildAction(TNActionType.Synchronize, aAction.inputs.toArray());
	}

	/**
	 * The logs of group input 0, newest first: a Vector of TNUpdateLog whose noteLocalId is 0 for a
	 * join request and -1 for a note not on the device.
	 */
	public void GetUpdateLogs(TNAction aAction) {
		Vector<TNUpdateLog> logs = new Vector<TNUpdateLog>();
		for (Vector<Object> r : TNDbUtils.query("SELECT CASE `updateType` WHEN 'join' THEN 0 ELSE COALESCE((SELECT n.`noteLocalId` "
				+ "FROM `Note` n WHERE n.`noteId` = l.`noteId` AND n.`projectLocalId` = l.`projectLocalId`), -1) END, `updateType`, "
				+ "`nick`, `noteTitle`, `updateTime`, `userId` FROM `UpdateLog` l WHERE `projectLocalId` = ? ORDER BY `logId` DESC",
				aAction.inputs.get(0))) {
			TNUpdateLog log = new TNUpdateLog();
			log.noteLocalId = (Long) r.get(0);
			log.updateType = (String) r.get(1);
			log.nick = (String) r.get(2);
			log.noteTitle = (String) r.get(3);
			log.updateTime = (Long) r.get(4);
			log.userId = (Long) r.get(5);
			logs.add(log);
		}
		aAction.finished(logs);
	}

	/** Marks the logs of note input 0 (-1: all) of group input 1 read. */
	public void SetNoteReaded(TNAction aAction) {
		long note = Long.valueOf(aAction.inputs.get(0).toString());
		send(aAction, "CMD", "SET_NOTE_READED", "PROJECT_ID", projectId(aAction.inputs.get(1)), "NOTE_ID",
				note == -1 ? -1 : TNDbUtils.getLong("SELECT `noteId` FROM `Note` WHERE `noteLocalId` = ?", note));
	}

	/**
	 * Lets the asker of join request input 0 into group input 1 (input 2 "active") or not ("deny");
	 * outputs 0, or 1 and the asker's status when that was decided already.
	 */
	public void ApproveUser(TNAction aAction) {
		JSONObject r = send(aAction, "CMD", "APPROVE_USER", "PROJECT_ID", aAction.inputs.get(1), "USER_ID",
				((TNUpdateLog) aAction.inputs.get(0)).userId, "STATUS", aAction.inputs.get(2));
		int result = r.optInt("RESULT", -1);
		if (result != 0 && result != 1) {
			aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
			return;
		}
		TNDbUtils.exec("UPDATE `Project` SET `unreadCount` = ? WHERE `projectId` = ? AND `userLocalId` = ?", r.optInt("UNREAD"),
				aAction.inputs.get(1), TNSettings.getInstance().userLocalId);
		TNDb.addChange(TNDb.DB_PROJECTS_CHANGED);
		if (result == 1)
			aAction.finished(result, r.optString("STATUS"));
		else
			aAction.finished(result);
	}

	/**
	 * Sets the next reminder a day after time input 0 (ms), or as many whole days on as make it
	 * later than now; it opens TNProjectsAct with Type MsgRemaind and that RemindTime. Outputs the time.
	 */
	public void SetRemindTime(TNAction aAction) {
		long next = (Long) aAction.inputs.get(0) + DAY, now = System.currentTimeMillis();
		if (next <= now)
			next += ((now - next) / DAY + 1) * DAY;
		Context c = TNUtils.getAppContext();
		Intent i = new Intent(c, TNProjectsAct.class).putExtra("Type", "MsgRemaind").putExtra("RemindTime", next)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, next,
				PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		aAction.finished(next);
	}
}
