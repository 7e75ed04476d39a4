/*
 * Serializable comment on a note: author id, nickname and email, text, post time and status.
 */
package com.zalravia.ZalraVia.Data;

import java.io.Serializable;

public class TNComment implements Serializable {
	private static final long serialVersionUID = 1L;

	public long   commentLocalId;
	public long   userId;
	public String nickName;
	public String email;
	public String content;
	public long   postTime;
	public int    status;
}
