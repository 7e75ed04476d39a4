/*
 * One text field serves both searches: the key goes to the server whole as NAME and, when it reads
 * as a number, also as PROJECT_ID; the reply comes back through the shared SocketSend action.
 */
package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNProject;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsDialog;
import com.zalravia.ZalraVia.General.TNUtilsUi;
import com.zalravia.ZalraVia.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Finds groups on the note server (FIND_PROJECTS) by the group number that TNUtils.Hash17 shows,
 * or by words of their name, and lists them in TNProjectInfoListAct.
 */
public class TNNetSearchAct extends TNActBase implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.netsearch);
		TNAction.regResponder(TNActionType.SocketSend, this, "respondFindProjects");
		findViewById(R.id.netsearch_ok).setOnClickListener(this);
	}

	@Override
	protected void configView() {
	}

	@Override
	public void onClick(View v) {
		String key = ((EditText) findViewById(R.id.netsearch_text)).getText().toString().trim();
		if (key.length() == 0 || !TNUtilsDialog.checkNetwork(this))
			return;
		// A key that is not a number leaves 0 here.
		long number = 0;
		try {
			number = Long.parseLong(key);
		} catch (NumberFormatException e) {
		}
		// Only multiples of 17 give an id: "85" sends PROJECT_ID 5, while "86" or a word sends 0.
		TNAction.runActionAsync(TNActionType.SocketSend, TNUtils.makeJSON("CMD", "FIND_PROJECTS",
				"PROJECT_ID", number % 17 == 0 ? number / 17 : 0, "NAME", key));
	}

	@SuppressWarnings("unchecked")
	public void respondFindProjects(TNAction aAction) {
		// SocketSend carries other commands too, so replies are taken only for FIND_PROJECTS and
		// only while this screen is in front.
		if (!isInFront || !"FIND_PROJECTS".equals(TNUtils.getFromJSON((JSONObject) aAction.inputs.get(0), "CMD"))
				|| TNHandleError.handleResult(this, aAction))
			return;
		// The second output is the list of found groups; when it is empty, a toast replaces the
		// result screen.
		ArrayList<TNProject> found = (ArrayList<TNProject>) aAction.outputs.get(1);
		if (found.isEmpty()) {
			TNUtilsUi.showToast(R.string.netsearch_none);
			return;
		}
		Bundle b = new Bundle();
		b.putSerializable("Projects", found);
		runActivity("TNProjectInfoListAct", b);
	}
}
