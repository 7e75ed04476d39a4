/*
 * Serializable entry of the update log: which note changed, how, by whom and when.
 */
package com.zalravia.ZalraVia.Data;

import java.io.Serializable;

public class TNUpdateLog implements Serializable {
	private static final long serialVersionUID = 1L;

	public long   noteLocalId;
	public String updateType;
	public String nick;
	public String noteTitle;
	public long   updateTime;
	public long   userId;
}
