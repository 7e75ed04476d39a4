/*
 * Shows the comments of the current note, lets the user sync more comments from the server, write
 * and send a new comment, delete one from a context menu, or reply to another user by email.
 * configView is the central refresh point: it reads the current note from TNCache, may start a
 * background sync, and reloads the list from the database when needed. The three responders
 * registered in onCreate receive action results and call configView again, so each sync or send
 * ends in a refresh. Two modes, browsing and editing, are switched by showing and hiding toolbar
 * buttons and the text box.
 */
package com.zalravia.ZalraVia.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNComment;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsDialog;
import com.zalravia.ZalraVia.General.TNUtilsSkin;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

import org.json.JSONObject;

public class TNCommentAct extends TNActBase implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener{
	private Vector<TNComment> comList;
	private ListView mComListView;
	private EditText mCommentEdit;
	private TextView mTitle;
	private TNNote mNote;
	private long mCurComId;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment);
        setViews();
		
        // Responders are bound by method name string, so renaming any respond method below needs
        // the matching string changed here too.
        TNAction.regResponder(TNActionType.GetCommentList, this, "respondGetCommentList");
		TNAction.regResponder(TNActionType.SyncAddComment, this, "respondSyncAddComment");
		TNAction.regResponder(TNActionType.SyncComment, this, "respondSyncComment");
		
		mComListView = (ListView) findViewById(R.id.comment_list);
		mComListView.setOnItemLongClickListener(this);
		mComListView.setOnItemClickListener(this);
		
		findViewById(R.id.comment_syncmore).setOnClickListener(this);
		findViewById(R.id.comment_edit_btn).setOnClickListener(this);
		findViewById(R.id.comment_send).setOnClickListener(this);
		findViewById(R.id.comment_editback).setOnClickListener(this);
		mCommentEdit = (EditText) findViewById(R.id.comment_edittext);
		// The context menu hangs on this separate view, not on the list; onItemLongClick opens it
		// in code after noting which comment was pressed.
		registerForContextMenu(findViewById(R.id.com_item_menu));
		
		mTitle = (TextView)findViewById(R.id.comment_title);
		mTitle.setText(R.string.comment_title_lookup);
	}
	
	@Override
	public void setViews() {
		TNUtilsSkin.setViewBackground(this, null, R.id.com_toolbar_bg_framelayout, 
				R.drawable.toolbg);
		
		//view the imagebuttons.
		TNUtilsSkin.setViewStateBackground(this, null, R.id.comment_editback, 
				R.drawable.btn_default_pressed, R.drawable.btn_default_selected, R.drawable.btn_default_normal);
		TNUtilsSkin.setImageButtonDrawableAndStateBackground(this, null, R.id.comment_syncmore, 
				R.drawable.bottom_sync_btn);
		TNUtilsSkin.setImageButtonDrawableAndStateBackground(this, null, R.id.comment_edit_btn, 
				R.drawable.newnote);
		TNUtilsSkin.setViewStateBackground(this, null, R.id.comment_send, 
				R.drawable.btn_default_pressed, R.drawable.btn_default_selected, R.drawable.btn_default_normal);
		
		//set the background for pages.
		TNUtilsSkin.setViewBackground(this, null, R.id.comment_page_bg, 
				R.drawable.page_bg);

	}
	
	@Override
	protected void configView() {
		// The cache is refreshed first so currentNote reflects the latest selection; with no note,
		// only the no-permission dialog is shown and nothing else runs.
		TNCache.update(this);
		mNote = TNCache.currentNote();
		if(mNote == null)
			showNoReadPrivDialog();
		else{
			// The automatic sync starts only while createStatus is 0 and a network is present; it
			// asks from the note's comSyncRevision with the count 20, and respondSyncComment
			// handles the outcome.
			if(createStatus == 0 && TNUtils.isNetWork())
					TNAction.runActionAsync(TNActionType.SyncComment, mNote.comSyncRevision, 20, mNote.noteId, mNote.noteLocalId);	
			
			// Reloads only when no list is loaded yet or the comment table has changed. The
			// adapter reads comList directly, so it is rebuilt after the list is loaded to show
			// the new data; with no list loaded, none is set.
			if(comList == null || TNDb.isChanges(TNDb.DB_COMMENT_CHANGED)){
				// The result lands in respondGetCommentList, which stores the list from outputs
				// index 1 into comList.
				TNAction.runAction(TNActionType.GetCommentList, mNote.noteLocalId);
				CommentAdapter adapter = new CommentAdapter();
				if(comList != null)
					mComListView.setAdapter(adapter);
			}
		}
		
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		switch (v.getId()) {
		case R.id.com_item_menu:			
			getMenuInflater().inflate(R.menu.commentlistitem_menu, menu);
			break;
		default:
			break;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.comlistitem_menu_delete:
			TNUtilsDialog.deleteComment(this, new TNAction.TNRunner(this, "dialogCB"), mCurComId);
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);				
	}
	
	/**
	 * Callback for the delete dialog; rerunning configView reloads the list if the delete changed
	 * the comment table.
	 */
	public void dialogCB(){
		configView();
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
		// The id is kept in a field because the delete menu item is handled later in
		// onContextItemSelected, which has no list position.
		mCurComId = comList.get(pos).commentLocalId;
		openContextMenu(findViewById(R.id.com_item_menu));
		return false;
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		TNComment comment = comList.get(pos);
		// A user's own comments cannot be replied to, and neither can comments with a null or
		// empty email.
		if(comment.userId == TNSettings.getInstance().userId)
			TNUtilsUi.showToast(R.string.alert_Comment_CantReply_isSelf);
		else if(comment.email == null || comment.email.length() == 0)
			TNUtilsUi.showToast(R.string.alert_Comment_CantReply_NoEmail);
		else{
			// The mailto URI carries no address; the recipient goes in EXTRA_EMAIL as a
			// one-element array.
			Intent data=new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			data.putExtra(Intent.EXTRA_EMAIL, new String[] {comment.email});
			// The cache is refreshed before reading the user, whose nickname starts the subject;
			// the body quotes the comment text.
			TNCache.update(this);
			data.putExtra(Intent.EXTRA_SUBJECT, TNCache.user().nickname+"回复您的评论");
			data.putExtra(Intent.EXTRA_TEXT, "评论内容：\r\n\r"+comment.content+"\r\n回复："+"\r\n");
			// If no app can handle the intent, the given string resource is shown instead.
			TNUtilsDialog.startIntent(this, data, R.string.alert_About_CantSendEmail);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_editback:
			invisibleEditView();
			break;
		case R.id.comment_syncmore:
			if(TNUtilsDialog.checkNetwork(this)){
				// Syncs only while the local revision is behind the server's; e.g. 3 against 5
				// starts a sync, 5 against 5 shows the already-newest toast.
				if(mNote.comSyncRevision < mNote.comLatestSyncRevision){
					TNAction.runActionAsync(TNActionType.SyncComment, mNote.comSyncRevision, 20, mNote.noteId, mNote.noteLocalId);			
				}
				else
					TNUtilsUi.showToast(R.string.comment_newest);
			}
			break;
		case R.id.comment_edit_btn:
			visibleEditView();
			// 清空输入区
			mCommentEdit.setText("");
			break;
		case R.id.comment_send:
    		{
    			// Trimmed length must be 5 to 500 inclusive; e.g. "  abcd  " trims to 4 characters
    			// and is rejected as too short.
    			String content = mCommentEdit.getText().toString().trim();
    			if(content.length() < 5){
    				TNUtilsUi.showToast(R.string.comment_edit_words_short);
    				break;
    			}
    			if(content.length() > 500){
    				TNUtilsUi.showToast(R.string.comment_edit_words_long);
    				break;
    			}
    			if(TNUtilsDialog.checkNetwork(this)){
    				// The comment is sent with the note ids and revision plus the current user's
    				// id, nickname and email; the sent toast appears at once, and the outcome
    				// arrives later in respondSyncAddComment.
    				TNAction.runActionAsync(TNActionType.SyncAddComment, mNote.noteId, content, mNote.noteLocalId, mNote.revision,
    										TNCache.user().userId, TNCache.user().nickname, TNCache.user().userEmail);
    				TNUtilsUi.showToast(R.string.comment_sented);
    			}
    		}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns to browse mode: the back and send buttons are hidden, sync and new-comment are shown
	 * again.
	 */
	private void invisibleEditView(){
		// 隐藏输入区
		mCommentEdit.setVisibility(View.GONE);
		// 收起输入键盘
		TNUtilsUi.hideKeyboard(this, R.id.comment_edittext);
		// 设置界面
		mTitle.setText(R.string.comment_title_lookup);
		findViewById(R.id.comment_editback).setVisibility(View.INVISIBLE);
		findViewById(R.id.comment_syncmore).setVisibility(View.VISIBLE);
		findViewById(R.id.comment_send).setVisibility(View.INVISIBLE);
		findViewById(R.id.comment_edit_btn).setVisibility(View.VISIBLE);
	}
	
	private void visibleEditView(){
		// 设置输入区
		mCommentEdit.setVisibility(View.VISIBLE);
		mCommentEdit.requestFocus();
		// requestFocus alone does not open the keyboard, so it is asked for explicitly here.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mCommentEdit, 0);

		// 设置界面
		mTitle.setText(R.string.comment_title_edit);
		findViewById(R.id.comment_editback).setVisibility(View.VISIBLE);
		findViewById(R.id.comment_syncmore).setVisibility(View.INVISIBLE);
		findViewById(R.id.comment_send).setVisibility(View.VISIBLE);
		findViewById(R.id.comment_edit_btn).setVisibility(View.INVISIBLE);
	}
	
	public void respondGetCommentList(TNAction aAction){
		// Cancelled actions are ignored quietly; when handleResult returns true the error has
		// already been dealt with, so comList is left unchanged.
		if(aAction.result == TNAction.TNActionResult.Cancelled || TNHandleError.handleResult(this, aAction))
			return;
		comList = (Vector<TNComment>)aAction.outputs.get(1);
	}
	
	//上传评论
	public void respondSyncAddComment(TNAction aAction){
		Log.i(TAG, "respondSyncAddComment");
		if(TNHandleError.handleResult(this, aAction)){
			return;
		}
		// outputs[0] is read as text and parsed: 0 means sent, so edit mode closes; 1 means not
		// allowed; 2 shows the no-permission dialog and skips the refresh. Any other value only
		// refreshes.
		int rst = Integer.valueOf(aAction.outputs.get(0).toString());
		if(0 == rst){
			TNUtilsUi.showToast(R.string.comment_uploading_ok);
			invisibleEditView();
		} else if(1 == rst)
			TNUtilsUi.showToast(R.string.comment_uploading_faild_notallow);
		else if(2 == rst){
			showNoReadPrivDialog();
			return;
		}
		configView();
	}
	
	//从服务器下载评论
	public void respondSyncComment(TNAction aAction){
		Log.i(TAG, "respondSyncComment");
		if(TNHandleError.handleResult(this, aAction))
			return;
		
		// Same codes as for sending: 0 downloaded, 1 already up to date, 2 no permission, in which
		// case no refresh follows.
		int rst = Integer.valueOf(aAction.outputs.get(0).toString());
		if(0 == rst)
			TNUtilsUi.showToast(R.string.comment_download_ok);
		else if(1 == rst)
			TNUtilsUi.showToast(R.string.comment_download_newest);
		else if(2 == rst){
			showNoReadPrivDialog();
			return;
		}
		
		configView();
	}
	
    /**
     * The dialog's only button leads to TNMainAct.
     */
    public void showNoReadPrivDialog(){
    	//点击某个按钮后的相应事件
    	DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int whichButton){
    			runActivity("TNMainAct");
           }
          };
		JSONObject jsonData = TNUtils.makeJSON("CONTEXT", this, "TITLE", R.string.alert_Title, 
				"MESSAGE", R.string.alert_comment_UnableRead, "POS_BTN", R.string.alert_OK,
				"POS_BTN_CLICK", pbtn_Click);
		TNUtilsUi.alertDialogBuilder(jsonData).show();
    }
	
	/**
	 * Reads the activity's comList on every call, so it must only be set on the list once comList
	 * is non-null, as configView checks.
	 */
	private class CommentAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return comList.size();
		}

		@Override
		public Object getItem(int pos) {
			return comList.get(pos);
		}

		@Override
		public long getItemId(int pos) {			
			return comList.get(pos).commentLocalId;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup arg2) {	
			ViewHolder holder;
			// New rows are inflated and their child views cached in a ViewHolder tag; recycled
			// rows reuse that holder without new lookups.
			if(convertView==null){
				convertView = LayoutInflater.from(TNCommentAct.this).
	    	    	inflate(R.layout.comment_item, null);
				holder = new ViewHolder();
				holder.nikeName = (TextView) convertView.findViewById(R.id.com_nickname);
		    	holder.content = (TextView) convertView.findViewById(R.id.com_content);
		    	holder.postTime = (TextView) convertView.findViewById(R.id.com_posttime);
		    	// The original colours are saved once per inflated row so a recycled row that
		    	// showed a deleted comment in red can be reset later.
		    	holder.contentColor = holder.content.getTextColors();
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			TNComment com = comList.get(pos);

			holder.nikeName.setText(com.nickName);
			holder.postTime.setText(TNUtilsUi.formatDate(TNCommentAct.this, com.postTime));
			// Only status 0 shows the text, in the row's own colour. Any other status shows the
			// deleted notice in red.
			holder.content.setTextColor(holder.contentColor);
			if(com.status==0)
				holder.content.setText(com.content);
			else{
				holder.content.setText(R.string.comment_deleted);
				holder.content.setTextColor(0xFFFF0000);
			}
			return convertView;
		}
		
    }
	
	/**
	 * Stored as a row's tag so getView finds the row's text views without searching again.
	 */
	private class ViewHolder{
    	public TextView content;
    	public TextView nikeName;
    	public TextView postTime;
    	public ColorStateList contentColor;
    }
}
