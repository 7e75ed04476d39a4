/*
 * Rebuilt from TNCache on every resume; each button's visibility comes from the note's own fields,
 * and the one network call is a content fetch whose reply triggers another configView.
 */
package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

/**
 * Shows the note NoteLocalId (its content fetched when not yet here), with ways to edit and
 * share it, to its comments and, for another user's note, to its author's page. Someone else's
 * public note (in no folder of this device) can't be edited or shared from here.
 */
public class TNNoteViewAct extends TNActBase implements View.OnClickListener {
	private TNNote mNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noteview);
		findViewById(R.id.noteview_edit).setOnClickListener(this);
		findViewById(R.id.noteview_comment).setOnClickListener(this);
		findViewById(R.id.noteview_userpage).setOnClickListener(this);
		findViewById(R.id.noteview_share).setOnClickListener(this);
		TNAction.regResponder(TNActionType.SyncNoteContent, this, "RespondSynchronize");
	}

	@Override
	protected void configView() {
		mNote = TNCache.update(this).currentNote;
		// With no current note there is nothing to show, so the screen closes.
		if (mNote == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.noteview_title)).setText(mNote.title);
		((TextView) findViewById(R.id.noteview_content)).setText(mNote.getPlainText());
		// A negative folder id marks someone else's public note, for which edit and share are
		// hidden.
		boolean othersPublic = mNote.catLocalId < 0;
		findViewById(R.id.noteview_edit).setVisibility(othersPublic ? View.GONE : View.VISIBLE);
		findViewById(R.id.noteview_share).setVisibility(othersPublic ? View.GONE : View.VISIBLE);
		// Comments appear only for a note the server has given an id, that is noteId above 0.
		findViewById(R.id.noteview_comment).setVisibility(mNote.noteId > 0 ? View.VISIBLE : View.GONE);
		((Button) findViewById(R.id.noteview_comment)).setText(getString(R.string.sharenotes_comment_count, mNote.comCount));
		// The author's page shows when creatorUserId is positive and differs from this user's own
		// id.
		findViewById(R.id.noteview_userpage).setVisibility(mNote.creatorUserId > 0
				&& mNote.creatorUserId != TNSettings.getInstance().userId ? View.VISIBLE : View.GONE);
		// Fetches once, on first creation, for a server note whose digest is still empty; the
		// redraw that follows runs with createStatus 1, so it does not fetch again.
		if (createStatus == 0 && mNote.noteId > 0 && mNote.contentDigest.length() == 0)
			TNAction.runActionAsync(TNActionType.SyncNoteContent, mNote.noteLocalId);
	}

	/**
	 * Runs for every SyncNoteContent that ends, not only this note's, and redraws only while the
	 * screen is in front; a later resume redraws anyway.
	 */
	public void RespondSynchronize(TNAction aAction) {
		if (isInFront)
			configView();
	}

	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.noteview_edit:
			b.putLong("NoteForEdit", mNote.noteLocalId);
			b.putLong("NoteLocalId", mNote.noteLocalId);
			runActivity("TNNoteEditAct", b);
			break;
		case R.id.noteview_comment:
			b.putLong("NoteLocalId", mNote.noteLocalId);
			runActivity("TNCommentAct", b);
			break;
		case R.id.noteview_userpage:
			b.putLong("ShareUserId", mNote.creatorUserId);
			b.putString("ShareUserName", mNote.cretorNicke);
			runActivity("TNUserPageAct", b);
			break;
		case R.id.noteview_share:
			TNUtilsUi.shareNote(this, mNote);
			break;
		}
	}
}
