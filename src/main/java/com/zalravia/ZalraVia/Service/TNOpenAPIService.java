/*
 * Creates a group through the OpenAPI over HTTP, outside the socket connection that the other
 * services use. OAuthCreateGroup posts the account's username and password with the group's name,
 * intro and type as a form, then reads the whole reply as JSON. When the reply's result is 0, a
 * child SocketSend action asks for the new group so that it is stored locally, and the action then
 * finishes with the group's id. OPENAPI_SERVER is a static shared by every call, so useTestServer
 * changes the host for all later requests.
 */
package com.zalravia.ZalraVia.Service;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The OpenAPI, which creates groups.
 */
public class TNOpenAPIService {
	private static final String TAG = "TNOpenAPIService";
	/**
	 * Base of every request URL; useTestServer can reassign it.
	 */
	private static String OPENAPI_SERVER = "https://openapi2.notes.example";
	private static TNOpenAPIService singleton = null;

	private TNOpenAPIService() {
		// Registers OAuthCreateGroup, by method name, as the runner of its action type; this
		// happens once, when getInstance first builds the singleton.
		TNAction.regRunner(TNActionType.OAuthCreateGroup, this, "OAuthCreateGroup");
	}

	public static TNOpenAPIService getInstance() {
		// The unlocked check skips the lock once the instance exists; the check inside the lock
		// keeps two threads that both saw null from building two instances and registering the
		// runner twice.
		if (singleton == null) {
			synchronized (TNOpenAPIService.class) {
				if (singleton == null)
					singleton = new TNOpenAPIService();
			}
		}
		return singleton;
	}

	public static void useTestServer(boolean aUseTestServer) {
		// true selects the openapi2 host, false the openapi host.
		OPENAPI_SERVER = aUseTestServer ? "https://openapi2.notes.example" : "https://openapi.notes.example";
	}

	/**
	 * Creates a group of name input 0, intro input 1 and type input 2 (trust, limited, readonly) for
	 * the account, and stores it (GET_PROJECT); outputs its id. A refusal fails with
	 * OpenApi_CreateProject_Faild and the OpenAPI's result code (400001: the name is taken).
	 */
	public void OAuthCreateGroup(TNAction aAction) {
		TNSettings s = TNSettings.getInstance();
		// Name and value pairs sit at even and odd indices; the inputs go through toString, so
		// they need not be Strings.
		String[] f = { "username", s.username, "password", s.password, "name", aAction.inputs.get(0).toString(),
				"intro", aAction.inputs.get(1).toString(), "type", aAction.inputs.get(2).toString() };
		JSONObject r;
		try {
			StringBuilder body = new StringBuilder();
			// Builds a body such as username=a&password=b&name=My+group&..., with each value
			// URL-encoded as UTF-8 and an & before every pair but the first.
			for (int i = 0; i < f.length; i += 2)
				body.append(i > 0 ? "&" : "").append(f[i]).append('=').append(URLEncoder.encode(f[i + 1], "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL(OPENAPI_SERVER + "/group/create").openConnection();
			// With output enabled, writing the body sends the request as a POST.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
			// Reading the input stream completes the request; the \A delimiter makes next() return
			// the whole reply in one piece, and an empty reply throws, which is caught below.
			r = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			Log.e(TAG, "OAuthCreateGroup: " + e);
			// Every failure to connect, send, read or parse the reply is reported as
			// Net_Unreachable.
			aAction.failed(TNErrorCode.Net_Unreachable);
			return;
		}
		// A reply without a result field reads as -1, so it fails like any refusal.
		int result = r.optInt("result", -1);
		if (result != 0) {
			aAction.failed(TNErrorCode.OpenApi_CreateProject_Faild, result);
			return;
		}
		// GET_PROJECT runs before finished, so the group is already requested when the caller gets
		// the id; optLong gives 0 if group_id is absent.
		aAction.runChildAction(TNActionType.SocketSend, TNUtils.makeJSON("CMD", "GET_PROJECT", "PROJECT_ID", r.optLong("group_id")));
		aAction.finished(r.optLong("group_id"));
	}
}
