/*
 * Lists the available skins, lets the user download one or switch to it, and marks the active
 * skin. getSkins rebuilds two fixed entries on each configView and derives a skin's status from
 * whether its directory exists or its download is running. A row click starts DownloadSkin, warns
 * that a download is in progress, or unzips the skin if needed and runs ChangeSkin.
 * RespondDownloadSkin moves the row's progress bar and rebuilds the list when the download ends or
 * fails.
 */
package com.zalravia.ZalraVia.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNActionUtils;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsAtt;
import com.zalravia.ZalraVia.General.TNUtilsSkin;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

import java.io.File;
import java.util.Vector;

public class TNSkinsAct extends TNActBase implements View.OnClickListener,AdapterView.OnItemClickListener{
		
	/**
	 * getSkins clears and refills this on every configView, so values set on an entry elsewhere
	 * last only until the next rebuild.
	 */
	Vector<TNSkin> skins;
	ListView mListView;
	private class TNSkin {
		int id;
		String name;
		//0:not exists; 1 exists; 2 is downloading
		int status;
		/**
		 * progress and size become the row ProgressBar's current value and its maximum.
		 */
		int progress; 
		int size;
	}


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skinglist);
		setViews();
		TNAction.regResponder(TNActionType.DownloadSkin, this, "RespondDownloadSkin");
		skins = new Vector<TNSkinsAct.TNSkin>();
		mListView = (ListView) findViewById(R.id.skinlist_skins_listview);
		mListView.setAdapter(new SkinsAdapter());
		mListView.setOnItemClickListener(this);
		findViewById(R.id.skinglist_back).setOnClickListener(this);
		
	}
    
	@Override
	protected void setViews() {
		TNUtilsSkin.setViewBackground(this, null, R.id.skins_toolbar, R.drawable.toolbg);
		TNUtilsSkin.setImageButtonDrawableAndStateBackground(this, null, R.id.skinglist_back, R.drawable.back);
		TNUtilsSkin.setViewBackground(this, null, R.id.skinglist_page_bg, R.drawable.page_bg);
	}

	
	
	/**
	 * Two fixed entries: the built-in default, always status 1 with size 0, and one downloadable
	 * skin whose status is read from disk and from the running downloads.
	 */
	private void getSkins()
	{
		skins.clear();
		TNSkin skin = new TNSkin();
		skin.id = 0;
		skin.name = "default";
		skin.status = 1;
		skin.progress = 0;
		skin.size = 0;
		skins.add(skin);
		
		skin = new TNSkin();
		skin.id = 1;
		skin.name = "android0006";
		
		skin.progress = 0;
		skin.size = 538510;
		skin.status = getSkinDownloadStatus(skin.name);
		skins.add(skin);
	}

	


	@Override
	protected void configView() {
		getSkins();
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();		
	}

	/**
	 * A directory named after the skin under the skins path counts as installed (1); otherwise the
	 * result is 2 if TNActionUtils reports that skin downloading, else 0.
	 */
	private int getSkinDownloadStatus(String name)
	{
		File  f;
		f= new File(TNUtilsAtt.getSkinsPath() + name +"/");
		if(f.exists())
		{
			return 1;
		}
		else {
			if(TNActionUtils.isDownloadSkin(name))
				return 2;
			else
				return 0;
		}
	}
	
	
	private class SkinsAdapter extends BaseAdapter{

	
				
		@Override
		public int getCount() {
			return skins.size();
		}

		@Override
		public Object getItem(int position) {
			return skins.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the skin ids, 0 and 1.
			return skins.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			// A new row is inflated only when the list offers no recycled view to reuse.
			if (convertView == null) {
				convertView = ((LayoutInflater) 
						getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.skinglist_item, null);
			}
			
			TNSkin skin = skins.get(position);	
			convertView.findViewById(R.id.skinlist_item_layout).setBackgroundDrawable(TNUtilsSkin.getListItemStatusDrawable(TNSkinsAct.this));
			
				
				ProgressBar	pb = (ProgressBar)convertView.findViewById(R.id.skinslistitem_skindownload);
				pb.setMax(skin.size);					
				pb.setProgress(skin.progress);
				// The bar is hidden only for status 1, so it shows for both a missing skin and one
				// that is downloading.
				if(skin.status == 1)
				{
					pb.setVisibility(View.INVISIBLE);
				}
				else
				{
					pb.setVisibility(View.VISIBLE);
				}
			TextView skinName = (TextView) convertView.findViewById(R.id.skinslistitem_skintitle);
			// The title and icon depend only on whether the name ends with "default".
			if(skin.name.endsWith("default")) {
				skinName.setText("轻笔记");
				TNUtilsSkin.setImageViewDrawable(TNSkinsAct.this, convertView, R.id.skinslistitem_skinicon, R.drawable.skin_icon_default);
			}
			else {
				skinName.setText("轻笔记奥运版");
				TNUtilsSkin.setImageViewDrawable(TNSkinsAct.this, convertView, R.id.skinslistitem_skinicon, R.drawable.skin_icon_aoyun);
			}
			
			// Both branches set the checkbox because a recycled row may still carry the previous
			// row's state.
			if(skin.name.equals(TNSettings.getInstance().skinName)) 
				((CheckBox)convertView.findViewById(R.id.skin_selected)).setChecked(true);
			else
				((CheckBox)convertView.findViewById(R.id.skin_selected)).setChecked(false);
			
		return convertView;
		}
		
	}
 
	/**
	 * 皮肤列表项点击：下载、提示下载中或更换皮肤
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		TNSkin skin = skins.get(position);
		if(skin.status == 0 )
		{
			if(TNUtils.isNetWork())
			{
				//download skin
				TNAction.runActionAsync(TNActionType.DownloadSkin, skin.name, position);
				// Marked as downloading at once, so a second tap before the list is rebuilt gets
				// the in-progress toast instead of starting another download.
				skin.status = 2;
			}
			else
			{
				TNUtilsUi.showToast(R.string.alert_Net_NotWork);
			}			
		}		
		else if(skin.status == 2) {
			TNUtilsUi.showToast("皮肤正在下载，请下载结束后再安装");
		}
		else
		{
		    Log.i(TAG,"ChangeSkin");
			// change skin;
			if(!skin.name.equals("default")) {
				File f = new File(TNUtilsAtt.getSkinsPath() +skin.name +"/");
	               if(!f.exists())
	               {
	            	   unZipSkin(skin.name);
	                    
	               }
			}
            // ChangeSkin runs synchronously, so the configView below already sees the new skin
            // name in TNSettings and checks the matching row.
            TNAction.runAction(TNActionType.ChangeSkin, skin.name);  
            TNUtilsUi.showToast("皮肤已更换");
			this.configView();
		}
		
	}

	private void unZipSkin(String name)
	{
		String unzipPath = TNUtilsAtt.getSkinsPath() + name;		
		TNUtils.unzip(unzipPath+".zip", unzipPath);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.skinglist_back:
			finish();
			break;
		}
	}
	
	public void RespondDownloadSkin(TNAction aAction)
	{
		 Log.i(TAG,"type: " + aAction.type.toString() + "progress: " +aAction.progressInfo);
		 
		 if (isInFront) {
			 
			 // Input 1 is the list position passed with the download, converted through its string
			 // form; it is used as an index into the ListView's current child views, and nothing
			 // is updated when no child exists there.
			 int position = Integer.valueOf(aAction.inputs.get(1).toString());
			 View view = mListView.getChildAt(position);
			 if(view != null)
			 {
				 ProgressBar bar = (ProgressBar) view.findViewById(R.id.skinslistitem_skindownload);
				 if (aAction.result == TNAction.TNActionResult.Working) {
				     bar.setProgress((Integer)aAction.progressInfo);
				}
				else if (aAction.result == TNAction.TNActionResult.Finished) {
					// A Finished result that still carries a progress value is only a progress
					// report; a null progressInfo is what marks completion.
					if(aAction.progressInfo != null) {
						bar.setProgress((Integer)aAction.progressInfo);	
					}
					else {
						Log.d(TAG, "RespondDownloadSkin finished");				
						TNUtilsUi.showToast("安装完成,请点击更换");
						// configView then rebuilds the entries through getSkins, which reads each
						// status afresh from disk.
						skins.get(position).status = 0;
						this.configView();
					}
					
			    }
				else {
					// download skin error
					TNUtilsUi.showToast(R.string.alert_Net_Unreachable);
					// On error the toast is shown and the list is rebuilt the same way, so the
					// status recomputed by getSkins replaces this value.
					skins.get(position).status = 1;
					this.configView();
				}
			 }
	     }
	}
}
