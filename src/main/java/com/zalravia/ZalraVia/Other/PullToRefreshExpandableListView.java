/*
 * Expandable list that adds a PullHeader as its first row and calls the refresh listener when a
 * pull past the header's distance is released; onRefreshComplete puts the header back to its idle
 * text.
 */
package com.zalravia.ZalraVia.Other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * An expandable list whose first row is a pull-to-refresh header.
 */
public class PullToRefreshExpandableListView extends ExpandableListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private final PullHeader mHeader;
	private OnRefreshListener mListener;

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new PullHeader(this);
	}

	public void setonRefreshListener(OnRefreshListener aListener) {
		mListener = aListener;
	}

	public void onRefreshComplete() {
		mHeader.complete();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event goes through the header first; super still runs so scrolling and clicks keep
		// working.
		if (mHeader.onTouch(this, ev) && mListener != null)
			mListener.onRefresh();
		return super.onTouchEvent(ev);
	}
}
