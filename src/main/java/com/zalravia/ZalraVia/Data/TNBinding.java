/*
 * Serializable record of one account binding: its ids, display names, access token, type and
 * whether it is bound.
 */
package com.zalravia.ZalraVia.Data;

import java.io.Serializable;

public class TNBinding implements Serializable {
	private static final long serialVersionUID = 1L;
	public int     logoImageId;
	public String  uniqueId;
	public String  name;
	public String  showName;
	public String  accessToken;
	public int     bType;
	public boolean binding;
}
