/*
 * Runs partner sign-in requests and TNWeibo posts over HttpURLConnection, as action runners
 * registered for one action type each. Every PartnerLoginX runner calls partnerLogin with a fixed
 * user type, which picks tokens, calls that partner's path on OAUTH_SERVER and caches the returned
 * tokens in mTokens for the next call. request() sends bodies built by form() or by hand and reads
 * the answer as JSON, even from an error status. The callers turn an "error" key into TNErrorCode
 * failures.
 */
package com.zalravia.ZalraVia.OAuth2;

import android.graphics.Bitmap;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNWeibo;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNSettings;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Partner sign-in (OAuth2) and posting to Weibo.
 *
 * PartnerLoginX(serverType, function, accessToken?, refreshToken?) answers the partner account's
 * unique id, shown name, access token, refresh token and uid. Function "signIn" (input 2: the
 * account name given at TNAuthAct) signs in at the partner; "login" and "binding" ask the partner
 * whose the token is; "refreshToken" exchanges the refresh token. Tokens not given are the
 * partner's last ones on this device (after a restart, those of the login in TNSettings).
 */
public class TNOAuth2 {
	private static final String TAG = "TNOAuth2";
	private static String OAUTH_SERVER = "https://oauth2.notes.example";
	private static final String FORM = "application/x-www-form-urlencoded";
	/** The partner of each user type, as the sign-in server names it. */
	private static final String[] PARTNERS = { "", "baidu", "sina", "qq", "", "360", "renren", "", "189" };
	private static TNOAuth2 singleton = null;
	/** user type -> the partner's last access and refresh token */
	private Hashtable<Integer, String[]> mTokens = new Hashtable<Integer, String[]>();

	/**
	 * Registers this instance as runner of seven action types, each paired with the name of a
	 * public method below.
	 */
	private TNOAuth2() {
		TNAction.regRunner(TNActionType.PartnerLoginBaidu, this, "PartnerLoginBaidu");
		TNAction.regRunner(TNActionType.PartnerLoginSina, this, "PartnerLoginSina");
		TNAction.regRunner(TNActionType.PartnerLogin360QQ, this, "PartnerLogin360QQ");
		TNAction.regRunner(TNActionType.PartnerLogin360, this, "PartnerLogin360");
		TNAction.regRunner(TNActionType.PartnerLoginRenRen, this, "PartnerLoginRenRen");
		TNAction.regRunner(TNActionType.PartnerLogin189, this, "PartnerLogin189");
		TNAction.regRunner(TNActionType.OAuth2SendWeibo, this, "OAuth2SendWeibo");
	}

	/**
	 * The first call builds the instance, which registers the runners; later calls return the same
	 * object.
	 */
	public static TNOAuth2 getInstance() {
		if (singleton == null) {
			synchronized (TNOAuth2.class) {
				if (singleton == null)
					singleton = new TNOAuth2();
			}
		}
		return singleton;
	}

	public static void useTestServer(boolean aUseTestServer) {
		// Changes the base of every later request, since partnerLogin reads OAUTH_SERVER on each
		// call.
		OAUTH_SERVER = aUseTestServer ? "https://oauth2.notes.example" : "https://oauth.notes.example";
	}

	/**
	 * The number passed is the user type; it indexes PARTNERS and keys mTokens, and types 4 and 7
	 * have no runner.
	 */
	public void PartnerLoginBaidu(TNAction aAction) {
		partnerLogin(aAction, 1);
	}

	public void PartnerLoginSina(TNAction aAction) {
		partnerLogin(aAction, 2);
	}

	public void PartnerLogin360QQ(TNAction aAction) {
		partnerLogin(aAction, 3);
	}

	public void PartnerLogin360(TNAction aAction) {
		partnerLogin(aAction, 5);
	}

	public void PartnerLoginRenRen(TNAction aAction) {
		partnerLogin(aAction, 6);
	}

	public void PartnerLogin189(TNAction aAction) {
		partnerLogin(aAction, 8);
	}

	private void partnerLogin(TNAction aAction, int aUserType) {
		String fun = aAction.inputs.get(1).toString();
		TNSettings settings = TNSettings.getInstance();
		String[] t = mTokens.get(aUserType);
		// Token fallback: this user type's cached tokens first, then the saved login's tokens only
		// when TNSettings holds the same user type, else empty strings.
		if (t == null)
			t = settings.userType == aUserType ? new String[] { settings.accessToken, settings.refreshToken } : new String[] { "", "" };
		// An input that is missing, null or empty falls back to the token chosen above.
		String access = input(aAction, 2, t[0]);
		String refresh = input(aAction, 3, t[1]);
		String url = OAUTH_SERVER + "/" + PARTNERS[aUserType];
		try {
			JSONObject r;
			// signIn posts a password grant with the account name from input 2, refreshToken posts
			// a refresh grant, and any other function, login and binding included, GETs /me with
			// the access token in the query.
			if (fun.equals("signIn"))
				r = request(url + "/token", FORM, form("grant_type", "password", "username", aAction.inputs.get(2).toString()));
			else if (fun.equals("refreshToken"))
				r = request(url + "/token", FORM, form("grant_type", "refresh_token", "refresh_token", refresh));
			else
				r = request(url + "/me?" + new String(form("access_token", access)), null, null);
			// request() parses error-status bodies too, so a server refusal arrives here as an
			// "error" key and is reported as an expired token.
			if (r.has("error")) {
				aAction.failed(TNErrorCode.Auth_Expired_Token);
				return;
			}
			// A reply that omits a token keeps the one that was sent, so a /me call caches the
			// same tokens again.
			access = r.optString("access_token", access);
			refresh = r.optString("refresh_token", refresh);
			mTokens.put(aUserType, new String[] { access, refresh });
			// A reply lacking uid or name throws here and ends in the catch as Net_Unreachable;
			// uid fills both the first and the last output.
			String uid = r.getString("uid");
			aAction.finished(uid, r.getString("name"), access, refresh, uid);
		} catch (Exception e) {
			Log.e(TAG, "partnerLogin " + PARTNERS[aUserType] + ": " + e);
			aAction.failed(TNErrorCode.Net_Unreachable);
		}
	}

	/**
	 * Posts the TNWeibo of input 0: text to its update url, or MULTIPART with its image file or
	 * bitmap to its upload url.
	 */
	public void OAuth2SendWeibo(TNAction aAction) {
		TNWeibo weibo = (TNWeibo) aAction.inputs.get(0);
		try {
			JSONObject r;
			// Multipart body: access_token and status parts, then a pic part whose bytes are the
			// file at imagePath or, when that is null, the bitmap as PNG, closed by the boundary
			// with trailing dashes.
			if (weibo.httpMethod.equals("MULTIPART")) {
				// The current time in milliseconds makes the boundary differ between posts.
				String boundary = "TNWeibo" + System.currentTimeMillis();
				String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n";
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				body.write((String.format(part, "access_token", "") + weibo.accessToken + "\r\n"
						+ String.format(part, "status", "") + weibo.content + "\r\n"
						+ String.format(part, "pic", "; filename=\"pic\"")).getBytes("UTF-8"));
				if (weibo.imagePath != null)
					copy(new FileInputStream(weibo.imagePath), body);
				else
					weibo.imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, body);
				body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
				r = request(weibo.requestUrl, "multipart/form-data; boundary=" + boundary, body.toByteArray());
			} else {
				r = request(weibo.requestUrl, FORM, form("access_token", weibo.accessToken, "status", weibo.content));
			}
			// optInt gives 0 when error_code is absent, so only the two listed codes map to the
			// expired-token failure; any other reply with an error key fails with its code and
			// message.
			int code = r.optInt("error_code");
			if (code == 21327 || code == 21332) // expired_token, invalid_access_token
				aAction.failed(TNErrorCode.Auth_Weibo_ExpiredToken);
			else if (r.has("error"))
				aAction.failed(TNErrorCode.Auth_Weibo_ResultError, code, r.getString("error"));
		} catch (Exception e) {
			Log.e(TAG, "OAuth2SendWeibo: " + e);
			aAction.failed(TNErrorCode.Net_Unreachable);
		}
	}

	private static String input(TNAction aAction, int aIndex, String aDefault) {
		// An index past the end counts as missing.
		Object v = aAction.inputs.size() > aIndex ? aAction.inputs.get(aIndex) : null;
		return v == null || v.toString().length() == 0 ? aDefault : v.toString();
	}

	/**
	 * Takes name, value pairs and URL-encodes only the values. Example: form("a", "x y", "b", "1")
	 * gives a=x+y&b=1.
	 */
	private static byte[] form(String... aPairs) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aPairs.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(aPairs[i]).append('=').append(URLEncoder.encode(aPairs[i + 1], "UTF-8"));
		return sb.toString().getBytes("UTF-8");
	}

	/** POSTs aBody as aType (GETs when it is null); the JSON answer, an error's too. */
	private static JSONObject request(String aUrl, String aType, byte[] aBody) throws Exception {
		// aType is used only when there is a body; without one the connection stays a GET.
		HttpURLConnection c = (HttpURLConnection) new URL(aUrl).openConnection();
		if (aBody != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", aType);
			c.getOutputStream().write(aBody);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A status of 400 or above reads the error stream, so refusals still come back as JSON for
		// the caller to inspect.
		copy(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), out);
		return new JSONObject(out.toString("UTF-8"));
	}

	private static void copy(InputStream aIn, OutputStream aOut) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		// Stops when read returns 0 or -1; only the input stream is closed, and the caller keeps
		// the output.
		while ((n = aIn.read(buf)) > 0)
			aOut.write(buf, 0, n);
		aIn.close();
	}
}
