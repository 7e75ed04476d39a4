/*
 * Supplies shared note briefs to a list, recycling rows through TNShareNoteViewHolder. Each bind
 * first completes an incomplete brief with a synchronous action and leaves the row unbound if the
 * brief is still incomplete. A note protected by a share password shows a lock and no content. Any
 * other note shows its short content and a thumbnail, either from the drawable cached on the brief
 * or from a background load that fetches the thumbnail, stores its path on the brief and caches
 * the resulting drawable there.
 */
package com.zalravia.ZalraVia.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

public class TNShareNotesAdapter extends BaseAdapter{
	private static final String TAG = "TNShareNotesAdapter";
	
	private LayoutInflater layoutInflater = null;
	private Activity mActivity;
	private Vector<TNNoteBrief> mShareNotes;
	public static final int BIG_THUMBNAIL_HEIGHT = 90;
	private static final  int BIG_THUMBNAIL_WIDTH = 120;
	private float mDensity;
	
	/**
	 * density sizes the thumbnails; zero or less keeps wrap_content.
	 */
	public TNShareNotesAdapter(Activity activity, Vector<TNNoteBrief> shareNotes, float density) {
		mActivity = activity;
		layoutInflater = (LayoutInflater) activity   
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mShareNotes = shareNotes;
		this.mDensity = density;
	}
	
	/**
	 * Only swaps the vector without notifying observers, so the list redraws only when
	 * notifyDataSetChanged is called.
	 */
	public void updateNotes(Vector<TNNoteBrief> shareNotes) {
		mShareNotes = shareNotes;
	}

	@Override
	public int getCount() {
		return mShareNotes.size();
	}

	@Override
	public Object getItem(int position) {
		return mShareNotes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the note's local id, so ids follow notes rather than positions.
		return mShareNotes.get(position).noteLocalId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TNShareNoteViewHolder holder;
		// A new row is inflated and its views looked up once; recycled rows get their holder back
		// from the view tag.
		if (convertView == null) {
			holder = new TNShareNoteViewHolder();
			convertView = layoutInflater.inflate(R.layout.sharenotelist_item, null);
			holder.title = (TextView)convertView.findViewById(R.id.sharenotes_item_title);
			holder.date = (TextView)convertView.findViewById(R.id.sharenotes_item_date);
			holder.content = (TextView)convertView.findViewById(R.id.sharenotes_item_content);
			holder.source = (TextView)convertView.findViewById(R.id.sharenotes_item_source);
			holder.commCount = (TextView)convertView.findViewById(R.id.sharenotes_item_commentcount);
			holder.copyCount = (TextView)convertView.findViewById(R.id.sharenotes_item_copycount);
			holder.thumbnail = (ImageView)convertView.findViewById(R.id.sharenotes_item_thumbnail);
			holder.arrows = (ImageView)convertView.findViewById(R.id.sharenoteitem_arrows);
			convertView.setTag(holder);
		} else {
			holder = (TNShareNoteViewHolder)convertView.getTag();
		}
		
		setNoteView(holder, position);
		return convertView;
	}

	private void setNoteView(TNShareNoteViewHolder holder, int position) {
		TNNoteBrief note = (TNNoteBrief) getItem(position);
		// runAction returns only when done, so this fetch runs during binding; a brief that is
		// still incomplete returns early, and a recycled row keeps the previous note's text.
		if(!note.isCompleted()) {
			TNAction.runAction(TNActionType.GetShareNoteBrief, note.noteLocalId, note, "isPublicNote");
		}
		
		if(!note.isCompleted()) {
			return;
		}
		
		holder.date.setText(TNUtilsUi.formatDate(mActivity, note.getLastFollowTime()));
		holder.title.setText(note.title);
		// A star value above 3 adds a quality marker to the right of the title; otherwise the
		// drawables are cleared so a recycled row drops an old marker.
		if (note.star > 3) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.quality_sharenote, 0);
		} else {
			holder.title.setCompoundDrawables(null, null, null, null);
		}
		holder.source.setText(mActivity.getString(R.string.sharenotes_source, note.cretorNicke));
		holder.commCount.setText(mActivity.getString(R.string.sharenotes_comment_count, note.comCount));
		holder.copyCount.setText(mActivity.getString(R.string.sharenotes_copy_count, note.copyCount));
		ImageView thumbnailView = holder.thumbnail;
		// onPostExecute reads the tag again when it finishes, so an older load for this row acts
		// on whatever note the tag holds at that time, or does nothing if the tag is null.
		thumbnailView.setTag(null);
		
		// Treated as locked when the password is 32 characters long and differs from the MD5 of an
		// empty string.
		if((note.sharePassword != null) && (note.sharePassword.length() == 32) && !note.sharePassword.equals(TNUtils.toMd5(""))) {
			holder.arrows.setImageResource(R.drawable.note_locked);
			holder.content.setText("");
			thumbnailView.setVisibility(View.GONE);
		} else {
			holder.arrows.setImageResource(R.drawable.arrows);
			holder.content.setText("                                  " + note.shortContent);
			
			//显示缩略图
			Log.i(TAG, "loader... thumbnail_id=" + note.thumbnailId);
			// A drawable cached by a finished load is reused without another fetch. A positive
			// thumbnailId shows a placeholder and starts a load. Otherwise the thumbnail is
			// hidden.
			if (note.thmDrawable != null) {
				thumbnailView.setVisibility(View.VISIBLE);
				thumbnailView.setImageDrawable(note.thmDrawable);
				setThumbnailViewParams(thumbnailView, note.thmDrawable);
			}else if (note.thumbnailId > 0) {
				thumbnailView.setVisibility(View.VISIBLE);
				thumbnailView.setImageResource(R.drawable.thumbnail_undownload);
				thumbnailView.setTag(note);
				new TNAsyncLoaderNoteThumbnail().execute(thumbnailView);
			} else {
				thumbnailView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Takes the ImageView as its only parameter and reads the note from its tag; doInBackground
	 * stores the fetched path on the note, and onPostExecute turns that path into the cached
	 * drawable.
	 */
	public class TNAsyncLoaderNoteThumbnail extends AsyncTask<Object, Integer, Object> {
		private ImageView mView;

		@Override
		protected TNAction doInBackground(Object... params) {
			mView = (ImageView)params[0];
			TNNoteBrief note = (TNNoteBrief)mView.getTag();
			try {
				if(note != null) {
					Log.i(TAG, "noteid" + note.noteId);
					// Requests a 120 by 90 thumbnail for the hashed note id; output 0 is taken as
					// the local file path.
					TNAction action = TNAction.runAction(TNActionType.GetShareNoteThumbnail, TNUtils.Hash17(note.noteId), note.thumbnailId, BIG_THUMBNAIL_WIDTH, BIG_THUMBNAIL_HEIGHT);
					if(action.result == TNAction.TNActionResult.Finished) {
						String thumbnailPath = (String)action.outputs.get(0);
						if(thumbnailPath != null && thumbnailPath.length() > 0) {
							note.thumbnail = thumbnailPath;
							return action;
						}
					}
					return action;
				} 
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final Object result) {
			TNNoteBrief note = (TNNoteBrief)mView.getTag();
			if(note != null) {
				// When no path was stored, thmDrawable may still be null, and
				// setThumbnailViewParams sizes the view the same way regardless.
				if (note.thumbnail != null) {
					mView.setImageURI(Uri.parse(note.thumbnail));
					note.thmDrawable = mView.getDrawable();
				} else {
					mView.setImageResource(R.drawable.thumbnail_undownload);
				}
				setThumbnailViewParams(mView, note.thmDrawable);
			}
		}
	}
	
	/**
	 * Sizes the view to 80 by 60 density units, for example 160 by 120 pixels at density 2.0; the
	 * drawable does not affect the size.
	 */
	private void setThumbnailViewParams(ImageView view, Drawable drawable) {
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        if (mDensity > 0) {
            width = (int) (80*(mDensity));
            height = (int) (60*(mDensity));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        view.setLayoutParams(params);
	}
}
