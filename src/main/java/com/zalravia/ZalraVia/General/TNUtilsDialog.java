package com.zalravia.ZalraVia.General;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCat;
import com.zalravia.ZalraVia.Data.TNUpdateLog;
import com.zalravia.ZalraVia.R;

public class TNUtilsDialog {

	/** Whether a network is up; when none is, the user is told. */
	public static boolean checkNetwork(Activity aAct) {
		if (TNUtils.isNetWork())
			return true;
		TNUtilsUi.showToast(R.string.alert_Net_NotWork);
		return false;
	}

	public static void startIntent(Activity aAct, Intent aIntent, int aErrorMsg) {
		try {
			aAct.startActivity(aIntent);
		} catch (ActivityNotFoundException e) {
			TNUtilsUi.showToast(aErrorMsg);
		}
	}

	/**
	 * Asks with aMsg; on OK runs aCallBack, then the action, on a worker thread when aAsync;
	 * aFinish then closes aAct.
	 */
	public static void RunActionDialog(final Activity aAct, final TNAction.TNRunner aCallBack, final TNActionType aType,
			final boolean aAsync, final boolean aFinish, int aMsg, final Object... aInputs) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (aCallBack != null)
					aCallBack.run();
				if (aAsync)
					TNAction.runActionAsync(aType, aInputs);
				else
					TNAction.runAction(aType, aInputs);
				if (aFinish)
					aAct.finish();
			}
		};
		TNUtilsUi.alertDialogBuilder(TNUtils.makeJSON("CONTEXT", aAct, "TITLE", R.string.alert_Title,
				"MESSAGE", aMsg, "POS_BTN", R.string.alert_OK, "POS_BTN_CLICK", ok,
				"NEG_BTN", R.string.alert_Cancel)).show();
	}

	public static void synchronize(Activity aAct, TNAction.TNRunner aCallBack, TNAction.TNRunner aCancel, TNActionType aType, Object... aInputs) {
	}

	public static void deleteCatDialog(Activity aAct, TNAction.TNRunner aCallBack, TNCat aCat) {
	}

	public static void deleteNote(Activity aAct, TNAction.TNRunner aCallBack, long aNoteLocalId, long aNoteId, long aProjectLocalId) {
	}

	public static void deleteComment(Activity aAct, TNAction.TNRunner aCallBack, long aCommentLocalId) {
	}

	public static void showApproveDialog(Activity aAct, TNAction.TNRunner aCallBack, CharSequence aMsg, TNUpdateLog aLog, long aProjectId) {
	}
}
