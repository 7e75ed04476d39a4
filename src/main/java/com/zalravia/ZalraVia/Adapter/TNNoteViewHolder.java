/*
 * Field holder for one note row's views: title, date, excerpt, source and comment-count texts,
 * plus thumbnail and state images.
 */
package com.zalravia.ZalraVia.Adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class TNNoteViewHolder {
	public TextView noteTitle;
	public TextView date;
	public TextView shortContent;
	public TextView source;
	public TextView commCount;
	public ImageView thumbnail;
	public ImageView thumbnailBg;
	public ImageView syncState;
	public ImageView arrows;
}
