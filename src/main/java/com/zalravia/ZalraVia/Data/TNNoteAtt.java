/*
 * Serializable attachment of a note: local id, file path, type and upload flag.
 */
package com.zalravia.ZalraVia.Data;

import java.io.Serializable;

public class TNNoteAtt implements Serializable {
	private static final long serialVersionUID = 1L;

	public long   attLocalId;
	public String path;
	public int    type;
	public int    uploadFlag;
}
