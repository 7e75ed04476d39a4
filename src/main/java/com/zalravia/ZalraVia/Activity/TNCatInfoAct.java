/*
 * Fills the shared info layout with one folder's figures, rereading the cache's current folder on
 * every resume so the text follows changes made elsewhere.
 */
package com.zalravia.ZalraVia.Activity;

import android.widget.TextView;

import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNCat;
import com.zalravia.ZalraVia.R;

/**
 * The folder CatLocalId: its name and what it holds.
 */
public class TNCatInfoAct extends TNActBase {

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}

	@Override
	protected void configView() {
		// catinfo_text takes the name, the child folder count and the note count, in that order.
		TNCat cat = TNCache.update(this).currentCat;
		((TextView) findViewById(R.id.info_text)).setText(getString(R.string.catinfo_text, cat.catName,
				cat.childCatCount, cat.totalNoteCount));
	}
}
