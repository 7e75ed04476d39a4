/*
 * Shows shared notes from other users in a pull-to-refresh list backed by the local note store.
 * configView reloads the local list with a GetNoteList action, and RespondGetNoteList stores the
 * returned notes and order point for the adapter. Network downloads (NetGetShareNotes) run
 * asynchronously from three places: first launch, pull refresh and the footer row. Their responder
 * hides the spinner and calls configView again so downloaded notes appear. Sync actions also route
 * back to configView, and mMinOrderPoint is kept across activity recreation.
 */
package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Adapter.TNShareNotesAdapter;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNActionUtils;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtilsSkin;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.Other.PullToRefreshListView;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

public class TNShareNotesAct extends TNActBase implements View.OnClickListener,
		PullToRefreshListView.OnRefreshListener, AdapterView.OnItemClickListener {
	
	private PullToRefreshListView mOthersPublicNoteListView;
	private TNShareNotesAdapter mOthersNoteListAdapter;
	/**
	 * RespondGetNoteList replaces this reference rather than filling it in place, so configView
	 * passes the current reference to the adapter through updateNotes each time.
	 */
	private Vector<TNNoteBrief> mOthersShareNotes;
	private float mScale;
	/**
	 * Order point from which the footer's load-more request continues; it comes from the third
	 * output of GetNoteList and stays 0 until a local list has arrived.
	 */
	private long mMinOrderPoint = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_notelist);
		setViews();

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        mScale = metric.scaledDensity;
        Log.d(TAG, "scale=" + mScale + " density=" + metric.density);
        
        // All three sync action types share one responder, which only rebuilds the view while the
        // activity is in front.
        TNAction.regResponder(TNActionType.NetGetShareNotes, this, "RespondNetGetShareNotes");
		TNAction.regResponder(TNActionType.GetNoteList, this, "RespondGetNoteList");
		TNAction.regResponder(TNActionType.SynchronizeNoteAll, this, "RespondSynchronize");
		TNAction.regResponder(TNActionType.SyncNoteAtt, this, "RespondSynchronize");
		TNAction.regResponder(TNActionType.SyncNoteContent, this, "RespondSynchronize");
		findViewById(R.id.sharenotes_logobtn).setOnClickListener(this);
		
		mOthersPublicNoteListView = (PullToRefreshListView)findViewById(R.id.pulltorefreshlistview_lv);     

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);            
        // The inflated footer row is what onItemClick recognises by id -1.
        View v = inflater.inflate(R.layout.sharenotes_footerview, null);
        mOthersPublicNoteListView.addFooterView(v);
        
        mOthersPublicNoteListView.setFocusable(false);
        mOthersShareNotes = new Vector<TNNoteBrief>();       
        mOthersNoteListAdapter = new TNShareNotesAdapter(this, mOthersShareNotes, metric.density);
        // The header shows the last stored sync time until a download from order point 0 stamps a
        // new one.
        mOthersPublicNoteListView.setLastUpdateTime(TNSettings.getInstance().originalSyncShareNotesTime);
        mOthersPublicNoteListView.setAdapter(mOthersNoteListAdapter);
        mOthersPublicNoteListView.setonRefreshListener(this);
        mOthersPublicNoteListView.setOnItemClickListener(this);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // Bundle.getLong returns 0 when the key is absent, so the next footer request would then
        // start from the beginning.
        mMinOrderPoint = savedInstanceState.getLong("MIN_ORDERPOINT");
        
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("MIN_ORDERPOINT", mMinOrderPoint);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void configView() {
		TNCache.update(this);
		// The local list is reloaded on createStatus 0 or 2 or whenever the notes table has
		// changed, which is how notes stored by a finished download reach the screen when its
		// responder calls back here.
		if(createStatus == 0 || createStatus == 2
		   || TNDb.isChanges(TNDb.DB_NOTES_CHANGED)) {
			// loading other public notes
			TNAction.runAction(TNActionType.GetNoteList,TNSettings.getInstance().userLocalId,  8,"",
					 TNSettings.getInstance().noteListOrder , 0L);
			// The adapter gets whatever list RespondGetNoteList last stored; when the activity was
			// not in front, the previous list stays.
			mOthersNoteListAdapter.updateNotes(mOthersShareNotes);
			mOthersNoteListAdapter.notifyDataSetChanged();	
		}
		
		if (createStatus == 0) {
			// The first page is fetched only on createStatus 0 with an empty local list, and order
			// point 0L makes the responder record the sync time.
			if (mOthersShareNotes.size() <= 0) {
			    //loading other public notes
				TNAction.runActionAsync(TNActionType.NetGetShareNotes, 20, 0L, 100, 0L);
				findViewById(R.id.sharenotes_more_progressbar).setVisibility(View.VISIBLE);
			}
		}
		
		// Keeps the spinner showing when the view is rebuilt while an earlier download is still
		// running, since the branch above shows it only for a fresh start.
		if (TNActionUtils.isRunning(TNActionType.NetGetShareNotes, true)) {
			findViewById(R.id.sharenotes_more_progressbar).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setViews() {
		TNUtilsSkin.setViewBackground(this, null, R.id.sharenotes_tool_layout, R.drawable.toolbg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Id -1 is the footer row, which starts the next page from mMinOrderPoint; if a download
		// is already running, only a toast is shown, so requests never overlap.
		if (id == -1 ) {
			if (TNActionUtils.isRunning(TNActionType.NetGetShareNotes, true)) {
				TNUtilsUi.showToast("下载中...");
				return;
			}
			else {
				//loading other public notes
				TNAction.runActionAsync(TNActionType.NetGetShareNotes, 20, mMinOrderPoint, 100, 0L);
				findViewById(R.id.sharenotes_more_progressbar).setVisibility(View.VISIBLE);
			}
		}
		else {
			// Any other id is a note's local id, opened in TNNoteViewAct with Type 2.
			Bundle b = new Bundle();
			b.putLong("NoteLocalId", id);
			b.putInt("Type", 2);
			
			runActivity("TNNoteViewAct", b);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case  R.id.sharenotes_logobtn:
			runActivity("TNMainAct");
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onRefresh() {
		//loading other public notes
		if(mMinOrderPoint > 0 || !TNActionUtils.isRunning(TNActionType.NetGetShareNotes, true)) {	
			// Refresh refetches from order point 0, so the responder records the sync time and
			// closes the header. With no list yet, the first page's download, if running, closes it.
			TNAction.runActionAsync(TNActionType.NetGetShareNotes, 20, 0L, 100, 0L);
		}
	}
	
	public void RespondNetGetShareNotes(TNAction aAction) {
		Log.i(TAG, "RespondNetGetShareNotes");
		// Inputs follow the runActionAsync argument order (20, order point, 100, user id), so
		// index 3 is the user id and index 1 the order point; only requests with user id 0, as
		// every call in this class uses, are handled.
		long shareUserId = (Long)aAction.inputs.get(3);
		if (shareUserId == 0) {
			long orderpoint = (Long)aAction.inputs.get(1);
			// For example, a pull refresh passes 0, which stamps the sync time and closes the
			// header, while a footer load with mMinOrderPoint 500 passes 500 and skips this block.
			if(orderpoint == 0 ) {
				TNSettings settings = TNSettings.getInstance();
				settings.originalSyncShareNotesTime = System.currentTimeMillis();
				settings.savePrefByUserId();
				mOthersPublicNoteListView.setLastUpdateTime(settings.originalSyncShareNotesTime);
				mOthersPublicNoteListView.onRefreshComplete();
			}
			TNHandleError.handleResult(this, aAction);
			findViewById(R.id.sharenotes_more_progressbar).setVisibility(View.INVISIBLE);		
			// Rerunning configView fetches the local list again so downloaded notes show.
			if(isInFront) {
				configView();
			}
		}
	}
	
	public void RespondGetNoteList(TNAction aAction) {
		// Input index 1 is the 8 that configView passes to GetNoteList.
		int listType = (Integer)aAction.inputs.get(1);
		Log.i(TAG, "RespondGetNoteList:" + listType);
		
		// When the activity is not in front, the list and order point are left unchanged.
		if (isInFront) {
			@SuppressWarnings("unchecked")
			Vector<TNNoteBrief> notes = (Vector<TNNoteBrief>)aAction.outputs.get(1);
			mOthersShareNotes = notes;
			// The third output becomes the starting point of the next footer load.
			mMinOrderPoint = (Long)aAction.outputs.get(2);
		}
		
	}
	
	public void RespondSynchronize(TNAction aAction) {
		if(isInFront) {
			configView();
		}
	}
}
