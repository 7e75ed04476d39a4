/*
 * Shows a project's update log (comments, note updates and join requests) and lets the user open
 * notes, approve or deny join requests and mark everything read. onCreate registers named
 * responder methods with TNAction. configView refreshes the cache, may start an unread-list fetch,
 * and runs GetUpdateLogs. respondGetUpdateLogs swaps the list that LogListAdapter reads. Each
 * row's id is the log's noteLocalId, and onItemClick branches on that value: below zero, zero, or
 * above zero. Responders for mark-read, approve and unread-list all end by calling configView
 * again, so every completed action re-reads the project and its logs.
 */
package com.zalravia.ZalraVia.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNProject;
import com.zalravia.ZalraVia.Data.TNUpdateLog;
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

public class TNUpdateLogAct extends TNActBase implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView mLogListView;
	private LogListAdapter adapter;
	private Vector<TNUpdateLog> mLogList;
	/**
	 * Read from the launching intent. It falls back to 0, and configView then finishes the
	 * activity if the cache has no project for it.
	 */
	private long mProjectLocalId;
	/**
	 * Shown by dialogCallBack when an approve/deny request starts, hidden in respondApproveUser,
	 * and dismissed in onDestroy.
	 */
	private Dialog mProgressDialog = null;
	/**
	 * Set by configView and read when building join-request text, both in onItemClick and for
	 * "join" rows in the adapter.
	 */
	private TNProject mCurrProject = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_log);
		this.setViews();

		mProgressDialog = TNUtilsUi.progressDialog(this,
				R.string.in_progress);

		mProjectLocalId = this.getIntent().getLongExtra("projectLocalId", 0);

		// response
		TNAction.regResponder(TNActionType.GetUpdateLogs, this,
				"respondGetUpdateLogs");
		// Each responder is registered by method name, so renaming any respond* method below means
		// changing its string here too.
		TNAction.regResponder(TNActionType.GetUnreadList, this,
				"respondGetUnreadList");
		TNAction.regResponder(TNActionType.SetNoteReaded, this,
				"respondSetNoteReaded");
		TNAction.regResponder(TNActionType.ApproveUser, this,
				"respondApproveUser");
		// action
		findViewById(R.id.updatelog_home_btn).setOnClickListener(this);
		mLogListView = (ListView) this.findViewById(R.id.updatelog_listview);
		TNUtilsUi.addListHelpInfoFootView(this, mLogListView,
				getString(R.string.listfootview_title_updatelogs),
				getString(R.string.listfootview_info_updatelogs));

		// Starts empty so the adapter can be attached before the first GetUpdateLogs response
		// replaces this reference.
		mLogList = new Vector<TNUpdateLog>();
		adapter = new LogListAdapter();
		mLogListView.setAdapter(adapter);
		mLogListView.setOnItemClickListener(this);

	}

	protected void setViews() {
		TNUtilsSkin.setViewBackground(this, null,
				R.id.updatelog_toolbar_layout, R.drawable.toolbg);
		TNUtilsSkin.setImageButtonDrawableAndStateBackground(this,null, R.id.updatelog_home_btn, R.drawable.logo);
		TNUtilsSkin.setViewBackground(this, null,R.id.update_log_page_bg,R.drawable.page_bg);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.updatelog_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.updatelog_menu_setall_readed:
			// Confirms before marking all notes read. When it completes, respondSetNoteReaded
			// reloads the view, and DialogCB also calls configView.
			TNUtilsDialog.RunActionDialog(
					this,
					new TNAction.TNRunner(this, "DialogCB"),
					TNActionType.SetNoteReaded,
					true,
					false,
					R.string.alert_UpdateLog_AllReaded,
					-1L, TNSettings.getInstance().projectLocalId);
			break;

		default:
			break;
		}
		return true;
	}

	public void DialogCB() {
		configView();
	}

	protected void configView() {
		TNCache.update(this);
		mCurrProject = TNCache.getProjectData(mProjectLocalId);
		if (mCurrProject == null) {
			Log.e(TAG, "NullPointerException: current project is null");
			this.finish();
		} else {
			// The unread list is only requested when createStatus is 0 and the project reports
			// unread items. The progress bar stays visible until respondGetUnreadList hides it and
			// reloads.
			if (createStatus == 0
					&& mCurrProject.unreadCount > 0) {
				// first get UnreadList
				TNAction.runActionAsync(TNActionType.GetUnreadList,
						mProjectLocalId, mProjectLocalId);
				findViewById(R.id.updatelog_progressbar).setVisibility(
						View.VISIBLE);
			}
			// The adapter is notified after this call, so the redraw uses whatever list
			// respondGetUpdateLogs stored into mLogList.
			TNAction.runAction(TNActionType.GetUpdateLogs, mProjectLocalId);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id passed in comes from LogListAdapter.getItemId, which is the log's noteLocalId. A
		// negative id means the note is not on the device, and 0 marks a join request with no note
		// behind it.
		TNUpdateLog log = mLogList.get(position);
		// Run NoteViewAct
		if (id < 0) {
			Toast.makeText(this, "笔记尚未下载", Toast.LENGTH_SHORT).show();
		} else if (id == 0) {
			// Join
			String msg = "";
			// Builds an HTML summary of the join request: applicant nick, request time, group
			// name, hashed group id, and the verification text carried in noteTitle.
			msg += "【群组审批】 <font color=#4485d6>" + log.nick
					+ "</font> 申请加入 <font color=#4485d6>"
					+ mCurrProject.projectName + "</font><br /><br />";

			msg += "【申请时间】 <font color=#4485d6>"
					+ TNUtilsUi.formatDate(TNUpdateLogAct.this, log.updateTime)
					+ "</font><br />";

			msg += "【申请人】 <font color=#4485d6>" + log.nick + "</font><br />";
			msg += "【群组名称】 <font color=#4485d6>" + mCurrProject.projectName
					+ "</font><br />";

			msg += "【群组ID】 <font color=#4485d6>" + TNUtils.Hash17(mCurrProject.projectId) + "</font><br />";
			msg += "【验证信息】 <font color=#4485d6>" + log.noteTitle
					+ "</font>";
			// The approve dialog calls dialogCallBack to show the progress dialog. The ApproveUser
			// result then arrives in respondApproveUser.
			TNUtilsDialog.showApproveDialog(this, new TNAction.TNRunner(this,
					"dialogCallBack"), Html.fromHtml(msg), log,
					mCurrProject.projectId);
		} else {
			Bundle b = new Bundle();
			b.putLong("NoteLocalId", id);
			runActivity("TNNoteViewAct", b);
		}
	}

	public void dialogCallBack() {
		mProgressDialog.show();
	}

	public void onDestroy() {
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.updatelog_home_btn:
			runActivity("TNMainAct");
			break;
		}
	}

	public void respondGetUpdateLogs(TNAction aAction) {
		// A cancelled action or one flagged by TNHandleError leaves the current list untouched.
		if (aAction.result == TNAction.TNActionResult.Cancelled
				|| TNHandleError.handleResult(this, aAction))
			return;
		@SuppressWarnings("unchecked")
		Vector<TNUpdateLog> logs = (Vector<TNUpdateLog>) aAction.outputs.get(0);
		mLogList = logs;
	}

	public void respondSetNoteReaded(TNAction aAction) {
		if (TNHandleError.handleResult(this, aAction))
			return;
		configView();
	}

	public void respondApproveUser(TNAction aAction) {
		// Hidden before error handling so the dialog never stays up after a failed approve/deny.
		mProgressDialog.hide();
		if (TNHandleError.handleResult(this, aAction))
			return;

		// A result of 0 means this user's own decision was applied. A result of 1 means someone
		// else had already decided, and outputs(1) holds that decision.
		int result = (Integer) aAction.outputs.get(0);

		// inputs(0) is the log entry and inputs(2) is the requested status ("active" to approve,
		// "deny" to refuse), as passed by the approve dialog.
		TNUpdateLog log = (TNUpdateLog) aAction.inputs.get(0);
		String status = (String) aAction.inputs.get(2);

		if (result == 0) {
			if (status.equals("active")) {
				TNUtilsUi.alert(this,
						String.format(
								getString(R.string.alert_Approve_Approve_OK),
								log.nick, mCurrProject.projectName));
			} else if (status.equals("deny")) {
				TNUtilsUi.alert(this,
						String.format(
								getString(R.string.alert_Approve_Deny_OK),
								log.nick, mCurrProject.projectName));
			}
		} else if (result == 1) {
			// operate by other
			status = String.valueOf(aAction.outputs.get(1));

			if (status.equals("active")) {
				TNUtilsUi.alert(this,
						String.format(getString(R.string.alert_Approve_Other_Approve),
								log.nick, mCurrProject.projectName));
			} else if (status.equals("deny") || status.equals("removed")) {
				TNUtilsUi.alert(this,
						String.format(getString(R.string.alert_Approve_Other_Deny),
								log.nick, mCurrProject.projectName));
			}
		}
		// Runs for any result value, so the list is refreshed even when no alert was shown.
		configView();
	}

	public void respondGetUnreadList(TNAction aAction) {
		// Hides the bar shown in configView, then reloads, which now includes the logs fetched for
		// unread items.
		findViewById(R.id.updatelog_progressbar).setVisibility(View.GONE);
		configView();
	}

	/**
	 * Reads the outer mLogList field on every call instead of holding its own copy, so replacing
	 * that field followed by notifyDataSetChanged is enough to refresh the list.
	 */
	class LogListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mLogList.size();
		}

		@Override
		public Object getItem(int position) {
			return mLogList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The note's local id is used as the row id and drives the branching in onItemClick.
			return mLogList.get(position).noteLocalId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the two TextViews only for new rows. Recycled rows reuse the
			// holder stored in the view tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(TNUpdateLogAct.this).inflate(
						R.layout.updatelog_item, null);
				holder = new ViewHolder();
				holder.time = (TextView) convertView
						.findViewById(R.id.updatelog_item_time);
				holder.updateinfo = (TextView) convertView
						.findViewById(R.id.updatelog_item_info);
				convertView.findViewById(R.id.updatelogitem_layout).setBackgroundDrawable(TNUtilsSkin.getListItemStatusDrawable(TNUpdateLogAct.this));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TNUpdateLog log = mLogList.get(position);
			holder.time.setText(TNUtilsUi.formatDate(TNUpdateLogAct.this,
					log.updateTime));
			// "join" rows get the red marker and show the project name. "comment" and all other
			// types get the green marker and show the note title.
			if (log.updateType.equals("comment")) {
				TNUtilsSkin.setImageViewDrawable(TNUpdateLogAct.this,convertView, R.id.updatelog_red, R.drawable.green);
				holder.updateinfo.setText(Html.fromHtml("<font color=#4485d6>"
						+ log.nick + "</font> 评论 <font color=#4485d6>"
						+ log.noteTitle + "</font>"));
			} else if (log.updateType.equals("join")) {
				TNUtilsSkin.setImageViewDrawable(TNUpdateLogAct.this, convertView,R.id.updatelog_red, R.drawable.red);
				holder.updateinfo.setText(Html.fromHtml("<font color=#4485d6>"
						+ log.nick + "</font> 申请加入群组 <font color=#4485d6>"
						+ mCurrProject.projectName + "</font>"));
			} else {
				TNUtilsSkin.setImageViewDrawable(TNUpdateLogAct.this,convertView, R.id.updatelog_red, R.drawable.green);
				holder.updateinfo.setText(Html.fromHtml("<font color=#4485d6>"
						+ log.nick + "</font> 更新了 <font color=#4485d6>"
						+ log.noteTitle + "</font>"));
			}

			return convertView;
		}
	}

	private class ViewHolder {
		TextView time;
		TextView updateinfo;
	}
}
