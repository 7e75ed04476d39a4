package com.zalravia.ZalraVia.General;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCat;
import com.zalravia.ZalraVia.Data.TNUpdateLog;
import com.zalravia.ZalraVia.Database.TNDbUtils;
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
		confirm(aAct, aAct.getString(aMsg), new Runnable() {
			public void run() {
				if (aCallBack != null)
					aCallBack.run();
				if (aAsync)
					TNAction.runActionAsync(aType, aInputs);
				else
					TNAction.runAction(aType, aInputs);
				if (aFinish)
					aAct.finish();
			}
		});
	}

	/**
	 * Runs a sync action on a worker thread under a progress dialog; when it ends the dialog goes
	 * and aCallBack runs. Cancel closes the dialog and runs aCancel; the sync goes on.
	 */
	public static void synchronize(Activity aAct, final TNAction.TNRunner aCallBack, final TNAction.TNRunner aCancel, TNActionType aType, Object... aInputs) {
		final ProgressDialog d = TNUtilsUi.progressDialog(aAct, R.string.in_progress);
		d.setButton(DialogInterface.BUTTON_NEGATIVE, aAct.getString(R.string.alert_Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (aCancel != null)
					aCancel.run();
			}
		});
		TNAction.regResponder(aType, new Object() {
			@SuppressWarnings("unused")
			public void respond(TNAction aAction) {
				TNAction.unregResponder(this);
				d.dismiss();
				if (aCallBack != null)
					aCallBack.run();
			}
		}, "respond");
		d.show();
		TNAction.runActionAsync(aType, aInputs);
	}

	/** Asks, then deletes the folder (CatDelete) and runs aCallBack. */
	public static void deleteCatDialog(Activity aAct, final TNAction.TNRunner aCallBack, final TNCat aCat) {
		confirm(aAct, String.format(aAct.getString(R.string.alert_CatDelete_Msg), aCat.catName), new Runnable() {
			public void run() {
				TNAction.runAction(TNActionType.CatDelete, aCat.catLocalId);
				aCallBack.run();
			}
		});
	}

	/** Asks, then puts the note in the recycler and runs aCallBack. */
	public static void deleteNote(Activity aAct, final TNAction.TNRunner aCallBack, final long aNoteLocalId, long aNoteId, long aProjectLocalId) {
		confirm(aAct, aAct.getString(R.string.alert_NoteDelete_Msg), new Runnable() {
			public void run() {
				TNDbUtils.deleteNote(aNoteLocalId);
				aCallBack.run();
			}
		});
	}

	private static void confirm(Activity aAct, String aMsg, final Runnable aOk) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				aOk.run();
			}
		};
		TNUtilsUi.alertDialogBuilder(TNUtils.makeJSON("CONTEXT", aAct, "TITLE", R.string.alert_Title,
				"MESSAGE", aMsg, "POS_BTN", R.string.alert_OK, "POS_BTN_CLICK", ok, "NEG_BTN", R.string.alert_Cancel)).show();
	}

	/** Asks, then deletes the comment through the note server and runs aCallBack; tells when it may not. */
	public static void deleteComment(final Activity aAct, final TNAction.TNRunner aCallBack, final long aCommentLocalId) {
		confirm(aAct, aAct.getString(R.string.alert_CommentDelete_Msg), new Runnable() {
			public void run() {
				TNAction.regResponder(TNActionType.DeleteComment, new Object() {
					@SuppressWarnings("unused")
					public void respond(TNAction aAction) {
						TNAction.unregResponder(this);
						if (!TNHandleError.handleResult(aAct, aAction) && (Integer) aAction.outputs.get(0) != 0)
							TNUtilsUi.showToast(R.string.comment_delete_notallow);
						aCallBack.run();
					}
				}, "respond");
				TNAction.runActionAsync(TNActionType.DeleteComment, aCommentLocalId);
			}
		});
	}

	/** Shows the join request aMsg; agree or refuse runs aCallBack, then ApproveUser (active or deny) on a worker thread. */
	public static void showApproveDialog(Activity aAct, final TNAction.TNRunner aCallBack, CharSequence aMsg, final TNUpdateLog aLog,
			final long aProjectId) {
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				aCallBack.run();
				TNAction.runActionAsync(TNActionType.ApproveUser, aLog, aProjectId,
						which == DialogInterface.BUTTON_POSITIVE ? "active" : "deny");
			}
		};
		new AlertDialog.Builder(aAct).setTitle(R.string.alert_Title).setMessage(aMsg).setPositiveButton(R.string.approve_active, l)
				.setNegativeButton(R.string.approve_deny, l).setNeutralButton(R.string.alert_Cancel, null).show();
	}
}
