/*
 * Shows the details of one project, passed as the serializable "Project" extra, and lets the user
 * ask to join it. setViewVisible fills in the texts and hides the join button when the project is
 * not active or the user is already creator, member or pending. The first tap on join switches to
 * an edit layout for a message; a second tap or the send button calls send, which runs an async
 * JoinProject action. respondJoinProject turns the numeric result into an alert dialog. isEdit
 * holds the edit state shared by onClick and onKeyDown, so the back key leaves the edit layout
 * before it leaves the activity.
 */
package com.zalravia.ZalraVia.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNProject;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsDialog;
import com.zalravia.ZalraVia.General.TNUtilsSkin;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

import org.json.JSONObject;

public class TNProjectGetAct extends TNActBase implements View.OnClickListener{
	
	private Dialog mSyncProjectDialog = null;
	private TNProject mProject = null;
	/**
	 * True while the join message editor is shown; set by onClick and cleared by onKeyDown.
	 */
	private boolean isEdit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_info);
		setViews();
		
		mProject = (TNProject) getIntent().getExtras().getSerializable("Project");
		mSyncProjectDialog = TNUtilsUi.progressDialog(this, R.string.in_progress);
		// The responder is found by name, so this string must match respondJoinProject.
		TNAction.regResponder(TNActionType.JoinProject, this, "respondJoinProject");
		
		findViewById(R.id.projectinfo_join).setOnClickListener(this);
		findViewById(R.id.projectinfo_join_send).setOnClickListener(this);
		findViewById(R.id.projectinfo_gohome).setOnClickListener(this);
		
		// Must run after mProject is assigned, because it reads the project's fields.
		setViewVisible();
	}
	
	protected void setViews() {
		TNUtilsSkin.setViewBackground(this, null, R.id.projectinfo_toolbar, R.drawable.toolbg);
		TNUtilsSkin.setViewBackground(this, null, R.id.project_info_page_bg, R.drawable.page_bg);
		
	}

	@Override
	protected void configView() {
		
	}
	
	private void setViewVisible(){
		((TextView)findViewById(R.id.projectinfo_projetname)).setText(mProject.projectName);
		((TextView)findViewById(R.id.projectinfo_intro)).setText(mProject.intro);
		
		// Only the exact value "active" counts as active; any other value shows the not-activated
		// text and hides join. status and userStatus must be non-null, because equals is called on
		// them.
		if (mProject.status.equals("active")) {
			((TextView)findViewById(R.id.projectinfo_projectstatus)).setText(R.string.projectinfo_projectstatus_active);
		} else {
			((TextView)findViewById(R.id.projectinfo_projectstatus)).setText(R.string.projectinfo_projectstatus_nonactivated);
			findViewById(R.id.projectinfo_join).setVisibility(View.INVISIBLE);
		}
		
		String userStatus = mProject.userStatus;
		// An unrecognised userStatus leaves the user status label unchanged and the join button
		// visible.
		if (userStatus.equals("creator")
				|| userStatus.equals("active")) {
			((TextView)findViewById(R.id.projectinfo_userstatus)).setText(R.string.projectinfo_userstatus_active);
			findViewById(R.id.projectinfo_join).setVisibility(View.INVISIBLE);
		} else if (userStatus.equals("none")
				|| userStatus.equals("deny")
				|| userStatus.equals("removed") ){
			((TextView)findViewById(R.id.projectinfo_userstatus)).setText(R.string.projectinfo_userstatus_none);
		} else if (userStatus.equals("pending")) {
			((TextView)findViewById(R.id.projectinfo_userstatus)).setText(R.string.projectinfo_userstatus_pending);
			findViewById(R.id.projectinfo_join).setVisibility(View.INVISIBLE);
		}
	}
	
	public void onDestroy() {
		mSyncProjectDialog.dismiss();
		super.onDestroy();
	}
	
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.projectinfo_join:
			// The first tap only opens the editor; a tap while editing sends the message.
			if(!isEdit){
				isEdit = true;
				findViewById(R.id.projectinfo_join_send).setVisibility(View.VISIBLE);
				findViewById(R.id.projectinfo_join_send_divide).setVisibility(View.VISIBLE);
				findViewById(R.id.projectinfo_infolayout).setVisibility(View.INVISIBLE);
				findViewById(R.id.projectinfo_editlayout).setVisibility(View.VISIBLE);
			}else{
				send();
			}
			break;
		case R.id.projectinfo_join_send:
			send();
			break;
		case R.id.projectinfo_gohome:
			this.runActivity("TNMainAct");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stops at once if there is no network. The message is trimmed before it is checked: 100
	 * characters pass and 101 show a toast and send nothing. The progress dialog shown after the
	 * action starts is hidden in respondJoinProject.
	 */
	private void send(){
		if(!TNUtilsDialog.checkNetwork(this))
			return;
		((Button)findViewById(R.id.projectinfo_join)).setText("发送申请");
		String joinMsg = ((EditText)findViewById(R.id.projectinfo_edit_joinmsg)).getText().toString().trim(); 
		if(joinMsg.length() > 100){
			TNUtilsUi.showToast("太长了,字数应该小于100");
			return;
		}
		TNAction.runActionAsync(TNActionType.JoinProject,mProject.projectId, joinMsg);
		mSyncProjectDialog.show();
	}
	
	/**
	 * The progress dialog is hidden first, and then TNHandleError may stop further handling. Only
	 * result 0 opens TNMainAct before finishing. Results 1 to 4 finish after the user presses OK,
	 * and any other value shows no dialog at all.
	 */
	public void respondJoinProject(final TNAction aAction){
		mSyncProjectDialog.hide();
		if (TNHandleError.handleResult(this, aAction, false))
			return;
		// The first output is parsed through its string form, so a non-numeric value throws
		// NumberFormatException.
		int result = Integer.valueOf(aAction.outputs.get(0).toString());
	    if (result == 0){  // 0-加入成功，1-加入失败，2-申请提交(等待审核)，3-已是群成员 4-群主无需申请
	    	
	    	DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() {	
	    		public void onClick(DialogInterface dialog, int which) {
	    			TNProjectGetAct.this.runActivity("TNMainAct");
	    			TNProjectGetAct.this.finish();
	    		}
	    	};
	    	
	    	JSONObject jsonData = TNUtils.makeJSON("CONTEXT", this,
	    			"TITLE", R.string.alert_Title,
	    			"MESSAGE", R.string.alert_JoinProject_Ok,
	    			"POS_BTN", R.string.alert_OK,
	    			"POS_BTN_CLICK", pbtn_Click);
	    	
	    	TNUtilsUi.alertDialogBuilder(jsonData).show();
	    }else if (result == 1){
	    	DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() {	
	    		public void onClick(DialogInterface dialog, int which) {
	    			finish();
	    		}
	    	};
	    	
	    	JSONObject jsonData = TNUtils.makeJSON("CONTEXT", this,
					"TITLE", R.string.alert_Title,
					"MESSAGE", R.string.alert_JoinProject_ProjectStatusWrong,
					"POS_BTN", R.string.alert_OK,
					"POS_BTN_CLICK", pbtn_Click);
	    	
	    	TNUtilsUi.alertDialogBuilder(jsonData).show();
	    }else if (result == 2){
	    	DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() {	
	    		public void onClick(DialogInterface dialog, int which) {
	    			finish();
	    		}
	    	};
	    	
	    	JSONObject jsonData = TNUtils.makeJSON("CONTEXT", this,
					"TITLE", R.string.alert_Title,
					"MESSAGE", R.string.alert_JoinProject_UnderReview,
					"POS_BTN", R.string.alert_OK,
					"POS_BTN_CLICK", pbtn_Click);
	    	
	    	TNUtilsUi.alertDialogBuilder(jsonData).show();
	    }else if (result == 3){
	    	DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() {	
	    		public void onClick(DialogInterface dialog, int which) {
	    			finish();
	    		}
	    	};
	    	
	    	JSONObject jsonData = TNUtils.makeJSON("CONTEXT", this,
					"TITLE", R.string.alert_Title,
					"MESSAGE", R.string.alert_JoinProject_UserExist,
					"POS_BTN", R.string.alert_OK,
					"POS_BTN_CLICK", pbtn_Click);
	    	
	    	TNUtilsUi.alertDialogBuilder(jsonData).show();
	    }else if (result == 4){
	    	DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() {	
	    		public void onClick(DialogInterface dialog, int which) {
	    			finish();
	    		}
	    	};
	    	
	    	JSONObject jsonData = TNUtils.makeJSON("CONTEXT", this,
					"TITLE", R.string.alert_Title,
					"MESSAGE", R.string.alert_JoinProject_UserIsCreator,
					"POS_BTN", R.string.alert_OK,
					"POS_BTN_CLICK", pbtn_Click);
	    	
	    	TNUtilsUi.alertDialogBuilder(jsonData).show();
	    }
	}
	
	/**
	 * While editing, back undoes the four visibility changes made in onClick and keeps the
	 * activity open; otherwise the key gets default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		Log.i(TAG,"keyCode:"+keyCode+event);
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && isEdit) {
			isEdit = false;
			findViewById(R.id.projectinfo_join_send).setVisibility(View.INVISIBLE);
			findViewById(R.id.projectinfo_join_send_divide).setVisibility(View.INVISIBLE);
			findViewById(R.id.projectinfo_infolayout).setVisibility(View.VISIBLE);
			findViewById(R.id.projectinfo_editlayout).setVisibility(View.INVISIBLE);
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}
}
