package com.zalravia.ZalraVia.Service;

/**
 * Synchronization with the note server.
 */
public class TNSyncService {
	private static TNSyncService singleton = null;

	/** Set by a reply that leaves more to fetch, so that another round runs. */
	public boolean needSyncMore = false;

	private TNSyncService() {
	}

	public static TNSyncService getInstance() {
		if (singleton == null) {
			synchronized (TNSyncService.class) {
				if (singleton == null)
					singleton = new TNSyncService();
			}
		}
		return singleton;
	}
}
