/*
 * Process-wide cache of the logged-in user's data: user, projects, cats, tags, note and recycle
 * counts, plus the note, cat, tag and project the current screen works on. update reloads each
 * list through TNAction only when it is still empty or TNDb flags a change, then sets the current
 * items from the activity's intent extras. The lookup helpers scan the cached vectors, so update
 * must fill them first.
 */
package com.zalravia.ZalraVia.Data;

import android.app.Activity;
import android.os.Bundle;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;

import java.util.Vector;

public class TNCache {
	private static final String TAG = "TNCache";

	/* singleton function */
	private static TNCache singleton = null;

	/* members */
	public TNUser user;
	public Vector<TNProject> projects;
	public Vector<TNCat> cats;
	public int noteCounts;
	public int recycleCounts;
	public Vector<TNTag> tags;
	public int searchCounts;

	/**
	 * Set by update from intent extras; any that an update does not touch keep their earlier
	 * value.
	 */
	public TNNote currentNote;
	public TNCat currentCat;
	public TNTag currentTag;
	public TNProject currentProject;

	/* access function */
	public static TNUser user () { return getInstance().user; }
	public static Vector<TNProject> projects() { return getInstance().projects; }
	public static Vector<TNCat> cats() { return getInstance().cats; }
	public static Vector<TNTag> tags() { return getInstance().tags; }
	public static TNNote  currentNote() { return getInstance().currentNote;  }
	public static TNCat   currentCat() { return getInstance().currentCat; }
	public static TNTag   currentTag() { return getInstance().currentTag; }
	public static TNProject currentProject() { return getInstance().currentProject; }

	/* private constructor */
	private TNCache() {
		Log.d(TAG, "TNCache create");
		//update currentUser, projects, cats, tags
		//will updated in update(activity)
	}

	/**
	 * Creates the one instance lazily; the second null check inside the class lock stops two
	 * threads that both saw null from each creating one.
	 */
	public static TNCache getInstance() {
		if (singleton == null) { //double-checked
			synchronized(TNCache.class) {
				if (singleton == null) {
					singleton = new TNCache();
				}
			}
		}
		return singleton;
	}

	/**
	 * Discards all cached data: the new instance has null lists and zero counts, so lookups that
	 * scan cats, tags or projects need update to run again first.
	 */
	public static void clear() {
		singleton = null;
		getInstance();
	}

	/** will be call when onCreate
	 *  read from db
	 */
	public static TNCache update(Activity act) {
		Log.i(TAG, "TNCache update:" + act.getClass().getName());
		TNCache cache = getInstance();
		TNSettings settings = TNSettings.getInstance();

		long userLocalId = settings.userLocalId;
		long projectLocalId = settings.projectLocalId;
		Log.i(TAG, "userLocalId=" + userLocalId + ",projectLocalId=" + projectLocalId);

		//only when logged in
		if (settings.loginStatus > 0) {
			TNAction act2;
			//update user
			if (cache.user == null || TNDb.isChanges(TNDb.DB_USER_CHANGED)) {
				act2 = TNAction.runAction(TNActionType.GetUserData, userLocalId);
				cache.user = (TNUser)act2.outputs.get(0);
			}

			//update projects
			if (cache.projects == null || TNDb.isChanges(TNDb.DB_PROJECTS_CHANGED)) {
				act2 = TNAction.runAction(TNActionType.GetProjects, userLocalId);
				cache.projects = (Vector<TNProject>)act2.outputs.get(0);
			}
	
			//update cats
			if (cache.cats == null || TNDb.isChanges(TNDb.DB_CATS_CHANGED)) {
				act2 = TNAction.runAction(TNActionType.GetAllCats, userLocalId, projectLocalId, TNSettings.getInstance().noteListOrder);
				cache.cats = (Vector<TNCat>)act2.outputs.get(0);
				cache.noteCounts = (Integer)act2.outputs.get(1);
				cache.recycleCounts = (Integer)act2.outputs.get(2);
			}
			
			//update tags
			//getAllTags() will get all tags. When not in project, only update tags in my project
			if (projectLocalId == 0 || cache.tags == null) {
				// Tags are refreshed only outside a project (projectLocalId 0). Inside one, the
				// previous list is kept, or the user's tags are loaded if none were yet.
				if (cache.tags == null || TNDb.isChanges(TNDb.DB_TAGS_CHANGED)) {
					act2 = TNAction.runAction(TNActionType.GetAllTags, userLocalId);
					cache.tags = (Vector<TNTag>)act2.outputs.get(0);
				}
			}
		}

		//update current project (none while logged out: no projects are loaded)
		cache.currentProject = cache.projects == null ? null : getProjectData(settings.projectLocalId);

		//other current stuffs
		Bundle b = act.getIntent().getExtras();
		if (b != null) {
			//currentNote & currentCat
			if ( b.containsKey("NoteLocalId") ) {
				// A note that cannot be loaded ends update here, so ListType, CatLocalId and
				// TagLocalId extras are then ignored and currentCat keeps its old value.
				long noteId = b.getLong("NoteLocalId");
				TNAction act2 = TNAction.runAction(TNActionType.GetNote, noteId);
				cache.currentNote = (TNNote)act2.outputs.get(0);
				if (cache.currentNote != null) {
					cache.currentCat = getCatData(cache.currentNote.catLocalId);
				} else {
					// if current note error, does't need to get current cat;
					return cache;
				}
			}

			//listtype & listdetail for notelist: 2 is a cat list, 4 is a tag list
			if (b.containsKey("ListType")) {
				int listType = b.getInt("ListType");
				String listDetail = b.getString("ListDetail");
				if (listType == 2) {
					cache.currentCat = getCatData(Long.valueOf(listDetail));
				} else if (listType == 4) {
					cache.currentTag = getTagData(Long.valueOf(listDetail));
				}
			}
			
			// CatLocalId
			if (b.containsKey("CatLocalId")) {
				// Checked after NoteLocalId and ListType, so an explicit CatLocalId wins; a note
				// in cat 5 with CatLocalId 8 leaves currentCat at 8.
				long catLocalId = b.getLong("CatLocalId");
				cache.currentCat = getCatData(catLocalId);
			}
			
			//TagLocalId
			if (b.containsKey("TagLocalId")) {
				long tagLocalId = b.getLong("TagLocalId");
				cache.currentTag = getTagData(tagLocalId);
			}
		}
		
		return cache;
	}

	public static TNCat getCatData(long aCatLocalId) {
		for (TNCat cat : getInstance().cats) {
			if (cat.catLocalId == aCatLocalId)
				return cat;
		}
		return null;
	}

	public static TNTag getTagData(String aName) {
		for (TNTag tag : getInstance().tags) {
			if (tag.tagName.equals(aName)) 
				return tag;
		}
		return null;
	}

	/**
	 * Both the name (case-sensitive) and the parent id must match, so equally named cats under
	 * different parents stay distinct.
	 */
	public static TNCat getCatData(String aName, long pCatId) {
		for (TNCat cat : getInstance().cats) {
			if (cat.catName.equals(aName) && cat.pCatLocalId == pCatId)
				return cat;
		}
		return null;
	}
	
	/**
	 * Builds a new cat with local id 0 to act as the root: inside a project it takes that
	 * project's four privileges, or returns null if the project isn't cached; outside, every
	 * privilege is 1.
	 */
	public static TNCat getFictionedRootCat(){
		TNCat cat = new TNCat();
		cat.catLocalId = 0;

		//check current priv
		if (TNSettings.getInstance().isInProject()) {
			TNProject pro = getProjectData(TNSettings.getInstance().projectLocalId);
			if (pro == null)
				return null;
			else {
				cat.createPriv = pro.createPriv;
				cat.readPriv = pro.readPriv;
				cat.writePriv = pro.writePriv;
				cat.deletePriv = pro.deletePriv;
			}
		} else {
			cat.createPriv = 1;
			cat.readPriv  = 1;
			cat.writePriv = 1;
			cat.deletePriv = 1;
		}

		return cat;
	}

	public static TNTag getTagData(long aId) {
		for (TNTag tag : getInstance().tags) {
			if (tag.tagLocalId == aId) 
				return tag;
		}
		return null;
	}

	public static TNProject getProjectData(long aId) {
		for (TNProject pro : getInstance().projects) {
			if (pro.projectLocalId == aId)
				return pro;
		}
		return null;
	}

	public static TNNoteBrief getNoteBriefData(long aId) {
		TNAction a = TNAction.runAction(TNActionType.GetNoteBrief, aId);
		return (TNNoteBrief)a.outputs.get(0);
	}

	public static TNNote getNoteData(long aId) {
		// Ids of zero or below return null without running the action.
		if (aId <= 0)
			return null;
			
		TNAction act = TNAction.runAction(TNActionType.GetNote, aId);
		return (TNNote)act.outputs.get(0);
	}

	/**
	 * Joins tag names in id order with ", ", skipping ids with no cached tag; ids 3, 9, 5 where 9
	 * is unknown and 3, 5 are work and home give "work, home".
	 */
	public static String makeTagStrByIds(Vector<Long> aTagIds) {
		StringBuilder str = new StringBuilder();

		for (long id: aTagIds) {
			TNTag tag = getTagData(id);
			if (tag != null) {
				if (str.length() > 0)
					str.append(", ");
				str.append(tag.tagName);
			}
		}

		return str.toString();
	}
}
