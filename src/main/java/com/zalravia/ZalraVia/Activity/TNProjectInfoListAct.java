/*
 * Lists the projects passed in the "Projects" extra and opens TNProjectGetAct for the tapped one.
 * The adapter reads mProjects directly. The logo opens TNMainAct and closes this list.
 */
package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.ZalraVia.Data.TNProject;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.R;

import java.util.ArrayList;

public class TNProjectInfoListAct extends TNActBase implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	private ListView mListView;
	private ArrayList<TNProject> mProjects;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projectinfo_listlayout);
		// The list must be present and non-null, because getCount calls size on it.
		mProjects = (ArrayList<TNProject>) getIntent().getExtras().get("Projects");
		
		mListView = (ListView) findViewById(R.id.projectinfolist_listview);
		mListView.setAdapter(new TNProjectInfoListAdapter());
		mListView.setOnItemClickListener(this);
		
		findViewById(R.id.projectinfolist_logo).setOnClickListener(this);
	}
	
	@Override
	protected void configView() {
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void setViews() {
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TNProject project = mProjects.get(position);
		Bundle b = new Bundle();
		b.putSerializable("Project", project);
		// This list is not finished here, so going back from the details returns to it.
		this.runActivity("TNProjectGetAct", b);
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.projectinfolist_logo:
			this.runActivity("TNMainAct");
			finish();
			break;
		default:
			break;
		}
	}
	
	private class TNProjectInfoListAdapter extends BaseAdapter{

		public int getCount() {
			return mProjects.size();
		}

		public Object getItem(int position) {
			return mProjects.get(position);
		}

		/**
		 * The item id is the project's own id, not the row position.
		 */
		public long getItemId(int position) {
			return mProjects.get(position).projectId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView= LayoutInflater.from(TNProjectInfoListAct.this).inflate(R.layout.projectinfolist_listitem, null);
			}
			TNProject project = mProjects.get(position);
			((TextView) convertView.findViewById(R.id.projectinfolist_listitem_projectname)).setText(project.projectName);
			((TextView) convertView.findViewById(R.id.projectinfolist_listitem_projectintro)).setText(project.intro);
			((TextView) convertView.findViewById(R.id.projectinfolist_listitem_projectid)).setText("群组号:" + TNUtils.Hash17(project.projectId));
			((TextView) convertView.findViewById(R.id.projectinfolist_listitem_projectcretor)).setText("创建人:" + project.nikeName);
			((TextView) convertView.findViewById(R.id.projectinfolist_listitem_projectmembercount)).setText("成员:" + project.memberCount);
			
			return convertView;
		}
		
	}

}
