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
 * Signs in at the partner of "UserType" with the partner account's name. "TaskType" login then
 * logs in with it (NetLogin, operation 2: the server makes the account if new) and goes home;
 * binding binds it to the account (NetBinding) and returns AccessToken and UniqueId to a caller
 * that asked for a result, else shows the bound accounts.
 */
public class TNAuthAct extends TNActBase implements View.OnClickListener {
	/** The partner sign-in of each user type. */
	private static final TNActionType[] PARTNER_LOGIN = { null, TNActionType.PartnerLoginBaidu,
			TNActionType.PartnerLoginSina, TNActionType.PartnerLogin360QQ, null, TNActionType.PartnerLogin360,
			TNActionType.PartnerLoginRenRen, null, TNActionType.PartnerLogin189 };
	private int mUserType;
	private boolean mLogin;
	private Dialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth);
		mUserType = getIntent().getIntExtra("UserType", 0);
		mLogin = "login".equals(getIntent().getStringExtra("TaskType"));
		TNAction.regResponder(PARTNER_LOGIN[mUserType], this, "respondPartnerLogin");
		TNAction.regResponder(mLogin ? TNActionType.NetLogin : TNActionType.NetBinding, this, "respondNetTask");
		findViewById(R.id.auth_ok).setOnClickListener(this);
		mProgressDialog = TNUtilsUi.progressDialog(this, R.string.in_progress);
	}

	@Override
	protected void configView() {
	}

	@Override
	public void onDestroy() {
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	public void onClick(View v) {
		String name = ((EditText) findViewById(R.id.auth_username)).getText().toString().trim();
		if (name.length() == 0) {
			TNHandleError.handleErrorCode(this, TNErrorCode.Login_UsernameBlank);
			return;
		}
		TNAction.runActionAsync(PARTNER_LOGIN[mUserType], "", "signIn", name);
		mProgressDialog.show();
	}

	public void respondPartnerLogin(TNAction aAction) {
		if (TNHandleError.handleResult(this, aAction)) {
			mProgressDialog.hide();
			return;
		}
		TNSettings settings = TNSettings.getInstance();
		if (mLogin) {
			settings.userType = mUserType;
			settings.accessToken = aAction.outputs.get(2).toString();
			settings.refreshToken = aAction.outputs.get(3).toString();
			// the new account's password: a random one, as the partner vouches for the user
			TNAction.runActionAsync(TNActionType.NetLogin, "", TNUtils.toMd5(settings.accessToken), 1, 2, "");
		} else {
			TNAction.runActionAsync(TNActionType.NetBinding, settings.username, settings.password, 1, 1, "", mUserType);
		}
	}

	public void respondNetTask(TNAction aAction) {
		mProgressDialog.hide();
		if (TNHandleError.handleResult(this, aAction))
			return;
		if (mLogin) {
			runActivity("TNMainAct");
		} else if (getCallingActivity() != null) {
			setResult(RESULT_OK, new Intent().putExtra("AccessToken", aAction.outputs.get(0).toString())
					.putExtra("UniqueId", aAction.outputs.get(1).toString()));
		} else {
			Bundle b = new Bundle();
			b.putString("Type", "binding");
			runActivity("TNPartnerLoginAct", b);
		}
		finish();
	}
}
