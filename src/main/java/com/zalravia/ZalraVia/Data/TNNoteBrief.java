/*
 * Serializable summary of one note as shown in lists: ids, sync and share state, title, thumbnail,
 * tag ids with their display string, and a content digest.
 */
package com.zalravia.ZalraVia.Data;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.Vector;

public class TNNoteBrief implements Serializable {
	private static final long serialVersionUID = 1L;

	public long   noteLocalId;
	public long   noteId; 
	public int    lastUpdate;

	public int    syncState;
	public int    uploadFlag;
	public String sharePassword;
	public long   shareTime;
	public long   creatorUserId;
	public String cretorNicke;
	public int    comCount;
	public long   orderPoint;
	public int    attSyncState;
	public int    tagSyncState;
	public String pingYinIndex;
	public int    copyCount;

	public String title;
	public long   thumbnailId;
	public int    attCounts;
	public int    star;
	public String sourceShowText;

	public int    createTime;
	public Vector<Long> tags; 
	public String contentDigest;

	public String thumbnail;
	public String shortContent;

	public String tagStr;
	
	public Drawable thmDrawable; 

	public TNNoteBrief() {
	}

	/**
	 * Only title is checked: a brief whose title is still null counts as not yet loaded.
	 */
	public boolean isCompleted() {
		if (title != null) return true;
		return false;
	}
	
	// orderPoint without its leading digit is the last follow time;
	// values shorter than 3 digits fall back to shareTime.
	public long getLastFollowTime() {
		String orderPoint = String.valueOf(this.orderPoint);
		if (orderPoint.length() < 3) 
			return this.shareTime;
		
		// For orderPoint 512345 the text "512345" gives 12345; 42 has two digits and gives
		// shareTime.
		return Long.valueOf(orderPoint.substring(1));
	}

}
