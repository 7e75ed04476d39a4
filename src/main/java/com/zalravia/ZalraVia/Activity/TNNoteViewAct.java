package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.R;

/**
 * Shows the note NoteLocalId, with a way to edit it.
 */
public class TNNoteViewAct extends TNActBase implements View.OnClickListener {
	private TNNote mNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noteview);
		findViewById(R.id.noteview_edit).setOnClickListener(this);
	}

	@Override
	protected void configView() {
		mNote = TNCache.update(this).currentNote;
		if (mNote == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.noteview_title)).setText(mNote.title);
		((TextView) findViewById(R.id.noteview_content)).setText(mNote.getPlainText());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.noteview_edit: {
			Bundle b = new Bundle();
			b.putLong("NoteForEdit", mNote.noteLocalId);
			b.putLong("NoteLocalId", mNote.noteLocalId);
			runActivity("TNNoteEditAct", b);
			break; }
		}
	}
}
