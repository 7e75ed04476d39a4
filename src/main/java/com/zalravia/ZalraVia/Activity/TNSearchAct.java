package com.zalravia.ZalraVia.Activity;

import android.view.View;
import android.widget.EditText;

import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.R;

/**
 * Finds the notes whose title or text holds the words typed; a tap opens the note.
 */
public class TNSearchAct extends TNNoteListAct implements View.OnClickListener {

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.notelist_searchbar).setVisibility(View.VISIBLE);
		findViewById(R.id.notelist_search).setOnClickListener(this);
	}

	@Override
	protected void configView() {
		TNCache.update(this);
	}

	@Override
	public void onClick(View v) {
		showNotes(5, ((EditText) findViewById(R.id.notelist_text)).getText().toString().trim());
	}
}
