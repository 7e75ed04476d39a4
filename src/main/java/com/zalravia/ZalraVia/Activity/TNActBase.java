package com.zalravia.ZalraVia.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalravia.ZalraVia.Action.TNAction;

/**
 * Base of the app's screens. configView runs in every onResume; createStatus is 0 on a first
 * creation, 2 on a re-creation and 1 after the first configView. The screen's responders are
 * dropped when it is destroyed.
 */
public abstract class TNActBase extends Activity {
	protected String TAG = getClass().getSimpleName();
	protected boolean isInFront = false;
	protected int createStatus = 0;

	protected void setViews() {
	}

	protected abstract void configView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createStatus = savedInstanceState == null ? 0 : 2;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInFront = true;
		configView();
		createStatus = 1;
	}

	@Override
	protected void onPause() {
		isInFront = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		TNAction.unregResponder(this);
		super.onDestroy();
	}

	private Intent intentFor(String aName, Bundle aExtras) {
		Intent i = new Intent();
		i.setClassName(this, getClass().getPackage().getName() + "." + aName);
		if (aExtras != null)
			i.putExtras(aExtras);
		return i;
	}

	protected void runActivity(String aName) {
		runActivity(aName, null);
	}

	protected void runActivity(String aName, Bundle aExtras) {
		startActivity(intentFor(aName, aExtras));
	}

	protected void runActivityForResult(String aName, Bundle aExtras, int aRequestCode) {
		startActivityForResult(intentFor(aName, aExtras), aRequestCode);
	}

	/** Goes back to TNMainAct, closing the screens above it, and opens aName from there. */
	protected void runActivityFromMain(String aName, Bundle aExtras) {
		Intent main = intentFor("TNMainAct", null);
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivities(new Intent[] { main, intentFor(aName, aExtras) });
	}
}
