/*
 * Final screen of project creation, which offers ways to invite others to the new project.
 * onCreate reads the project id and name from the launching intent, shows the id through
 * TNUtils.Hash17, and wires the email, SMS, weibo and finish buttons. Email and SMS invites are
 * built on the spot and handed to TNUtilsUi. The weibo path runs GetBindingList asynchronously
 * behind a progress dialog. respondGetBindingList, registered in onCreate, then shows either a
 * chooser of bindings with bType 2 or a prompt to create one, and a chosen binding's token and id
 * go to TNWeiboSendAct with the invite text.
 */
package com.zalravia.ZalraVia.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNBinding;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsSkin;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

import org.json.JSONObject;

public class TNCreateProjectStep3Act extends TNActBase implements View.OnClickListener {
    private String mProjectName;
    private long   mProjectId;
    private ProgressDialog mProgressDialog = null;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_project_step3);
        setViews();
        
        // The responder method is named by string, so this text must match respondGetBindingList
        // exactly.
        TNAction.regResponder(TNActionType.GetBindingList, this, "respondGetBindingList");

        // The -1 default marks a missing extra, and any negative id ends the activity.
        mProjectId = getIntent().getLongExtra("projectId", -1);
        mProjectName = getIntent().getStringExtra("projectName");
        if (mProjectId < 0) {
            this.finish();
        }
        
        TextView id = (TextView) findViewById(R.id.createproject_step3_id);
        id.setText(String.format(getString(R.string.createproject_ok_id), TNUtils.Hash17(mProjectId)));
        
        findViewById(R.id.create_step3_sendweibo).setOnClickListener(this);
        findViewById(R.id.create_step3_sendSMS).setOnClickListener(this);
        findViewById(R.id.create_step3_sendemail).setOnClickListener(this);
        
        findViewById(R.id.createproject_step3_finish).setOnClickListener(this);
        
        // Built once here and reused for every weibo request; respondGetBindingList hides it and
        // onDestroy dismisses it.
        mProgressDialog = TNUtilsUi.progressDialog(this, R.string.in_progress);
    }

    @Override
    protected void setViews() {
        TNUtilsSkin.setViewBackground(this, null, R.id.createproject_step3_toolbar, R.drawable.toolbg);
    }

    @Override
    protected void configView() {
    }

    public void onClick(View v) {
        switch (v.getId())
        {
        case R.id.createproject_step3_finish:
            runActivityFromMain("TNProjectsAct", null);
            break;
            
        case R.id.create_step3_sendemail:
        {
            // An empty recipient array leaves the address unfilled in the outgoing message.
            String [] receiver = new String[0];
            String subject = getString(R.string.projectlist_invite_title, mProjectName);
            // The hashed id is passed twice, as the second and third format arguments after the
            // project name; the SMS and weibo texts below do the same.
            String body = getString(R.string.projectlist_invite_msg, mProjectName, TNUtils.Hash17(mProjectId), TNUtils.Hash17(mProjectId));
            TNUtilsUi.sendToEmail(this, receiver, subject, body);            
            break;
        }            
        case R.id.create_step3_sendweibo:
            // The result arrives later in respondGetBindingList, which hides this dialog.
            TNAction.runActionAsync(TNActionType.GetBindingList);
            mProgressDialog.show();
            break;
            
        case R.id.create_step3_sendSMS:
        {
            String content = String.format(getString(R.string.createproject_weibo_msg), mProjectName, TNUtils.Hash17(mProjectId), TNUtils.Hash17(mProjectId)); 
            TNUtilsUi.sendToSMS(this, content);
            break;
        }
            
        default:
            break;
        }
    }
    @Override
    public void onDestroy() {
        mProgressDialog.dismiss();
        super.onDestroy();
    };
    
    public void respondGetBindingList(TNAction aAction) {
        // The dialog is hidden before the foreground check, so it does not stay up when the
        // response comes while the activity is in the background.
        mProgressDialog.hide();
        if (isInFront == false) return;

        // When handleResult returns true the response is dropped and no list is shown.
        if (TNHandleError.handleResult(this, aAction)) return;
        
        // The first output of GetBindingList holds the binding list.
        Vector<TNBinding> bindingList = (Vector<TNBinding>)aAction.outputs.get(0);
        showWeiboList(bindingList);
    }
    
    private void showWeiboList(Vector<TNBinding> bindingList) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        WeiboClickListener listener = new WeiboClickListener();
        boolean isSina = false;
        for (TNBinding binding: bindingList) {
            // Only bindings with bType 2 get a button, and 2 is also the UserType sent to
            // TNAuthAct when none exist.
            if (binding.bType == 2) {
                Button button = new Button(this);
                button.setText(binding.showName);
                button.setTag(binding);
                button.setOnClickListener(listener);
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.weibo, 0, 0, 0);
                layout.addView(button);
                isSina = true;
            }
        }
        
        // With no bType 2 binding, OK starts TNAuthAct for a result with request code
        // noteview_binding_sina, and the chooser is never built.
        if (isSina == false) {
            DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Bundle b = new Bundle();
                    b.putInt("UserType", 2);
                    b.putString("TaskType", "binding");
                    runActivityForResult("TNAuthAct", b, R.id.noteview_binding_sina);
                }
            };
            JSONObject jsonData = TNUtils.makeJSON(
                                "CONTEXT", this,
                                "TITLE", R.string.alert_Title,
                                "MESSAGE", R.string.alert_Weibo_NotBinding,
                                "POS_BTN", R.string.alert_OK,
                                "POS_BTN_CLICK", pbtn_Click,
                                "NEG_BTN", R.string.alert_Cancel);
            Dialog diag = TNUtilsUi.alertDialogBuilder(jsonData);
            diag.show();
            return;
        }
        scroll.addView(layout);
        
        JSONObject jsonData = TNUtils.makeJSON(
                "CONTEXT", this,
                "TITLE", R.string.alert_Share_Title,
                "VIEW", scroll,
                "NEG_BTN", R.string.alert_Cancel);
        Dialog diag = TNUtilsUi.alertDialogBuilder(jsonData);
        // The listener is created before the dialog exists, so the dialog is handed to it here,
        // before show, so that it can dismiss the chooser after a pick.
        listener.dialog = diag;
        diag.show();
    }
    
    /**
     * One instance serves every account button; each button carries its TNBinding as its tag.
     */
    private class WeiboClickListener implements View.OnClickListener {
        public Dialog dialog;
        public void onClick(View v) {
            TNBinding binding = (TNBinding) v.getTag();
            Log.i(TAG, binding.showName);
            String content = String.format(getString(R.string.createproject_weibo_msg), 
                                            mProjectName, TNUtils.Hash17(mProjectId), TNUtils.Hash17(mProjectId));
            Bundle b = new Bundle();
            b.putString("Content", content);
            b.putInt("ImageRes", R.drawable.invite_join_project_weibo_image);
            b.putString("AccessToken", binding.accessToken);
            b.putString("UniqueId", binding.uniqueId);
            runActivity("TNWeiboSendAct", b);
            dialog.dismiss();
        }
    }
}
