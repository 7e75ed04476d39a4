/*
 * Trims the entered folder name and checks that it is 1 to 20 characters long. It also checks that
 * no folder with that name already sits under the same parent. Only then does it call TNDbUtils to
 * write the change and close the screen. On either error an alert is shown and the screen stays
 * open.
 */
package com.zalravia.ZalraVia.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNHandleError;
import com.zalravia.ZalraVia.R;

/**
 * Edits a folder's name: TextType cat_add makes a folder under ParentId, cat_rename renames the
 * folder CatLocalId.
 */
public class TNTextEditAct extends TNActBase implements View.OnClickListener {
	private EditText mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textedit);
		mText = (EditText) findViewById(R.id.textedit_text);
		mText.setHint(getIntent().getStringExtra("TextHint"));
		if (savedInstanceState == null)
			mText.setText(getIntent().getStringExtra("OriginalText"));
		findViewById(R.id.textedit_ok).setOnClickListener(this);
	}

	@Override
	protected void configView() {
		TNCache.update(this);
	}

	@Override
	public void onClick(View v) {
		String name = mText.getText().toString().trim();
		// Any TextType other than cat_add is treated as a rename.
		boolean add = getIntent().getStringExtra("TextType").equals("cat_add");
		long catLocalId = getIntent().getLongExtra("CatLocalId", 0);
		// For an add, a negative ParentId is clamped to 0, the root. For a rename, the clash check
		// uses the folder's current parent: renaming folder 7, whose parent is 3, checks the names
		// under 3.
		long parent = add ? Math.max(getIntent().getLongExtra("ParentId", 0), 0) : TNCache.getCatData(catLocalId).pCatLocalId;
		if (name.length() == 0 || name.length() > 20) {
			TNHandleError.handleErrorCode(this, TNErrorCode.TextEdit_CatNameWrong);
		} else if (TNCache.getCatData(name, parent) != null) {
			TNHandleError.handleErrorCode(this, TNErrorCode.TextEdit_CatExist);
		} else {
			if (add)
				TNDbUtils.addCat(name, parent);
			else
				TNDbUtils.renameCat(catLocalId, name);
			finish();
		}
	}
}
