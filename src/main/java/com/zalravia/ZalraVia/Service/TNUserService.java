package com.zalravia.ZalraVia.Service;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNBinding;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account on the device: its User row and default folder, its bound partner accounts, and the
 * error report.
 */
public class TNUserService {
	private static final String TAG = "TNUserService";
	private static TNUserService singleton = null;

	private TNUserService() {
		TNAction.regRunner(TNActionType.ReportError, this, "ReportError");
		TNAction.regRunner(TNActionType.GetBindingList, this, "GetBindingList");
	}

	public static TNUserService getInstance() {
		if (singleton == null) {
			synchronized (TNUserService.class) {
				if (singleton == null)
					singleton = new TNUserService();
			}
		}
		return singleton;
	}

	public void ReportError(TNAction aAction) {
		Log.e(TAG, "ReportError: " + aAction.inputs.get(0));
	}

	/** The account's bound partner accounts, from the note server: a Vector of TNBinding. */
	public void GetBindingList(TNAction aAction) {
		aAction.runChildAction(TNActionType.SocketSend, TNUtils.makeJSON("CMD", "GET_BINDING_LIST"));
		JSONArray list = ((JSONObject) aAction.childAction.outputs.get(0)).optJSONArray("BINDINGS");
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
			b.binding = true;
			bindings.add(b);
		}
		aAction.finished(bindings);
	}

	/**
	 * Adds the User row of a server account, with its default folder; returns its local id.
	 */
	public static long createUser(String aUsername, String aEmail, String aPassword, long aUserId, long aDefaultCatId) {
		long userLocalId = (Long) TNAction.runAction(TNActionType.Db_Execute,
				"INSERT INTO `User` (`userId`, `username`, `nickname`, `userEmail`) VALUES (?, ?, ?, ?)",
				aUserId, aUsername, aUsername, aEmail).outputs.get(0);
		long catLocalId = (Long) TNAction.runAction(TNActionType.Db_Execute,
				"INSERT INTO `Category` (`catName`, `userLocalId`, `catId`) VALUES (?, ?, ?)",
				"便签", userLocalId, aDefaultCatId).outputs.get(0);
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `User` SET `defaultCatLocalId` = ? WHERE `userLocalId` = ?",
				catLocalId, userLocalId);
		TNDb.addChange(TNDb.DB_USER_CHANGED);
		TNDb.addChange(TNDb.DB_CATS_CHANGED);
		return userLocalId;
	}
}
