/*
 * Static predicates that sort a TNAction by its type into overlapping sync groups: note, cat,
 * general, full (All) and incremental (More) runs. One type can fall in several groups;
 * SynchronizeNoteAllMore passes isSyncNote, isSyncAll and isSyncMore but not isSyncCat or
 * isSynchronize.
 */
package com.zalravia.ZalraVia.General;

import com.zalravia.ZalraVia.Action.TNAction;

public class TNSyncUtils {

	public static final String TAG = "TNSyncUtils";
	
	
	public static boolean isSyncNote(TNAction aAction){
		return 
				   aAction.type == TNActionType.SynchronizeNote 
				|| aAction.type == TNActionType.SynchronizeNoteMore
				|| aAction.type == TNActionType.SynchronizeNoteAll
				|| aAction.type == TNActionType.SynchronizeNoteAllMore; 
	}

	/**
	 * SynchronizeCatNote and SynchronizeCatNoteMore count as cat syncs here, not note syncs.
	 */
	public static boolean isSyncCat(TNAction aAction){
		return 
				   aAction.type == TNActionType.SynchronizeCatAll  
				|| aAction.type == TNActionType.SynchronizeCatAllMore
				|| aAction.type == TNActionType.SynchronizeCatNote
				|| aAction.type == TNActionType.SynchronizeCatNoteMore;
	}

	public static boolean isSynchronize(TNAction aAction){
		return 
				   aAction.type == TNActionType.Synchronize
				|| aAction.type == TNActionType.SynchronizeMore
				|| aAction.type == TNActionType.SynchronizeAll
				|| aAction.type == TNActionType.SynchronizeAllMore;
	}
	
	/**
	 * Only the six All types, including the note and cat ones; SynchronizeNote and
	 * SynchronizeCatNote are excluded.
	 */
	public static boolean isSyncAll(TNAction aAction){
		return 
				   aAction.type == TNActionType.SynchronizeAll
				|| aAction.type == TNActionType.SynchronizeAllMore
				|| aAction.type == TNActionType.SynchronizeNoteAll 
				|| aAction.type == TNActionType.SynchronizeNoteAllMore
				|| aAction.type == TNActionType.SynchronizeCatAll
				|| aAction.type == TNActionType.SynchronizeCatAllMore
				;
	}
	
	/**
	 * Each of the six More variants passes, whatever else it syncs.
	 */
	public static boolean isSyncMore(TNAction aAction){
		return  
				   aAction.type == TNActionType.SynchronizeMore
				|| aAction.type == TNActionType.SynchronizeAllMore
				|| aAction.type == TNActionType.SynchronizeNoteAllMore
				|| aAction.type == TNActionType.SynchronizeCatAllMore
				|| aAction.type == TNActionType.SynchronizeNoteMore
				|| aAction.type == TNActionType.SynchronizeCatNoteMore
				;
	}
	
}
