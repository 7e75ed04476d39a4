/*
 * Serializable tag: its local id and name.
 */
package com.zalravia.ZalraVia.Data;

import java.io.Serializable;

public class TNTag implements Serializable {
	private static final long serialVersionUID = 1L;

	public long   tagLocalId;
	public String tagName;
}
