/*
 * Shows a fixed list of six partner account entries and runs in one of two modes chosen by the
 * "Type" extra: "login" signs in through the tapped partner, and "binding" shows which partners
 * are bound and lets the user bind or unbind them. In binding mode onCreate starts an async
 * GetBindingList action, and respondGetBindingList then marks matching local entries as bound and
 * redraws the list through configView. Unbinding goes through a confirm dialog that runs
 * NetUnBinding; unBindingCallBack shows the progress dialog and respondNetUnBinding hides it.
 * Leaving by the back button or back key reopens TNLoginAct only in login mode.
 */
package com.zalravia.ZalraVia.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNBinding;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtilsDialog;
import com.zalravia.ZalraVia.General.TNUtilsSkin;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

import java.util.Vector;

public class TNPartnerLoginAct extends TNActBase implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView mListView;
	private String mType;

	/**
	 * Built once by getBindings before the adapter is attached. Its order fixes the row positions
	 * used by onItemClick and getView. Server results only update these entries in place and never
	 * add or remove any.
	 */
	private Vector<TNBinding> mBindings;

	private Dialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.externallogin);

		setViews();

		// With no "Type" extra the activity ends before any responder is registered and before the
		// progress dialog exists.
		mType = getIntent().getExtras().getString("Type");
		if (mType == null) {
			finish();
			return;
		}

		// Responders are found by method name, so these strings must stay in step with
		// respondGetBindingList and respondNetUnBinding below.
		TNAction.regResponder(TNActionType.GetBindingList, this,
				"respondGetBindingList");
		TNAction.regResponder(TNActionType.NetUnBinding, this,
				"respondNetUnBinding");

		// Must run before the adapter is set, because getCount reads mBindings.
		getBindings();

		mListView = (ListView) findViewById(R.id.externallogin_list);
		mListView.setAdapter(new BindingAdapter());
		mListView.setOnItemClickListener(this);

		mProgressDialog = TNUtilsUi.progressDialog(this, R.string.in_progress);

		// Only binding mode asks the server; in login mode every entry keeps binding false.
		if (mType.equals("binding")) {
			TNAction.runActionAsync(TNActionType.GetBindingList);
			mProgressDialog.show();
		}
	}

	@Override
	protected void setViews() {
		TNUtilsSkin.setViewBackground(this, null, R.id.externallogin_toolbar,
				R.drawable.toolbg);
		TNUtilsSkin.setImageButtonDrawableAndStateBackground(this, null,
				R.id.externallogin_back, R.drawable.back);
		findViewById(R.id.externallogin_back)
				.setOnClickListener(this);

		TNUtilsSkin.setViewBackground(this, null,
				R.id.externallogin_page_bg, R.drawable.page_bg);
	}

	@Override
	protected void configView() {
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Each entry's bType must equal the bType the server reports for that partner, or
	 * respondGetBindingList cannot match it. Every entry starts unbound, and its label is the
	 * login or binding string depending on mType.
	 */
	private void getBindings() {
		mBindings = new Vector<TNBinding>();

		TNBinding binding189 = new TNBinding();
		binding189.bType = 8;
		binding189.binding = false;
		binding189.logoImageId = R.drawable.logo_189;
		binding189.name = (mType.equals("login")) ? getString(R.string.partner_login_189)
				: getString(R.string.partner_binding_189);
		mBindings.add(binding189);
		
		TNBinding bindingBaidu = new TNBinding();
		bindingBaidu.bType = 1;
		bindingBaidu.binding = false;
		bindingBaidu.name = (mType.equals("login")) ? getString(R.string.partner_login_baidu)
				: getString(R.string.partner_binding_baidu);
		bindingBaidu.logoImageId = R.drawable.logo_baidu;
		mBindings.add(bindingBaidu);

		TNBinding bindingSina = new TNBinding();
		bindingSina.bType = 2;
		bindingSina.binding = false;
		bindingSina.logoImageId = R.drawable.logo_sina;
		bindingSina.name = (mType.equals("login")) ? getString(R.string.partner_login_sina)
				: getString(R.string.partner_binding_sina);
		mBindings.add(bindingSina);

		TNBinding bindingQQ = new TNBinding();
		bindingQQ.bType = 3;
		bindingQQ.binding = false;
		bindingQQ.logoImageId = R.drawable.logo_qq;
		bindingQQ.name = (mType.equals("login")) ? getString(R.string.partner_login_QQ)
				: getString(R.string.partner_binding_QQ);
		mBindings.add(bindingQQ);

		TNBinding binding360 = new TNBinding();
		binding360.bType = 5;
		binding360.binding = false;
		binding360.logoImageId = R.drawable.logo_360;
		binding360.name = (mType.equals("login")) ? getString(R.string.partner_login_360)
				: getString(R.string.partner_binding_360);
		mBindings.add(binding360);

		TNBinding bindingRenRen = new TNBinding();
		bindingRenRen.bType = 6;
		bindingRenRen.binding = false;
		bindingRenRen.logoImageId = R.drawable.logo_renren;
		bindingRenRen.name = (mType.equals("login")) ? getString(R.string.partner_login_RenRen)
				: getString(R.string.partner_binding_RenRen);
		mBindings.add(bindingRenRen);
	}

	public void onDestroy() {
		// the dialog is not created when the activity finishes early without a type
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * The position indexes mBindings directly. Login mode opens TNAuthAct with TaskType "login".
	 * In binding mode a bound row starts an unbind, and an unbound row opens TNAuthAct with
	 * TaskType "binding". Only the two branches that open TNAuthAct reach finish().
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TNBinding binding = mBindings.get(position);

		if (mType.equals("login")) {
			Bundle b = new Bundle();
			b.putInt("UserType", binding.bType);
			b.putString("TaskType", "login");
			this.runActivity("TNAuthAct", b);
		} else if (binding.binding) {
			// The account type the user is signed in with cannot be unbound. For example, if
			// userType is 3, tapping the entry with bType 3 shows the alert and sends nothing.
			if (binding.bType == TNSettings.getInstance().userType) {
				TNUtilsUi.alert(this,
						R.string.alert_UnBinding_CanNot_IsSelf);
				return;
			}

			// Passes the bType and the uniqueId that respondGetBindingList copied from the server.
			// The runner names unBindingCallBack, which shows the progress dialog.
			TNUtilsDialog.RunActionDialog(this, new TNAction.TNRunner(this,
					"unBindingCallBack"), TNActionType.NetUnBinding, true,
					false, R.string.alert_UnBinding_msg, binding.bType, binding.uniqueId);

			// Skips finish() so the activity stays alive to receive respondNetUnBinding.
			return;
		} else {
			Bundle b = new Bundle();
			b.putInt("UserType", binding.bType);
			b.putString("TaskType", "binding");
			this.runActivity("TNAuthAct", b);
		}

		finish();
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.externallogin_back:
			if (mType.equals("login")) {
				this.runActivity("TNLoginAct");
			}
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Only the first back press is handled here (repeat count 0), in the same way as the toolbar
	 * back button; repeats of a held key go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mType.equals("login")) {
				this.runActivity("TNLoginAct");
			}

			finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	public void unBindingCallBack() {
		mProgressDialog.show();
	}

	/**
	 * The dialog is hidden unless the activity is finishing, and the result is dropped if the
	 * activity is not in front. For each server binding, the first local entry with the same bType
	 * is marked bound and takes its showName and uniqueId. For example, a server list holding
	 * bTypes 2 and 7 marks only the entry with bType 2; 7 has no local entry and is ignored.
	 */
	public void respondGetBindingList(final TNAction aAction) {
		if (!this.isFinishing())
			mProgressDialog.hide();

		if (!isInFront)
			return;

		if (TNHandleError.handleResult(this, aAction))
			return;

		Vector<TNBinding> bindings = (Vector<TNBinding>) aAction.outputs.get(0);
		for (int i = 0; i < bindings.size(); i++) {
			TNBinding binding = bindings.get(i);
			for (int j = 0; j < mBindings.size(); j++) {
				TNBinding mBinding = mBindings.get(j);
				if (binding.bType == mBinding.bType) {
					mBinding.binding = true;
					mBinding.showName = binding.showName;
					mBinding.uniqueId = binding.uniqueId;
					break;
				}
			}
		}
		configView();
	}

	public void respondNetUnBinding(final TNAction aAction) {
		mProgressDialog.hide();
		if (TNHandleError.handleResult(this, aAction))
			return;

		TNUtilsUi.alert(TNPartnerLoginAct.this, R.string.alert_UnBinding_ok,
				true, false);
	}
	/**
	 * Reads mBindings live, so configView only has to call notifyDataSetChanged. The item id is
	 * simply the position.
	 */
	private class BindingAdapter extends BaseAdapter {
		public int getCount() {
			return mBindings.size();
		}

		public Object getItem(int position) {
			return mBindings.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled, so every field below is set on each call, and both branches must
			// set visibility and text to clear values left by an earlier row.
			if (convertView == null) {
				convertView = LayoutInflater.from(TNPartnerLoginAct.this)
						.inflate(R.layout.externallistitem, null);
			}
			TNBinding binding = mBindings.get(position);

			convertView.findViewById(R.id.externallistitem_layout)
					.setBackgroundDrawable(
							TNUtilsSkin
									.getListItemStatusDrawable(TNPartnerLoginAct.this));

			// The bound or unbound status label is shown only in binding mode.
			if (mType.equals("binding")) {
				convertView
						.findViewById(R.id.externallist_already_binding)
						.setVisibility(View.VISIBLE);
			} else {
				convertView
						.findViewById(R.id.externallist_already_binding)
						.setVisibility(View.GONE);
			}

			TNUtilsSkin.setImageViewDrawable(TNPartnerLoginAct.this,
					convertView, R.id.externallist_logo, binding.logoImageId);

			((TextView) convertView.findViewById(R.id.externallist_name))
					.setText(binding.name);

			// A bound row shows the partner account's showName. Unbound rows use INVISIBLE instead
			// of GONE, so the intro's space stays reserved and row heights match.
			if (binding.binding) {
				((TextView) convertView
						.findViewById(R.id.externallist_already_binding))
						.setText(R.string.userinfo_binding_ok);

				convertView.findViewById(R.id.externallist_intro)
						.setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.externallist_intro))
						.setText(binding.showName);
			} else {
				((TextView) convertView
						.findViewById(R.id.externallist_already_binding))
						.setText(R.string.userinfo_binding_baidu_no);

				convertView.findViewById(R.id.externallist_intro)
						.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}
}
