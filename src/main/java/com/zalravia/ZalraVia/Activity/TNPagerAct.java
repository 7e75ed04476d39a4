/*
 * The page object owns the view and the long-pressed note; the activity hosts that view, shows the
 * menu and acts on the choice using what the page stored in mBundle under "currentNote". A server
 * fetch of the shared notes on first creation redraws the page when it ends.
 */
package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

/**
 * Hosts the page of my shared notes, and the note menu that its long press opens.
 */
public class TNPagerAct extends TNActBase {
	private TNPagePersonalShareNotes mPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager);
		setViews();
		TNCache.update(this);
		mPage = new TNPagePersonalShareNotes(this);
		((FrameLayout) findViewById(R.id.pager_content)).addView(mPage.mChildView);
		// Long presses on table_layout_menu_note open pager_note_menu.
		registerForContextMenu(findViewById(R.id.table_layout_menu_note));
		TNAction.regResponder(TNActionType.NetGetShareNotes, this, "RespondNetGetShareNotes");
	}

	@Override
	protected void setViews() {
	}

	@Override
	protected void configView() {
		mPage.configView(createStatus);
		// My public notes as the note server has them now, with their comment counts.
		if (createStatus == 0)
			TNAction.runActionAsync(TNActionType.NetGetShareNotes, 20, 0L, 100, TNSettings.getInstance().userId);
	}

	/**
	 * Redraws only for a fetch of this user's own notes, checked on its fourth input, and only
	 * while in front; since createStatus is 1 by then, no new fetch starts.
	 */
	public void RespondNetGetShareNotes(TNAction aAction) {
		if (isInFront && (Long) aAction.inputs.get(3) == TNSettings.getInstance().userId)
			configView();
	}

	@Override
	protected void onDestroy() {
		// Responders whose target is the page are dropped here; TNActBase's onDestroy drops only
		// those of this activity.
		TNAction.unregResponder(mPage);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.pager_note_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		TNNoteBrief note = (TNNoteBrief) mPage.mBundle.getSerializable("currentNote");
		switch (item.getItemId()) {
		case R.id.pager_note_menu_view: {
			Bundle b = new Bundle();
			b.putLong("NoteLocalId", note.noteLocalId);
			b.putInt("Type", 1);
			runActivity("TNNoteViewAct", b);
			break; }
		case R.id.pager_note_menu_share:
			// Sharing needs the whole note, so it is loaded by local id through
			// TNCache.getNoteData instead of using the brief.
			TNUtilsUi.shareNote(this, TNCache.getNoteData(note.noteLocalId));
			break;
		}
		return super.onContextItemSelected(item);
	}
}
