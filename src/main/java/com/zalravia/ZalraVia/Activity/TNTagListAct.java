/*
 * Lets the user rewrite a note's tags as one line and saves them when OK is tapped. The line
 * starts from TagStrForEdit, and the note comes from ChangeTagForNoteList.
 */
package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.R;

/**
 * The tags of the note ChangeTagForNoteList, separated by commas, starting from TagStrForEdit.
 */
public class TNTagListAct extends TNActBase implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textedit);
		// Only on a fresh start; after recreation the EditText restores the user's own edits
		// instead.
		if (savedInstanceState == null)
			((EditText) findViewById(R.id.textedit_text)).setText(getIntent().getStringExtra("TagStrForEdit"));
		findViewById(R.id.textedit_ok).setOnClickListener(this);
	}

	@Override
	protected void configView() {
	}

	@Override
	public void onClick(View v) {
		TNDbUtils.setNoteTags(getIntent().getLongExtra("ChangeTagForNoteList", 0),
				((EditText) findViewById(R.id.textedit_text)).getText().toString());
		finish();
	}
}
