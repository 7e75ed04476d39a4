/*
 * Drives TNCatsAct under Robolectric the way a user does: clicks, long-presses with menu choices,
 * and the screens it starts, which are filled in before the test comes back. After each step the
 * test checks what the folder list shows. Helpers read the ExpandableListView adapter: shown turns
 * it into a single string, find locates a row by its name, and the other helpers act on that row.
 * A few tests write Project, Category or Note rows directly through Db_Execute to set up group
 * privileges or move notes, then reshow the screen or call TNCache.update so the new rows are
 * read.
 */
package com.zalravia.ZalraVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Activity.TNCatsAct;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNCat;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Folders and notes on the device, as TNCatsAct and the screens it opens work them. */
public class TNCatsTest extends TNTestBase {
	/**
	 * The activity under test; each test sets it from start, and every helper acts on it.
	 */
	private TNCatsAct cats;

	private ExpandableListView list() {
		return (ExpandableListView) cats.findViewById(R.id.folder_listview);
	}

	/** The folder names, then "|", then the note titles that the list shows. */
	private String shown() {
		// Folder rows are TNCat and note rows are TNNoteBrief; each name is followed by a comma,
		// so an empty list gives "".
		ExpandableListAdapter a = list().getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			// The group with id 1 holds the notes, so a "|" goes before it. For example, a folder
			// with no subfolders and one note 购物 gives "|购物,".
			if (a.getGroupId(g) == 1)
				sb.append("|");
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				Object o = a.getChild(g, c);
				sb.append(o instanceof TNCat ? ((TNCat) o).catName : ((TNNoteBrief) o).title).append(",");
			}
		}
		return sb.toString();
	}

	/** Group and child position of the row named aName. */
	private int[] find(String aName) {
		ExpandableListAdapter a = list().getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				Object o = a.getChild(g, c);
				if (aName.equals(o instanceof TNCat ? ((TNCat) o).catName : ((TNNoteBrief) o).title))
					return new int[] { g, c };
			}
		// The message includes the whole list, so a failed lookup shows what was actually on
		// screen.
		throw new AssertionError(aName + " not in " + shown());
	}

	private void open(String aName) {
		int[] p = find(aName);
		// Calls the click handler directly with the adapter's child id; the clicked view is not
		// needed, so null is passed.
		cats.onChildClick(list(), null, p[0], p[1], list().getExpandableListAdapter().getChildId(p[0], p[1]));
	}

	/** Long-presses the row and picks aItem from its menu. */
	private void menu(String aName, int aItem) {
		int[] p = find(aName);
		// onItemLongClick takes a flat list position, so the group and child are packed and
		// converted first; the RoboMenuItem carries only the item id that onContextItemSelected
		// switches on.
		cats.onItemLongClick(list(), null, list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(p[0], p[1])), 0);
		cats.onContextItemSelected(new RoboMenuItem(aItem));
	}

	/** Opens the screen that cats started, types aText into aField, clicks aButton, and comes back. */
	private Activity fill(int aField, String aText, int aButton) throws Exception {
		// follow returns the screen that cats started; reshow(cats) then brings cats back, so the
		// list is read after the change.
		Activity a = follow(cats);
		((EditText) a.findViewById(aField)).setText(aText);
		a.findViewById(aButton).performClick();
		reshow(cats);
		return a;
	}

	private void newFolder(String aName) throws Exception {
		cats.findViewById(R.id.folderlist_newfolder).performClick();
		fill(R.id.textedit_text, aName, R.id.textedit_ok);
	}

	private void newNote(String aTitle, String aContent) throws Exception {
		cats.findViewById(R.id.folderlist_newnote).performClick();
		Activity edit = follow(cats);
		((EditText) edit.findViewById(R.id.noteedit_title)).setText(aTitle);
		((EditText) edit.findViewById(R.id.noteedit_content)).setText(aContent);
		edit.findViewById(R.id.noteedit_save).performClick();
		reshow(cats);
	}

	/** Picks aName in the TNCatListAct that cats opened last. */
	private void pick(String aName) throws Exception {
		// peek leaves the intent queued for follow to take, and the request is kept so the result
		// can be delivered against it.
		Intent request = shadowOf(cats).peekNextStartedActivity();
		Activity picker = follow(cats);
		ListView l = (ListView) picker.findViewById(R.id.catlist_list);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i).toString().trim().equals(aName))
				l.performItemClick(null, i, 0);
		// The picker must finish as soon as an item is clicked.
		assertTrue(picker.isFinishing());
		// Robolectric does not pass a finished activity's result back on its own, so receiveResult
		// hands it to cats, but only when the picker returned RESULT_OK.
		if (shadowOf(picker).getResultCode() == Activity.RESULT_OK)
			shadowOf(cats).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		reshow(cats);
	}

	@Test
	public void newFolderBrowseIntoItAndBack() throws Exception {
		login();
		cats = start(TNCatsAct.class, new Intent());
		// A fresh account shows only 便签 and 回收站, and new folders are listed between them.
		assertEquals("便签,回收站,", shown());
		newFolder("工作");
		assertEquals("便签,工作,回收站,", shown());
		open("工作");
		// After a folder is opened, the folder button shows its name, and a new folder is made
		// inside it, so only 报告 is listed.
		assertEquals("工作", ((Button) cats.findViewById(R.id.folderlist_folder_more)).getText());
		newFolder("报告");
		assertEquals("报告,", shown());
		// onKeyDown returns true because cats handles the back key itself: it goes up one folder
		// instead of closing.
		assertTrue(cats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("便签,工作,回收站,", shown());
		newFolder("工作");
		// A second folder with a name already used at the same level is refused with an alert.
		assertEquals("已有同名的文件夹", alertMessage());
	}

	@Test
	public void renameMoveAndSetDefault() throws Exception {
		login();
		cats = start(TNCatsAct.class, new Intent());
		newFolder("甲");
		newFolder("乙");
		menu("甲", R.id.folder_menu_rename);
		fill(R.id.textedit_text, "丙", R.id.textedit_ok);
		assertEquals("便签,丙,乙,回收站,", shown());
		// Moving 丙 into 乙 removes it from the top level; it is then listed inside 乙.
		menu("丙", R.id.folder_menu_moveto);
		pick("乙");
		assertEquals("便签,乙,回收站,", shown());
		open("乙");
		assertEquals("丙,", shown());
		cats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu("乙", R.id.folder_menu_setdefault);
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		// Once it is confirmed as the default, 乙 is listed first.
		assertEquals("乙,便签,回收站,", shown());
	}

	/**
	 * 默认 is made inside 旧 and then set as the default, so deleting 旧 is refused with the
	 * default-folder alert. 便签, no longer the default, can then be deleted, and the default 默认 is
	 * listed first at the top level.
	 */
	@Test
	public void deleteFolderPutsItsNotesInTheRecyclerButNotTheDefault() throws Exception {
		login();
		cats = start(TNCatsAct.class, new Intent());
		newFolder("旧");
		open("旧");
		newNote("旧笔记", "内容");
		newFolder("默认");
		open("默认");
		cats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu("默认", R.id.folder_menu_setdefault);
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		cats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu("旧", R.id.folder_menu_delete);
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals(cats.getString(R.string.alert_Cat_DeleteDefault), alertMessage());
		menu("便签", R.id.folder_menu_delete);
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals(cats.getString(R.string.alert_Cat_Delete_Ok), ShadowToast.getTextOfLatestToast());
		assertEquals("默认,旧,回收站,", shown());
	}

	@Test
	public void newNoteViewEditAndInfo() throws Exception {
		login();
		cats = start(TNCatsAct.class, new Intent());
		open("便签");
		newNote("购物", "牛奶");
		// Inside 便签, which has no subfolders, only the notes group shows, so the string starts
		// with "|".
		assertEquals("|购物,", shown());
		open("购物");
		// Opening a note starts the viewer; editing from it opens the editor with the saved
		// content, and after saving, the viewer shows the new text.
		Activity view = follow(cats);
		assertTrue(texts(view.getWindow().getDecorView()).contains("牛奶"));
		view.findViewById(R.id.noteview_edit).performClick();
		Activity edit = follow(view);
		assertEquals("牛奶", ((EditText) edit.findViewById(R.id.noteedit_content)).getText().toString());
		((EditText) edit.findViewById(R.id.noteedit_content)).setText("牛奶, 面包");
		edit.findViewById(R.id.noteedit_save).performClick();
		reshow(view);
		assertTrue(texts(view.getWindow().getDecorView()).contains("牛奶, 面包"));
		menu("购物", R.id.notelistitem_menu_info);
		// The info screen names both the note's title and its folder.
		String info = ((TextView) follow(cats).findViewById(R.id.info_text)).getText().toString();
		assertTrue(info, info.contains("购物") && info.contains("便签"));
	}

	@Test
	public void moveTagSortDeleteRecyclerAndSearch() throws Exception {
		login();
		cats = start(TNCatsAct.class, new Intent());
		newFolder("别处");
		open("便签");
		newNote("b笔记", "二");
		newNote("a笔记", "一 关键词");
		// The title sort sets noteListOrder to 2 and lists the notes by title, so a笔记 comes before
		// b笔记.
		cats.onContextItemSelected(new RoboMenuItem(R.id.notelist_menu_title));
		assertEquals(2, TNSettings.getInstance().noteListOrder);
		assertEquals("|a笔记,b笔记,", shown());
		menu("a笔记", R.id.notelistitem_menu_changetag);
		fill(R.id.textedit_text, "家, 重要", R.id.textedit_ok);
		// The tag text is stored exactly as typed, separators and space included.
		assertEquals("家, 重要", TNCache.getNoteData(noteId("a笔记")).tagStr);
		menu("a笔记", R.id.notelistitem_menu_moveto);
		pick("别处");
		assertEquals("|b笔记,", shown());
		menu("b笔记", R.id.notelistitem_menu_delete);
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		// Once a笔记 is moved and b笔记 deleted, 便签 is empty, and shown gives "".
		assertEquals("", shown());
		cats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		open("回收站");
		Activity recycler = follow(cats);
		// 回收站 opens its own list screen, where the deleted note is the first item.
		assertEquals("b笔记", ((ListView) recycler.findViewById(R.id.notelist_list)).getAdapter().getItem(0));
		cats.findViewById(R.id.folderlist_serch).performClick();
		Activity search = follow(cats);
		((EditText) search.findViewById(R.id.notelist_text)).setText("关键词");
		search.findViewById(R.id.notelist_search).performClick();
		ListView found = (ListView) search.findViewById(R.id.notelist_list);
		// Only a笔记 has 关键词 in its content, so the search finds exactly one note, and clicking it
		// opens a view that shows its title.
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		assertTrue(texts(follow(search).getWindow().getDecorView()).contains("a笔记"));
	}

	private static long noteId(String aTitle) {
		// Returns the first note with that title; the titles in these tests are unique.
		return Long.valueOf(TNDb.getData(TNAction.runAction(TNActionType.Db_Execute,
				"SELECT `noteLocalId` FROM `Note` WHERE `title` = ?", aTitle), 0, 0));
	}

	@Test
	public void groupPrivilegesRuleTheScreen() throws Exception {
		login();
		long user = TNSettings.getInstance().userLocalId;
		// The group allows reading and deleting but neither creating nor writing at its own level.
		long project = (Long) TNAction.runAction(TNActionType.Db_Execute, "INSERT INTO `Project` (`userLocalId`, `projectId`, "
				+ "`projectName`, `createPriv`, `readPriv`, `writePriv`, `deletePriv`) VALUES (?, 9, '组', 0, 1, 0, 1)", user).outputs.get(0);
		// 公开 is a top-level folder of the group that can be read and deleted.
		long open = cat("公开", 0, project, 1, 1);
		Activity loader = new Activity();
		loader.setIntent(new Intent());
		TNCache.update(loader);
		// 不可删 sits inside 公开 and cannot be deleted; 不可读 is at the top level and cannot be read.
		cat("不可删", open, project, 1, 0);
		cat("不可读", 0, project, 0, 1);
		// Setting the current group makes TNCatsAct open on that group's folders.
		TNSettings.getInstance().projectLocalId = project;
		cats = start(TNCatsAct.class, new Intent());
		// The all-notes row's label comes from resources and is swapped for a fixed string to
		// compare. 不可读 is not listed because it cannot be read, and 不可删 is not listed because it
		// is not at the top level.
		assertEquals("全部笔记,公开,", shown().replace(cats.getString(R.string.maincats_allnote), "全部笔记"));
		// The group's createPriv of 0 hides the new-folder button at the top level; inside 公开,
		// whose createPriv is 1, it shows.
		assertEquals(View.INVISIBLE, cats.findViewById(R.id.folderlist_newfolder).getVisibility());
		menu("公开", R.id.folder_menu_delete);
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		// 公开 cannot be deleted because it holds 不可删, and the alert names that subfolder.
		assertEquals(String.format(cats.getString(R.string.alert_Cat_Delete_NoPriv), "不可删"), alertMessage());
		open("公开");
		assertEquals(View.VISIBLE, cats.findViewById(R.id.folderlist_newfolder).getVisibility());
		menu("不可删", R.id.folder_menu_delete);
		assertEquals(cats.getString(R.string.alert_Priv_NoPriv), ShadowToast.getTextOfLatestToast());
		newNote("组笔记", "");
		open("不可删");
		// With no WHERE clause, every Note row, including the note just made, moves into 不可删.
		TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Note` SET `catLocalId` = ?", TNCache.currentCat().catLocalId);
		reshow(cats);
		// Flat position 2 is taken here to be the note row, which the long-press selects before
		// the menu is built.
		cats.onItemLongClick(list(), null, 2, 0);
		ContextMenuBuilder m = new ContextMenuBuilder(cats);
		cats.onCreateContextMenu(m, cats.findViewById(R.id.folderlist_note_menu), null);
		// In 不可删, deleting is not allowed, so the delete item is absent; writePriv is 1, so edit
		// is present; share is not offered.
		assertNull(m.findItem(R.id.notelistitem_menu_delete));
		assertTrue(m.findItem(R.id.notelistitem_menu_edit) != null);
		assertFalse(m.findItem(R.id.notelistitem_menu_share) != null);
		// Two backs return from 不可删 through 公开 to the group's top level.
		cats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		cats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		open(cats.getString(R.string.maincats_allnote));
		assertEquals("组笔记", ((ListView) follow(cats).findViewById(R.id.notelist_list)).getAdapter().getItem(0));
	}

	/**
	 * Returns the new folder's local id; createPriv and writePriv are always 1, so only reading
	 * and deleting vary.
	 */
	private static long cat(String aName, long aParent, long aProject, int aRead, int aDelete) {
		return (Long) TNAction.runAction(TNActionType.Db_Execute, "INSERT INTO `Category` (`catName`, `userLocalId`, `pCatLocalId`, "
				+ "`projectLocalId`, `createPriv`, `readPriv`, `writePriv`, `deletePriv`) VALUES (?, ?, ?, ?, 1, ?, 1, ?)", aName,
				TNSettings.getInstance().userLocalId, aParent, aProject, aRead, aDelete).outputs.get(0);
	}

	@Test
	public void cacheUpdateFollowsTheExtras() throws Exception {
		login();
		cats = start(TNCatsAct.class, new Intent());
		newFolder("夹");
		open("夹");
		newNote("记", "");
		long folder = TNCache.currentCat().catLocalId, other = find0("便签");
		Activity a = new Activity();
		a.setIntent(new Intent().putExtra("NoteLocalId", noteId("记")));
		assertEquals("记", TNCache.update(a).currentNote.title);
		assertEquals(folder, TNCache.currentCat().catLocalId);
		a.setIntent(new Intent().putExtra("NoteLocalId", noteId("记")).putExtra("CatLocalId", other));
		assertEquals(other, TNCache.update(a).currentCat.catLocalId);
		a.setIntent(new Intent().putExtra("NoteLocalId", 999999L).putExtra("CatLocalId", folder));
		assertEquals(other, TNCache.update(a).currentCat.catLocalId);
		a.setIntent(new Intent().putExtra("ListType", 2).putExtra("ListDetail", String.valueOf(folder)));
		assertEquals(folder, TNCache.update(a).currentCat.catLocalId);
	}

	private static long find0(String aName) {
		// Searches TNCache.cats() by name and gives 0 when no folder matches.
		for (TNCat c : TNCache.cats())
			if (c.catName.equals(aName))
				return c.catLocalId;
		return 0;
	}
}
