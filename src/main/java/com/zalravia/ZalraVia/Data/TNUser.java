/*
 * Serializable user record: local and server ids, login name, nickname, email and default folder.
 */
package com.zalravia.ZalraVia.Data;

import java.io.Serializable;

public class TNUser implements Serializable {
	private static final long serialVersionUID = 1L;

	public long   userLocalId;
	public long   userId;
	public String username;
	public String nickname;
	public String userEmail;
	public long   defaultCatLocalId;
}
