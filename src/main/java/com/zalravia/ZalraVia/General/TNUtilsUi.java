/*
 * Shared UI helpers: dialogs built from a JSON map of keys, toasts on the application context,
 * date text, list footers, the keyboard, and intents to a store, SMS and email. The intents go
 * through TNUtilsDialog.startIntent, which toasts a message when no app takes them. shareNote
 * offers two ways to share a note. Each way registers a responder for its action type before
 * starting that action on a worker thread. The responder unregisters itself first and lets
 * TNHandleError report any failure.
 */
package com.zalravia.ZalraVia.General;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNBinding;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;

public class TNUtilsUi {

	/**
	 * Cancelable, and OK leaves the activity open.
	 */
	public static void alert(Activity aAct, Object aMsg) {
		alert(aAct, aMsg, false, true);
	}

	/** An alert with an OK button; aFinish closes aAct on OK. aMsg is a string id or text. */
	public static void alert(final Activity aAct, Object aMsg, final boolean aFinish, boolean aCancelable) {
		// Only acts when aFinish is set; OK closes the dialog either way.
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (aFinish)
					aAct.finish();
			}
		};
		AlertDialog d = alertDialogBuilder(TNUtils.makeJSON("CONTEXT", aAct, "TITLE", R.string.alert_Title,
				"MESSAGE", aMsg, "POS_BTN", R.string.alert_OK, "POS_BTN_CLICK", ok));
		// With false, the back key does not close the dialog, so the user has to press OK.
		d.setCancelable(aCancelable);
		d.show();
	}

	/**
	 * An alert from CONTEXT, TITLE (string id or view), MESSAGE (string id or text), VIEW,
	 * POS_BTN and NEG_BTN (string ids) with POS_BTN_CLICK and NEG_BTN_CLICK.
	 */
	public static AlertDialog alertDialogBuilder(JSONObject aData) {
		// opt gives null for a missing key, so every part but CONTEXT is optional.
		Context c = (Context) aData.opt("CONTEXT");
		AlertDialog.Builder b = new AlertDialog.Builder(c);
		Object title = aData.opt("TITLE");
		// A title must be a View or a string resource id; any other non-null value fails the
		// Integer cast.
		if (title instanceof View)
			b.setCustomTitle((View) title);
		else if (title != null)
			b.setTitle((Integer) title);
		Object msg = aData.opt("MESSAGE");
		// An Integer is read as a string resource id, and anything else is shown through toString.
		if (msg instanceof Integer)
			b.setMessage((Integer) msg);
		else if (msg != null)
			b.setMessage((CharSequence) msg.toString());
		if (aData.opt("VIEW") != null)
			b.setView((View) aData.opt("VIEW"));
		// A button is added only when its label id is present; with no click key the listener is
		// null and the button only closes the dialog.
		if (aData.opt("POS_BTN") != null)
			b.setPositiveButton((Integer) aData.opt("POS_BTN"), (DialogInterface.OnClickListener) aData.opt("POS_BTN_CLICK"));
		if (aData.opt("NEG_BTN") != null)
			b.setNegativeButton((Integer) aData.opt("NEG_BTN"), (DialogInterface.OnClickListener) aData.opt("NEG_BTN_CLICK"));
		// The dialog is returned unshown, so callers call show().
		return b.create();
	}

	public static ProgressDialog progressDialog(Activity aAct, int aMsg) {
		ProgressDialog d = new ProgressDialog(aAct);
		d.setMessage(aAct.getString(aMsg));
		// Not cancelable, so the back key cannot close it; synchronize adds its own Cancel button.
		d.setCancelable(false);
		return d;
	}

	public static void showToast(Object aMsg) {
		show(aMsg, Toast.LENGTH_LONG);
	}

	public static void showShortToast(Object aMsg) {
		show(aMsg, Toast.LENGTH_SHORT);
	}

	private static void show(Object aMsg, int aLength) {
		Context c = TNUtils.getAppContext();
		// An Integer is a string resource id, and any other object is shown through toString.
		String text = aMsg instanceof Integer ? c.getString((Integer) aMsg) : aMsg.toString();
		Toast.makeText(c, text, aLength).show();
	}

	/** aTime in seconds since 1970. */
	public static String formatDate(Context aContext, long aTime) {
		// Seconds are multiplied by 1000 for Date; for example, 90 gives 00:01 on 1970-01-01 in
		// UTC, shown in the device's time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(aTime * 1000));
	}

	/** A footer row under aList with a title and a line of help. */
	public static void addListHelpInfoFootView(Activity aAct, ListView aList, String aTitle, String aInfo) {
		View v = LayoutInflater.from(aAct).inflate(R.layout.listfootview, null);
		((TextView) v.findViewById(R.id.listfootview_title)).setText(aTitle);
		((TextView) v.findViewById(R.id.listfootview_info)).setText(aInfo);
		// The footer carries no data and is not selectable.
		aList.addFooterView(v, null, false);
	}

	public static String getFootViewTitle(Activity aAct, int aListType) {
		// The resource name is built from the list type, so type 3 reads listfootview_title_type3;
		// getIdentifier gives 0 when no such string exists, and getString(0) then throws.
		return aAct.getString(aAct.getResources().getIdentifier("listfootview_title_type" + aListType, "string", aAct.getPackageName()));
	}

	public static String getFootViewInfo(Activity aAct, int aListType) {
		return aAct.getString(aAct.getResources().getIdentifier("listfootview_info_type" + aListType, "string", aAct.getPackageName()));
	}

	public static void hideKeyboard(Activity aAct, int aViewId) {
		InputMethodManager imm = (InputMethodManager) aAct.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view of aViewId supplies the window token the keyboard is hidden from.
		imm.hideSoftInputFromWindow(aAct.findViewById(aViewId).getWindowToken(), 0);
	}

	public static void openAppForStore(Activity aAct, String aPackage) {
		TNUtilsDialog.startIntent(aAct, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + aPackage)),
				R.string.alert_About_CantOpenStore);
	}

	public static void sendToSMS(Activity aAct, String aContent) {
		// smsto: with no number leaves the recipient to the user, and sms_body fills in the text.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		i.putExtra("sms_body", aContent);
		TNUtilsDialog.startIntent(aAct, i, R.string.alert_About_CantSendSMS);
	}

	public static void sendToEmail(Activity aAct, String[] aTo, String aSubject, String aBody) {
		// mailto: limits the choice to mail apps; EXTRA_EMAIL takes an array of addresses.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_EMAIL, aTo);
		i.putExtra(Intent.EXTRA_SUBJECT, aSubject);
		i.putExtra(Intent.EXTRA_TEXT, aBody);
		TNUtilsDialog.startIntent(aAct, i, R.string.alert_About_CantSendEmail);
	}

	/**
	 * Asks how to share the note: publicly through the note server (a synced note only), with an
	 * optional password kept as its MD5, or to Sina Weibo with the account's Sina binding.
	 */
	public static void shareNote(final Activity aAct, final TNNote aNote) {
		CharSequence[] ways = { aAct.getString(R.string.share_public), aAct.getString(R.string.share_weibo) };
		new AlertDialog.Builder(aAct).setTitle(R.string.share_title).setItems(ways, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into ways: 0 is public and 1 is Weibo.
				if (which == 0)
					sharePublic(aAct, aNote);
				else
					shareWeibo(aAct, aNote);
			}
		}).show();
	}

	private static void sharePublic(final Activity aAct, final TNNote aNote) {
		// A noteId of 0 or less means the server has not given the note an id yet.
		if (aNote.noteId <= 0) {
			alert(aAct, R.string.share_notsynced);
			return;
		}
		final View v = LayoutInflater.from(aAct).inflate(R.layout.dialog_edittext, null);
		((TextView) v.findViewById(R.id.dialog_textview)).setText(R.string.share_password_msg);
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String password = ((EditText) v.findViewById(R.id.dialog_edittext)).getText().toString();
				// Registered before the action starts, so the reply cannot come back before anyone
				// listens.
				TNAction.regResponder(TNActionType.ShareNote, new Object() {
					@SuppressWarnings("unused")
					public void respond(TNAction aAction) {
						TNAction.unregResponder(this);
						if (!TNHandleError.handleResult(aAct, aAction))
							showToast(R.string.share_ok);
					}
				}, "respond");
				// An empty password is sent as an empty string, and any other as its MD5.
				TNAction.runActionAsync(TNActionType.ShareNote, aNote.noteLocalId, password.length() > 0 ? TNUtils.toMd5(password) : "");
			}
		};
		alertDialogBuilder(TNUtils.makeJSON("CONTEXT", aAct, "TITLE", R.string.share_public, "VIEW", v,
				"POS_BTN", R.string.alert_OK, "POS_BTN_CLICK", ok, "NEG_BTN", R.string.alert_Cancel)).show();
	}

	private static void shareWeibo(final Activity aAct, final TNNote aNote) {
		TNAction.regResponder(TNActionType.GetBindingList, new Object() {
			@SuppressWarnings({ "unused", "unchecked" })
			public void respond(TNAction aAction) {
				TNAction.unregResponder(this);
				// handleResult returns true when it dealt with an error, and then nothing else
				// happens.
				if (TNHandleError.handleResult(aAct, aAction))
					return;
				for (TNBinding b : (Vector<TNBinding>) aAction.outputs.get(0)) {
					// Only the first binding with bType 2 is used, and its token and unique id go
					// to the send screen.
					if (b.bType == 2) {
						Intent i = new Intent().setClassName(aAct, "com.zalravia.ZalraVia.Activity.TNWeiboSendAct");
						i.putExtra("NoteLocalId", aNote.noteLocalId).putExtra("AccessToken", b.accessToken).putExtra("UniqueId", b.uniqueId);
						aAct.startActivity(i);
						return;
					}
				}
				// Reached only when no binding had bType 2.
				showToast(R.string.share_weibo_nobinding);
			}
		}, "respond");
		TNAction.runActionAsync(TNActionType.GetBindingList);
	}
}
