/*
 * Each resume reloads the list by running GetNoteList synchronously on the main thread, so its
 * responders run before showNotes goes on; mNotes and the adapter's titles share one order, which
 * lets a tap index mNotes directly.
 */
package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

/**
 * A list of notes, ListType 1 all notes or 3 the recycler; a tap opens the note.
 */
public class TNNoteListAct extends TNActBase implements AdapterView.OnItemClickListener {
	protected Vector<TNNoteBrief> mNotes = new Vector<TNNoteBrief>();
	protected ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notelist);
		mList = (ListView) findViewById(R.id.notelist_list);
		mList.setOnItemClickListener(this);
	}

	@Override
	protected void configView() {
		TNCache.update(this);
		// ListType defaults to 1, and the detail is empty here.
		showNotes(getIntent().getIntExtra("ListType", 1), "");
	}

	@SuppressWarnings("unchecked")
	protected void showNotes(int aListType, String aDetail) {
		TNSettings s = TNSettings.getInstance();
		// Inputs in order: user, list type, detail, the saved sort order and the current
		// projectLocalId; the second output is the list of note briefs.
		TNAction a = TNAction.runAction(TNActionType.GetNoteList, s.userLocalId, aListType, aDetail, s.noteListOrder, s.projectLocalId);
		mNotes = (Vector<TNNoteBrief>) a.outputs.get(1);
		Vector<String> titles = new Vector<String>();
		for (TNNoteBrief n : mNotes)
			titles.add(n.title);
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle b = new Bundle();
		// Only the note's local id is handed on; TNNoteViewAct gets the rest from TNCache.
		b.putLong("NoteLocalId", mNotes.get(position).noteLocalId);
		runActivity("TNNoteViewAct", b);
	}
}
