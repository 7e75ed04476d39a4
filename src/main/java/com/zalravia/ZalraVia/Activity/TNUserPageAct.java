/*
 * Shows the notes shared by one user in a pull-down list with a header whose background image
 * moves as the list is dragged, and pages in more notes from the network. NetGetShareNotes
 * downloads a page, and RespondNetGetShareNotes then calls configView. configView runs
 * GetNoteList, whose responder replaces mUserNotes and the paging point mMinOrderPoint, and then
 * pushes the list into the adapter. Tapping the footer loads the next page from mMinOrderPoint.
 * Tapping a note opens it, after a password check when the note carries a 32-character hash.
 */
package com.zalravia.ZalraVia.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Adapter.TNShareNotesAdapter;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNActionUtils;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.Other.PullListView;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

import org.json.JSONObject;

public class TNUserPageAct extends TNActBase implements AdapterView.OnItemClickListener,
		PullListView.OnViewChangeListener, View.OnClickListener {
	private long mShareUserId;
	/**
	 * Paging cursor taken from GetNoteList outputs(2). It starts at 0 for the first download and
	 * is passed as the start point when the footer is tapped.
	 */
	private long mMinOrderPoint;
	private float mScale;
	private PullListView mUserNotesListView;
	private Vector<TNNoteBrief> mUserNotes;
	private TNShareNotesAdapter mUserNoteListAdapter;
	private ProgressBar mProgress;
	private ImageView mListViewBg;
	private int mTopOffSet;
	private int mHeaderHeight;
	/**
	 * Display density used to turn dp sizes into pixels for the header and background offsets.
	 */
	private float mdensity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userpage);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScale = metric.scaledDensity;
		mdensity = metric.density;
		Log.d(TAG, "scale=" + mScale + " density=" + metric.density);

		mShareUserId = getIntent().getLongExtra("ShareUserId", 0);
		String shareUserName = getIntent().getStringExtra("ShareUserName");
		// A missing or non-positive user id closes the activity before any responder is
		// registered.
		if (mShareUserId <= 0) {
			finish();
			return;
		}

		TNAction.regResponder(TNActionType.NetGetShareNotes, this,
				"RespondNetGetShareNotes");
		TNAction.regResponder(TNActionType.GetNoteList, this,
				"RespondGetNoteList");
		TNAction.regResponder(TNActionType.SyncNoteContent, this,
				"RespondSynchronize");

		// UI init
		mListViewBg = (ImageView) findViewById(R.id.userpage_listview_bg);
		mTopOffSet = TNUtils.dipToPx(mdensity, 40) * -1;
		mHeaderHeight = (int) (240 * mdensity);
		// With density 2 the background starts 40 px above its container, and onViewChange derives
		// later paddings from this value.
		mTopOffSet = (int) (-20 * mdensity);
		mListViewBg.setPadding(0, mTopOffSet, 0, 0);
		mUserNotesListView = (PullListView) findViewById(R.id.userpage_pulllistview);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(
				R.layout.sharenotes_footerview, null);
		mUserNotesListView.addFooterView(v); // add loading info
		mUserNotesListView.setFocusable(false);

		mUserNotes = new Vector<TNNoteBrief>();
		mUserNoteListAdapter = new TNShareNotesAdapter(this,mUserNotes,mdensity);
		mUserNotesListView.setAdapter(mUserNoteListAdapter);
		mUserNotesListView.setOnItemClickListener(this);
		mUserNotesListView.setOnViewChangeListener(this);
		mUserNotesListView.setHeaderInfo(shareUserName,"");

		findViewById(R.id.userpage_home_btn).setOnClickListener(this);

		mProgress = (ProgressBar) findViewById(R.id.userpage_progressbar);

		// The first page is only requested on a fresh start, not when the activity is recreated
		// from saved state.
		if (savedInstanceState == null) {
			TNAction.runActionAsync(TNActionType.NetGetShareNotes, 20, 0L, 100,
					mShareUserId);
			findViewById(R.id.sharenotes_more_progressbar).setVisibility(
					View.VISIBLE);
			mProgress.setVisibility(View.VISIBLE);// only first time
		}
	}

	protected void configView() {
		TNCache.update(this);
		// Reloads on first creation, on createStatus 2, or when the notes table changed since the
		// last check. Otherwise the adapter keeps its current list.
		if (createStatus == 0
				|| createStatus == 2
				|| TNDb.isChanges(TNDb.DB_NOTES_CHANGED)) {
			TNAction.runAction(TNActionType.GetNoteList, TNSettings
					.getInstance().userLocalId, 9, "",
					TNSettings.getInstance().noteListOrder, mShareUserId);
			// Runs after GetNoteList so the adapter receives the vector RespondGetNoteList just
			// stored.
			mUserNoteListAdapter.updateNotes(mUserNotes);
			mUserNoteListAdapter.notifyDataSetChanged();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userpage_home_btn:
			runActivity("TNMainAct");
			this.finish();
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer row reports id -1 and acts as "load more". If a download is already running,
		// only a toast is shown.
		if (id == -1){
			if (TNActionUtils.isRunning(TNActionType.NetGetShareNotes, true)) {
				// if downloading
				TNUtilsUi.showToast("下载中...");
			} else {
				TNAction.runActionAsync(TNActionType.NetGetShareNotes, 20,
						mMinOrderPoint, 100, mShareUserId);
				findViewById(R.id.sharenotes_more_progressbar)
						.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.VISIBLE);
			}
		} else {
			// Note rows start one position below the list's first row, so position 1 maps to
			// mUserNotes index 0.
			authDialog(mUserNotes.get(position - 1));
		}
	}

	@Override
	public void onViewChange(int movedY) {
		// The background moves at a third of the drag beyond the header height. With density 2
		// (header 480, offset -40), movedY 480 gives -40 and movedY 540 gives -20.
		int topPadding = (movedY - mHeaderHeight) / 3 + mTopOffSet;
		mListViewBg.setPadding(0, topPadding, 0, 0);
	}

	public void RespondNetGetShareNotes(TNAction aAction) {
		Log.i(TAG, "RespondNetGetShareNotes");
		long shareUserId = (Long) aAction.inputs.get(3);
		// Responses for other users' shares are ignored. For this user, the progress indicators
		// are hidden even when the action failed or the activity is in the background.
		if (shareUserId == mShareUserId) {
			if (!TNHandleError.handleResult(this, aAction))
				if (isInFront)
					configView();
			findViewById(R.id.sharenotes_more_progressbar).setVisibility(
					View.INVISIBLE);
			mProgress.setVisibility(View.GONE);
		}
	}

	public void RespondGetNoteList(TNAction aAction) {
		int listType = (Integer) aAction.inputs.get(1);
		Log.i(TAG, "RespondGetNoteList:" + listType);
		// Only taken while in front. A list arriving in the background is dropped, and configView
		// requests it again later.
		if (isInFront) {
			@SuppressWarnings("unchecked")
			Vector<TNNoteBrief> notes = (Vector<TNNoteBrief>) aAction.outputs
					.get(1);
			mUserNotes = notes;
			mMinOrderPoint = (Long) aAction.outputs.get(2);
		}
	}

	public void RespondSynchronize(TNAction aAction) {
		if (isInFront)
			configView();
	}

	private void authDialog(final TNNoteBrief note) {
		// A 32-character sharePassword is compared as an MD5 hash of the typed password. Any other
		// value, including null, opens the note without asking.
		if (note.sharePassword != null && note.sharePassword.length() == 32) {
			// define view
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout fl = (LinearLayout) layoutInflater.inflate(
					R.layout.dialog_edittext, null);
			((TextView) fl.findViewById(R.id.dialog_textview))
					.setText(R.string.dialog_notelist_inputpassword_msg);
			((EditText) fl.findViewById(R.id.dialog_edittext))
					.setHint(R.string.dialog_notelist_inputpassword_hint);

			LinearLayout root = (LinearLayout) layoutInflater.inflate(
					R.layout.dialog, null);
			root.addView(fl);

			DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText edit = (EditText) ((Dialog) dialog)
							.findViewById(R.id.dialog_edittext);
					String inputPassword = edit.getText().toString();
					inputPassword = TNUtils.toMd5(inputPassword);
					if (inputPassword.equals(note.sharePassword)) {
						Bundle b = new Bundle();
						b.putLong("NoteLocalId", note.noteLocalId);
						b.putInt("Type", 2);
						runActivity("TNNoteViewAct", b);
					} else {
						TNUtilsUi.alert(TNUserPageAct.this,
								R.string.dialog_notelist_passwordwrong);
					}
				}
			};
			JSONObject jsonData = TNUtils.makeJSON("CONTEXT", this, "TITLE",
					root, "POS_BTN", R.string.alert_OK, "POS_BTN_CLICK",
					pbtn_Click, "NEG_BTN", R.string.alert_Cancel);
			AlertDialog ad = TNUtilsUi.alertDialogBuilder(jsonData);
			ad.show();
			// Clearing this flag lets the soft keyboard appear for the dialog's password field.
			ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		} else {
			Bundle b = new Bundle();
			b.putLong("NoteLocalId", note.noteLocalId);
			// Type 2 is passed to TNNoteViewAct both after a correct password and when no password
			// is required.
			b.putInt("Type", 2);
			runActivity("TNNoteViewAct", b);
		}
	}
}
