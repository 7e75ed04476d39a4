/*
 * Checks the two fields before any network call, sends NetLogin off the main thread under a
 * progress dialog and reacts in respondNetLogin, which the action calls on the main thread once
 * the login ends.
 */
package com.zalravia.ZalraVia.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

/**
 * Login with username and password on the note server; after it, the screen handed on in
 * android.intent.extra.INTENT opens, else the home.
 */
public class TNLoginAct extends TNActBase implements View.OnClickListener {
	private Dialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setViews();
		// Registered once per screen; TNActBase drops it when the screen is destroyed.
		TNAction.regResponder(TNActionType.NetLogin, this, "respondNetLogin");
		mProgressDialog = TNUtilsUi.progressDialog(this, R.string.in_progress);
	}

	@Override
	protected void setViews() {
		findViewById(R.id.login_ok).setOnClickListener(this);
		findViewById(R.id.login_partner).setOnClickListener(this);
	}

	@Override
	protected void configView() {
	}

	@Override
	public void onDestroy() {
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_ok: {
			String username = ((EditText) findViewById(R.id.login_username)).getText().toString().trim();
			String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
			if (username.length() == 0) {
				TNHandleError.handleErrorCode(this, TNErrorCode.Login_UsernameBlank);
			} else if (password.length() == 0) {
				TNHandleError.handleErrorCode(this, TNErrorCode.Login_PasswordBlank);
			} else {
				// userType 0 marks a plain account, unlike the partner user types that TNAuthAct
				// stores.
				TNSettings.getInstance().userType = 0;
				// The password travels only as its MD5 hash; the fourth input is 0 here, where
				// TNAuthAct's partner login passes 2.
				TNAction.runActionAsync(TNActionType.NetLogin, username, TNUtils.toMd5(password), 1, 0, "");
				mProgressDialog.show();
			}
			break; }
		case R.id.login_partner: {
			Bundle b = new Bundle();
			b.putString("Type", "login");
			runActivity("TNPartnerLoginAct", b);
			// This screen closes, so backing out of the partner screen does not return here.
			finish();
			break; }
		}
	}

	public void respondNetLogin(TNAction aAction) {
		mProgressDialog.hide();
		if (TNHandleError.handleResult(this, aAction))
			return;
		// A screen that TNMainAct handed on while logged out opens in place of the home.
		Intent next = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		if (next != null)
			startActivity(next);
		else
			runActivity("TNMainAct");
		// Finishing keeps the login screen off the back stack whichever screen opened next.
		finish();
	}
}
