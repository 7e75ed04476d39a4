/*
 * Serves account data through TNAction: the private constructor registers ReportError,
 * GetUserData, GetProjects and GetBindingList as the runners for the action types of those names,
 * all on one shared instance. Each runner takes its inputs from aAction.inputs. GetUserData and
 * GetProjects read local tables through a Db_Execute child action, GetBindingList asks the note
 * server through SocketSend, and each of the three ends its action with finished, or, for
 * GetBindingList, with failed. The static createUser is called directly rather than as an action;
 * it writes the User row and its first Category, links them, and flags both kinds of data as
 * changed.
 */
package com.zalravia.ZalraVia.Service;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNProject;
import com.zalravia.ZalraVia.Data.TNUser;
import com.zalravia.ZalraVia.Data.TNBinding;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/**
 * The account on the device: its User row and default folder, its bound partner accounts, and the
 * error report.
 */
public class TNUserService {
	/**
	 * Log tag for the error lines that ReportError writes.
	 */
	private static final String TAG = "TNUserService";
	/**
	 * Null until the first getInstance call builds the instance.
	 */
	private static TNUserService singleton = null;

	/**
	 * Private, so this class registers these four runners only when getInstance first builds the
	 * instance; TNApplication.onCreate makes that call at start-up.
	 */
	private TNUserService() {
		TNAction.regRunner(TNActionType.ReportError, this, "ReportError");
		TNAction.regRunner(TNActionType.GetUserData, this, "GetUserData");
		TNAction.regRunner(TNActionType.GetProjects, this, "GetProjects");
		TNAction.regRunner(TNActionType.GetBindingList, this, "GetBindingList");
	}

	public static TNUserService getInstance() {
		// Double-checked: once the instance exists, the outer test skips the lock, and the inner
		// test stops two threads that both saw null from each building an instance and registering
		// its runners.
		if (singleton == null) {
			synchronized (TNUserService.class) {
				if (singleton == null)
					singleton = new TNUserService();
			}
		}
		return singleton;
	}

	/**
	 * Writes inputs[0] to the log at error level under TAG; nothing else happens here.
	 */
	public void ReportError(TNAction aAction) {
		Log.e(TAG, "ReportError: " + aAction.inputs.get(0));
	}

	public void GetUserData(TNAction aAction) {
		// Input 0 is the userLocalId. Row 0 is read by column index, so the order of the six
		// selected columns must match the indices 0 to 5 below.
		TNAction a = TNAction.runAction(TNActionType.Db_Execute, "SELECT `userLocalId`, `userId`, `username`, `nickname`, "
				+ "`userEmail`, `defaultCatLocalId` FROM `User` WHERE `userLocalId` = ?", aAction.inputs.get(0));
		TNUser user = new TNUser();
		// getData returns each cell as a String, so the three id columns are parsed with
		// Long.valueOf.
		user.userLocalId = Long.valueOf(TNDb.getData(a, 0, 0));
		user.userId = Long.valueOf(TNDb.getData(a, 0, 1));
		user.username = TNDb.getData(a, 0, 2);
		user.nickname = TNDb.getData(a, 0, 3);
		user.userEmail = TNDb.getData(a, 0, 4);
		user.defaultCatLocalId = Long.valueOf(TNDb.getData(a, 0, 5));
		aAction.finished(user);
	}

	/** The user's groups. */
	@SuppressWarnings("unchecked")
	public void GetProjects(TNAction aAction) {
		// Input 0 is the userLocalId; with no Project rows the action finishes with an empty
		// Vector.
		Vector<TNProject> projects = new Vector<TNProject>();
		// Db_Execute's first output is the result set as a Vector of rows, each row a Vector of
		// column values in SELECT order; the cast is unchecked, hence the annotation. Ordering by
		// projectLocalId gives a fixed order, oldest local row first.
		for (Vector<Object> r : (Vector<Vector<Object>>) TNAction.runAction(TNActionType.Db_Execute, "SELECT `projectLocalId`, "
				+ "`projectId`, `projectName`, `unreadCount`, `userStatus`, `nikeName`, `status`, `memberCount`, `intro`, "
				+ "`createPriv`, `readPriv`, `writePriv`, `deletePriv`, `managePriv`, `noteSyncRevision`, `catSyncRevision` "
				+ "FROM `Project` WHERE `userLocalId` = ? ORDER BY `projectLocalId`", aAction.inputs.get(0)).outputs.get(0)) {
			TNProject p = new TNProject();
			p.projectLocalId = (Long) r.get(0);
			p.projectId = (Long) r.get(1);
			p.projectName = (String) r.get(2);
			// Integer columns arrive as Long; intValue narrows them for the int fields, while the
			// two ids and the two sync revisions stay Long.
			p.unreadCount = ((Long) r.get(3)).intValue();
			p.userStatus = (String) r.get(4);
			p.nikeName = (String) r.get(5);
			p.status = (String) r.get(6);
			p.memberCount = ((Long) r.get(7)).intValue();
			p.intro = (String) r.get(8);
			p.createPriv = ((Long) r.get(9)).intValue();
			p.readPriv = ((Long) r.get(10)).intValue();
			p.writePriv = ((Long) r.get(11)).intValue();
			p.deletePriv = ((Long) r.get(12)).intValue();
			p.managePriv = ((Long) r.get(13)).intValue();
			p.noteSyncRevision = (Long) r.get(14);
			p.catSyncRevision = (Long) r.get(15);
			projects.add(p);
		}
		aAction.finished(projects);
	}

	/** The account's bound partner accounts, from the note server: a Vector of TNBinding. */
	public void GetBindingList(TNAction aAction) {
		// Sends {"CMD":"GET_BINDING_LIST"} and waits; the server's JSON reply is the child
		// action's first output.
		aAction.runChildAction(TNActionType.SocketSend, TNUtils.makeJSON("CMD", "GET_BINDING_LIST"));
		JSONArray list = ((JSONObject) aAction.childAction.outputs.get(0)).optJSONArray("BINDINGS");
		// A reply without a BINDINGS array fails this action with Net_UnknownError, passing on the
		// child's outputs as its details.
		if (list == null) {
			aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
			return;
		}
		Vector<TNBinding> bindings = new Vector<TNBinding>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject j = list.optJSONObject(i);
			TNBinding b = new TNBinding();
			b.bType = j.optInt("USER_TYPE");
			b.uniqueId = j.optString("UNIQUE_ID");
			b.showName = j.optString("SHOW_NAME");
			b.accessToken = j.optString("ACCESS_TOKEN");
			// Every entry in the server's list is a current binding, so each one is marked bound.
			b.binding = true;
			bindings.add(b);
		}
		aAction.finished(bindings);
	}

	/**
	 * Adds the User row of a server account, with its default folder; returns its local id.
	 */
	public static long createUser(String aUsername, String aEmail, String aPassword, long aUserId, long aDefaultCatId) {
		// Each INSERT returns the new row's local id as its first output. The nickname starts out
		// equal to the username.
		long userLocalId = (Long) TNAction.runAction(TNActionType.Db_Execute,
				"INSERT INTO `User` (`userId`, `username`, `nickname`, `userEmail`) VALUES (?, ?, ?, ?)",
				aUserId, aUsername, aUsername, aEmail).outputs.get(0);
		// The folder row needs userLocalId, so it can only be written after the User row exists;
		// it gets the server's id aDefaultCatId.
		long catLocalId = (Long) TNAction.runAction(TNActionType.Db_Execute,
				"INSERT INTO `Category` (`catName`, `userLocalId`, `catId`) VALUES (?, ?, ?)",
				"便签", userLocalId, aDefaultCatId).outputs.get(0);
		// The User row can point at its default folder only now that the folder's local id is
		// known, which is why this UPDATE comes third.
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `User` SET `defaultCatLocalId` = ? WHERE `userLocalId` = ?",
				catLocalId, userLocalId);
		// Both the User and the Category data were written, so both change flags are raised.
		TNDb.addChange(TNDb.DB_USER_CHANGED);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
		return userLocalId;
	}
}
