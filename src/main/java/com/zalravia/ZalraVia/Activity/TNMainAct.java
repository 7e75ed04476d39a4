/*
 * Every launch checks the stored login first; only a logged-in user gets the home layout, and each
 * button opens another screen by class name through runActivity.
 */
package com.zalravia.ZalraVia.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.R;

/**
 * The launcher and home. Logged out, it opens TNLoginAct, handing on the screen to open after
 * login (extra android.intent.extra.INTENT); logged in, it offers my notes, groups, my shared
 * notes, skins and bound accounts.
 */
public class TNMainAct extends TNActBase implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TNSettings settings = TNSettings.getInstance();
		// Either a non-positive loginStatus or a non-positive userLocalId counts as logged out.
		if (settings.loginStatus <= 0 || settings.userLocalId <= 0) {
			Bundle b = new Bundle();
			Intent next = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
			if (next != null)
				b.putParcelable(Intent.EXTRA_INTENT, next);
			runActivity("TNLoginAct", b);
			// Finishing inside onCreate skips onResume, so configView never looks for
			// main_username when no layout was set.
			finish();
			return;
		}
		setContentView(R.layout.main);
		setViews();
	}

	@Override
	protected void setViews() {
		findViewById(R.id.main_cats).setOnClickListener(this);
		findViewById(R.id.main_projects).setOnClickListener(this);
		findViewById(R.id.main_sharenotes).setOnClickListener(this);
		findViewById(R.id.main_skins).setOnClickListener(this);
		findViewById(R.id.main_bindings).setOnClickListener(this);
	}

	@Override
	protected void configView() {
		((TextView) findViewById(R.id.main_username)).setText(TNSettings.getInstance().username);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_cats:
			// projectLocalId is the value TNNoteListAct passes into GetNoteList; it is zeroed and
			// the folders are flagged as changed before TNCatsAct opens.
			TNSettings.getInstance().projectLocalId = 0;
			TNDb.addChange(TNDb.DB_CATS_CHANGED);
			runActivity("TNCatsAct");
			break;
		case R.id.main_projects:
			runActivity("TNProjectsAct");
			break;
		case R.id.main_sharenotes:
			runActivity("TNPagerAct");
			break;
		case R.id.main_skins:
			runActivity("TNSkinsAct");
			break;
		// Bound accounts reuse TNPartnerLoginAct with Type "binding", the same extra TNAuthAct
		// sends after a binding.
		case R.id.main_bindings: {
			Bundle b = new Bundle();
			b.putString("Type", "binding");
			runActivity("TNPartnerLoginAct", b);
			break; }
		}
	}
}
