/*
 * Scans TNAction's shared asyncActions list while holding its lock, to tell whether a matching
 * background action is still running.
 */
package com.zalravia.ZalraVia.General;

import com.zalravia.ZalraVia.Action.TNAction;

public class TNActionUtils {
	/** Whether an action of aType started by runActionAsync is still running. */
	public static boolean isRunning(TNActionType aType, boolean aAsync) {
		synchronized (TNAction.asyncActions) {
			for (TNAction a : TNAction.asyncActions) {
				if (a.type == aType)
					return true;
			}
		}
		return false;
	}

	public static boolean isDownloadSkin(String aName) {
		synchronized (TNAction.asyncActions) {
			for (TNAction a : TNAction.asyncActions) {
				// A skin download matches on its first input, the skin name.
				if (a.type == TNActionType.DownloadSkin && a.inputs.get(0).equals(aName))
					return true;
			}
		}
		return false;
	}
}
