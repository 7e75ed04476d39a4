/*
 * Field holder for one folder row's views: name, note count and icons.
 */
package com.zalravia.ZalraVia.Adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class TNCatViewHolder {
	public TextView catName;
	public TextView noteCount;
	public ImageView catIcon;
	public ImageView defaultCat;
}
