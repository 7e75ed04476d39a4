/*
 * Turns the note server's replies about groups into rows of the local Project, Category and
 * UpdateLog tables, or into outputs added to the action. Each handler reads the reply JSON held at
 * output 0. Sync and get replies pass through save(), which finds or creates the Project row,
 * overwrites its fields and then copies the group's privileges down to its folders through
 * setPrivileges(). Handlers that write Project raise DB_PROJECTS_CHANGED, and setPrivileges raises
 * DB_CATS_CHANGED.
 */
package com.zalravia.ZalraVia.Network;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNProject;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replies to the note server's project commands. SocketSend's input 1 is the group's local id
 * (GET_UNREAD_LIST, SET_NOTE_READED).
 */
public class TNSocketProject {

	/**
	 * Output 0 holds the server's reply object; any output a handler adds comes after it, from
	 * index 1 on.
	 */
	private static JSONObject reply(TNAction aAction) {
		return (JSONObject) aAction.outputs.get(0);
	}

	/** The account's groups, each in its Project row (made when new). */
	public static void handle_SYNC_PROJECT(TNAction aAction) {
		JSONArray list = reply(aAction).optJSONArray("PROJECTS");
		// A reply without PROJECTS skips the loop but still raises the change flag below.
		for (int i = 0; list != null && i < list.length(); i++)
			save(list.optJSONObject(i));
		TNDb.addChange(TNDb.DB_PROJECTS_CHANGED);
	}

	public static void handle_GET_PROJECT(TNAction aAction) {
		// Only a result of 0 saves the group; the change flag is raised either way.
		if (TNSocketCat.result(aAction) == 0)
			save(reply(aAction).optJSONObject("PROJECT"));
		TNDb.addChange(TNDb.DB_PROJECTS_CHANGED);
	}

	private static void save(JSONObject p) {
		long user = TNSettings.getInstance().userLocalId;
		// Rows are keyed by account and server id, so the same group seen by two accounts gets two
		// rows; a 0 here is taken as no row yet.
		long local = TNDbUtils.getLong("SELECT `projectLocalId` FROM `Project` WHERE `userLocalId` = ? AND `projectId` = ?", user,
				p.optLong("PROJECT_ID"));
		if (local == 0)
			local = (Long) TNDbUtils.exec("INSERT INTO `Project` (`userLocalId`, `projectId`) VALUES (?, ?)", user, p.optLong("PROJECT_ID"));
		// PRIVS is read by position (0 create, 1 read, 2 write, 3 delete, 4 manage), matching the
		// column order of the UPDATE below.
		JSONArray priv = p.optJSONArray("PRIVS");
		TNDbUtils.exec("UPDATE `Project` SET `projectName` = ?, `intro` = ?, `nikeName` = ?, `memberCount` = ?, `status` = ?, "
				+ "`userStatus` = ?, `unreadCount` = ?, `createTime` = ?, `createPriv` = ?, `readPriv` = ?, `writePriv` = ?, "
				+ "`deletePriv` = ?, `managePriv` = ? WHERE `projectLocalId` = ?", p.optString("NAME"), p.optString("INTRO"),
				p.optString("CREATOR_NICK"), p.optInt("MEMBER_COUNT"), p.optString("STATUS"), p.optString("USER_STATUS"),
				p.optInt("UNREAD"), p.optLong("CREATE_TIME"), priv.optInt(0), priv.optInt(1), priv.optInt(2), priv.optInt(3),
				priv.optInt(4), local);
		// Runs after the UPDATE so the folders copy the values just written.
		setPrivileges(local);
	}

	/** Gives a group's folders the group's privileges. */
	public static void setPrivileges(long aProjectLocalId) {
		// Ids of 0 or below change nothing and raise no flag.
		if (aProjectLocalId <= 0)
			return;
		// String.format fills each %s with a column name, giving four subqueries that each bind
		// the group id, plus a fifth bound id for the WHERE clause. Example: group 12 binds 12
		// five times and every folder of group 12 gets its four privileges; managePriv is not
		// copied.
		String p = "(SELECT `%s` FROM `Project` WHERE `projectLocalId` = ?)";
		TNDbUtils.exec(String.format("UPDATE `Category` SET `createPriv` = " + p + ", `readPriv` = " + p + ", `writePriv` = " + p
				+ ", `deletePriv` = " + p + " WHERE `projectLocalId` = ?", "createPriv", "readPriv", "writePriv", "deletePriv"),
				aProjectLocalId, aProjectLocalId, aProjectLocalId, aProjectLocalId, aProjectLocalId);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
	}

	/** Adds the groups found, an ArrayList of TNProject. */
	public static void handle_FIND_PROJECTS(TNAction aAction) {
		// Found groups are only returned, not stored; the list lands at output 1, after the reply.
		ArrayList<TNProject> found = new ArrayList<TNProject>();
		JSONArray list = reply(aAction).optJSONArray("PROJECTS");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject j = list.optJSONObject(i);
			TNProject p = new TNProject();
			p.projectId = j.optLong("PROJECT_ID");
			p.projectName = j.optString("NAME");
			p.intro = j.optString("INTRO");
			p.nikeName = j.optString("CREATOR_NICK");
			p.memberCount = j.optInt("MEMBER_COUNT");
			p.status = j.optString("STATUS");
			p.userStatus = j.optString("USER_STATUS");
			found.add(p);
		}
		aAction.outputs.add(found);
	}

	/** Adds the result, 0 to 4. */
	public static void handle_JOIN_PROJECT(TNAction aAction) {
		// The result code is appended at output 1.
		aAction.outputs.add(TNSocketCat.result(aAction));
	}

	/** The group's unread logs, kept with the others. */
	public static void handle_GET_UNREAD_LIST(TNAction aAction) {
		JSONArray logs = reply(aAction).optJSONArray("LOGS");
		for (int i = 0; logs != null && i < logs.length(); i++) {
			JSONObject l = logs.optJSONObject(i);
			// Rows are filed under the group local id passed as input 1, not one from the reply;
			// INSERT OR REPLACE overwrites a row that clashes on a unique key instead of failing,
			// so fetching the same logs again raises no error.
			TNDbUtils.exec("INSERT OR REPLACE INTO `UpdateLog` (`logId`, `projectLocalId`, `noteId`, `updateType`, `userId`, `nick`, "
					+ "`noteTitle`, `updateTime`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", l.optLong("LOG_ID"), aAction.inputs.get(1),
					l.optLong("NOTE_ID"), l.optString("TYPE"), l.optLong("USER_ID"), l.optString("NICK"), l.optString("TITLE"),
					l.optLong("TIME"));
		}
	}

	public static void handle_SET_NOTE_READED(TNAction aAction) {
		// The stored unread count becomes the server's UNREAD value rather than a local decrement.
		if (TNSocketCat.result(aAction) == 0)
			TNDbUtils.exec("UPDATE `Project` SET `unreadCount` = ? WHERE `projectLocalId` = ?", reply(aAction).optInt("UNREAD"),
					aAction.inputs.get(1));
		TNDb.addChange(TNDb.DB_PROJECTS_CHANGED);
	}
}
