/*
 * List view that keeps a PullHeader as its first row, calls the refresh listener when a pull past
 * the header's threshold is released, and passes completion and last-update time on to the header.
 */
package com.zalravia.ZalraVia.Other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose first row is a pull-to-refresh header.
 */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private final PullHeader mHeader;
	private OnRefreshListener mListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new PullHeader(this);
	}

	public void setonRefreshListener(OnRefreshListener aListener) {
		mListener = aListener;
	}

	public void onRefreshComplete() {
		mHeader.complete();
	}

	/** aTime in milliseconds. */
	public void setLastUpdateTime(long aTime) {
		mHeader.setLastUpdateTime(aTime);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a listener a pull still sets the header refreshing, and it stays so until
		// onRefreshComplete is called.
		if (mHeader.onTouch(this, ev) && mListener != null)
			mListener.onRefresh();
		return super.onTouchEvent(ev);
	}
}
