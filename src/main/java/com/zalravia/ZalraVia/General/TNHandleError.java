package com.zalravia.ZalraVia.General;

import android.app.Activity;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.R;

/**
 * Tells the user why an action failed: the text of string error_CODE, else a general one.
 */
public class TNHandleError {

	/** Whether the action didn't finish; a failure is shown in an alert. */
	public static boolean handleResult(Activity aAct, TNAction aAction) {
		return handleResult(aAct, aAction, true);
	}

	/** Whether the action didn't finish; a failure is shown in an alert, or with aAlert false a toast. */
	public static boolean handleResult(Activity aAct, TNAction aAction, boolean aAlert) {
		if (aAction.result == TNAction.TNActionResult.Finished)
			return false;
		if (aAction.result == TNAction.TNActionResult.Failed && !aAct.isFinishing()) {
			TNErrorCode code = (TNErrorCode) aAction.outputs.get(0);
			if (aAlert)
				TNUtilsUi.alert(aAct, getMessage(aAct, code));
			else
				TNUtilsUi.showToast(getMessage(aAct, code));
		}
		return true;
	}

	public static void handleErrorCode(Activity aAct, TNErrorCode aCode) {
		TNUtilsUi.alert(aAct, getMessage(aAct, aCode));
	}

	public static String getMessage(Activity aAct, TNErrorCode aCode) {
		int id = aAct.getResources().getIdentifier("error_" + aCode.name(), "string", aAct.getPackageName());
		if (id != 0)
			return aAct.getString(id);
		return aAct.getString(R.string.error_general, aCode.name());
	}
}
