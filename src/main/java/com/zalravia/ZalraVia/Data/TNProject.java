/*
 * Serializable record of one project: server and local ids, sync revisions, member details and
 * five privilege values.
 */
package com.zalravia.ZalraVia.Data;

import java.io.Serializable;

public class TNProject implements Serializable {
	private static final long serialVersionUID = 1L;

	public long   projectId; 
	public long   projectLocalId; 
	public String projectName; 
	public long   noteSyncRevision;
	public long   catSyncRevision; 
	public int    unreadCount; 
	public String userStatus;

	public long   createTime;
	public String nikeName;
	public String status;
	public int    memberCount;
	public String intro;

	// privileges
	public int    createPriv;
	public int    readPriv;
	public int    writePriv;
	public int    deletePriv;
	/**
	 * Unlike the other four privileges, managePriv is not copied by TNCache.getFictionedRootCat.
	 */
	public int    managePriv;

	public int    newNoteCount = 0;
	
}
