/*
 * Holds the views of one shared-note list row, so the adapter can reuse a recycled row without
 * looking them up again.
 */
package com.zalravia.ZalraVia.Adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class TNShareNoteViewHolder {
    public  TextView date;
    public  TextView title;
    public  TextView source;
    public  TextView content;
    public  TextView commCount;
    public  TextView copyCount;
    public  ImageView thumbnail;
    public ImageView arrows;

}
