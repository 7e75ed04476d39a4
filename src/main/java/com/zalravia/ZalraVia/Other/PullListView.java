package com.zalravia.ZalraVia.Other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list whose first row is a 240dp header with a name and a line of information; while the
 * list is pulled down from its top, the listener is told how far down the header's bottom is.
 */
public class PullListView extends ListView {
	public interface OnViewChangeListener {
		void onViewChange(int movedY);
	}

	private final LinearLayout mHeader;
	private final TextView mName;
	private final TextView mInfo;
	private OnViewChangeListener mListener;
	private float mDownY = -1;

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.VERTICAL);
		mHeader.setMinimumHeight((int) (240 * context.getResources().getDisplayMetrics().density));
		mName = new TextView(context);
		mInfo = new TextView(context);
		mHeader.addView(mName);
		mHeader.addView(mInfo);
		addHeaderView(mHeader, null, false);
	}

	public void setHeaderInfo(String aName, String aInfo) {
		mName.setText(aName);
		mInfo.setText(aInfo);
	}

	public void setOnViewChangeListener(OnViewChangeListener aListener) {
		mListener = aListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY >= 0 && mListener != null)
				mListener.onViewChange(mHeader.getBottom() + (int) Math.max(0, ev.getY() - mDownY));
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && mListener != null)
				mListener.onViewChange(mHeader.getBottom());
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
