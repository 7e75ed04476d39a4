/*
 * Shows one level of the folder tree as a pull-to-refresh expandable list with up to two sections:
 * the subfolders of the current folder mPCat and the notes inside it. configView does the central
 * refresh. It reloads TNCache, re-resolves mPCat, refills mCatList from the cache, requests the
 * note list (whose reply fills mNoteList in respondGetNoteList), rebuilds mGroups and notifies the
 * adapter. Tapping a folder descends by replacing mPCat, and the back key climbs to the parent.
 * Long presses open context menus; their target travels through a view tag, TNCache's currentCat
 * or mCurNoteLocalId. Responders registered in onCreate handle replies to sync, folder-delete and
 * note-list actions.
 */
package com.zalravia.ZalraVia.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Adapter.TNCatViewHolder;
import com.zalravia.ZalraVia.Adapter.TNNoteAsyncLoaderGetThumbnail;
import com.zalravia.ZalraVia.Adapter.TNNoteAsyncloaderMarkThumbnail;
import com.zalravia.ZalraVia.Adapter.TNNoteViewHolder;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNCat;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsDialog;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.Other.PullToRefreshExpandableListView;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Activity that both listens for list clicks, long clicks and pull-to-refresh and supplies the
 * menus for them. Most state lives in TNCache and TNSettings singletons, so the fields below
 * mainly cache what was last rendered.
 */
public class TNCatsAct extends TNActBase implements View.OnClickListener, PullToRefreshExpandableListView.OnRefreshListener, AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener{
	/**
	 * Doubles as the pull-to-refresh control; its refreshing state is ended in respondSynchronize
	 * and dialogCallBackSyncCancell.
	 */
	private PullToRefreshExpandableListView mCatListView;
	/**
	 * Either TNCatListAdapter or TNProjectCatsAdapter, chosen once in onCreate. Both read mGroups
	 * directly, so notifyDataSetChanged must follow any change to mGroups or its lists.
	 */
	private BaseExpandableListAdapter mCatlistAdapter = null;
	/**
	 * Child folders of mPCat, refilled in place by getCatList. The folders Group holds this same
	 * Vector object, so refilling it changes that group's contents without rebuilding the group.
	 */
	private Vector<TNCat> mCatList;
	/**
	 * Notes of mPCat, cleared by configView and refilled in place by respondGetNoteList; shared by
	 * reference with the notes Group, like mCatList.
	 */
	private Vector<TNNoteBrief> mNoteList;
	/**
	 * Visible sections in display order. Empty sections are dropped by configView, so a group
	 * position does not tell which section it is; callers check Group.groupId (0 folders, 1 notes)
	 * instead.
	 */
	private Vector<Group> mGroups;
	/**
	 * Local id of the note last long-pressed; onItemLongClick sets it before opening the note
	 * menu, and both context-menu methods act on it.
	 */
	private long mCurNoteLocalId;
	/**
	 * Display scaledDensity read in setViews, used for the fixed thumbnail size: 45 * mScale, e.g.
	 * 45 * 2.0 = 90 pixels square.
	 */
	private float mScale;
	/**
	 * Folder being shown. getPCat treats a catLocalId of 0 or less as the root from
	 * TNCache.getFictionedRootCat; the value survives instance-state saves under the key "PCAT".
	 */
	private TNCat mPCat;
	
	/**
	 * One section of the list: groupId 0 carries cats with notes left null, groupId 1 carries
	 * notes with cats left null. Every adapter method picks the field by groupId, so the other
	 * field must not be read.
	 */
	private class Group {
		int groupId;
		Vector<TNCat> cats;
		Vector<TNNoteBrief> notes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_list);
		// setViews must run before the footer and adapter calls below, because it is what assigns
		// mCatListView.
		setViews();
		
		// Responders are given as method-name strings, so these strings must keep matching the
		// public methods respondGetNoteList, respondSynchronize and respondCatDelete below. Every
		// sync action type goes to respondSynchronize.
		TNAction.regResponder(TNActionType.GetNoteList, this, "respondGetNoteList");
		TNAction.regResponder(TNActionType.SyncNoteAtt, this, "respondSynchronize");
		TNAction.regResponder(TNActionType.SyncNoteContent, this, "respondSynchronize");
		TNAction.regResponder(TNActionType.SynchronizeNote, this, "respondSynchronize");
		TNAction.regResponder(TNActionType.Synchronize, this, "respondSynchronize");
		TNAction.regResponder(TNActionType.SynchronizeAll, this, "respondSynchronize");
		TNAction.regResponder(TNActionType.SynchronizeNoteAll, this, "respondSynchronize");
		TNAction.regResponder(TNActionType.SynchronizeCatAll, this, "respondSynchronize");
		TNAction.regResponder(TNActionType.SynchronizeProjectsAll, this, "respondSynchronize");
		TNAction.regResponder(TNActionType.CatDelete, this, "respondCatDelete");
		
		// Starts with both sections even though their lists are empty; configView later rebuilds
		// mGroups with only the non-empty ones.
		mCatList = new Vector<TNCat>();
		mNoteList = new Vector<TNNoteBrief>();
		mGroups = new Vector<Group>();
		Group g = new Group();
		g.cats = mCatList;
		g.groupId = 0;
		g.notes = null;
		mGroups.add(g);
		g = new Group();
		g.notes = mNoteList;
		g.groupId = 1;
		g.cats = null;
		mGroups.add(g);
		// Picked once per activity instance. A later change of project mode in TNSettings does not
		// swap the adapter here, although other code paths below re-check isInProject on each
		// call.
		if (TNSettings.getInstance().isInProject())
			mCatlistAdapter = new TNProjectCatsAdapter();
		else
			mCatlistAdapter = new TNCatListAdapter();
		
		// The help footer is attached before setAdapter; older ListView versions accept footers
		// only in that order.
		TNUtilsUi.addListHelpInfoFootView(this, mCatListView, getString(R.string.listfootview_title_catlist), 
				getString(R.string.listfootview_info_catlist));
		mCatListView.setAdapter(mCatlistAdapter);
		
		// Starts at the root. onRestoreInstanceState may replace this, and configView re-resolves
		// whatever is here against the cache.
		mPCat = TNCache.getFictionedRootCat();
	}

	@Override
	protected void setViews() {
		// All five toolbar views dispatch to onClick, which switches on the view id.
		findViewById(R.id.folderlist_logo).setOnClickListener(this);
		findViewById(R.id.folderlist_serch).setOnClickListener(this);
		findViewById(R.id.folderlist_newfolder).setOnClickListener(this);
		findViewById(R.id.folderlist_newnote).setOnClickListener(this);
		findViewById(R.id.folderlist_folder_more).setOnClickListener(this);
		mCatListView = (PullToRefreshExpandableListView) findViewById(R.id.folder_listview);
		mCatListView.setOnChildClickListener(this);
		mCatListView.setOnItemLongClickListener(this);
		mCatListView.setonRefreshListener(this);
		// Keeps the soft keyboard from opening when the screen is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// These three views exist as anchors. Long presses and the options menu call
		// openContextMenu on them, and onCreateContextMenu picks the menu by the anchor's id.
		registerForContextMenu(findViewById(R.id.folderlist_folder_menu));
		registerForContextMenu(findViewById(R.id.folderlist_note_menu));
		registerForContextMenu(findViewById(R.id.catnote_sort_menu));

		// scaledDensity includes the user's font-scale setting, so thumbnail size follows text
		// size as well as screen density.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScale = metric.scaledDensity;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The restored folder may be stale, for example deleted while in the background; getPCat
		// in configView reconciles it with the cache.
		mPCat = (TNCat) savedInstanceState.getSerializable("PCAT");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored before super so it is part of the same saved Bundle; TNCat must be Serializable
		// for putSerializable to accept it.
		outState.putSerializable("PCAT", mPCat);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Only the first key-down event counts, so holding back does not climb several levels at
		// once.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Inside a real folder, back climbs one level and consumes the key; at the root the
			// key falls through to super.onKeyDown and its default handling.
			if (mPCat.catLocalId > 0) {
				// If the cache has no entry for the parent id, for instance a top-level folder
				// whose pCatLocalId is 0, the root is used; otherwise TNCache's currentCat is set
				// to a copy of the parent.
				mPCat = TNCache.getCatData(mPCat.pCatLocalId);
				if (mPCat == null)
					mPCat = TNCache.getFictionedRootCat();
				else 
					TNCache.getInstance().currentCat = mPCat.copy();
				configView();
				isHandled = true;
			}
		}
		if (!isHandled)
			isHandled = super.onKeyDown(keyCode, event);
		return isHandled;
	}
	
	@Override
	public void onRefresh() {
		// Pull-to-refresh starts a Synchronize of the open project, passing the settings'
		// projectLocalId for both id arguments. The TNRunner runs dialogCallBackSyncCancell if the
		// dialog is cancelled; completion arrives in respondSynchronize.
		TNUtilsDialog.synchronize(this, null,
				new TNAction.TNRunner(this,  "dialogCallBackSyncCancell"), TNActionType.Synchronize, 
				TNSettings.getInstance().projectLocalId, TNSettings.getInstance().projectLocalId);
	}

	/**
	 * Runs by name through TNRunner when the sync dialog is cancelled. It ends the pull-to-refresh
	 * indicator, which otherwise is ended only in respondSynchronize.
	 */
	public void dialogCallBackSyncCancell() {
		mCatListView.onRefreshComplete();
	}
	
	@Override
	protected void configView() {
		// The cache is updated first so that getPCat and getCatList below read current data.
		TNCache.update(this);
		// Re-resolves the shown folder against the updated cache; a null result closes the
		// activity.
		mPCat = getPCat(mPCat);
		if (mPCat == null) {
			finish();
			return;
		}
		
		// Must follow getPCat because getCatList filters cache.cats by mPCat.catLocalId.
		getCatList();
		Log.i(TAG, "getNotelist");
		// Cleared before any request so that at the root, where no note list is requested, notes
		// from the previous folder do not remain.
		mNoteList.clear();
		if (mPCat.catLocalId > 0) {
			// Notes are requested only for a real folder; the reply lands in respondGetNoteList.
			// The sections below are built from whatever mNoteList holds once runAction returns.
			TNAction.runAction(TNActionType.GetNoteList, TNSettings.getInstance().userLocalId, 
					2, String.valueOf(mPCat.catLocalId), TNSettings.getInstance().noteListOrder, TNSettings.getInstance().projectLocalId);
			// The folder-more button shows the current folder name, or a fixed label at the root.
			Button tv = (Button)findViewById(R.id.folderlist_folder_more);
			tv.setText(mPCat.catName);
		} else {
			Button tv = (Button)findViewById(R.id.folderlist_folder_more);
			tv.setText("根目录");			
		}
		
		// Rebuilds the sections, skipping empty ones. For example, a folder with no subfolders and
		// three notes yields a single Group at position 0 whose groupId is 1.
		mGroups.clear();
		if (mCatList.size() > 0) {
			Group g = new Group();
			g.cats = mCatList;
			g.groupId = 0;
			g.notes = null;
			mGroups.add(g);
		}
		if (mNoteList.size() > 0) {
			Group g = new Group();
			g.notes = mNoteList;
			g.groupId = 1;
			g.cats = null;
			mGroups.add(g);
		}
    	// The adapter is notified before the groups are expanded, so expandGroup sees the new
    	// group count.
    	mCatlistAdapter.notifyDataSetChanged();
		
    	// Every remaining section is expanded on each rebuild, so both sections are shown open.
    	for (int i=0; i<mGroups.size(); i++)
    		mCatListView.expandGroup(i);
    	
		// Button visibility depends on mPCat and its privileges, so it is re-evaluated after every
		// folder change.
		setButtonVisible();
	}
	/**
	 * Resolves a possibly stale folder against the cache, falling back first to its parent and
	 * then to the root. Example: pcat id 15 with parent 3; if 15 is gone and 3 exists, cat 3 is
	 * returned; if both are gone, the root. Any input id of 0 or less returns the root directly.
	 */
	private TNCat getPCat(TNCat pcat) {
		TNCat cat;
		if(pcat.catLocalId <= 0) {
			cat = TNCache.getFictionedRootCat();
		} else {
			cat = TNCache.getCatData(pcat.catLocalId);
			if (cat == null) {
				if (pcat.pCatLocalId <= 0) {
					cat = TNCache.getFictionedRootCat();
				} else {
					cat = TNCache.getCatData(pcat.pCatLocalId);
					if (cat == null)
						cat = TNCache.getFictionedRootCat();
				}
			}
		}
		return cat;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.maincats_menu, menu);
		// Removing this item means the clear-recycler case in onOptionsItemSelected cannot be
		// selected from this menu.
		menu.removeItem(R.id.maincats_menu_clearrecycler);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, ""+item.getItemId());
		switch(item.getItemId()) {
		case R.id.maincats_menu_syncall:
			// At the root this syncs everything in the project; inside a folder it syncs that
			// folder through SynchronizeCatAll with the folder's own project id.
			if (mPCat.catLocalId <= 0)
				TNUtilsDialog.synchronize(this, null, null, TNActionType.SynchronizeAll, 
							TNSettings.getInstance().projectLocalId, TNSettings.getInstance().projectLocalId);
			else
				TNUtilsDialog.synchronize(this, null, null, TNActionType.SynchronizeCatAll,  
						mPCat.catLocalId, mPCat.projectLocalId);
			break;
		case R.id.maincats_menu_catsort:
			// The sort choices live in the context menu of the catnote_sort_menu anchor view,
			// built in onCreateContextMenu.
			openContextMenu(findViewById(R.id.catnote_sort_menu));
			break;
		case R.id.maincats_menu_clearrecycler:
			break;
		}
		
		// Returns true for every item, including ids not handled by the switch.
		return true;
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.d(TAG, "onCreateContextMenu "+v.getId());
		switch(v.getId()) {
		case R.id.folderlist_note_menu:
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.notelistitem_menu, menu);
			// In project mode, tag change and share are always removed; delete and edit depend on
			// the privileges of the folder that holds the note.
			if (TNSettings.getInstance().isInProject()) {
				menu.removeItem(R.id.notelistitem_menu_changetag);
				menu.removeItem(R.id.notelistitem_menu_share);
				// The folder is found from the note's stored folder id via TNDbUtils, not from
				// mPCat.
				TNCat curCat = TNCache.getCatData(TNDbUtils.getCatLocalIdForNote(mCurNoteLocalId));
				if (curCat.deletePriv != 1) {
					menu.removeItem(R.id.notelistitem_menu_delete);
				}
				TNNote note = TNCache.getNoteData(mCurNoteLocalId);
				// Edit stays if writePriv is 1, or if createPriv is 1 and the current user created
				// the note. Example: writePriv 0, createPriv 1, creator 7, user 7 keeps it;
				// creator 8 removes it.
				if (curCat.writePriv  != 1
						&& (curCat.createPriv  != 1 
						|| note.creatorUserId != TNSettings.getInstance().userId)) {
					menu.removeItem(R.id.notelistitem_menu_edit);
				}
			}
			break;
		case R.id.folderlist_folder_menu:
			menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.folder_menu, menu);
			// The folder was placed in this anchor's tag by onItemLongClick just before
			// openContextMenu.
			TNCat cat = (TNCat) findViewById(R.id.folderlist_folder_menu).getTag();
			// The view item is removed in every mode.
			menu.removeItem(R.id.folder_menu_view);
			if(!TNSettings.getInstance().isInProject()) {
				// Outside projects, the user's default folder cannot be deleted, moved or set as
				// default again.
				if(cat.catLocalId == TNCache.getInstance().user.defaultCatLocalId) {
					menu.removeItem(R.id.folder_menu_delete);
					menu.removeItem(R.id.folder_menu_moveto);
					menu.removeItem(R.id.folder_menu_setdefault);
				}
			}
			// Set-default is offered only outside projects.
			if (TNSettings.getInstance().isInProject()) {
				menu.removeItem(R.id.folder_menu_setdefault);
			}
			break;
		case R.id.catnote_sort_menu:
			menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.notelist_menu, menu);
    		// Checks the item that matches the stored order: 0 update time, 1 create time, 2
    		// title.
    		TNSettings settings = TNSettings.getInstance();
    		if (settings.noteListOrder == 0)
    			menu.findItem(R.id.notelist_menu_updatetime).setChecked(true);
    		else if (settings.noteListOrder == 1)
    			menu.findItem(R.id.notelist_menu_createtime).setChecked(true);
    		else if (settings.noteListOrder == 2)
    			menu.findItem(R.id.notelist_menu_title).setChecked(true);
			break;
		default:
			Log.d(TAG, "onCreateContextMenu default");
			break;
		}
		// The base class is called after the menu has been filled.
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue = true;
		// Read for every item, but used only by the folder_menu cases; note items use
		// mCurNoteLocalId and sort items use settings.
		TNCat cat = (TNCat) findViewById(R.id.folderlist_folder_menu).getTag();
		TNSettings settings = TNSettings.getInstance();
		switch(item.getItemId()) {
		case R.id.folder_menu_sync:
			// Syncs the long-pressed folder within its own project.
			TNUtilsDialog.synchronize(this, null, null, TNActionType.SynchronizeCatAll, 
					cat.catLocalId, cat.projectLocalId);
			break;
		case R.id.folder_menu_rename: {
			// In a project, rename needs writePriv 1 on the folder. TNTextEditAct gets the
			// "cat_rename" type, the current name and the folder id.
			if(TNSettings.getInstance().isInProject() && cat.writePriv != 1) {
				Toast.makeText(this, R.string.alert_Priv_NoPriv, Toast.LENGTH_SHORT).show();
				break;
			}
			Bundle b = new Bundle();			
			b.putString("TextType", "cat_rename");
			b.putString("TextHint", getString(R.string.textedit_folder));
			b.putString("OriginalText", cat.catName);
			b.putLong("CatLocalId", cat.catLocalId);
			runActivity("TNTextEditAct", b);
			break; }
		case R.id.folder_menu_moveto: {
			// Moving needs deletePriv 1 in a project; on refusal this returns at once without
			// reaching super. The chosen target comes back in onActivityResult under the request
			// code R.string.catinfo_group.
			if(TNSettings.getInstance().isInProject() && cat.deletePriv != 1) {
				Toast.makeText(this, R.string.alert_Priv_NoPriv, Toast.LENGTH_SHORT).show();
				return returnValue;
			}
			Bundle b = new Bundle();
			b.putLong("OriginalCatId", cat.pCatLocalId);
			b.putInt("Type", 0);
			runActivityForResult("TNCatListAct", b, R.string.catinfo_group);
			break; }
		case R.id.folder_menu_delete:
			// Deletion needs deletePriv 1 in a project.
			if(TNSettings.getInstance().isInProject() && cat.deletePriv != 1) {
				Toast.makeText(this, R.string.alert_Priv_NoPriv, Toast.LENGTH_SHORT).show();
				break;
			}
			// refreshView runs after the dialog; the result of the delete action is reported
			// separately by respondCatDelete.
			TNUtilsDialog.deleteCatDialog(this, new TNAction.TNRunner(this, "refreshView"), cat);
			break;
		case R.id.folder_menu_setdefault:
			setDefaultCatDialog(cat);
			break;
		case R.id.folder_menu_info: {
			Bundle b = new Bundle();
			b.putLong("CatLocalId", cat.catLocalId);
			runActivity("TNCatInfoAct", b);
			break; }
		// Each sort case acts only when the order actually changes. It saves the pref, flags both
		// notes and cats as changed in TNDb, then calls configView to rebuild the list in the new
		// order.
		case R.id.notelist_menu_updatetime:		
			if (settings.noteListOrder != 0) {
				settings.noteListOrder = 0;
				settings.savePref(true);
				TNDb.addChange(TNDb.DB_NOTES_CHANGED);
				TNDb.addChange(TNDb.DB_CATS_CHANGED);
				configView();
			}
			break;
		case R.id.notelist_menu_createtime:
			if (settings.noteListOrder != 1) {
				settings.noteListOrder = 1;
				settings.savePref(true);
				TNDb.addChange(TNDb.DB_NOTES_CHANGED);
				TNDb.addChange(TNDb.DB_CATS_CHANGED);
				configView();
			}
			break;
		case R.id.notelist_menu_title:
			if (settings.noteListOrder != 2) {
				settings.noteListOrder = 2;
				settings.savePref(true);
				TNDb.addChange(TNDb.DB_NOTES_CHANGED);
				TNDb.addChange(TNDb.DB_CATS_CHANGED);
				configView();
			}
			break;
		// Opens the long-pressed note read-only.
		case R.id.notelistitem_menu_view: {
			Bundle b = new Bundle();
			b.putLong("NoteLocalId", mCurNoteLocalId);
			runActivity("TNNoteViewAct", b);
			break; }
		case R.id.notelistitem_menu_edit: {
			// The same edit privilege rule as in onCreateContextMenu, but checked against mPCat
			// rather than the note's own folder.
			TNNote note = TNCache.getNoteData(mCurNoteLocalId);
			if(TNSettings.getInstance().isInProject() && mPCat.writePriv != 1
					&&( mPCat.createPriv != 1 
					|| note.creatorUserId != TNSettings.getInstance().userId)) {
				TNUtilsUi.showToast(R.string.alert_Priv_NoPriv);
				break;
			}
			// Only a completed note opens in the editor; otherwise TNHandleError reports
			// NoteView_NotCompleted.
			if(note.isCompleted()) {
				Bundle b = new Bundle();
				b.putLong("NoteForEdit", note.noteLocalId);
				b.putLong("NoteLocalId", note.noteLocalId);
				runActivity("TNNoteEditAct", b);
			}
			else {
				TNHandleError.handleErrorCode(this, TNErrorCode.NoteView_NotCompleted);
			}
			break; }
		// Syncs the single note, with the project id looked up from the database.
		case R.id.notelistitem_menu_sync:
			TNUtilsDialog.synchronize(this, null, null, TNActionType.SynchronizeNoteAll, mCurNoteLocalId,
					TNDbUtils.getProjectLocalIdByNote(mCurNoteLocalId));
			break;
		case R.id.notelistitem_menu_delete: {
			// In a project, delete needs deletePriv 1 on mPCat; dialogCB rebuilds the view once
			// the delete dialog finishes.
			TNNote note = TNCache.getNoteData(mCurNoteLocalId);
			if(TNSettings.getInstance().isInProject() && mPCat.deletePriv != 1) {
				TNUtilsUi.showToast(R.string.alert_Priv_NoPriv);
				break;
			}
			TNUtilsDialog.deleteNote(this, new TNAction.TNRunner(this, "dialogCB"), 
					mCurNoteLocalId, note.noteId, note.projectLocalId);
			break; }
		case R.id.notelistitem_menu_moveto: {
			TNNote note = TNCache.getNoteData(mCurNoteLocalId);
			if(TNSettings.getInstance().isInProject() && mPCat.deletePriv != 1) {
				TNUtilsUi.showToast(R.string.alert_Priv_NoPriv);
				break;
			}
			// Moving is allowed only when contentDigest is exactly 32 characters long; otherwise a
			// toast is shown. Change-tag and share use the same check.
			if(note.contentDigest.length() != 32) {
				Toast.makeText(this, R.string.alert_NoteList_NotCompleted_Move, Toast.LENGTH_SHORT).show();
				break;
			}
			Bundle b = new Bundle();
			b.putLong("OriginalCatId", note.catLocalId);
			b.putInt("Type", 1);
			b.putLong("ChangeFolderForNoteList", note.noteLocalId);
			// Started with runActivity rather than for a result, so the chosen folder is not
			// delivered to onActivityResult.
			runActivity("TNCatListAct", b);
			break; }
		case R.id.notelistitem_menu_changetag: {
			TNNote note = TNCache.getNoteData(mCurNoteLocalId);
			// A note whose digest is not 32 characters long cannot have its tags changed from
			// here.
			if(note.contentDigest.length() != 32) {
				Toast.makeText(this, R.string.alert_NoteList_NotCompleted_ChangTag, Toast.LENGTH_SHORT).show();
				break;
			}
			Bundle b = new Bundle();
			b.putString("TagStrForEdit", note.tagStr);
			b.putLong("ChangeTagForNoteList", note.noteLocalId);
			runActivity("TNTagListAct", b);
			break; }
		case R.id.notelistitem_menu_share: {
			TNNote note = TNCache.getNoteData(mCurNoteLocalId);
			// Sharing needs the same 32-character digest.
			if(note.contentDigest.length() != 32) {
				Toast.makeText(this, R.string.alert_NoteList_NotCompleted_Share, Toast.LENGTH_SHORT).show();
				break;
			}
			TNUtilsUi.shareNote(this, note);
			break; }
		case R.id.notelistitem_menu_info: {
			Bundle b = new Bundle();
			b.putLong("NoteLocalId", mCurNoteLocalId);
			runActivity("TNNoteInfoAct", b);
			break; }
		default:
			break;

		}
		// The base class result replaces returnValue, so every case that breaks ends up returning
		// what super returns.
		returnValue = super.onContextItemSelected(item);
		return returnValue;
	}
	
	/**
	 * Target of the TNRunner passed to deleteNote; it rebuilds the list after the note deletion.
	 */
	public void dialogCB() {
		configView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The string resource id R.string.catinfo_group doubles as the request code; it must match
		// the runActivityForResult call in the folder move case.
		if(requestCode == R.string.catinfo_group) {
			if(resultCode == RESULT_OK) {
				Log.i(TAG, "selectedId = " + data.getLongExtra("SelectedCatId", 0));
				// A missing extra defaults to 0, which is handled as the root.
				long selectId = data.getLongExtra("SelectedCatId", 0);
				if(TNSettings.getInstance().isInProject()) {
					// In a project, moving to the root needs createPriv 1 on the project; moving
					// into a folder needs createPriv 1 on that folder.
					if(selectId == 0) {
						if(TNCache.currentProject().createPriv != 1) {
							Toast.makeText(this, R.string.alert_MoveTo_NoPriv, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					else {
						if( TNCache.getCatData(selectId).createPriv != 1) {
							Toast.makeText(this, R.string.alert_MoveTo_NoPriv, Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				// The folder moved is TNCache's currentCat, set by onItemLongClick when the folder
				// was long-pressed. So the long press must come before this result, and nothing
				// may change currentCat between the two.
				TNAction.runAction(TNActionType.CatMoveTo, TNCache.getInstance().currentCat.catLocalId, selectId);
				configView();
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// Sections are told apart by groupId, not by position, because empty sections are omitted.
		if (mGroups.get(groupPosition).groupId == 0) {
			TNCat cat = mGroups.get(groupPosition).cats.get(childPosition);
			// A real folder is entered: the cache's currentCat holds the tapped object and mPCat
			// holds its copy, then the list is rebuilt.
			if (cat.catLocalId > 0) {
				TNCache.getInstance().currentCat = cat;
				mPCat = cat.copy();
				configView();
			} else if (cat.catLocalId == -1001) {
				Bundle b = new Bundle();
				b.putInt("ListType", 1);
				runActivity("TNNoteListAct", b);
			} else if (cat.catLocalId == -1002) {
				Bundle b = new Bundle();
				b.putInt("ListType", 3);
				runActivity("TNNoteListAct", b);
			}
		} else {
			// For note rows, id comes from getChildId, which returns noteLocalId.
			Bundle b = new Bundle();
			b.putLong("NoteLocalId", id);
			runActivity("TNNoteViewAct", b);
		}

		// Returns true, so the click counts as handled.
		return true;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The listener receives a flat list position; it is converted to a packed group/child
		// pair. A section header row gives a child position of -1 and is skipped by the check
		// below.
		long packed = mCatListView.getExpandableListPosition(position);
		int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
		int childPosition = ExpandableListView.getPackedPositionChild(packed);
		Log.i(TAG, "groupPosition="+groupPosition+" childPosition="+childPosition);
		// Both positions must be valid, so long presses on headers, or positions that do not map
		// to a child, open no menu.
		if (groupPosition >= 0 && childPosition >= 0) {
			Group g = mGroups.get(groupPosition);
			if (g.groupId == 0) {
				TNCat cat = g.cats.get(childPosition);
				// currentCat is set even for synthetic entries, but the folder menu opens only for
				// real folders. onActivityResult later relies on this value.
				TNCache.getInstance().currentCat = cat;
				if (cat.catLocalId > 0) {
					Log.i(TAG, "onLongClick:"+cat.catLocalId);
					View foldermenu = findViewById(R.id.folderlist_folder_menu);
					foldermenu.setTag(cat);
					openContextMenu(foldermenu);
				}
			} else {
				// The id is stored before the menu opens, because onCreateContextMenu reads it to
				// decide which items to remove.
				mCurNoteLocalId = g.notes.get(childPosition).noteLocalId;
				openContextMenu(findViewById(R.id.folderlist_note_menu));
			}
		}
		// Returning true consumes the long press, so it is not also delivered as a click.
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When a configuration change is delivered here instead of recreating the activity, the
		// list is rebuilt in place.
		configView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.folderlist_logo:
			// Opens TNMainAct and closes this screen.
			runActivity("TNMainAct");
			finish();
			break;
		case R.id.folderlist_newnote: {
			// The new note is placed in the current folder. The note object itself is passed under
			// "NOTE" and its local id under "NoteForEdit".
			TNNote note = TNNote.newNote();
			note.catLocalId = mPCat.catLocalId;
			Bundle b = new Bundle();
			b.putLong("NoteForEdit", note.noteLocalId);
			b.putSerializable("NOTE", note);
			runActivity("TNNoteEditAct", b);
			
			break; }
		case R.id.folderlist_newfolder: {
			// New folders are created under mPCat, whose id is 0 or less at the root.
			Bundle b = new Bundle();
			b.putString("TextType", "cat_add");
			b.putString("TextHint", TNUtils.getAppContext().getString(R.string.textedit_folder));
			b.putString("OriginalText", "");
			b.putLong("ParentId", mPCat.catLocalId);
			runActivity("TNTextEditAct", b);
			break; }
		case R.id.folderlist_serch: {
			Bundle b = new Bundle();
			b.putInt("SearchType", 1);
			runActivity("TNSearchAct", b);
			break; }
		// Only real folders have an info screen, so a tap at the root does nothing.
		case R.id.folderlist_folder_more:
			if (mPCat.catLocalId > 0) {
				TNCache.getInstance().currentCat = mPCat;
				Bundle b = new Bundle();
				b.putLong("CatLocalId", mPCat.catLocalId);
				runActivity("TNCatInfoAct", b);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handles every sync action type. The list is rebuilt only while the screen is in front, but
	 * the refresh indicator is ended either way.
	 */
	public void respondSynchronize(TNAction aAction) {
		Log.d(TAG, "respondSynchronize: "+aAction.type);
		if (isInFront)
			configView();
		// Ending the indicator here also covers syncs started from the menus, not only
		// pull-to-refresh.
		mCatListView.onRefreshComplete();
	}
	/**
	 * Reports the result of a folder delete, only while the screen is in front; it does not
	 * rebuild the list, since refreshView does that after the dialog.
	 */
	public void respondCatDelete(TNAction aAction) {
		if (isInFront) {
			if (aAction.result == TNAction.TNActionResult.Failed) {
				// On failure, outputs[0] holds the error code. For Cat_DeleteNoPriv, outputs[1]
				// holds the id of the folder whose name is shown in the alert.
				TNErrorCode code = (TNErrorCode) aAction.outputs.get(0);
				if(code == TNErrorCode.Cat_DeleteDefault)
					TNUtilsUi.alert(this, R.string.alert_Cat_DeleteDefault);
				else if( code == TNErrorCode.Cat_DeleteNoPriv) {
					String catName = TNCache.getCatData((Long) aAction.outputs.get(1)).catName;
					String msg = String.format(getString(R.string.alert_Cat_Delete_NoPriv), catName);
					TNUtilsUi.alert(this, msg);
				}
			} else if (aAction.result == TNAction.TNActionResult.Finished)
				TNUtilsUi.showShortToast(R.string.alert_Cat_Delete_Ok);
		}
	}
	/**
	 * Target of the TNRunner passed to deleteCatDialog; rebuilds only while in front.
	 */
	public void refreshView() {
		if (isInFront)
			configView();
	}
	
	/**
	 * Refills mCatList in place from cache.cats for the current mPCat, keeping the order of
	 * cache.cats within each pass.
	 */
	private void getCatList() 
	{
		Log.i(TAG, "getCatlist");
		// Cleared in place so the Vector shared with the folders Group keeps its identity.
		mCatList.clear();
		TNCache cache = TNCache.getInstance();
		// The root case tests catLocalId == 0. Any other id, including negative ones, lists the
		// direct children of that id.
		if (mPCat.catLocalId == 0) {
			if (TNSettings.getInstance().isInProject()) {
	 			// add allnotes
				TNCat allNotes = new TNCat();
				allNotes.catLocalId = -1001L;
				allNotes.catName = TNUtils.getAppContext().getString(R.string.maincats_allnote);
				allNotes.totalNoteCount = cache.noteCounts;
				allNotes.unsyncCounts = 0;
				mCatList.add(allNotes);
				
				for (TNCat cat : cache.cats) {
					if(cat.pCatLocalId == 0 && cat.readPriv == 1) {
						mCatList.add(cat);
					}
				}
			} else {
				// Outside projects the default folder comes first, matched by id alone and so
				// listed whatever its parent. Then come the other top-level folders. Example:
				// default 5 under parent 2 lists 5, then 2 and its top-level siblings.
				Log.i(TAG, "defaultCatLocalId="+cache.user.defaultCatLocalId);
				for (TNCat cat : cache.cats) {
					if (cat.catLocalId == cache.user.defaultCatLocalId) {
						mCatList.add(cat);
					}
				}
				for (TNCat cat : cache.cats) {
					if (cat.catLocalId != cache.user.defaultCatLocalId && cat.pCatLocalId == 0) {
						mCatList.add(cat);
					}
				}

	 			// add recycle
				TNCat recycler = new TNCat();
				// The recycler entry, id -1002, always goes last at the root, with
				// cache.recycleCounts as its note count.
				recycler.catLocalId = -1002L;
				recycler.catName = "回收站";
				recycler.totalNoteCount = cache.recycleCounts;
				recycler.unsyncCounts = 0;
				mCatList.add(recycler);
			}
		} else {
			// Inside a folder in a project, children are listed only if that folder has readPriv
			// 1; outside projects they are always listed.
			if((TNSettings.getInstance().isInProject() && mPCat.readPriv == 1) || !TNSettings.getInstance().isInProject())
			for (TNCat cat : cache.cats) {
				if (cat.pCatLocalId == mPCat.catLocalId)
					mCatList.add(cat);
			}
		}
	}

	/**
	 * Fills mNoteList from a GetNoteList reply; it does not notify the adapter itself.
	 */
	public void respondGetNoteList(TNAction aAction) {
		Log.i(TAG, "respondGetNoteList");
		// Cancelled replies are ignored and leave the current list as it is.
		if (aAction.result != TNAction.TNActionResult.Cancelled) {
			// A true result means TNHandleError has handled an error, and the list is left
			// unchanged.
			if (TNHandleError.handleResult(this, aAction))
				return;
			// outputs[1] holds the notes. They replace the contents of mNoteList in place, so the
			// notes Group sees them.
			@SuppressWarnings ("unchecked") Vector<TNNoteBrief> notes = (Vector<TNNoteBrief>)aAction.outputs.get(1);
			mNoteList.clear();
			mNoteList.addAll(notes);
		}
	}
	
	/**
	 * Asks for confirmation before making cat the default folder; cat is final so the click
	 * listener can use it.
	 */
	private void setDefaultCatDialog(final TNCat cat) {
		DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only on the positive button. configView then redraws, so the default marker
				// moves to the new folder.
				TNAction.runAction(TNActionType.CatSetDefault, TNCache.user().userLocalId, cat.catLocalId);
				configView();
			}
		};
		// TNUtils.makeJSON takes alternating key/value arguments describing the dialog; the
		// negative button has no listener.
		JSONObject jsonData = TNUtils.makeJSON("CONTEXT", this, 
				"TITLE", R.string.alert_Title,
				"MESSAGE", R.string.alert_CatInfo_SetDefaultMsg,
				"POS_BTN", R.string.alert_OK,
				"POS_BTN_CLICK", pbtn_Click,
				"NEG_BTN", R.string.alert_Cancel);
		TNUtilsUi.alertDialogBuilder(jsonData).show();
	}
	
	/**
	 * Outside projects, new-folder is shown. In a project, both buttons are hidden unless
	 * mPCat.createPriv is 1. In every mode, new-note needs a real folder (catLocalId > 0).
	 */
	private void setButtonVisible() {
		// INVISIBLE rather than GONE keeps the toolbar layout from shifting when buttons hide.
		if (!TNSettings.getInstance().isInProject()) {
			findViewById(R.id.folderlist_newfolder).setVisibility(View.VISIBLE);
			findViewById(R.id.folderlist_newfolder_divide).setVisibility(View.VISIBLE);
			if (mPCat.catLocalId > 0) {
				findViewById(R.id.folderlist_newnote).setVisibility(View.VISIBLE);
				findViewById(R.id.folderlist_newnote_divide).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.folderlist_newnote).setVisibility(View.INVISIBLE);
				findViewById(R.id.folderlist_newnote_divide).setVisibility(View.INVISIBLE);
			}
		} else if (mPCat.createPriv != 1) {
			// Without createPriv in a project, neither a folder nor a note may be created here.
			findViewById(R.id.folderlist_newfolder).setVisibility(View.INVISIBLE);
			findViewById(R.id.folderlist_newfolder_divide).setVisibility(View.INVISIBLE);
			findViewById(R.id.folderlist_newnote).setVisibility(View.INVISIBLE);
			findViewById(R.id.folderlist_newnote_divide).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.folderlist_newfolder).setVisibility(View.VISIBLE);
			findViewById(R.id.folderlist_newfolder_divide).setVisibility(View.VISIBLE);
			if (mPCat.catLocalId > 0) {
				findViewById(R.id.folderlist_newnote).setVisibility(View.VISIBLE);
				findViewById(R.id.folderlist_newnote_divide).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.folderlist_newnote).setVisibility(View.INVISIBLE);
				findViewById(R.id.folderlist_newnote_divide).setVisibility(View.INVISIBLE);
			}
		}
	}
	
    /**
     * Renders mGroups outside projects. Sections use a header view, and rows use either a folder
     * layout or the small note layout.
     */
    private class TNCatListAdapter extends BaseExpandableListAdapter {
    	@Override
    	public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			Group g = mGroups.get(groupPosition);
			// The child count comes from whichever list the groupId selects.
			if (g.groupId == 0) {
		    	return g.cats.size();
			} else {
				return g.notes.size();
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
	    	return mGroups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Group g = mGroups.get(groupPosition);
			if (g.groupId == 0) {
				return ((Group)getGroup(groupPosition)).cats.get(childPosition);
			} else {
				return ((Group)getGroup(groupPosition)).notes.get(childPosition);
			}
		}

		@Override
		public long getGroupId(int groupPosition) {
			return ((Group)getGroup(groupPosition)).groupId;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			Group g = mGroups.get(groupPosition);
			if (g.groupId == 0) {
				return ((TNCat)getChild(groupPosition,childPosition)).catLocalId;
			} else {
				return ((TNNoteBrief)getChild(groupPosition,childPosition)).noteLocalId;
			}
		}

		@Override
		public boolean hasStableIds() {
	  		return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// Each header is inflated fresh and convertView is not reused. The title is fixed text
			// and the count is the section's list size.
			LinearLayout layout = (LinearLayout) ((LayoutInflater) 
					getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notelistgroup, null);
			Group g = (Group) getGroup(groupPosition);
			if (g.groupId == 0) {
				((TextView)layout.findViewById(R.id.notelistgroup_title)).setText("文件夹");
				((TextView)layout.findViewById(R.id.notelistgroup_count)).setText(""+g.cats.size());
			} else {
				((TextView)layout.findViewById(R.id.notelistgroup_title)).setText("笔记");
				((TextView)layout.findViewById(R.id.notelistgroup_count)).setText(""+g.notes.size());
			}
			return layout;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			Group g = (Group) getGroup(groupPosition);
			// Folder and note rows share one recycling pool, since the child type count is not
			// overridden. A recycled view may therefore carry the other kind of holder, and the
			// ClassCastException branch then inflates a fresh layout.
			if (g.groupId == 0) {
				TNCatViewHolder holder = null;
				// A new row builds its holder once and stores it in the view tag, so reuse skips
				// the findViewById calls.
				if (convertView == null) {
					holder = new TNCatViewHolder();
					LinearLayout layout = (LinearLayout) ((LayoutInflater) 
							getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.folder_list_item, null);
					holder.catName = (TextView) layout.findViewById(R.id.folder_listitem_foldername);
					holder.noteCount = (TextView) layout.findViewById(R.id.folder_listitem_notecount);
					holder.catIcon = (ImageView) layout.findViewById(R.id.folder_listitem_caticon);
					holder.defaultCat = (ImageView) layout.findViewById(R.id.folder_listitem_isdefault);
					layout.setTag(holder);
					convertView = layout;
				} else {
					// A folder row reused for a note, or the other way round, fails this cast and
					// is rebuilt.
					try {
						holder = (TNCatViewHolder) convertView.getTag();
					} catch (java.lang.ClassCastException e) {
						Log.i(TAG, "cat holder ClassCastException");
						holder = new TNCatViewHolder();
						LinearLayout layout = (LinearLayout) ((LayoutInflater) 
								getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.folder_list_item, null);
						holder.catName = (TextView) layout.findViewById(R.id.folder_listitem_foldername);
						holder.noteCount = (TextView) layout.findViewById(R.id.folder_listitem_notecount);
						holder.catIcon = (ImageView) layout.findViewById(R.id.folder_listitem_caticon);
						holder.defaultCat = (ImageView) layout.findViewById(R.id.folder_listitem_isdefault);
						layout.setTag(holder);
						convertView = layout;
					}
				}
				// Filling is kept apart from inflation so the new, reused and rebuilt paths all
				// bind the same way.
				setCatChildView(convertView, holder, groupPosition, childPosition);
			} else {
				TNNoteViewHolder holder = null;
				if (convertView == null) {
					holder = new TNNoteViewHolder();
					LinearLayout layout = (LinearLayout) ((LayoutInflater) 
							getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notelistitem, null);
					holder.noteTitle = (TextView) layout.findViewById(R.id.notelistitem_title);
					holder.date = (TextView) layout.findViewById(R.id.notelistitem_date);
					holder.shortContent = (TextView) layout.findViewById(R.id.notelistitem_shortcontent);
					holder.thumbnail = (ImageView) layout.findViewById(R.id.notelistitem_thumbnail1);
					holder.thumbnailBg = (ImageView) layout.findViewById(R.id.notelistitem_thumbnail_bg);
					holder.syncState = (ImageView) layout.findViewById(R.id.notelistitem_sync);
					layout.setTag(holder);
					convertView = layout;
				} else {
					try {
						holder = (TNNoteViewHolder) convertView.getTag();
					} catch (java.lang.ClassCastException e) {
						Log.i(TAG, "note holder ClassCastException");
						holder = new TNNoteViewHolder();
						LinearLayout layout = (LinearLayout) ((LayoutInflater) 
								getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notelistitem, null);
						holder.noteTitle = (TextView) layout.findViewById(R.id.notelistitem_title);
						holder.date = (TextView) layout.findViewById(R.id.notelistitem_date);
						holder.shortContent = (TextView) layout.findViewById(R.id.notelistitem_shortcontent);
						holder.thumbnail = (ImageView) layout.findViewById(R.id.notelistitem_thumbnail1);
						holder.thumbnailBg = (ImageView) layout.findViewById(R.id.notelistitem_thumbnail_bg);
						holder.syncState = (ImageView) layout.findViewById(R.id.notelistitem_sync);
						layout.setTag(holder);
						convertView = layout;
					}
				}
				setNoteChildView(convertView, holder, groupPosition, childPosition);
			}
			return convertView;
		}
		
		private void setCatChildView(View convertView, TNCatViewHolder holder, 
				int groupPosition, int childPosition) {
			// Synthetic entries (-1001, -1002) show only a note count. Real folders show the
			// subfolder count and the note count, each number wrapped in a coloured font tag and
			// rendered by Html.fromHtml.
			TNCat cat = (TNCat) getChild(groupPosition, childPosition);
			holder.catName.setText(cat.catName);
			if (cat.catLocalId == -1002L || cat.catLocalId == -1001L) {
				holder.noteCount.setText(Html.fromHtml("<font color=#4485d6>"+cat.totalNoteCount+"</font>篇笔记"));
			} else {
				holder.noteCount.setText(Html.fromHtml("<font color=#4485d6>"+cat.childCatCount + "</font>个文件夹,"+
						"<font color=#4485d6>"+cat.totalNoteCount+"</font>篇笔记"));
			}
			// Only the recycler entry gets the recycle icon.
			if (cat.catLocalId == -1002L) {
				holder.catIcon.setImageResource(R.drawable.folderlistitem_recycle);
			} else {
				holder.catIcon.setImageResource(R.drawable.folderlistitem_cat);
			}	
			// The default marker is shown for the user's default folder; GONE hides the icon
			// without keeping its space.
			if (cat.catLocalId == TNCache.user().defaultCatLocalId) {
				holder.defaultCat.setVisibility(View.VISIBLE);
				holder.defaultCat.setImageResource(R.drawable.folderlistitem_defaultcat);
			} else {
				holder.defaultCat.setVisibility(View.GONE);
			}			
		}
		
		private void setNoteChildView(View convertView, TNNoteViewHolder holder,
				int groupPosition, int childPosition) {
		    TNNoteBrief note = (TNNoteBrief) getChild(groupPosition, childPosition);
		    // An incomplete brief starts a GetNoteBrief action each time the row is bound, and the
		    // row is drawn with whatever fields are present now.
		    if (!note.isCompleted()) {
		    	TNAction.runAction(TNActionType.GetNoteBrief, note.noteLocalId, note);
		    }
		    holder.noteTitle.setText(note.title);
			// The summary is prefixed with a fixed run of spaces; the not-downloaded text below
			// uses the same prefix.
			holder.shortContent.setText("                                "+ note.shortContent);
			
			// The date matches the sort order: order 0 shows lastUpdate, and orders 1 and 2 show
			// createTime.
			if (TNSettings.getInstance().noteListOrder == 0)
				holder.date.setText(TNUtilsUi.formatDate(TNCatsAct.this,note.lastUpdate));
			else
				holder.date.setText(TNUtilsUi.formatDate(TNCatsAct.this,note.createTime));
			
			ImageView thumbnailView = holder.thumbnail;
			// The tag is cleared first so a recycled view does not keep the previous row's note.
			// The two loader branches set it to this note before starting, and each loader
			// receives the view and mScale.
			thumbnailView.setTag(null);
			// Thumbnail choice, in order: a cached drawable, a downloadable thumbnail, a local
			// thumbnail, or else the generic attachment icon. Notes without attachments get the
			// plain note icon.
			if (note.attCounts > 0) {				
				// A cached drawable is shown at once, sized 45 * mScale square.
				if(note.thmDrawable != null) {
					holder.thumbnailBg.setVisibility(View.VISIBLE);
					thumbnailView.setImageDrawable(note.thmDrawable);
					LayoutParams layoutParams = new LayoutParams((int)(45*mScale), (int)(45*mScale), Gravity.CENTER);
					thumbnailView.setLayoutParams(layoutParams);
				}
				else if(note.thumbnailId > 0 && note.attSyncState == 0 
						&& note.uploadFlag >= 0) {
					// The loader runs only when thumbnailId > 0, attSyncState is 0 and uploadFlag
					// >= 0. The image is blanked first so the previous row's picture is not shown
					// meanwhile.
					holder.thumbnailBg.setVisibility(View.VISIBLE);
					thumbnailView.setImageBitmap(null);
					thumbnailView.setTag(note);
					new TNNoteAsyncLoaderGetThumbnail().execute(thumbnailView, mScale);
				}
				else if(note.thumbnail!= null) {
					// Falls back to the local thumbnail field through the other loader.
					holder.thumbnailBg.setVisibility(View.VISIBLE);
					thumbnailView.setImageBitmap(null);
					thumbnailView.setTag(note);
					new TNNoteAsyncloaderMarkThumbnail().execute(thumbnailView, mScale);
				}
				else {
					// No image is available, so the attachment icon is shown at its natural size
					// and the background frame is hidden.
					holder.thumbnailBg.setVisibility(View.INVISIBLE);
					thumbnailView.setImageResource(R.drawable.notelist_thumbnail_att);
					LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							Gravity.CENTER);
					thumbnailView.setLayoutParams(layoutParams);
				}
			} else {
				// Notes without attachments show the note icon at wrap_content size, replacing any
				// size set by an earlier binding of this view.
				thumbnailView.setImageResource(R.drawable.notelist_thumbnail_note);
				holder.thumbnailBg.setVisibility(View.INVISIBLE);
				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						Gravity.CENTER);
				thumbnailView.setLayoutParams(layoutParams);
			}
			
			// Sync icon priority: any pending sync state > 0 or uploadFlag < 0 gives not-started;
			// otherwise an empty digest or uploadFlag > 0 gives unfinished; otherwise finished.
			if(note.syncState > 0||note.tagSyncState > 0 || note.attSyncState > 0
					|| note.uploadFlag < 0) {
				holder.syncState.setImageResource(R.drawable.sync_notstarted);
			} else if (note.contentDigest.length() == 0 || note.uploadFlag > 0) {
				// Example: all sync states 0, uploadFlag 0 and an empty digest gives the
				// unfinished icon, and the summary is replaced by the fixed not-downloaded
				// message.
				holder.syncState.setImageResource(R.drawable.sync_unfinished);
				if (note.contentDigest.length() == 0)
					holder.shortContent.setText("                                笔记尚未下载");
			} else {
				holder.syncState.setImageResource(R.drawable.sync_finished);
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
	      	return true;
		}
    }
	
	/**
	 * Renders mGroups in project mode. It matches TNCatListAdapter except that note rows use the
	 * notelistitem_big layout with a source line and a comment count.
	 */
	private class TNProjectCatsAdapter extends BaseExpandableListAdapter {
    	@Override
    	public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			Group g = mGroups.get(groupPosition);
	    	if (g.groupId == 0) {
	        	return g.cats.size();
			} else {
				return g.notes.size();
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
	    	return mGroups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Group g = mGroups.get(groupPosition);
			if (g.groupId == 0) {
				return ((Group)getGroup(groupPosition)).cats.get(childPosition);
			} else {
				return ((Group)getGroup(groupPosition)).notes.get(childPosition);
			}
		}

		@Override
		public long getGroupId(int groupPosition) {
			return ((Group)getGroup(groupPosition)).groupId;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			Group g = mGroups.get(groupPosition);
			if (g.groupId == 0) {
				return ((TNCat)getChild(groupPosition,childPosition)).catLocalId;
			} else {
				return ((TNNoteBrief)getChild(groupPosition,childPosition)).noteLocalId;
			}
		}

		@Override
		public boolean hasStableIds() {
	  		return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			LinearLayout layout = (LinearLayout) ((LayoutInflater) 
					getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notelistgroup, null);
			Group g = (Group) getGroup(groupPosition);
			if (g.groupId == 0) {
				((TextView)layout.findViewById(R.id.notelistgroup_title)).setText("文件夹");
				((TextView)layout.findViewById(R.id.notelistgroup_count)).setText(""+g.cats.size());
			} else {
				((TextView)layout.findViewById(R.id.notelistgroup_title)).setText("笔记");
				((TextView)layout.findViewById(R.id.notelistgroup_count)).setText(""+g.notes.size());
			}
			return layout;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			Group g = (Group) getGroup(groupPosition);
			if (g.groupId == 0) {
				TNCatViewHolder holder = null;
				if (convertView == null) {
					holder = new TNCatViewHolder();
					LinearLayout layout = (LinearLayout) ((LayoutInflater) 
							getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.folder_list_item, null);
					holder.catName = (TextView) layout.findViewById(R.id.folder_listitem_foldername);
					holder.noteCount = (TextView) layout.findViewById(R.id.folder_listitem_notecount);
					holder.catIcon = (ImageView) layout.findViewById(R.id.folder_listitem_caticon);
					holder.defaultCat = (ImageView) layout.findViewById(R.id.folder_listitem_isdefault);
					layout.setTag(holder);
					convertView = layout;
				} else {
					try {
						holder = (TNCatViewHolder) convertView.getTag();
					} catch (java.lang.ClassCastException e) {
						Log.i(TAG, "cat holder ClassCastException");
						holder = new TNCatViewHolder();
						LinearLayout layout = (LinearLayout) ((LayoutInflater) 
								getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.folder_list_item, null);
						holder.catName = (TextView) layout.findViewById(R.id.folder_listitem_foldername);
						holder.noteCount = (TextView) layout.findViewById(R.id.folder_listitem_notecount);
						holder.catIcon = (ImageView) layout.findViewById(R.id.folder_listitem_caticon);
						holder.defaultCat = (ImageView) layout.findViewById(R.id.folder_listitem_isdefault);
						layout.setTag(holder);
						convertView = layout;
					}
				}
				setCatChildView(convertView, holder, groupPosition, childPosition);
			} else {
				TNNoteViewHolder holder = null;
				if (convertView == null) {
					holder = new TNNoteViewHolder();
					// The big note layout adds the source and commCount views, which
					// setNoteChildView in this adapter fills.
					LinearLayout layout = (LinearLayout) ((LayoutInflater) 
							getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notelistitem_big, null);
					holder.noteTitle = (TextView) layout.findViewById(R.id.notelistitem_big_title);
					holder.date = (TextView) layout.findViewById(R.id.notelistitem_big_date);
					holder.shortContent = (TextView) layout.findViewById(R.id.notelistitem_big_shortcontent);
					holder.thumbnail = (ImageView) layout.findViewById(R.id.notelistitem_big_thumbnail);
					holder.thumbnailBg = (ImageView) layout.findViewById(R.id.notelistitem_big_thumbnail_bg);
					holder.syncState = (ImageView) layout.findViewById(R.id.notelistitem_big_sync);
					holder.source = (TextView) layout.findViewById(R.id.notelistitem_big_source);
					holder.commCount = (TextView) layout.findViewById(R.id.notelistitem_big_commentcount);
					layout.setTag(holder);
					convertView = layout;
				} else {
					try {
						holder = (TNNoteViewHolder) convertView.getTag();
					} catch (java.lang.ClassCastException e) {
						Log.i(TAG, "note holder ClassCastException");
						holder = new TNNoteViewHolder();
						LinearLayout layout = (LinearLayout) ((LayoutInflater) 
								getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notelistitem_big, null);
						holder.noteTitle = (TextView) layout.findViewById(R.id.notelistitem_big_title);
						holder.date = (TextView) layout.findViewById(R.id.notelistitem_big_date);
						holder.shortContent = (TextView) layout.findViewById(R.id.notelistitem_big_shortcontent);
						holder.thumbnail = (ImageView) layout.findViewById(R.id.notelistitem_big_thumbnail);
						holder.thumbnailBg = (ImageView) layout.findViewById(R.id.notelistitem_big_thumbnail_bg);
						holder.syncState = (ImageView) layout.findViewById(R.id.notelistitem_big_sync);
						holder.source = (TextView) layout.findViewById(R.id.notelistitem_big_source);
						holder.commCount = (TextView) layout.findViewById(R.id.notelistitem_big_commentcount);
						layout.setTag(holder);
						convertView = layout;
					}
				}
				setNoteChildView(convertView, holder, groupPosition, childPosition);
			}
			return convertView;
		}
		
		private void setCatChildView(View convertView, TNCatViewHolder holder, 
				int groupPosition, int childPosition) {
			TNCat cat = (TNCat) getChild(groupPosition, childPosition);
			holder.catName.setText(cat.catName);
			if (cat.catLocalId == -1002L || cat.catLocalId == -1001L) {
				holder.noteCount.setText(Html.fromHtml("<font color=#4485d6>"+cat.totalNoteCount+"</font>篇笔记"));
			} else {
				holder.noteCount.setText(Html.fromHtml("<font color=#4485d6>"+cat.childCatCount + "</font>个文件夹,"+
						"<font color=#4485d6>"+cat.totalNoteCount+"</font>篇笔记"));
			}
			if (cat.catLocalId == -1002L) {
				holder.catIcon.setImageResource(R.drawable.folderlistitem_recycle);
			} else {
				holder.catIcon.setImageResource(R.drawable.folderlistitem_cat);
			}	
			if (cat.catLocalId == TNCache.user().defaultCatLocalId) {
				holder.defaultCat.setVisibility(View.VISIBLE);
				holder.defaultCat.setImageResource(R.drawable.folderlistitem_defaultcat);
			} else {
				holder.defaultCat.setVisibility(View.GONE);
			}			
		}
		
		private void setNoteChildView(View convertView, TNNoteViewHolder holder,
				int groupPosition, int childPosition) {
		    TNNoteBrief note = (TNNoteBrief) getChild(groupPosition, childPosition);
		    if (!note.isCompleted()) {
		    	TNAction.runAction(TNActionType.GetNoteBrief, note.noteLocalId, note);
		    }
		    holder.noteTitle.setText(note.title);
			// This prefix is longer than the one TNCatListAdapter uses.
			holder.shortContent.setText("                                   "+ note.shortContent);
			
			if (TNSettings.getInstance().noteListOrder == 0)
				holder.date.setText(TNUtilsUi.formatDate(TNCatsAct.this,note.lastUpdate));
			else
				holder.date.setText(TNUtilsUi.formatDate(TNCatsAct.this,note.createTime));
			
			ImageView thumbnailView = holder.thumbnail;
			thumbnailView.setTag(null);
			if (note.attCounts > 0) {				
				if(note.thmDrawable != null) {
					holder.thumbnailBg.setVisibility(View.VISIBLE);
					thumbnailView.setImageDrawable(note.thmDrawable);
					LayoutParams layoutParams = new LayoutParams((int)(45*mScale), (int)(45*mScale), Gravity.CENTER);
					thumbnailView.setLayoutParams(layoutParams);
				}
				else if(note.thumbnailId > 0 && note.attSyncState == 0 
						&& note.uploadFlag >= 0) {
					holder.thumbnailBg.setVisibility(View.VISIBLE);
					thumbnailView.setImageBitmap(null);
					thumbnailView.setTag(note);
					new TNNoteAsyncLoaderGetThumbnail().execute(thumbnailView, mScale);
				}
				else if(note.thumbnail!= null) {
					holder.thumbnailBg.setVisibility(View.VISIBLE);
					thumbnailView.setImageBitmap(null);
					thumbnailView.setTag(note);
					new TNNoteAsyncloaderMarkThumbnail().execute(thumbnailView, mScale);
				}
				else {
					holder.thumbnailBg.setVisibility(View.INVISIBLE);
					thumbnailView.setImageResource(R.drawable.notelist_thumbnail_att);
					LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							Gravity.CENTER);
					thumbnailView.setLayoutParams(layoutParams);
				}
			} else {
				thumbnailView.setImageResource(R.drawable.notelist_thumbnail_note);
				holder.thumbnailBg.setVisibility(View.INVISIBLE);
				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						Gravity.CENTER);
				thumbnailView.setLayoutParams(layoutParams);
			}
			
			if(note.syncState > 0||note.tagSyncState > 0 || note.attSyncState > 0
					|| note.uploadFlag < 0) {
				holder.syncState.setImageResource(R.drawable.sync_notstarted);
			} else if (note.contentDigest.length() == 0 || note.uploadFlag > 0) {
				holder.syncState.setImageResource(R.drawable.sync_unfinished);
				if (note.contentDigest.length() == 0)
					holder.shortContent.setText("                                笔记尚未下载");
			} else {
				holder.syncState.setImageResource(R.drawable.sync_finished);
			}
			
			// The creator nickname and comment count are formatted with string resources taking
			// one argument each.
			holder.source.setText(getString(R.string.sharenotes_source, note.cretorNicke));
			holder.commCount.setText(getString(R.string.sharenotes_comment_count, 
					note.comCount));
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
	      	return true;
		}
    }
}
