package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.View;

/**
 * A page that TNPagerAct hosts: its view, its id and what its menus pass on in mBundle.
 */
public abstract class TNChildViewBase {
	protected TNPagerAct mActivity;
	protected int pageId;
	protected View mChildView;
	protected Bundle mBundle = new Bundle();

	public abstract void configView(int createStatus);
}
