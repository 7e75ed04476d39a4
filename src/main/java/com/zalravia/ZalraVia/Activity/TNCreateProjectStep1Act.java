/*
 * First step of creating a project: the user picks one of three project types, and the choice is
 * sent to TNCreateProjectStep2Act as the "ProjectType" extra ("trust", "readonly" or "limited").
 * The home button goes to TNMainAct and closes this screen.
 */
package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.View;

import com.zalravia.ZalraVia.General.TNUtilsSkin;
import com.zalravia.ZalraVia.R;

public class TNCreateProjectStep1Act extends TNActBase implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_project_step1);    
        setViews();
        
        findViewById(R.id.createproject_home).setOnClickListener(this);
        findViewById(R.id.createproject_trust_layout).setOnClickListener(this);
        findViewById(R.id.createproject_limited_layout).setOnClickListener(this);
        findViewById(R.id.createproject_readonly_layout).setOnClickListener(this);
	}

	@Override
	protected void setViews() {
		TNUtilsSkin.setViewBackground(this, null, R.id.createproject_step1_toolbar, 
				R.drawable.toolbg);
    	
	}
	
	@Override
	protected void configView() {
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.createproject_home:
			// finish is called after starting the main screen so this step is not left behind it;
			// choosing a type keeps it open.
			runActivity("TNMainAct");
			finish();
			break;
		case R.id.createproject_trust_layout:{
			Bundle b = new Bundle();
			b.putString("ProjectType", "trust");
			runActivity("TNCreateProjectStep2Act",b);
		}
			break;
		case R.id.createproject_readonly_layout:{
			Bundle b = new Bundle();
			b.putString("ProjectType", "readonly");
			runActivity("TNCreateProjectStep2Act",b);
		}
			break;
		case R.id.createproject_limited_layout:{
			Bundle b = new Bundle();
			b.putString("ProjectType", "limited");
			runActivity("TNCreateProjectStep2Act",b);
		}
			break;
			
		}
	}

}
