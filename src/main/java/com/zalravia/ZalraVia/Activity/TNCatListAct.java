/*
 * Builds a flat, indented list of folders from TNCache and keeps mCats in step with the shown
 * names, so a tapped position picks the matching folder; the answer goes back to the caller as a
 * result or is acted on here through TNDbUtils.
 */
package com.zalravia.ZalraVia.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNCat;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

/**
 * Picks a folder. Type 0 returns it as SelectedCatId (the root too, but not the folder being
 * moved nor its folders); Type 1 moves the note ChangeFolderForNoteList into it.
 */
public class TNCatListAct extends TNActBase implements AdapterView.OnItemClickListener {
	private ListView mList;
	private Vector<TNCat> mCats = new Vector<TNCat>();
	private int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catlist);
		mType = getIntent().getIntExtra("Type", 0);
		mList = (ListView) findViewById(R.id.catlist_list);
		mList.setOnItemClickListener(this);
	}

	@Override
	protected void configView() {
		TNCache.update(this);
		mCats.clear();
		Vector<String> names = new Vector<String>();
		if (mType == 0) {
			// Only type 0 offers the root, first in the list; its name is replaced with the
			// localized root label before it is shown.
			TNCat root = TNCache.getFictionedRootCat();
			root.catName = getString(R.string.catlist_root);
			mCats.add(root);
			names.add(root.catName);
		}
		addFolders(0, "", names);
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/**
	 * Walks folders depth first: each child of aParent is added, then its own children with four
	 * more spaces of indent, so folder A with child B reads "A" then "    B".
	 */
	private void addFolders(long aParent, String aIndent, Vector<String> aNames) {
		for (TNCat cat : TNCache.cats()) {
			// In type 0, skipping the current folder also hides all its subfolders, as the walk
			// never descends into it.
			if (cat.pCatLocalId != aParent || (mType == 0 && cat.catLocalId == TNCache.currentCat().catLocalId))
				continue;
			mCats.add(cat);
			aNames.add(aIndent + cat.catName);
			addFolders(cat.catLocalId, aIndent + "    ", aNames);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		long catLocalId = mCats.get(position).catLocalId;
		if (mType == 0)
			setResult(RESULT_OK, new Intent().putExtra("SelectedCatId", catLocalId));
		else
			TNDbUtils.moveNote(getIntent().getLongExtra("ChangeFolderForNoteList", 0), catLocalId);
		finish();
	}
}
