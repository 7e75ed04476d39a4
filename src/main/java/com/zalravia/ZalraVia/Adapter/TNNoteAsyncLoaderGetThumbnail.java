package com.zalravia.ZalraVia.Adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNUtilsAtt;

/**
 * Loads the thumbnail of the note in the view's tag, from its attachment thumbnailId, scaled to
 * 45 by the scale given; shows it while the view still holds that note, and keeps it in the
 * note's thmDrawable.
 */
public class TNNoteAsyncLoaderGetThumbnail extends AsyncTask<Object, Integer, Bitmap> {
	private ImageView mView;
	private TNNoteBrief mNote;

	protected String getPath(TNNoteBrief aNote) {
		return TNDb.getData(TNAction.runAction(TNActionType.Db_Execute,
				"SELECT `path` FROM `Attachment` WHERE `attLocalId` = ?", aNote.thumbnailId), 0, 0);
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		mView = (ImageView) params[0];
		mNote = (TNNoteBrief) mView.getTag();
		if (mNote == null)
			return null;
		String path = getPath(mNote);
		if (path == null || path.length() == 0)
			return null;
		int size = (int) (45 * (Float) params[1]);
		return TNUtilsAtt.resizeImage(path, 0, size);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null && mView.getTag() == mNote) {
			mView.setImageBitmap(result);
			mNote.thmDrawable = mView.getDrawable();
		}
	}
}
