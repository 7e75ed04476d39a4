/*
 * Runs the network actions of the app: it logs in, registers, binds and unbinds partner accounts,
 * refreshes partner tokens, checks usernames and emails, and sets invite codes, all over a framed
 * socket protocol. Each public runner builds a JSON command and runs a SocketSend child action,
 * then reads the reply JSON from the child's first output and maps its RESULT code to finished or
 * to a TNErrorCode. SocketSend frames the bytes, sends them through TNSocket and, on success,
 * passes the same action to the per-command handler found in handleMap. Login and token methods
 * also write the shared TNSettings singleton. Runners only exist once getInstance has built the
 * single instance, since registration happens in its constructor.
 */
package com.zalravia.ZalraVia.Network;

import android.os.Build;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.Service.TNUserService;

import java.util.Hashtable;

import org.json.JSONObject;

public class TNNetTask {
	private static final String TAG="TNNetTask";
	/**
	 * Sent as PROTOCOL in the APP_REG handshake; a server RESULT of 1 there fails the action with
	 * Protocol_Mismatch.
	 */
	public static final int PROTOCOL_VER = 27;
	/**
	 * Volatile so that the double-checked locking in getInstance never lets another thread see a
	 * partly built instance.
	 */
	private static volatile TNNetTask singleton = null;
	/**
	 * Maps an outgoing CMD string to the reply handler that SocketSend runs after a successful
	 * send. It is filled once in the constructor and only read after that.
	 */
	private Hashtable<String, TNAction.TNRunner> handleMap;
	
	
	/**
	 * Each regRunner call binds an action type to the method of this instance with the given name,
	 * so the string must match the public method name exactly.
	 */
	private TNNetTask() {
		Log.d(TAG, "TNNetTask()");
		TNAction.regRunner(TNActionType.NetLogin, this, "NetLogin");
		TNAction.regRunner(TNActionType.NetRegister, this, "NetRegister");
		TNAction.regRunner(TNActionType.NetForgetPwd, this, "NetForgetPwd");
		TNAction.regRunner(TNActionType.NetCheckUsername, this, "NetCheckUsername");
		TNAction.regRunner(TNActionType.NetCheckEmail, this, "NetCheckEmail");
		TNAction.regRunner(TNActionType.SetInviteCode, this, "SetInviteCode");
		
		TNAction.regRunner(TNActionType.SocketAppReg, this, "SocketAppReg");
		TNAction.regRunner(TNActionType.SocketSend, this, "SocketSend");
		TNAction.regRunner(TNActionType.SocketSendRaw, this, "SocketSendRaw");
		
		TNAction.regRunner(TNActionType.GetNetDisk, this, "GetNetDisk");
		TNAction.regRunner(TNActionType.NetBinding, this, "NetBinding");
		TNAction.regRunner(TNActionType.NetUnBinding, this, "NetUnBinding");
		
		// The action type and the method name differ here: PartnerLoginRefreshToken actions run
		// OAuthRefreshToken.
		TNAction.regRunner(TNActionType.PartnerLoginRefreshToken, this, "OAuthRefreshToken");
		

		// Commands without an entry, such as REG, FORGET_PWD, APP_REG, UNBINDING, UPDATE_TOKEN and
		// SET_INVITE_ID, get no handler, so their reply is left for the calling runner to read.
		handleMap = new Hashtable<String, TNAction.TNRunner>();
		handleMap.put("LOGIN", new TNAction.TNRunner(TNSocketUser.class, "handle_LOGIN", TNAction.class));
		handleMap.put("UPDATE_USER", new TNAction.TNRunner(TNSocketUser.class, "handle_UPDATE_USER", TNAction.class));
		handleMap.put("SYNC_USER", new TNAction.TNRunner(TNSocketUser.class, "handle_SYNC_USER", TNAction.class));
		handleMap.put("CHANGE_PWD", new TNAction.TNRunner(TNSocketUser.class, "handle_CHANGE_PWD", TNAction.class));
		handleMap.put("CHANGE_EMAIL", new TNAction.TNRunner(TNSocketUser.class, "handle_CHANGE_EMAIL", TNAction.class));
		handleMap.put("CHANGE_USERNAME", new TNAction.TNRunner(TNSocketUser.class, "handle_CHANGE_USERNAME", TNAction.class));
		
		handleMap.put("ADD_CAT", new TNAction.TNRunner(TNSocketCat.class, "handle_ADD_CAT", TNAction.class));
		handleMap.put("UPDATE_CAT", new TNAction.TNRunner(TNSocketCat.class, "handle_UPDATE_CAT", TNAction.class));
		handleMap.put("SYNC_CAT", new TNAction.TNRunner(TNSocketCat.class, "handle_SYNC_CAT", TNAction.class));
		
		handleMap.put("ADD_TAG", new TNAction.TNRunner(TNSocketTag.class, "handle_ADD_TAG", TNAction.class));
		handleMap.put("UPDATE_TAG", new TNAction.TNRunner(TNSocketTag.class, "handle_UPDATE_TAG", TNAction.class));
		handleMap.put("SYNC_TAG", new TNAction.TNRunner(TNSocketTag.class, "handle_SYNC_TAG", TNAction.class));
		
		handleMap.put("UPLOAD_ATT", new TNAction.TNRunner(TNSocketAtt.class, "handle_UPLOAD_ATT", TNAction.class));
		handleMap.put("UPLOAD_ATT_NETDISK", new TNAction.TNRunner(TNSocketAtt.class, "handle_UPLOAD_ATT_NETDISK", TNAction.class));
		handleMap.put("SYNC_ATT_DATA_BY_ID", new TNAction.TNRunner(TNSocketAtt.class, "handle_SYNC_ATT_DATA_BY_ID", TNAction.class));
	
		handleMap.put("ADD_NOTE", new TNAction.TNRunner(TNSocketNote.class, "handle_ADD_NOTE", TNAction.class));
		handleMap.put("UPDATE_NOTE_PREPARE", new TNAction.TNRunner(TNSocketNote.class, "handle_UPDATE_NOTE_PREPARE", TNAction.class));
		// Both UPDATE_NOTE_WITHOUT_CONTENT and UPDATE_NOTE replies go to the same
		// handle_UPDATE_NOTE method.
		handleMap.put("UPDATE_NOTE_WITHOUT_CONTENT", new TNAction.TNRunner(TNSocketNote.class, "handle_UPDATE_NOTE", TNAction.class));
		handleMap.put("UPDATE_NOTE", new TNAction.TNRunner(TNSocketNote.class, "handle_UPDATE_NOTE", TNAction.class));
		handleMap.put("UPDATE_NOTE_TAG", new TNAction.TNRunner(TNSocketNote.class, "handle_UPDATE_NOTE_TAG", TNAction.class));
		handleMap.put("UPDATE_NOTE_ATT", new TNAction.TNRunner(TNSocketNote.class, "handle_UPDATE_NOTE_ATT", TNAction.class));
		handleMap.put("SYNC_NOTE", new TNAction.TNRunner(TNSocketNote.class, "handle_SYNC_NOTE", TNAction.class));
		handleMap.put("SYNC_NOTE_BY_ID", new TNAction.TNRunner(TNSocketNote.class, "handle_SYNC_NOTE_BY_ID", TNAction.class));
		
		handleMap.put("SYNC_PROJECT", new TNAction.TNRunner(TNSocketProject.class, "handle_SYNC_PROJECT", TNAction.class));
		handleMap.put("GET_PROJECT", new TNAction.TNRunner(TNSocketProject.class, "handle_GET_PROJECT", TNAction.class));
		handleMap.put("JOIN_PROJECT", new TNAction.TNRunner(TNSocketProject.class, "handle_JOIN_PROJECT", TNAction.class));
		
		handleMap.put("FIND_PROJECTS", new TNAction.TNRunner(TNSocketProject.class, "handle_FIND_PROJECTS", TNAction.class));
		handleMap.put("ADD_COMMENT", new TNAction.TNRunner(TNSocketNote.class, "handle_ADD_COMMENT", TNAction.class));
		handleMap.put("SYNC_COMMENT", new TNAction.TNRunner(TNSocketNote.class, "handle_SYNC_COMMENT", TNAction.class));
		
		handleMap.put("GET_UNREAD_LIST", new TNAction.TNRunner(TNSocketProject.class, "handle_GET_UNREAD_LIST", TNAction.class));
		handleMap.put("SET_NOTE_READED", new TNAction.TNRunner(TNSocketProject.class, "handle_SET_NOTE_READED", TNAction.class));
	}
	
	/**
	 * Checks once without the lock for speed, then again inside it, so two threads racing on the
	 * first call still build only one instance and register the runners once.
	 */
	public static TNNetTask getInstance() {
		if (singleton == null) {
			synchronized (TNNetTask.class) {
				if (singleton == null) {
					singleton = new TNNetTask();
				}
			}
		}
		return singleton;
	}
	
	/**
	 * Inputs are 0 username, 1 password, 2 login type, 3 operation and 4 server type; the numeric
	 * ones are parsed from toString so any boxed or string form works.
	 */
	public void NetLogin(TNAction aAction) {
		TNSettings settings = TNSettings.getInstance();
		
		String b_username = aAction.inputs.get(0).toString();
		String b_password = aAction.inputs.get(1).toString();
		int b_loginType = Integer.valueOf(aAction.inputs.get(2).toString());
		int b_operation = Integer.valueOf(aAction.inputs.get(3).toString());
		String b_serverType = aAction.inputs.get(4).toString();
		
		String access_token = "";
		String uniqueId = "";
		String showName = "";
		String refresh_token = "";
		String devKey = "";
		/*Call Partner If Need*/
		if (settings.userType > 0 && !settings.isTrialUser()) {
			partnerLoginAction(aAction, b_serverType, settings.userType, "login", settings.accessToken, settings.refreshToken);
			// If the partner step left this action failed, stop before reading child outputs that
			// may not exist.
			if (aAction.result == TNAction.TNActionResult.Failed)
				return;
			// For user type 2 the partner child also returns a uid at output 4, kept in settings.
			if (settings.userType == 2) {
				settings.sinaUid = aAction.childAction.outputs.get(4).toString();
			}
			access_token = aAction.childAction.outputs.get(2).toString();
			refresh_token = aAction.childAction.outputs.get(3).toString();
			
			uniqueId = aAction.childAction.outputs.get(0).toString();
			showName = aAction.childAction.outputs.get(1).toString();
			// With operation 2 the partner show name replaces the typed username in both settings
			// and the request.
			if (b_operation == 2) {
				b_username = showName;
			}
		}
		// Written for every login, so for non-partner users tokens and unique id become empty
		// strings; credentials are saved before the server answers, even if the login then fails.
		settings.accessToken = access_token;
		settings.refreshToken = refresh_token;
		settings.uniqueId = uniqueId;
		settings.username = b_username;
		settings.password = b_password;
		settings.savePref(false);
		
		if (b_operation == 2) {
			devKey = settings.devKey;
		}
		
		// VERIFY_CODE is the MD5 of username followed by unique id, so the server can check that
		// the two values sent together belong together.
		JSONObject jdata = TNUtils.makeJSON("CMD", "LOGIN", "USERNAME", b_username, "PASSWORD", b_password, "LOGIN_TYPE", b_loginType, "USER_TYPE", settings.userType, "OPERATION", b_operation,
				"ACCESS_TOKEN", access_token, "UNIQUE_ID", uniqueId, "SHOW_NAME", showName, "VERIFY_CODE", TNUtils.toMd5(b_username + uniqueId), 
				"REFRESH_TOKEN", refresh_token, "DEV_KEY", devKey);
		// SocketSend reads only input 0; the operation and the false flag stay in the child's
		// inputs for the LOGIN handler, which receives that same child action.
		aAction.runChildAction(TNActionType.SocketSend, jdata, b_operation, false);
		JSONObject joutput = (JSONObject)aAction.childAction.outputs.get(0);
		int result = (Integer)TNUtils.getFromJSON(joutput, "RESULT");
		
		handleLoginResult(aAction, result, "login");
	}

	/**
	 * Maps a login or binding RESULT to an outcome. It reads the operation from input 3, so the
	 * action must carry NetLogin-style inputs, and on success it expects a Long user id at output
	 * 1 of the last child. For example RESULT 5 with operation 0 gives Auth_ResultError when
	 * loginStatus is above zero and Auth_UsernameNotExist when it is zero.
	 */
	private void handleLoginResult(TNAction aAction, int result, String serverType) {
		TNSettings settings = TNSettings.getInstance();
		if (result==0) {
			long userId = (Long)aAction.childAction.outputs.get(1);
			// Status 2 is what a completed server login stores, together with the local user id
			// the action finishes with.
			settings.loginStatus = 2;
			settings.userLocalId = userId;
			settings.savePref(false);
			aAction.finished(userId);
		}
		else if(result==1){
			aAction.failed(TNErrorCode.Login_UsernameNotExist);
		}
		else if(result==2){
			aAction.failed(TNErrorCode.Login_PasswordWrong);
		} else if(result==5){
			int operation = Integer.valueOf(aAction.inputs.get(3).toString());
			if (operation == 0) {
				if (settings.loginStatus > 0) {
					aAction.failed(TNErrorCode.Auth_ResultError);
				} else {
					aAction.failed(TNErrorCode.Auth_UsernameNotExist);
				}
			} else if(operation == 1 || operation ==3) {
				aAction.failed(TNErrorCode.Login_PasswordWrong);
			} else {
				aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
			}
		} else if (result == 6){
			aAction.failed(TNErrorCode.Reg_UsernameRegisted);
		} else if (result == 7){
			int operation = Integer.valueOf(aAction.inputs.get(3).toString());
			if(operation == 1 || operation ==3) {
				aAction.failed(TNErrorCode.Auth_UserAlreadyBinding);
			} else {
				aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
			}
		} else if (result == 8){
			aAction.failed(TNErrorCode.Auth_UserRepeatBinding);
		} else {
			aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
		}		
	}

	/**
	 * Chooses the partner child action by user type and passes the call kind (login, binding or
	 * refreshToken) and tokens through; type 4 runs nothing, and types 0, 7 and above 8 fail the
	 * action with UnknownError.
	 */
	private void partnerLoginAction(TNAction aAction, String b_serverType, int userType, String pFunType, String accessToken, String refreshToken) {
		if (userType == 1) {
			aAction.runChildAction(TNActionType.PartnerLoginBaidu, b_serverType, pFunType, accessToken, refreshToken);
		} else if (userType == 2) {
			aAction.runChildAction(TNActionType.PartnerLoginSina, b_serverType, pFunType, accessToken, refreshToken);
		} else if (userType == 3) {
			aAction.runChildAction(TNActionType.PartnerLogin360QQ, b_serverType, pFunType, accessToken, refreshToken);
		} else if (userType == 4) {
			// user type 4 runs no partner login
		} else if (userType == 5) {
			aAction.runChildAction(TNActionType.PartnerLogin360, b_serverType, pFunType, accessToken, refreshToken);
		} else if (userType == 6) {
			aAction.runChildAction(TNActionType.PartnerLoginRenRen, b_serverType, pFunType, accessToken, refreshToken);
		} else if (userType == 8) {
			aAction.runChildAction(TNActionType.PartnerLogin189, b_serverType, pFunType, accessToken, refreshToken);
		} else {
			aAction.failed(TNErrorCode.UnknownError);
		}
	}
	
	/**
	 * Inputs are 0 username (sent as nickname too), 1 email, 2 password and 3 invite id. The
	 * default category name starts as the built-in literal.
	 */
	public void NetRegister(TNAction aAction) {
		String categoryName = "便签";
		TNSettings settings = TNSettings.getInstance();
		// A trial user already has a local default category, so its current name (column 1 of the
		// first row) is sent instead, letting the server create the category with that name.
		if (settings.isTrialUser()) {
			TNAction act = TNAction.runAction(TNActionType.Db_Execute,
					"SELECT `catLocalId`, `catName`, `userLocalId`, `trash`, `syncState`, `catId`, `revision`, `deep`, `pCatLocalId`, `isLeaf`, `projectLocalId` FROM `Category` WHERE `catLocalId` = ? ",
					TNDbUtils.getDefaultCatId());
			categoryName = TNDb.getData(act, 0, 1);
		}
		JSONObject data = TNUtils.makeJSON(
				"CMD", "REG", 
				"USERNAME", aAction.inputs.get(0), 
				"NICKNAME", aAction.inputs.get(0), 
				"EMAIL", aAction.inputs.get(1), 
				"PASSWORD", aAction.inputs.get(2),
				"DEFAULT_CAT", categoryName,
				"INVITE_ID", aAction.inputs.get(3));
		aAction.runChildAction(TNActionType.SocketSend, data);
		
		JSONObject output = (JSONObject) aAction.childAction.outputs.get(0);
		// On RESULT 0 the local user is created from the server ids before finishing; 1 and 2
		// report a taken username or email.
		if((Integer)TNUtils.getFromJSON(output, "RESULT") == 0){
			createRegUser(aAction, output);
			aAction.finished();
		} else if ((Integer)TNUtils.getFromJSON(output, "RESULT") == 1){
			aAction.failed(TNErrorCode.Reg_UsernameRegisted);
		} else if ((Integer)TNUtils.getFromJSON(output, "RESULT") == 2){
			aAction.failed(TNErrorCode.Reg_EmailRegisted);
		} else {
			aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
		}
	}
	
	/**
	 * Same LOGIN command as NetLogin, but the partner step runs with empty tokens and call kind
	 * binding, input 5 gives the user type as an Integer, and nothing is written to settings.
	 */
	public void NetBinding(TNAction aAction) {
		String username = aAction.inputs.get(0).toString();
		String password = aAction.inputs.get(1).toString();
		int loginType = Integer.valueOf(aAction.inputs.get(2).toString());
		int operation = Integer.valueOf(aAction.inputs.get(3).toString());
		String b_serverType = aAction.inputs.get(4).toString();
		int userType = (Integer)aAction.inputs.get(5);
		partnerLoginAction(aAction, b_serverType, userType, "binding", "", "");
		String uniqueId = aAction.childAction.outputs.get(0).toString();
		String showName = aAction.childAction.outputs.get(1).toString();
		String access_token = aAction.childAction.outputs.get(2).toString();
		String refresh_token = aAction.childAction.outputs.get(3).toString();
		
		JSONObject jdata = TNUtils.makeJSON("CMD", "LOGIN", "USERNAME", username, "PASSWORD", password, "LOGIN_TYPE", loginType, "USER_TYPE", userType, "OPERATION", operation,
				"ACCESS_TOKEN", access_token, "UNIQUE_ID", uniqueId, "SHOW_NAME", showName, "VERIFY_CODE", TNUtils.toMd5(username + uniqueId), 
				"REFRESH_TOKEN", refresh_token, "DEV_KEY", "");
		// The true flag differs from NetLogin's false; the RESULT is then read as an Integer from
		// the child's output 1 rather than from the reply JSON.
		aAction.runChildAction(TNActionType.SocketSend, jdata, operation, true);
		int result = (Integer)aAction.childAction.outputs.get(1);
		// Results 0, 7 and 8 all mean the partner account is bound to some user, so the net disk
		// list is refreshed for each of them.
		if (result == 0 || result == 7 || result == 8) {
			aAction.runChildAction(TNActionType.GetNetDisk, 0, -1);
		}
		if (result ==0) {
			aAction.finished(access_token, uniqueId);
		} else {
			// Non-zero results reuse the login mapping; for example 7 with operation 1 or 3 gives
			// Auth_UserAlreadyBinding and 8 gives Auth_UserRepeatBinding.
			handleLoginResult(aAction, result, "binding");
		}
	}
	
	/**
	 * Inputs are 0 user type and 1 unique id of the binding to remove.
	 */
	public void NetUnBinding(TNAction aAction){
		JSONObject data = TNUtils.makeJSON("CMD", "UNBINDING", "USER_TYPE", aAction.inputs.get(0), 
						"UNIQUE_ID", aAction.inputs.get(1));
		
		aAction.runChildAction(TNActionType.SocketSend, data);
		
		JSONObject output = (JSONObject) aAction.childAction.outputs.get(0);
		// Parsed through toString so the RESULT is read the same whether the JSON holds it as a
		// number or a string.
		int result = Integer.valueOf(TNUtils.getFromJSON(output, "RESULT").toString());			
		if (result == 0) {
			aAction.finished();
		} else if (result == 1) {
			aAction.failed(TNErrorCode.UnBinding_CanNot);
		} else if (result == 2) {
			aAction.failed(TNErrorCode.UnBinding_NotExist);
		} else {
			aAction.failed(TNErrorCode.UnknownError);
		}
	}
	
	/**
	 * Inputs are 0 net disk type (used as partner user type), 1 project id as a Long and 2 refresh
	 * token; the partner step runs with an empty server type and access token.
	 */
	public void OAuthRefreshToken(TNAction aAction) {
		int netDiskType = (Integer) aAction.inputs.get(0);
		long b_projectId = (Long)aAction.inputs.get(1);
		String b_refresh_token = (String)aAction.inputs.get(2);
		partnerLoginAction(aAction, "", netDiskType, "refreshToken", "", b_refresh_token);
		// Any outcome other than Finished becomes Failed, and the child's first output is copied
		// out so the caller can see what the partner step returned.
		if (aAction.result != TNAction.TNActionResult.Finished) {
			aAction.result = TNAction.TNActionResult.Failed;
			aAction.outputs.add(aAction.childAction.outputs.get(0));
			return;
		}
		
		String uniqueId = aAction.childAction.outputs.get(0).toString();
		String access_token = aAction.childAction.outputs.get(2).toString();
		String refresh_token = aAction.childAction.outputs.get(3).toString();
		
		TNSettings setting = TNSettings.getInstance();
		// Only project 0 with the account's own user type updates the stored tokens; tokens for
		// other projects are only sent to the server.
		if (b_projectId==0 && setting.userType==netDiskType) {
			setting.accessToken = access_token;
			setting.refreshToken = refresh_token;
			setting.savePref(false);
		}
		
		JSONObject data = TNUtils.makeJSON("CMD", "UPDATE_TOKEN", "PROJECT_ID", b_projectId, "USER_TYPE", netDiskType, "UNIQUE_ID", uniqueId, "ACCESS_TOKEN", access_token, "REFRESH_TOKEN", refresh_token);
		// The UPDATE_TOKEN reply is not checked; the action finishes with the new tokens once the
		// send returns.
		aAction.runChildAction(TNActionType.SocketSend, data);
		
		aAction.finished(access_token, refresh_token);
	}
	
	/**
	 * Input 0 is the username; RESULT 0 passes, 1 means no such user, anything else attaches the
	 * child outputs to Net_UnknownError.
	 */
	public void NetForgetPwd(TNAction aAction) {
		JSONObject data = TNUtils.makeJSON(
				"CMD", "FORGET_PWD", 
				"USERNAME", aAction.inputs.get(0));	
		aAction.runChildAction(TNActionType.SocketSend, data);
		
		JSONObject output = (JSONObject) aAction.childAction.outputs.get(0);
		if((Integer)TNUtils.getFromJSON(output, "RESULT") == 0){// pass
			aAction.finished();	
		} else if ((Integer)TNUtils.getFromJSON(output, "RESULT") == 1){
			aAction.failed(TNErrorCode.ForgetPwdUsernameNotExist);
		} else {
			aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
		}
	}
	
	/**
	 * Input 0 is the username; RESULT 1 means the server rejected it, reported as
	 * Reg_UsernameWrong.
	 */
	public void NetCheckUsername(TNAction aAction) {
		JSONObject data = TNUtils.makeJSON(
				"CMD", "CHECK_USERNAME", 
				"USERNAME", aAction.inputs.get(0));	
		aAction.runChildAction(TNActionType.SocketSend, data);
		
		JSONObject output = (JSONObject) aAction.childAction.outputs.get(0);
		if((Integer)TNUtils.getFromJSON(output, "RESULT") == 0){// pass
			aAction.finished();	
		} else if ((Integer)TNUtils.getFromJSON(output, "RESULT") == 1){
			aAction.failed(TNErrorCode.Reg_UsernameWrong);
		} else {
			aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
		}
	}
	
	/**
	 * Input 0 is the email; RESULT 1 is reported as Reg_EmailWrong, other non-zero codes as
	 * Net_UnknownError with the child outputs.
	 */
	public void NetCheckEmail(TNAction aAction) {
		JSONObject data = TNUtils.makeJSON(
				"CMD", "CHECK_EMAIL", 
				"EMAIL", aAction.inputs.get(0));	
		aAction.runChildAction(TNActionType.SocketSend, data);
		
		JSONObject output = (JSONObject) aAction.childAction.outputs.get(0);
		if((Integer)TNUtils.getFromJSON(output, "RESULT") == 0){// pass
			aAction.finished();	
		} else if ((Integer)TNUtils.getFromJSON(output, "RESULT") == 1){
			aAction.failed(TNErrorCode.Reg_EmailWrong);
		} else {
			aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
		}
	}
	
	/**
	 * Inputs given by callers, such as the 0 and -1 from NetBinding, are not read; the work is the
	 * GetBindingList child action.
	 */
	public void GetNetDisk(TNAction aAction) {
		aAction.runChildAction(TNActionType.GetBindingList);
	}
	
	public void SetInviteCode(TNAction aAction) {
		String inviteCode = (String)aAction.inputs.get(0);
		// The code string is turned into the numeric invite id that the server expects.
		long inviteId = TNUtils.fromInviteCode(inviteCode);
		
		JSONObject data = TNUtils.makeJSON("CMD", "SET_INVITE_ID", "INVITE_ID", inviteId);
		aAction.runChildAction(TNActionType.SocketSend, data);
		
		JSONObject output = (JSONObject) aAction.childAction.outputs.get(0);
		int result = (Integer)TNUtils.getFromJSON(output, "RESULT");
		// On success the local user row is marked as invited and a user change is recorded so
		// listeners reload it; -361 is the server's code for an invalid invite code.
		if ( result == 0){
			TNDbUtils.setInviteUser(TNSettings.getInstance().userLocalId);
			TNDb.addChange(TNDb.DB_USER_CHANGED);
			aAction.finished();
		} else if (result == 1) {
			aAction.failed(TNErrorCode.SetInvite_AlreadySet);//用户已经填写过邀请码了，不用再填了。
		} else if (result == -361) {
			aAction.failed(TNErrorCode.InviteCode_Invalid);
		} else {
			aAction.failed(TNErrorCode.UnknownError);
		}
	}
	
	/**
	 * Frames the command as a 4-byte type of 1, a 4-byte JSON byte length, then the JSON bytes; a
	 * 50-byte JSON gives a 58-byte buffer whose length field holds 50.
	 */
	public void SocketSend(TNAction aAction) {
		JSONObject input = (JSONObject)aAction.inputs.get(0);
		// only the command is logged, the payload may hold passwords and tokens
		Log.i(TAG, String.format(">>>send:%s", TNUtils.getFromJSON(input, "CMD")));
		// The length field uses the byte count from getBytes, not the character count, so
		// multi-byte characters are measured correctly.
		byte[] bytes = input.toString().getBytes();
		byte[] buf = new byte[8+bytes.length];
		
		System.arraycopy(TNUtils.intToByteArray(1), 0, buf, 0, 4);//cmd
		System.arraycopy(TNUtils.intToByteArray(bytes.length), 0, buf, 4, 4);//json length
		System.arraycopy(bytes, 0, buf, 8, bytes.length);//json

		TNSocket.getInstance().send(aAction, buf);
		
		// Only a finished send reaches a reply handler; a result that is neither Finished nor
		// Failed is forced to Net_UnknownError so callers always see an outcome.
		if (aAction.result == TNAction.TNActionResult.Finished) {
			String cmd = (String) TNUtils.getFromJSON((JSONObject)aAction.inputs.get(0), "CMD");
			TNAction.TNRunner runner = handleMap.get(cmd);
			if (runner != null) {
				runner.run(aAction);
			}
		} else if (aAction.result == TNAction.TNActionResult.Failed) {
			// already failed, nothing to add
		} else {
			aAction.failed(TNErrorCode.Net_UnknownError);
		}
	}
	/**
	 * Inputs are 0 data array, 1 byte count, 2 attachment local id and 3 start offset. The 20-byte
	 * header holds type 3, the 8-byte id, the start and the length; 1000 bytes give a 1020-byte
	 * buffer.
	 */
	public void SocketSendRaw(TNAction aAction) {
		byte[] bytes = (byte[])aAction.inputs.get(0);
		int bytesLen = (Integer)aAction.inputs.get(1);
		long attLocalId = (Long)aAction.inputs.get(2);
		int start = (Integer)aAction.inputs.get(3);
		byte[] buf = new byte[20+bytesLen];
		
		System.arraycopy(TNUtils.intToByteArray(3), 0, buf, 0, 4);//cmd
		System.arraycopy(TNUtils.longToByteArray(attLocalId), 0, buf, 4, 8);//attId
		System.arraycopy(TNUtils.intToByteArray(start), 0, buf, 12, 4);//start
		System.arraycopy(TNUtils.intToByteArray(bytesLen), 0, buf, 16, 4);//length
		// Only bytesLen bytes are copied, so the array may be longer than the chunk but never
		// shorter, or arraycopy throws.
		System.arraycopy(bytes, 0, buf, 20, bytesLen);//data
		Log.i(TAG, String.format(">>>send: attId:%d len:%d start:%d", attLocalId, bytesLen, start));
		
		TNSocket.getInstance().send(aAction, buf);
		// Raw uploads bypass handleMap and go straight to the attachment data handler.
		if (aAction.result == TNAction.TNActionResult.Finished) {
			TNSocketAtt.handle_UPLOAD_ATT_DATA(aAction);
		}
	}
	
	/**
	 * Handshake that reports client, time zone, current time in seconds, protocol and client
	 * version, device and platform.
	 */
	public void SocketAppReg(TNAction aAction) {
		JSONObject data = TNUtils.makeJSON(
				"CMD", "APP_REG", 
				"CLIENT", TNUtils.getClient(),
				"TIME_ZONE", TNUtils.getTimezone(),
				"CURRENT_TIME", System.currentTimeMillis()/1000,
				"PROTOCOL", PROTOCOL_VER,
				"CLIENT_VER", TNSettings.getInstance().revision,
				"DEVICE", Build.MODEL,
				"DEVICE_ID", TNUtils.getDeviceId(),
				"CHANNEL", TNUtils.getMetaData("UMENG_CHANNEL"),
				"PLATFORM", "Android " + Build.VERSION.RELEASE);
		aAction.runChildAction(TNActionType.SocketSend, data);
		
		// No output from the child means no reply came back, reported as Net_Unreachable.
		if ( aAction.childAction.outputs.size()<=0){
			aAction.failed(TNErrorCode.Net_Unreachable);
			return;
		}
		
		Integer result = (Integer) TNUtils.getFromJSON((JSONObject)aAction.childAction.outputs.get(0), "RESULT");
		// RESULT 2 finishes just like 0; only 1 signals a protocol mismatch.
		if ( result == 0) {
			aAction.finished();
		} else if (result == 1){
			aAction.failed(TNErrorCode.Protocol_Mismatch);//需要更新
		} else if (result == 2){
			aAction.finished();
		} else {
			aAction.failed(TNErrorCode.Net_UnknownError, aAction.childAction.outputs);
		}
	}
	
	// private
	private void createRegUser(TNAction aAction, JSONObject output) {
		// Username, email and password are taken from inputs 0 to 2 in request order; the server's
		// user and default category ids are parsed through toString so either JSON number type
		// works.
		TNUserService.createUser((String) aAction.inputs.get(0),
				(String) aAction.inputs.get(1),
				(String) aAction.inputs.get(2), 
				Long.valueOf(TNUtils.getFromJSON(output, "USER_ID").toString()),
				Long.valueOf(TNUtils.getFromJSON(output, "DEFAULT_CAT_ID").toString()));
	}
}
