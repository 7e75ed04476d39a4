/*
 * Lets the user write and post a short status built from a note (NoteLocalId extra) or from given
 * text (Content extra), with a 140-word limit that keeps 5 words in reserve. onCreate registers
 * the send and unbinding responders and reads the access token and UniqueId from the intent.
 * configView then fills the editor, and sendWeibo builds a TNWeibo and runs the send action
 * asynchronously. If the send fails with an expired token for an account type other than the
 * user's own, the user can rebind: an unbind action runs, then an auth activity whose result
 * replaces the token and UniqueId in onActivityResult.
 */
package com.zalravia.ZalraVia.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.Data.TNNoteAtt;
import com.zalravia.ZalraVia.Data.TNWeibo;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsAtt;
import com.zalravia.ZalraVia.General.TNUtilsDialog;
import com.zalravia.ZalraVia.General.TNUtilsSkin;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

import java.io.File;

import org.json.JSONObject;

public class TNWeiboSendAct extends TNActBase implements View.OnClickListener,
        TextWatcher {
    
    /**
     * Read by sendWeibo, which returns without any message when it is null or empty; replaced
     * after a successful rebinding.
     */
    private String mAccessToken;
    private Dialog mProgressDialog = null;
    private Dialog mUnBindingDialog = null;
    /**
     * Set in onCreate to either "sharNote" or "shareText" from the intent extras; stays null if
     * neither extra is present.
     */
    private String mType;
    private String mUniqueId;

    @Override
   public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wbsend);
        setViews();

        // Responders are registered by method-name string, so renaming respondOAuth2SendWeibo or
        // respondNetUnBinding stops their results from arriving.
        TNAction.regResponder(TNActionType.OAuth2SendWeibo, this,
                "respondOAuth2SendWeibo");
        TNAction.regResponder(TNActionType.NetUnBinding, this,
                "respondNetUnBinding");

        // NoteLocalId wins when both extras are present.
        if (this.getIntent().hasExtra("NoteLocalId")) {
            mType = "sharNote";
        } else if (this.getIntent().hasExtra("Content")) {
            mType = "shareText";
        }
        
        findViewById(R.id.wbsend_back).setOnClickListener(this);
        findViewById(R.id.wbsend_send).setOnClickListener(this);
        findViewById(R.id.wbsend_image).setOnClickListener(this);
        
        EditText contentView = (EditText)findViewById(R.id.wbsend_content);
        contentView.addTextChangedListener(this);
        
        // Both dialogs are created once here and only shown or hidden later; onDestroy dismisses
        // them.
        mProgressDialog = TNUtilsUi.progressDialog(this, R.string.in_progress);
        mUnBindingDialog = TNUtilsUi.progressDialog(this, R.string.unbinding);
        
        mAccessToken = this.getIntent().getStringExtra("AccessToken");
        mUniqueId = this.getIntent().getStringExtra("UniqueId");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the rebinding request started from respondNetUnBinding updates the credentials; any
        // other or cancelled result keeps the old token.
        if(resultCode == RESULT_OK && requestCode == R.id.weibosend_rebinding_sina) {
            //绑定新浪微博
            mAccessToken = data.getStringExtra("AccessToken");
            mUniqueId = data.getStringExtra("UniqueId");
        }
    }

    @Override
    protected void setViews() {
        TNUtilsSkin.setViewBackground(this, null, R.id.wbsend_toolbar_layout, R.drawable.toolbg);
        TNUtilsSkin.setImageButtonDrawableAndStateBackground(this, null, R.id.wbsend_back, R.drawable.back);
        TNUtilsSkin.setImageViewDrawable(this, null, R.id.wbsend_send_divide, R.drawable.divide);
    }

    @Override
    public void onDestroy() {
        mProgressDialog.dismiss();
        mUnBindingDialog.dismiss();
        
        super.onDestroy();
    }

    @Override
    protected void configView() {
        // Refreshes the cache before initNoteContent reads the current note from it.
        TNCache.update(this);
        
        if (mType.equals("sharNote")) {
            initNoteContent();
        } else if (mType.equals("shareText")){
            initTextContent();
        } else {
            finish();
        }
    }
    
    private void initNoteContent() {
        TNNote note = TNCache.currentNote();
        // The body is filled only when createStatus is 0 and the image only when it is 0 or 2;
        // other values leave the editor as it is.
        if(createStatus == 0) {
            // Line breaks are removed before trimming, so a multi-line note becomes a single line.
            String content = note.getPlainText().replaceAll("\n", "").trim();
            if(!note.canSendWeiboDirect()) {
                String append = " http://www.notes.example/note/" + TNUtils.Hash17(note.noteId) + " （来自 @示例应用）";
                // Body budget is 140 minus the suffix's word count minus 5, as the counter and the
                // send check count. For example, a 40-word suffix leaves 95 words of body.
                content = TNUtils.cutByWordCount(content, 140 - TNUtils.getWordCount2(append) - 5);
                content += append;
            }
            EditText contentView = (EditText)findViewById(R.id.wbsend_content);
            contentView.addTextChangedListener(this);
            // setText fires afterTextChanged, so the remaining-word counter is refreshed for the
            // prefilled text.
            contentView.setText(content);
            contentView.setSelection(contentView.getText().length());
        }
        
        if(createStatus == 0 || createStatus == 2) {
            ImageView iv = (ImageView)findViewById(R.id.wbsend_image);
            // Takes the first attachment whose type can be sent as an image, whose uploadFlag is
            // not above zero and whose file exists; its path goes into the view tag, which
            // sendWeibo reads to choose a multipart upload.
            for(TNNoteAtt att : note.atts) {
                if(!TNUtilsAtt.isCanSendWeiboImage(att.type)) continue;
                if(att.uploadFlag > 0) continue;
                File pFile = new File(att.path);
                if(pFile.isFile() && pFile.exists()) {
                    DisplayMetrics metric = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metric);
                    // Target height is 160 scaled pixels; for example, a scaledDensity of 2.0
                    // gives 320, and twice that, 640, is passed to resizeImage.
                    int height = (int)(160 * metric.scaledDensity);
                    iv.setImageBitmap(TNUtilsAtt.resizeImage(att.path, 0, height * 2));
                    iv.setTag(att.path);
                    break;
                }
            }
        }
    }

    private void initTextContent() {
        if(createStatus == 0) {
            EditText contentView = (EditText)findViewById(R.id.wbsend_content);
            contentView.addTextChangedListener(this);
            String content = this.getIntent().getStringExtra("Content");
            contentView.setText(content);
            contentView.setSelection(content.length());
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wbsend_back :
            finish();
            break;
        case R.id.wbsend_send :
            sendWeibo();
            break;
        case R.id.wbsend_image :
            // Tapping the image only logs; the chosen attachment stays the same.
            Log.i(TAG, "wbsend_image");
            break;
        }
    }

    private void sendWeibo() {
        String content = ((TextView)findViewById(R.id.wbsend_content)).getText().toString().trim();
        if(content.length() <= 0) {
            TNUtilsUi.showToast(getString(R.string.alert_Weibo_Blank));
            return;
        }
        // Uses the same budget as the counter: 136 words gives 136 + 5 = 141, which exceeds 140
        // and is rejected, while 135 words passes.
        if(TNUtils.getWordCount2(content) + 5 > 140) {
            TNUtilsUi.showToast(getString(R.string.alert_Weibo_TooLong));
            return;
        }
        
        if(!TNUtilsDialog.checkNetwork(this)) return;

        if(mAccessToken == null || mAccessToken.length() <= 0) return;
        
        // The dialog is shown only after every check passes, and respondOAuth2SendWeibo hides it.
        mProgressDialog.show();
        ImageView iv = (ImageView)findViewById(R.id.wbsend_image);
        String imagePath = (String)iv.getTag();

        // ImageRes is read only for shared text; any positive value selects the bundled invite
        // drawable, whatever id it holds.
        int resOfImage = -1;
        if (mType.equals("shareText")) {
            resOfImage = this.getIntent().getIntExtra("ImageRes", 0);
        }
        
        TNWeibo weibo = new TNWeibo();
        weibo.httpMethod = "POST";
        weibo.accessToken = mAccessToken;
        weibo.content = content;
        weibo.type = 2;//WEIBO_SINA
        weibo.UniqueId = mUniqueId;
        // A note image path takes precedence over ImageRes. Either one switches to the upload
        // endpoint with a multipart request; otherwise a plain POST goes to the update endpoint.
        if(imagePath != null){//such as: /mnt/sdcard/zalravia/note/73f8ca83/SCR_2445.jpg
            weibo.requestUrl = "https://upload.api.weibo.com/2/statuses/upload.json";
            weibo.imagePath = imagePath;
            weibo.imageBitmap = null;
            weibo.httpMethod = "MULTIPART";
        }else if(resOfImage > 0){
            weibo.requestUrl = "https://upload.api.weibo.com/2/statuses/upload.json";
            weibo.imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.invite_join_project_weibo_image);
            weibo.imagePath = null;
            weibo.httpMethod = "MULTIPART";
        }else{
            weibo.requestUrl = "https://api.weibo.com/2/statuses/update.json";
        }

        // mType is sent as a second input, which respondOAuth2SendWeibo checks for before handling
        // the result.
        TNAction.runActionAsync(TNActionType.OAuth2SendWeibo, weibo, mType);
    }

    /**
     * Shows the words left as 140 minus the trimmed text's word count minus 5; for example, 100
     * words shows 35, and the count goes negative past 135.
     */
    public void afterTextChanged(Editable s) {
        String content = ((TextView)findViewById(R.id.wbsend_content)).getText().toString().trim();
        ((TextView)findViewById(R.id.wbsend_words)).setText(String.format(getString(R.string.wbsend_words_format), 140 - TNUtils.getWordCount2(content) - 5));
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    public void respondOAuth2SendWeibo(TNAction aAction) {
        // Results with fewer than two inputs are ignored, and the progress dialog stays up.
        if (aAction.inputs.size() < 2)
            return;

        mProgressDialog.hide();
        // handleResult returning false means no error, so the activity shows the finish toast and
        // closes.
        if (TNHandleError.handleResult(this, aAction) == false) {
            TNUtilsUi.showToast(R.string.alert_Weibo_Finish);
            finish();
            return;
        }
        
        // Output 0 holds the error code; for a result error, output 2 holds the message that is
        // shown.
        TNErrorCode error = (TNErrorCode)aAction.outputs.get(0);
        if (error == TNErrorCode.Auth_Weibo_ResultError) {
            TNUtilsUi.showToast(aAction.outputs.get(2).toString());
        }else if(error == TNErrorCode.Auth_Weibo_ExpiredToken){
            TNWeibo weibo = (TNWeibo)aAction.inputs.get(0);
            // An expired token for the same account type the user signed in with is turned into
            // the general auth error and handled as that; any other type is offered rebinding.
            if(TNSettings.getInstance().userType == weibo.type){
                aAction.outputs.set(0, TNErrorCode.Auth_ResultError);
                TNHandleError.handleResult(this, aAction);
            }else{
                handleExpiredTokenDialog(weibo);
            }
       }
    }
    
    public void respondNetUnBinding(TNAction aAction) {
        mUnBindingDialog.hide();
        // On success the auth activity starts as a type-2 binding task, using the request code
        // that onActivityResult checks.
        if (TNHandleError.handleResult(this, aAction) == false) {//成功
            TNUtilsUi.showToast(R.string.alert_weibo_unBindingSina_ok);
            Bundle b = new Bundle();
            b.putInt("UserType", 2);
            b.putString("TaskType", "binding");
            runActivityForResult("TNAuthAct", b, R.id.weibosend_rebinding_sina);
        }
    }
    
    private void handleExpiredTokenDialog(final TNWeibo weibo) {
        DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Unbinding uses the UniqueId of the failed send; respondNetUnBinding hides the
                // dialog shown here.
                TNAction.runActionAsync(TNActionType.NetUnBinding, 2, weibo.UniqueId);
                mUnBindingDialog.show();
            }
        };
        JSONObject jsonData = TNUtils.makeJSON("CONTEXT", this, "TITLE",
                R.string.alert_Title, "MESSAGE",
                R.string.alert_weibo_ExpiredToken, "POS_BTN",
                R.string.alert_weibo_ReBinding, "POS_BTN_CLICK", pbtn_Click,
                "NEG_BTN", R.string.alert_Cancel);
        TNUtilsUi.alertDialogBuilder(jsonData).show();
    }

}
