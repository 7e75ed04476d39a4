/*
 * Serializable folder record with local and server ids, name, parent and group, counts of
 * subfolders, notes and unsynced items, and four privilege flags. copy makes a field-by-field
 * duplicate; the name String is shared, which is harmless because String is immutable.
 */
package com.zalravia.ZalraVia.Data;

import java.io.Serializable;

public class TNCat implements Serializable {
	private static final long serialVersionUID = 1L;

	public long   catLocalId;
	public long   catId;
	public String catName;
	public long   pCatLocalId;
	public long   projectLocalId;
	public int    childCatCount;
	public int    totalNoteCount;
	public int    unsyncCounts;

	// privileges, 1 when granted
	public int    createPriv;
	public int    readPriv;
	public int    writePriv;
	public int    deletePriv;

	public TNCat copy() {
		TNCat c = new TNCat();
		c.catLocalId = catLocalId;
		c.catId = catId;
		c.catName = catName;
		c.pCatLocalId = pCatLocalId;
		c.projectLocalId = projectLocalId;
		c.childCatCount = childCatCount;
		c.totalNoteCount = totalNoteCount;
		c.unsyncCounts = unsyncCounts;
		c.createPriv = createPriv;
		c.readPriv = readPriv;
		c.writePriv = writePriv;
		c.deletePriv = deletePriv;
		return c;
	}
}
