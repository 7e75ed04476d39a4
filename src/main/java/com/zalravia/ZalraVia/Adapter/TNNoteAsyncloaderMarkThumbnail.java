package com.zalravia.ZalraVia.Adapter;

import com.zalravia.ZalraVia.Data.TNNoteBrief;

/**
 * Loads the note's own thumbnail file, the path in its thumbnail.
 */
public class TNNoteAsyncloaderMarkThumbnail extends TNNoteAsyncLoaderGetThumbnail {
	@Override
	protected String getPath(TNNoteBrief aNote) {
		return aNote.thumbnail;
	}
}
