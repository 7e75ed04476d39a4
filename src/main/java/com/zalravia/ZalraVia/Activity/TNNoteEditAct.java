/*
 * Fields are filled from the note once, then the typed text is written back into that same note
 * object and handed to TNDbUtils.saveNote on save.
 */
package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.R;

/**
 * Writes a note: a new one handed in as NOTE, or the note NoteLocalId; saved to its folder.
 */
public class TNNoteEditAct extends TNActBase implements View.OnClickListener {
	private TNNote mNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noteedit);
		mNote = (TNNote) getIntent().getSerializableExtra("NOTE");
		findViewById(R.id.noteedit_save).setOnClickListener(this);
	}

	@Override
	protected void configView() {
		TNCache.update(this);
		// Only the first configView fills the fields, so a later resume or a re-creation does not
		// overwrite what was typed.
		if (createStatus == 0) {
			if (mNote == null)
				mNote = TNCache.currentNote();
			((EditText) findViewById(R.id.noteedit_title)).setText(mNote.title);
			((EditText) findViewById(R.id.noteedit_content)).setText(mNote.content);
		}
	}

	@Override
	public void onClick(View v) {
		// The title is trimmed; the content keeps its spaces and line breaks.
		mNote.title = ((EditText) findViewById(R.id.noteedit_title)).getText().toString().trim();
		mNote.content = ((EditText) findViewById(R.id.noteedit_content)).getText().toString();
		TNDbUtils.saveNote(mNote);
		finish();
	}
}
