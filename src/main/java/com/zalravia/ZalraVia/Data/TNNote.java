package com.zalravia.ZalraVia.Data;

import com.zalravia.ZalraVia.General.TNUtils;

import java.util.Vector;

/**
 * A whole note: its brief, its folder and content, attachments and comment revisions.
 */
public class TNNote extends TNNoteBrief {
	private static final long serialVersionUID = 1L;

	public long   catLocalId;
	public long   projectLocalId;
	public String content = "";
	public long   revision;
	public long   comSyncRevision;
	public long   comLatestSyncRevision;
	public Vector<TNNoteAtt> atts = new Vector<TNNoteAtt>();

	/** A note not yet saved: local id -1, empty title and content. */
	public static TNNote newNote() {
		TNNote note = new TNNote();
		note.noteLocalId = -1;
		note.title = "";
		note.contentDigest = "";
		note.shortContent = "";
		note.tagStr = "";
		note.tags = new Vector<Long>();
		note.createTime = (int) (System.currentTimeMillis() / 1000);
		note.lastUpdate = note.createTime;
		return note;
	}

	public String getPlainText() {
		return content.replaceAll("<[^>]*>", "");
	}

	/** A note goes to Weibo as it is when its text fits with the 5-word reserve. */
	public boolean canSendWeiboDirect() {
		return TNUtils.getWordCount2(getPlainText().replaceAll("\n", "").trim()) + 5 <= 140;
	}
}
