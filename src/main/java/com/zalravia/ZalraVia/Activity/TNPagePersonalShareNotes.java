/*
 * A pager page listing the user's notes of list type 7 in a pull-down list whose background image
 * moves as the list is dragged. configView starts an asynchronous GetNoteList for type 7 when
 * createStatus is 0 or 2 or the notes table has changed. RespondGetNoteList, registered in the
 * constructor, replaces mShareNotes with the result, and the inner adapter renders each note. A
 * row shows the title, a date chosen by noteListOrder, a thumbnail picked from the attachment
 * state, a sync icon and a lock icon. A tap opens TNNoteViewAct with the note's local id, while a
 * long press stores the note in mBundle and opens the note context menu.
 */
package com.zalravia.ZalraVia.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Adapter.TNNoteAsyncLoaderGetThumbnail;
import com.zalravia.ZalraVia.Adapter.TNNoteAsyncloaderMarkThumbnail;
import com.zalravia.ZalraVia.Adapter.TNNoteViewHolder;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.Other.PullListView;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

public class TNPagePersonalShareNotes extends TNChildViewBase implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, PullListView.OnViewChangeListener {
    private static final String TAG = "TNPagePersonalShareNotes";
    private PullListView mShareNoteListView;
    
    private TNPersonalShareNotesAdapter mAdapter;
    private Vector<TNNoteBrief> mShareNotes;
    
    private ImageView mListViewBg;
    /**
     * Resting top padding of the background image; it is negative, so the image starts above the
     * list.
     */
    private int mTopOffSet;
    /**
     * Drag distance at which the background returns to mTopOffSet, used by onViewChange.
     */
    private int mHeaderHeight;
    
    /**
     * scaledDensity sizes the drawable thumbnails, while mdensity sizes the background offsets.
     */
    private float mScale;
    private float mdensity;
    
    public TNPagePersonalShareNotes( TNPagerAct act ) {
        mActivity = act;
        pageId = R.id.page_sharenotes;
        // The responder method is named by string, so this text must match RespondGetNoteList.
        TNAction.regResponder(TNActionType.GetNoteList,          this, "RespondGetNoteList");
        init();
    }
    
    private void init() {
        // init for View notelist and adapter
        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);

        mScale = metric.scaledDensity;
        mdensity = metric.density;
        Log.d(TAG, "scale="+mScale + " density="+metric.density);
		
        mChildView = LayoutInflater.from(mActivity).inflate(R.layout.pull_listview, null);
        mShareNoteListView = (PullListView) mChildView.findViewById(R.id.pull_listview);
        TNUtilsUi.addListHelpInfoFootView( mActivity, mShareNoteListView, 
                                           TNUtilsUi.getFootViewTitle(mActivity, 6),
                                           TNUtilsUi.getFootViewInfo(mActivity, 6));
		
        mShareNotes = new Vector<TNNoteBrief>();
        mAdapter = new TNPersonalShareNotesAdapter();
        mShareNoteListView.setAdapter(mAdapter);
        mShareNoteListView.setOnItemClickListener(this);
        mShareNoteListView.setOnItemLongClickListener(this);
        mShareNoteListView.setOnViewChangeListener(this);
        // The pull header shows the cached user's username with an empty second line.
        mShareNoteListView.setHeaderInfo(TNCache.user().username, "");

        mListViewBg = (ImageView) mChildView.findViewById(R.id.pull_listview_bg);
        // Both values are in density-independent units, so at density 2.0 the offset is -128 px
        // and the header height is 480 px.
        mTopOffSet = (int) (-64 * mdensity);
        mHeaderHeight = (int) (240 * mdensity);
        mListViewBg.setPadding(0, mTopOffSet, 0, 0);
    }
    
    public void configView(int createStatus) {
        TNCache.update(mActivity);
        if (createStatus == 0 || createStatus == 2 ||
                TNDb.isChanges(TNDb.DB_NOTES_CHANGED)) {
            // Arguments are the user local id, list type 7, an empty string, the list order and
            // 0L; RespondGetNoteList reads the 7 back from inputs index 1.
            TNAction.runActionAsync(TNActionType.GetNoteList, TNSettings.getInstance().userLocalId, 
                    7, "",TNSettings.getInstance().noteListOrder,0L);
        }
        // Redraws from the current data right away; the fresh list replaces it when the
        // asynchronous response arrives.
        mAdapter.notifyDataSetChanged();
    }
    
    public void onViewChange(int movedY) {
        // The background moves at a third of the drag distance. At density 2.0 with movedY 600:
        // (600 - 480) / 3 - 128 = -88 px. At movedY 480 it is back at -128.
        int topPadding = (movedY - mHeaderHeight) / 3 + mTopOffSet;
        mListViewBg.setPadding(0, topPadding, 0, 0);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The note is taken from mShareNotes at position minus one, and it is stored under
        // currentNote in the page bundle before the context menu opens.
        mBundle.putSerializable("currentNote", mShareNotes.get(position-1));
        mActivity.openContextMenu(mActivity.findViewById(R.id.table_layout_menu_note));
        return true;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle b = new Bundle();
        b.putLong("NoteLocalId", id); // here use id replace mShareNotes.get(position-1).noteLocalId
        b.putInt("Type", 1);
        mActivity.runActivity("TNNoteViewAct", b);
    }

    public void RespondGetNoteList(TNAction aAction) {
        // Inputs index 1 is the list type, and responses for any type other than 7 leave the list
        // untouched.
        int listType = (Integer) aAction.inputs.get(1);
        Log.i(TAG, "RespondGetNoteList:" + listType);
        @SuppressWarnings("unchecked")
        Vector<TNNoteBrief> notes = (Vector<TNNoteBrief>) aAction.outputs.get(1);
        if ( listType == 7 ) {
            // Clearing first makes each response replace the list rather than append to it.
            mShareNotes.clear();
            mShareNotes.addAll(notes);
            mAdapter.notifyDataSetChanged();
        }
    }
    
    private class TNPersonalShareNotesAdapter extends BaseAdapter {
        //content view and data for View sharenotes

        private LayoutInflater layoutInflater = null;
        
        private TNPersonalShareNotesAdapter() {
            layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public int getCount() {
            return mShareNotes.size();
        }

        public Object getItem(int position) {
            return mShareNotes.get(position);
        }

        /**
         * Returning noteLocalId here is what gives onItemClick the note's local id through its id
         * parameter.
         */
        public long getItemId(int position) {
            return mShareNotes.get(position).noteLocalId;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            TNNoteViewHolder holder = null;
            // Row views are recycled; the holder kept in the view tag saves repeated findViewById
            // calls on reuse.
            if (convertView == null) {
                holder = new TNNoteViewHolder();
                convertView = layoutInflater.inflate(R.layout.notelistitem, null);
                holder.noteTitle = (TextView) convertView.findViewById(R.id.notelistitem_title);
                holder.date = (TextView) convertView.findViewById(R.id.notelistitem_date);
                holder.shortContent = (TextView) convertView.findViewById(R.id.notelistitem_shortcontent);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.notelistitem_thumbnail1);
                holder.thumbnailBg = (ImageView) convertView.findViewById(R.id.notelistitem_thumbnail_bg);
                holder.syncState = (ImageView) convertView.findViewById(R.id.notelistitem_sync);
                holder.arrows = (ImageView) convertView.findViewById(R.id.notelistitem_arrows);
                convertView.setTag(holder);
            } else {
                holder = (TNNoteViewHolder) convertView.getTag();
            }
            setNoteView(holder, position);
            return convertView;
        }
        
        //set view of  note item
        private void setNoteView(TNNoteViewHolder holder, int position) {
            TNNoteBrief note = (TNNoteBrief) getItem(position);
            // Incomplete briefs are passed to GetNoteBrief with the note object before their
            // fields are read below.
            if ( !note.isCompleted() ) {
                TNAction.runAction(TNActionType.GetNoteBrief, note.noteLocalId, note);
            }
            holder.noteTitle.setText(note.title);
            holder.shortContent.setText("                                    " + note.shortContent);
            // Order 0 shows the last update time; any other order shows the creation time.
            if (TNSettings.getInstance().noteListOrder == 0) {
                holder.date.setText(TNUtilsUi.formatDate(mActivity, note.lastUpdate));
            } else {
                holder.date.setText(TNUtilsUi.formatDate(mActivity, note.createTime));
            }
            
            ImageView thumbnailView = holder.thumbnail;                    
            // The tag is set to the note only in the two async loader branches below, and clearing
            // it first keeps a recycled row from carrying the previous note.
            thumbnailView.setTag(null);
            // Checked in order: a cached drawable; a thumbnailId with attSyncState 0 and
            // uploadFlag not negative, loaded by TNNoteAsyncLoaderGetThumbnail; a thumbnail field,
            // loaded by TNNoteAsyncloaderMarkThumbnail; otherwise the generic attachment icon.
            // Notes with no attachments get the plain note icon.
            if (note.attCounts > 0) {
                if (note.thmDrawable != null) {
                    holder.thumbnailBg.setVisibility(View.VISIBLE);
                    thumbnailView.setImageDrawable(note.thmDrawable);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            (int) (46 * mScale), (int) (46 * mScale), Gravity.CENTER);
                    thumbnailView.setLayoutParams(layoutParams);
                } else if ( note.thumbnailId > 0 && note.attSyncState == 0  && note.uploadFlag >=0) {
                    holder.thumbnailBg.setVisibility(View.VISIBLE);
                    thumbnailView.setImageBitmap(null);
                    thumbnailView.setTag(note);
                    new TNNoteAsyncLoaderGetThumbnail().execute(thumbnailView, mScale);
                } else if (note.thumbnail != null) {
                    holder.thumbnailBg.setVisibility(View.VISIBLE);
                    thumbnailView.setImageBitmap(null);
                    thumbnailView.setTag(note);
                    new TNNoteAsyncloaderMarkThumbnail().execute(thumbnailView, mScale);
                } else {
                    holder.thumbnailBg.setVisibility(View.INVISIBLE);
                    thumbnailView.setImageResource(R.drawable.notelist_thumbnail_att);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                    thumbnailView.setLayoutParams(layoutParams);
                }
            } else {
                thumbnailView.setImageResource(R.drawable.notelist_thumbnail_note);
                holder.thumbnailBg.setVisibility(View.INVISIBLE);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                thumbnailView.setLayoutParams(layoutParams);
            }

            // Any pending note, tag or attachment sync, or a negative uploadFlag, shows not
            // started. Finished needs a non-empty contentDigest and uploadFlag 0, and every other
            // case shows unfinished.
            if (note.syncState > 0 || note.tagSyncState > 0 || 
                    note.attSyncState > 0 || note.uploadFlag < 0) {
                holder.syncState.setImageResource(R.drawable.sync_notstarted);                
            } else if (note.contentDigest.length() != 0 &&
                    note.uploadFlag == 0) {
                holder.syncState.setImageResource(R.drawable.sync_finished);
            } else {
                holder.syncState.setImageResource(R.drawable.sync_unfinished);
            }
            // The lock icon needs a 32-character password that differs from the MD5 of an empty
            // string, so an empty password counts as no lock.
            if ( note.sharePassword != null && note.sharePassword.length()==32
                     && !note.sharePassword.equals( TNUtils.toMd5("") ) ){
                holder.arrows.setImageResource(R.drawable.note_locked);
            }
            else
                holder.arrows.setImageResource(R.drawable.arrows);
        }
        
    }
}
