/*
 * Shows the signed-in user's projects as a pull-to-refresh list and lets the user open a project
 * or invite friends to it. The list always starts with a fixed public-notes entry, followed by the
 * projects in TNCache; configView rebuilds it from the cache and redraws. Syncing and fetching
 * account bindings run as async TNActions, and their results come back through the respond*
 * methods registered in onCreate. A long press on a project stores it in mCurrentProject, which
 * the Weibo, email and SMS invite paths then read.
 */
package com.zalravia.ZalraVia.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNBinding;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNProject;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNActionUtils;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.Other.PullToRefreshListView;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

import org.json.JSONObject;

public class TNProjectsAct extends TNActBase implements View.OnClickListener, PullToRefreshListView.OnRefreshListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	/**
	 * The project picked by the last long press. The invite methods and WeiboClickListener read
	 * it, and it stays null until a long press sets it.
	 */
	private TNProject mCurrentProject;
	
	/**
	 * Adapter backing list: index 0 is the synthetic public-notes entry and the cached projects
	 * follow, so getView styles position 0 differently.
	 */
	private Vector<TNProject> mProjects = null;
	private PullToRefreshListView mProjectList = null;
	private ProjectAdapter mProjectAdapter = null;
	private ProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_layout);
		setViews();

		// Check if login out
		TNSettings settings = TNSettings.getInstance();
		// A missing login or local user sends control to TNMainAct. The current intent goes along
		// under the standard extra-intent key so it can be resumed, and this screen finishes
		// before any responders or views are set up.
		if(settings.loginStatus <= 0 || settings.userLocalId <= 0) {
			Bundle b = new Bundle();
			b.putParcelable("android.intent.extra.INTENT", getIntent());
			runActivity("TNMainAct", b);
			finish();
			return;
		}
		
		// 如果是收到提醒的动作后来到这里,将同时执行设置下次提醒
		Intent i = getIntent();
		// A reminder launch arrives with the extras Type and RemindTime. RemindTime falls back to
		// 0 when absent.
		if(i.hasExtra("Type") && i.getStringExtra("Type").equals("MsgRemaind")) {
			Log.i(TAG, "to setRemindTime");
			TNAction.runActionAsync(TNActionType.SetRemindTime, i.getLongExtra("RemindTime", 0));
		}
		
		// Each string must match a public responder method on this class exactly, so renaming a
		// respond* method breaks its callback.
		TNAction.regResponder(TNActionType.SyncProject, this, "respondSyncProject");
		TNAction.regResponder(TNActionType.SynchronizeProjectsAll, this, "respondSynchronizeProjectsAll");
		TNAction.regResponder(TNActionType.GetBindingList, this, "respondGetBindingList");
		
		registerForContextMenu( findViewById(R.id.project_menu) );
		
		mProjectList = (PullToRefreshListView) findViewById(R.id.project_listview);
		mProjectList.setFocusable(false);
		mProjectList.setItemsCanFocus(true);
		
		View logoPushBtn = findViewById(R.id.project_logo);
		logoPushBtn.setOnClickListener(this);
		
		View joinPushBtn = findViewById(R.id.project_join);
		joinPushBtn.setOnClickListener(this);
		
		View createPushBtn = findViewById(R.id.project_create);
		createPushBtn.setOnClickListener(this);
		
		View imageAdButton = findViewById(R.id.project_ad_img);
		imageAdButton.setOnClickListener(this);
		
		mProjects = new Vector<TNProject>();
		
		// The footer is added before setAdapter, alongside the header below, so both rows are in
		// place when the adapter is attached.
		TNUtilsUi.addListHelpInfoFootView(this, mProjectList, getString(R.string.listfootview_title_projects), getString(R.string.listfootview_info_projects));
		
		mProjectAdapter = new ProjectAdapter();
		mProjectList.setLastUpdateTime(TNSettings.getInstance().originalSyncProjectTime);
		
		FrameLayout v = (FrameLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_layout, null);
		// This blank header becomes an extra row ahead of the adapter's rows, so list positions no
		// longer equal adapter indices (see onItemLongClick).
		mProjectList.addHeaderView(v, null, false);
		mProjectList.setAdapter(mProjectAdapter);
		
		mProjectList.setonRefreshListener(this);
		mProjectList.setOnItemLongClickListener(this);
		
		// The automatic sync runs only on a fresh start, not when the activity is recreated from
		// saved state. It is skipped for trial users, when offline, or when a SyncProject is
		// already running.
		if(savedInstanceState == null) {
			if(!TNSettings.getInstance().isTrialUser() && TNUtils.isNetWork() && !TNActionUtils.isRunning(TNActionType.SyncProject, true)) {
				TNAction.runActionAsync(TNActionType.SyncProject);
			}
		}
		
		// Created last; onDestroy checks for null because the logged-out early return never
		// reaches this line.
		mProgressDialog = TNUtilsUi.progressDialog(this, R.string.in_progress);
	}

	@Override
	protected void setViews() {
	}

	@Override
	protected void configView() {
		// update data
		TNCache.update(this);
		
		// The cache is refreshed first so getProjectList copies current projects, then the adapter
		// is told to redraw.
		getProjectList();
		mProjectAdapter.notifyDataSetChanged();

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		
		switch(v.getId()){
			case R.id.project_menu:
				getMenuInflater().inflate(R.menu.projects_menu, menu);
				menu.setHeaderTitle("邀请好友加入");
				break;
			default:
				break;
		}
		
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
	    case R.id.projects_menu_inviteforsina:
	    	inviteForWeibo();
	    	break;
	    case R.id.projects_menu_inviteforemail:
	    	inviteForEmail();
	    	break;
	    case R.id.projects_menu_inviteforsms:
	    	inviteForSMS();
	    	break;
	    default:
	    	break;
		}
		
		// Each invite item is handled above, and the call still falls through to the superclass
		// for its default result.
		return super.onContextItemSelected(item);
	}
	
	private void getProjectList() {
		TNCache cache = TNCache.getInstance();
		// Clearing then refilling the same Vector keeps the adapter bound to the same list object.
		mProjects.clear();
		
		TNProject sharNoteProject = new TNProject();
		// The -1 ids mark this entry as the public-notes row: click handlers send ids below 0 to
		// TNShareNotesAct, and getView hides its unread badge.
		sharNoteProject.projectLocalId = -1;	
		sharNoteProject.projectName = "大家的公开";
		sharNoteProject.unreadCount = 0;
		sharNoteProject.nikeName = "轻笔记";
		sharNoteProject.projectId = -1;
		
		mProjects.add(sharNoteProject);		
		mProjects.addAll(cache.projects);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.project_ad_img:
			TNUtilsUi.openAppForStore(this, "com.zalravia.Team");
			break;
		case R.id.project_logo:
			runActivity("TNMainAct");
			break;
		case R.id.project_create:
			runActivity("TNCreateProjectStep1Act");
			break;
		case R.id.project_join:
			runActivity("TNNetSearchAct");
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		
		// Header and footer rows report id -1, and so does the public-notes row through its
		// projectLocalId, so only real projects open the invite menu.
		if(id >= 0){
			// Subtracts 2 to turn the list position into an index into mProjects, skipping the
			// rows ahead of the adapter's items. Adding or removing a header changes this offset.
			mCurrentProject = mProjects.get(position - 2);
			openContextMenu(findViewById(R.id.project_menu));
		}
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// A negative id (the public-notes row) clears the selected project to 0 before opening
		// shared notes. Otherwise the local id becomes the current project for TNCatsAct.
		if(id < 0) {
			TNSettings.getInstance().projectLocalId = 0;
			TNDb.addChange(TNDb.DB_CATS_CHANGED);
			runActivity("TNShareNotesAct");
		}
		else {
			TNSettings.getInstance().projectLocalId = id;
			TNDb.addChange(TNDb.DB_CATS_CHANGED);
			runActivity("TNCatsAct");
		}
	}
	
	public void inviteForWeibo() {
		TNAction.runActionAsync(TNActionType.GetBindingList);
		// The dialog stays up until respondGetBindingList hides it.
		mProgressDialog.show();
	}
	
	public void inviteForSMS() {
		// The invite template gets the project name plus its Hash17 group number twice; the same
		// arguments are used for email and Weibo.
		String content = getString(
				getInviteMsg(),
				mCurrentProject.projectName,
				TNUtils.Hash17(mCurrentProject.projectId),
				TNUtils.Hash17(mCurrentProject.projectId));

		TNUtilsUi.sendToSMS(this, content);
	}

	private int getInviteMsg(){
		// Defaults to the general invite text and switches to the creator's wording only when the
		// project's nickname matches the current user. Any exception while comparing, such as a
		// null nickname, keeps the default.
		int msg = R.string.projectlist_invite_msg1;
		try
		{
			if (mCurrentProject.nikeName.equals(TNCache.user().nickname))
			{
				msg = R.string.projectlist_invite_msg;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		
		return msg;
	}	

	public void inviteForEmail() {
		// No preset recipients; the user picks them in the mail app.
		String[] receiver = new String[0];
		String subject = getString(R.string.projectlist_invite_title, mCurrentProject.projectName);
		String body = getString(getInviteMsg(), mCurrentProject.projectName, TNUtils.Hash17(mCurrentProject.projectId),TNUtils.Hash17(mCurrentProject.projectId));
		TNUtilsUi.sendToEmail(this, receiver, subject, body);
	}
	
	@Override
	public void onRefresh() {
		// For trial users or without a network, the spinner is stopped at once so the
		// pull-to-refresh header doesn't hang.
		if(TNSettings.getInstance().isTrialUser() || !TNUtils.isNetWork()) {
			mProjectList.onRefreshComplete();
			return;
		}
		if(!TNActionUtils.isRunning(TNActionType.SyncProject, true)) {
			TNAction.runActionAsync(TNActionType.SyncProject);
		}		
	}
	
	public void respondSyncProject(TNAction aAction) {
		Log.i(TAG, "respondSyncProject " + aAction.type.toString());
		// handleResult returns false when the action succeeded. Only then is the sync time stored,
		// saved per user and shown, and the list rebuilt if the screen is visible.
		if(!TNHandleError.handleResult(this, aAction, false)) {
			TNSettings settings = TNSettings.getInstance();
			settings.originalSyncProjectTime = System.currentTimeMillis();
			settings.savePrefByUserId();
			mProjectList.setLastUpdateTime(settings.originalSyncProjectTime);
			if(isInFront) configView();
		}
		// Runs on success and failure alike, so the refresh spinner always stops.
		mProjectList.onRefreshComplete();
	}
	
	public void respondSynchronizeProjectsAll(TNAction aAction) {
		Log.i(TAG, "respondSynchronizeProjectsAll: " + aAction.type.toString());
		if(isInFront) configView();
	}

	@Override
	protected void onDestroy() {
		// not created when a logged-out start finishes at once
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		super.onDestroy();
	}

	public void respondGetBindingList(TNAction aAction) {
		// Hidden before the visibility and error checks, so the progress dialog never stays up,
		// even when the result is dropped.
		mProgressDialog.hide();
		if(!isInFront || TNHandleError.handleResult(this, aAction)) return;
		
		// The binding list is expected as the action's first output.
		Vector<TNBinding> bindingList = (Vector<TNBinding>) aAction.outputs.get(0);
		showWeiboList(bindingList);
	}
	
	private void showWeiboList(Vector<TNBinding> bindingList) {
		
		ScrollView scroll = new ScrollView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		WeiboClickListener listener = new WeiboClickListener();
		boolean isSina = false;
		
		for (TNBinding binding : bindingList) {
			// Only bindings with bType 2 get a button, the same value passed as UserType for Sina
			// binding below.
			if(binding.bType != 2) continue;
			Button button = new Button(this);
			button.setText(binding.showName);
			button.setTag(binding);
			button.setOnClickListener(listener);
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.weibo, 0, 0, 0); 
			layout.addView(button);
			isSina = true;
		}
		
		//如果没有新浪账号, 跳转到绑定界面
		if(!isSina) {
			DialogInterface.OnClickListener pbtn_Click = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Bundle b = new Bundle();
					b.putInt("UserType", 2); //sina
					b.putString("TaskType", "binding");
					runActivityForResult("TNAuthAct", b, R.id.noteview_binding_sina);
				}
			};
			JSONObject jsonData = TNUtils.makeJSON(
					"CONTEXT", TNProjectsAct.this,
					"TITLE", R.string.alert_Title,
					"MESSAGE", R.string.alert_Weibo_NotBinding,
					"POS_BTN", R.string.alert_OK,
					"POS_BTN_CLICK", pbtn_Click,
					"NEG_BTN", R.string.alert_Cancel
					);
			TNUtilsUi.alertDialogBuilder(jsonData).show();
			return;
		}
		scroll.addView(layout);
		JSONObject jsonData = TNUtils.makeJSON(
				"CONTEXT", TNProjectsAct.this,
				"TITLE", R.string.alert_Share_Title,
				"VIEW", scroll,
				"NEG_BTN", R.string.alert_Cancel
				);
		// The dialog is stored on the shared listener after it is built, so whichever account
		// button is tapped can dismiss it.
		listener.dialog = TNUtilsUi.alertDialogBuilder(jsonData);
		listener.dialog.show();			
	}
	
	/**
	 * Caches one row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder{
		View layout;
		TextView projectName;
		TextView logCount;
		FrameLayout logbtnLayout;
		TextView creatorNike;
		TextView projectId;
		FrameLayout imageBg;
		ImageView icon;
	}
	private class ProjectAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		
		public ProjectAdapter() {
			inflater = LayoutInflater.from(TNProjectsAct.this);
		}
		
		@Override
		public int getCount() {
			return mProjects.size();
		}

		@Override
		public Object getItem(int position) {
			return mProjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are projectLocalId, so the public-notes row reports -1.
			return mProjects.get(position).projectLocalId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.project_listitem,null);

				holder.layout = convertView.findViewById(R.id.project_item_layout);
				holder.projectName = (TextView) convertView.findViewById(R.id.project_item_name);
				holder.logCount = (TextView) convertView.findViewById(R.id.project_item_logcount);
				holder.logbtnLayout = (FrameLayout) convertView.findViewById(R.id.project_item_logbtnlayout);
				holder.creatorNike = (TextView) convertView.findViewById(R.id.project_item_cretor);
				holder.projectId = (TextView) convertView.findViewById(R.id.project_item_id);
				holder.imageBg = (FrameLayout) convertView.findViewById(R.id.project_item_image);
				holder.icon = (ImageView) convertView.findViewById(R.id.project_item_icon);

				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			// A new listener is attached on every bind because a recycled row may now show a
			// different position. It reads the id through getItemId at click time.
			holder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					long projectLocalId = getItemId(position);
					if(projectLocalId < 0) {
						TNSettings.getInstance().projectLocalId = 0;
						TNDb.addChange(TNDb.DB_CATS_CHANGED);
						runActivity("TNShareNotesAct");
					}
					else {
						TNSettings.getInstance().projectLocalId = projectLocalId;
						TNDb.addChange(TNDb.DB_CATS_CHANGED);
						runActivity("TNCatsAct");
					}
				}
			});

			holder.layout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Returns false so the long press is not consumed by this view.
					return false;
				}
			});

			final TNProject project = mProjects.get(position);
			
			// Rows after the first cycle through five backgrounds. Positions 1 to 4 map to image1
			// to image4, and position 5 gives remainder 0 and image5.
			int imageIndex = position % 5;
			
			if(position == 0){
				holder.icon.setImageResource(R.drawable.project_item_share_icon);
			}else{
				holder.icon.setImageResource(R.drawable.project_item_joined_icon);
			}
			
			if(position == 0){
				holder.imageBg.setBackgroundResource(R.drawable.project_item_image);
			}else if(imageIndex == 0){
				holder.imageBg.setBackgroundResource(R.drawable.project_item_image5);
			}else if(imageIndex == 1){
				holder.imageBg.setBackgroundResource(R.drawable.project_item_image1);
			}else if(imageIndex == 2){
				holder.imageBg.setBackgroundResource(R.drawable.project_item_image2);
			}else if(imageIndex == 3){
				holder.imageBg.setBackgroundResource(R.drawable.project_item_image3);
			}else if(imageIndex == 4){
				holder.imageBg.setBackgroundResource(R.drawable.project_item_image4);
			}
			
			if(project.projectLocalId < 0){
				// GONE removes the badge space for the public row, while real projects with no
				// unread items use INVISIBLE to keep the row layout aligned.
				holder.logbtnLayout.setVisibility(View.GONE);
				holder.projectName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.quality_group, 0);
				holder.creatorNike.setText("创建者:" + project.nikeName);
				holder.projectName.setText(project.projectName);
				holder.projectId.setText("");
			}else{
				holder.projectName.setCompoundDrawables(null, null, null, null);
				
				if(project.unreadCount <= 0){
					holder.logbtnLayout.setVisibility(View.INVISIBLE);
				}else{
					holder.logbtnLayout.setVisibility(View.VISIBLE);
					holder.logCount.setText(project.unreadCount + "");
				}

				// Tapping the badge makes this project current and marks projects, categories and
				// notes as changed before opening the update log.
				holder.logbtnLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putLong("projectLocalId", project.projectLocalId);
						TNSettings.getInstance().projectLocalId = project.projectLocalId;
						TNDb.addChange(TNDb.DB_PROJECTS_CHANGED);
						TNDb.addChange(TNDb.DB_CATS_CHANGED);
						TNDb.addChange(TNDb.DB_NOTES_CHANGED);
						runActivity("TNUpdateLogAct", b);
					}
				});
				// The creator line shows the fixed "myself" text when the project's nickname
				// matches the current user's.
				if(project.nikeName.equals(TNCache.user().nickname)){
					holder.creatorNike.setText("创建者:" + "我自己");
				}else{ 
					holder.creatorNike.setText("创建者:" + project.nikeName);
				}
				holder.projectName.setText(project.projectName);
				holder.projectId.setText("群组号:" + TNUtils.Hash17(project.projectId));
				holder.projectName.setShadowLayer(0.5f, 0.5f, -0.5f, Color.WHITE);
				holder.projectName.setTextScaleX(1.1f);
			}

			return convertView;

		}
	}
	
	private class WeiboClickListener implements View.OnClickListener {
		public Dialog dialog;
		
		@Override
		public void onClick(View v) {
			// Each button's tag holds its TNBinding, set in showWeiboList, and its token and
			// unique id go to TNWeiboSendAct.
			TNBinding binding = (TNBinding) v.getTag();
			Log.i(TAG, binding.showName);
			String content = getString(
					getInviteMsg(),
					mCurrentProject.projectName,
					TNUtils.Hash17(mCurrentProject.projectId),
					TNUtils.Hash17(mCurrentProject.projectId));
			
			Bundle b = new Bundle();
			b.putString("Content", content);
			b.putInt("ImageRes", R.drawable.invite_join_project_weibo_image);
			b.putString("AccessToken", binding.accessToken);
			b.putString("UniqueId", binding.uniqueId);
			
			runActivity("TNWeiboSendAct", b);
			
			// Relies on showWeiboList having assigned dialog before any button can be tapped.
			dialog.dismiss();
		}
	}
}
