package com.zalravia.ZalraVia.Service;

/**
 * The OpenAPI, which creates groups.
 */
public class TNOpenAPIService {
	private static String OPENAPI_SERVER = "https://openapi2.notes.example";

	public static void useTestServer(boolean aUseTestServer) {
		OPENAPI_SERVER = aUseTestServer ? "https://openapi2.notes.example" : "https://openapi.notes.example";
	}
}
