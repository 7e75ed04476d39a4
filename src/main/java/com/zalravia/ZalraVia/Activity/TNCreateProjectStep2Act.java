/*
 * Second step of creating a project: reads a name and an introduction, checks them, and sends them
 * with the type chosen in step 1 as an OAuthCreateGroup action. A progress dialog stays up until
 * respondOAuthCreateGroup runs. On success it opens TNCreateProjectStep3Act with the new project
 * id and name; on failure some server result codes are shown as alerts.
 */
package com.zalravia.ZalraVia.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNUtilsSkin;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

public class TNCreateProjectStep2Act extends TNActBase implements View.OnClickListener {
	private Dialog	mProgressDialog	= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_project_step2);
		setViews();
		
		TNAction.regResponder(TNActionType.OAuthCreateGroup, this, "respondOAuthCreateGroup");
		
		findViewById(R.id.createproject_step2_back).setOnClickListener(this);
        findViewById(R.id.createproject_step2_next).setOnClickListener(this);
        
		// create progressbar dialog
		mProgressDialog = TNUtilsUi.progressDialog(this, R.string.in_progress);
	}
	
	@Override
	protected void setViews() {
		TNUtilsSkin.setViewBackground(this, null, R.id.createproject_step2_toolbar, 
				R.drawable.toolbg);
	}

	@Override
	protected void configView() {
		
	}
	
	@Override
	public void onDestroy() {
		// The dialog created in onCreate is dismissed before the activity is destroyed.
		mProgressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.createproject_step2_back:
			finish();
			break;
		case R.id.createproject_step2_next:{
			String groupName = ((EditText)findViewById(R.id.create_project_name)).getText().toString().trim();
			String groupExplanation = ((EditText)findViewById(R.id.create_project_intro)).getText().toString().trim();
			// getStringExtra gives null if the screen was started without "ProjectType"; the value
			// is passed on as it is.
			String type = this.getIntent().getStringExtra("ProjectType");
			
			if(checkInput(groupName,groupExplanation)){
				TNAction.runActionAsync(TNActionType.OAuthCreateGroup, groupName, groupExplanation, type);
				mProgressDialog.show();
			}
		}
			break;
		}
	}
	

	/**
	 * The name must be 1 to 20 characters after trimming and the intro must not be empty; only the
	 * first failing rule is shown, e.g. a 21-character name gives the too-long toast.
	 */
	private boolean checkInput(String name,String intro) {
		boolean inputIsOk = true;
		if (name.length() == 0){
			TNUtilsUi.showShortToast(R.string.alert_createproject_name_blank);
			inputIsOk = false;
		} else if (name.length() > 20){
			TNUtilsUi.showShortToast(R.string.alert_createproject_name_toolong);
			inputIsOk = false;
		} else if (intro.length() == 0){
			TNUtilsUi.showShortToast(R.string.alert_createproject_intro_blank);
			inputIsOk = false;
		}
		return inputIsOk;
	}
	
	public void respondOAuthCreateGroup(TNAction aAction){
		// hide, not dismiss, so the same dialog can be shown again on a retry.
		mProgressDialog.hide();
		if (TNHandleError.handleResult(this, aAction)){
			handleOpenApiErrorCode(aAction);
			return;
		}
		Bundle b = new Bundle();
		// outputs[0] holds the new project id, parsed from its text; the name comes from the first
		// action input.
		b.putLong("projectId",Long.valueOf(aAction.outputs.get(0).toString()));
		b.putString("projectName", aAction.inputs.get(0).toString());
		runActivity("TNCreateProjectStep3Act", b);
	}
	
	private void handleOpenApiErrorCode(TNAction aAction) {
		TNErrorCode error = (TNErrorCode)aAction.outputs.get(0);
		if (error == TNErrorCode.OpenApi_CreateProject_Faild) {
			int resultCode = (Integer)aAction.outputs.get(1);
			// Only codes 400000 to 400006 inclusive lead to an alert; 400001 shows the same-name
			// message with the requested name, other codes in range show the outputs list as text.
			if (resultCode < 400000 || resultCode >400006) return;
			
			if (resultCode == 400001) {
				TNUtilsUi.alert(this,
						String.format(getString(R.string.alert_createproject_samename),
								aAction.inputs.get(0).toString()));
			} else {
				TNUtilsUi.alert(this, aAction.outputs.toString());
			}
		}
	}
	
}
