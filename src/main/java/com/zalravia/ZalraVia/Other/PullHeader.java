package com.zalravia.ZalraVia.Other;

import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

/**
 * The first row of a pull-to-refresh list: pulling the list down from its top by more than
 * PULL_DISTANCE and letting go starts a refresh, which lasts until complete() is called.
 */
class PullHeader {
	static final int PULL_DISTANCE = 80;
	final TextView view;
	private float mDownY = -1;
	private boolean mRefreshing = false;
	private long mLastUpdate = 0;

	PullHeader(ListView aList) {
		view = new TextView(aList.getContext());
		view.setPadding(0, 10, 0, 10);
		show();
		aList.addHeaderView(view, null, false);
	}

	/** Whether this touch ends a pull that starts a refresh. */
	boolean onTouch(ListView aList, MotionEvent aEvent) {
		switch (aEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = aList.getFirstVisiblePosition() == 0 ? aEvent.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			boolean pulled = mDownY >= 0 && !mRefreshing && aEvent.getY() - mDownY > PULL_DISTANCE;
			mDownY = -1;
			if (pulled) {
				mRefreshing = true;
				view.setText(R.string.pull_refreshing);
				return true;
			}
			break;
		}
		return false;
	}

	void complete() {
		mRefreshing = false;
		show();
	}

	void setLastUpdateTime(long aTime) {
		mLastUpdate = aTime;
		show();
	}

	private void show() {
		String text = view.getContext().getString(R.string.pull_to_refresh);
		if (mLastUpdate > 0)
			text += "\n" + view.getContext().getString(R.string.pull_last_update, TNUtilsUi.formatDate(view.getContext(), mLastUpdate / 1000));
		view.setText(text);
	}
}
