package com.zalravia.ZalraVia.OAuth2;

/**
 * Partner sign-in (OAuth2) and posting to Weibo.
 */
public class TNOAuth2 {
	private static String OAUTH_SERVER = "https://oauth2.notes.example";

	public static void useTestServer(boolean aUseTestServer) {
		OAUTH_SERVER = aUseTestServer ? "https://oauth2.notes.example" : "https://oauth.notes.example";
	}
}
