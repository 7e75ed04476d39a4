/*
 * Runs once when the process starts, before any activity. It stores the application context in
 * TNUtils, then calls getInstance on the settings, database, network, service and OAuth2
 * singletons so each is built up front; TNUserService, for one, registers its action runners in
 * its constructor.
 */
package com.zalravia.ZalraVia;

import android.app.Application;

import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.Network.TNNetTask;
import com.zalravia.ZalraVia.Service.TNNoteService;
import com.zalravia.ZalraVia.Service.TNSyncService;
import com.zalravia.ZalraVia.Service.TNSkinService;
import com.zalravia.ZalraVia.OAuth2.TNOAuth2;
import com.zalravia.ZalraVia.Service.TNUserService;
import com.zalravia.ZalraVia.Service.TNProjectService;
import com.zalravia.ZalraVia.Service.TNOpenAPIService;
import com.zalravia.ZalraVia.Service.TNShareService;

/**
 * Creates the app's singletons, which register every runner.
 */
public class TNApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first, so any singleton built below that reads the context through TNUtils
		// already finds it.
		TNUtils.setAppContext(this);
		TNSettings.getInstance();
		TNDb.getInstance();
		TNNetTask.getInstance();
		TNUserService.getInstance();
		TNNoteService.getInstance();
		TNSyncService.getInstance();
		TNSkinService.getInstance();
		TNOAuth2.getInstance();
		TNProjectService.getInstance();
		TNOpenAPIService.getInstance();
		TNShareService.getInstance();
	}
}
