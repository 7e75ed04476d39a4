/*
 * Rebuilt from the cache on every resume, it fills the same info layout that the folder info
 * screen uses.
 */
package com.zalravia.ZalraVia.Activity;

import android.widget.TextView;

import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

/**
 * The note NoteLocalId: its title, folder, times and tags.
 */
public class TNNoteInfoAct extends TNActBase {

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}

	@Override
	protected void configView() {
		TNCache cache = TNCache.update(this);
		// A note with no current folder shows an empty folder name; both dates go through
		// TNUtilsUi.formatDate.
		TNNote note = cache.currentNote;
		((TextView) findViewById(R.id.info_text)).setText(getString(R.string.noteinfo_text, note.title,
				cache.currentCat == null ? "" : cache.currentCat.catName, TNUtilsUi.formatDate(this, note.createTime),
				TNUtilsUi.formatDate(this, note.lastUpdate), note.tagStr));
	}
}
