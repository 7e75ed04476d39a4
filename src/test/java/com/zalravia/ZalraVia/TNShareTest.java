/*
 * Tests public sharing end to end: sharing a note from its view with or without a password, and
 * the paged list of others' public notes with thumbnails. It also covers comments and their
 * limits, the author's page, and the list of one's own shared notes with comment counts. newNote
 * makes notes, and share shares them through the real view and dialogs, so each test repeats the
 * clicks a user makes. titles and tap work on any of the note lists by looking only at TNNoteBrief
 * items, which leaves out header and footer rows. Accounts change through newDevice and login, and
 * the tests check what a second account sees of the first one's shares.
 */
package com.zalravia.ZalraVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Activity.TNCommentAct;
import com.zalravia.ZalraVia.Activity.TNNoteViewAct;
import com.zalravia.ZalraVia.Activity.TNPagerAct;
import com.zalravia.ZalraVia.Activity.TNShareNotesAct;
import com.zalravia.ZalraVia.Activity.TNUserPageAct;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNComment;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsAtt;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Public notes, the note view's ways on, comments, user pages, my shared notes. */
public class TNShareTest extends TNTestBase {

	/** A note in the default folder, synced to the note server when aSync. */
	private static TNNote newNote(String aTitle, boolean aSync) {
		// The content is "正文" plus the title, which the note view checks look for.
		saveNote(TNDbUtils.getDefaultCatId(), aTitle, "正文" + aTitle);
		// A note left unsynced has no server copy, and sharing it publicly is refused.
		if (aSync)
			TNAction.runAction(TNActionType.Synchronize, 0L, 0L);
		return note(aTitle);
	}

	private static Intent with(long aNoteLocalId) {
		return new Intent().putExtra("NoteLocalId", aNoteLocalId);
	}

	/** Picks way aWay (0 public, 1 Weibo) in the share dialog that aAct opened. */
	private static void pickShare(Activity aAct, int aWay) {
		// The latest dialog is the share dialog the click opened, and its items are picked by
		// index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(aWay);
		// Idling the main looper runs the item's handler before the caller looks for the next
		// dialog or toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shares the note publicly from its view, as a user does, with aPassword ("" none). */
	private static Activity share(TNNote aNote, String aPassword) throws Exception {
		Activity view = start(TNNoteViewAct.class, with(aNote.noteLocalId));
		view.findViewById(R.id.noteview_share).performClick();
		pickShare(view, 0);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_edittext)).setText(aPassword);
		// Positive confirms the password dialog. The share then runs asynchronously, so its toast
		// is only there after waitAsync.
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		waitAsync();
		return view;
	}

	/** The titles of the notes a list shows, header and footer rows left out. */
	private static Vector<String> titles(ListView aList) {
		Vector<String> titles = new Vector<String>();
		// Rows holding other objects are skipped, so the result is only note titles, in list
		// order.
		for (int i = 0; i < aList.getAdapter().getCount(); i++)
			if (aList.getAdapter().getItem(i) instanceof TNNoteBrief)
				titles.add(((TNNoteBrief) aList.getAdapter().getItem(i)).title);
		return titles;
	}

	/** Taps the row of the note aTitle; returns its brief. */
	private static TNNoteBrief tap(ListView aList, String aTitle) {
		for (int i = 0; i < aList.getAdapter().getCount(); i++) {
			Object o = aList.getAdapter().getItem(i);
			if (o instanceof TNNoteBrief && ((TNNoteBrief) o).title.equals(aTitle)) {
				// getItemIdAtPosition gives the id the list's own click would pass, and idling
				// runs the click handler before returning.
				aList.performItemClick(null, i, aList.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return (TNNoteBrief) o;
			}
		}
		// A missing title fails the test instead of tapping a wrong row.
		throw new AssertionError(aTitle + " not listed");
	}

	private static ListView shareList(Activity aAct) {
		return (ListView) aAct.findViewById(R.id.pulltorefreshlistview_lv);
	}

	private static void comment(TNCommentAct aCom, String aText) throws Exception {
		aCom.findViewById(R.id.comment_edit_btn).performClick();
		((EditText) aCom.findViewById(R.id.comment_edittext)).setText(aText);
		aCom.findViewById(R.id.comment_send).performClick();
		waitAsync();
	}

	@Test
	public void publicNotesComeByPagesWithThumbnailsAndStayOutOfFolders() throws Exception {
		login();
		// Makes 21 notes, one more than the first page of 20.
		for (int i = 0; i < 21; i++)
			newNote("公开" + i, false);
		File png = new File("src/main/res/drawable/logo.png");
		// Attaches the logo file to the newest note with its real size and MD5, flagged as
		// uploaded, so the public list has a thumbnail to fetch.
		TNDbUtils.exec("INSERT INTO `Attachment` (`noteLocalId`, `type`, `size`, `digest`, `path`, `serverUploadFlag`) "
				+ "VALUES (?, 1, ?, ?, ?, 1)", note("公开20").noteLocalId, png.length(), TNUtilsAtt.fileToMd5(png.getPath()), png.getPath());
		// Marks the note's attachments as needing sync, so the next sync sends the file.
		TNDbUtils.exec("UPDATE `Note` SET `attSyncState` = 1 WHERE `title` = '公开20'");
		TNAction.runAction(TNActionType.Synchronize, 0L, 0L);
		for (int i = 0; i < 21; i++)
			TNAction.runAction(TNActionType.ShareNote, note("公开" + i).noteLocalId, "");

		newDevice();
		login();
		TNShareNotesAct act = start(TNShareNotesAct.class, new Intent());
		waitAsync();
		ListView list = shareList(act);
		// The first page holds 20 notes, newest first.
		assertEquals(20, titles(list).size());
		assertEquals("公开20", titles(list).get(0));
		// The last row is the load-more footer. Tapping it with id -1 loads the 21st note, the
		// oldest, at index 20.
		list.performItemClick(null, list.getAdapter().getCount() - 1, -1);
		waitAsync();
		assertEquals(21, titles(list).size());
		assertEquals("公开0", titles(list).get(20));
		act.onRefresh();
		waitAsync();
		// A refresh records its sync time and keeps 21 notes without duplicating any.
		assertTrue(TNSettings.getInstance().originalSyncShareNotesTime > 0);
		assertEquals(21, titles(list).size());

		TNNoteBrief pic = (TNNoteBrief) list.getAdapter().getItem(1);
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("来自："));
		// the list's own row and the one above both load it: wait until a load has written it whole
		for (long end = System.currentTimeMillis() + 10000; (pic.thumbnail == null || new File(pic.thumbnail).length() == 0)
				&& System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(pic.thumbnail).length() > 0);

		long me = TNSettings.getInstance().userLocalId;
		// Public notes of another account stay out of this account's notes and folders: both
		// counts are 0.
		assertEquals(0, TNAction.runAction(TNActionType.GetNoteList, me, 1, "", 0, 0L).outputs.get(0));
		assertEquals(0, TNAction.runAction(TNActionType.GetAllCats, me, 0L, 0).outputs.get(1));

		tap(list, "公开3");
		Activity view = follow(act);
		waitAsync();
		// The tapped note opens showing its body.
		assertTrue(texts(view.findViewById(android.R.id.content)).contains("正文公开3"));
	}

	@Test
	public void theScreenOpensLoggedOutAndAnEmptyListIsRefreshed() throws Exception {
		restartServer();
		// The screen is built, shown and paused with no login, against a restarted server; this
		// only has to complete without failing.
		Robolectric.buildActivity(TNShareNotesAct.class, new Intent()).setup().pause();
		waitAsync();
		String a = login();
		TNShareNotesAct act = start(TNShareNotesAct.class, new Intent());
		waitAsync();
		// A fresh account starts with an empty public list.
		assertEquals(0, titles(shareList(act)).size());
		login();
		TNAction.runAction(TNActionType.ShareNote, newNote("新", true).noteLocalId, "");
		login(a);
		// Another account shared a synced note; back as a, refreshing the screen that is already
		// open shows it.
		act.onRefresh();
		waitAsync();
		assertEquals("[新]", titles(shareList(act)).toString());
	}

	@Test
	public void othersPublicNotesComeFromTheServerBesideMyOwn() throws Exception {
		login();
		TNAction.runAction(TNActionType.ShareNote, newNote("卡", true).noteLocalId, "");
		newDevice();
		login();
		TNAction.runAction(TNActionType.ShareNote, newNote("爱", true).noteLocalId, "");
		TNShareNotesAct act = start(TNShareNotesAct.class, new Intent());
		waitAsync();
		Vector<String> titles = titles(shareList(act));
		// 卡 was shared by the account logged in before newDevice and is listed, while 爱, shared by
		// the account now logged in, is not.
		assertTrue(titles.toString(), titles.contains("卡") && !titles.contains("爱"));
	}

	@Test
	public void noteViewLeadsToShareCommentsAndTheAuthorsPage() throws Exception {
		String a = login();
		long aId = TNSettings.getInstance().userId;
		TNNote n = newNote("甲", false);
		Activity view = start(TNNoteViewAct.class, with(n.noteLocalId));
		// Before sync, the comment and user page buttons are hidden on one's own note.
		assertEquals(View.GONE, view.findViewById(R.id.noteview_comment).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.noteview_userpage).getVisibility());
		view.findViewById(R.id.noteview_share).performClick();
		pickShare(view, 0);
		// Sharing an unsynced note publicly is refused with an alert.
		assertEquals(view.getString(R.string.share_notsynced), alertMessage());

		TNAction.runAction(TNActionType.Synchronize, 0L, 0L);
		view = share(note("甲"), "");
		assertEquals(view.getString(R.string.share_ok), ShadowToast.getTextOfLatestToast());
		view.findViewById(R.id.noteview_share).performClick();
		pickShare(view, 1);
		waitAsync();
		// Weibo sharing without a Sina binding only shows a toast.
		assertEquals(view.getString(R.string.share_weibo_nobinding), ShadowToast.getTextOfLatestToast());
		TNAction.runAction(TNActionType.PartnerLoginSina, "", "signIn", "微博" + a);
		// Binds the Sina sign-in to a with partner type 2, so the next Weibo share has a token.
		TNAction.runAction(TNActionType.NetBinding, a, TNSettings.getInstance().password, 1, 1, "", 2);
		view.findViewById(R.id.noteview_share).performClick();
		pickShare(view, 1);
		waitAsync();
		Intent weibo = shadowOf(view).getNextStartedActivity();
		assertTrue(weibo.getComponent().getClassName().endsWith("TNWeiboSendAct"));
		assertEquals(n.noteLocalId, weibo.getLongExtra("NoteLocalId", 0));
		// With a binding, the Weibo screen receives the note and a non-empty token.
		assertTrue(weibo.getStringExtra("AccessToken").length() > 0);

		newDevice();
		login();
		TNShareNotesAct list = start(TNShareNotesAct.class, new Intent());
		waitAsync();
		tap(shareList(list), "甲");
		view = follow(list);
		waitAsync();
		assertTrue(texts(view.findViewById(android.R.id.content)).contains("正文甲"));
		// On another account's note, edit and share are hidden while comments and the author page
		// are offered.
		assertEquals(View.GONE, view.findViewById(R.id.noteview_edit).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.noteview_share).getVisibility());
		assertEquals("评论(0)", ((Button) view.findViewById(R.id.noteview_comment)).getText().toString());
		view.findViewById(R.id.noteview_comment).performClick();
		assertEquals(note("甲").noteLocalId, shadowOf(view).getNextStartedActivity().getLongExtra("NoteLocalId", 0));
		view.findViewById(R.id.noteview_userpage).performClick();
		Intent page = shadowOf(view).getNextStartedActivity();
		assertTrue(page.getComponent().getClassName().endsWith("TNUserPageAct"));
		// The author page is addressed by the author's user id and name.
		assertEquals(aId, page.getLongExtra("ShareUserId", 0));
		assertEquals(a, page.getStringExtra("ShareUserName"));
	}

	@Test
	public void commentsKeepTheirLengthGoUpComeDownAndAreDeletedByTheNotesOwner() throws Exception {
		String a = login();
		share(newNote("甲", true), "");
		share(newNote("乙", true), "");
		// 乙's server id is kept for the trash update that is sent later as a.
		long gone = note("乙").noteId;
		newDevice();
		String b = login();
		start(TNShareNotesAct.class, new Intent());
		waitAsync();
		TNCommentAct com = start(TNCommentAct.class, with(note("甲").noteLocalId));
		waitAsync();
		// Opening the comments shows the downloading toast.
		assertEquals(com.getString(R.string.comment_download_newest), ShadowToast.getTextOfLatestToast());
		// Trimmed, this is 4 characters and too short; the 5 characters sent below are accepted.
		comment(com, "  四个字啊  ");
		assertEquals(com.getString(R.string.comment_edit_words_short), ShadowToast.getTextOfLatestToast());
		// Builds 501 copies of one character, which is refused as too long.
		comment(com, new String(new char[501]).replace('\0', '长'));
		assertEquals(com.getString(R.string.comment_edit_words_long), ShadowToast.getTextOfLatestToast());
		comment(com, "写得真好呀");
		assertEquals(com.getString(R.string.comment_uploading_ok), ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) com.findViewById(R.id.comment_list);
		assertEquals("写得真好呀", ((TNComment) list.getAdapter().getItem(0)).content);
		list.performItemClick(null, 0, 0);
		// Tapping one's own comment offers no reply.
		assertEquals(com.getString(R.string.alert_Comment_CantReply_isSelf), ShadowToast.getTextOfLatestToast());

		// The author's other client puts 乙 in the recycler: it can no longer be read or commented on.
		login(a);
		TNAction.runAction(TNActionType.SocketSend, TNUtils.makeJSON("CMD", "UPDATE_NOTE", "NOTE_ID", gone, "CAT_ID", 0,
				"TITLE", "乙", "CONTENT", "", "TRASH", 1), 0L);
		login(b);
		start(TNCommentAct.class, with(note("乙").noteLocalId));
		waitAsync();
		// The alert comes from the screen just started for 乙; com only supplies the string.
		assertEquals(com.getString(R.string.alert_comment_UnableRead), alertMessage());

		newDevice();
		login(a);
		// On a fresh device, a syncs first so 甲 and its comments are local.
		TNAction.runAction(TNActionType.Synchronize, 0L, 0L);
		com = start(TNCommentAct.class, with(note("甲").noteLocalId));
		waitAsync();
		list = (ListView) com.findViewById(R.id.comment_list);
		TNComment c = (TNComment) list.getAdapter().getItem(0);
		assertEquals(b, c.nickName);
		list.performItemClick(null, 0, 0);
		Intent mail = shadowOf(com).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// As the note's owner, tapping another user's comment starts a mail to that commenter.
		assertEquals(b + "@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Long-clicks with the comment's local id, then deletes it and confirms.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, c.commentLocalId);
		com.onContextItemSelected(new RoboMenuItem(R.id.comlistitem_menu_delete));
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		waitAsync();
		// The deleted comment stays in the list, with its content replaced by the deleted text.
		assertEquals(com.getString(R.string.comment_deleted), texts(list.getAdapter().getView(0, null, list).findViewById(R.id.com_content)).trim());
	}

	@Test
	public void userPageOpensTheTappedNoteAndAsksTheLockedOnesPassword() throws Exception {
		String a = login();
		long aId = TNSettings.getInstance().userId;
		share(newNote("开", true), "");
		share(newNote("锁", true), "pw1");
		newDevice();
		login();
		share(newNote("别人的", true), "");
		TNUserPageAct page = start(TNUserPageAct.class, new Intent().putExtra("ShareUserId", aId).putExtra("ShareUserName", a));
		waitAsync();
		ListView list = (ListView) page.findViewById(R.id.userpage_pulllistview);
		// Only a's notes appear, newest first; the other account's 别人的 is absent.
		assertEquals("[锁, 开]", titles(list).toString());
		// A note without a password opens directly.
		assertEquals(note("开").noteLocalId, tap(list, "开").noteLocalId);
		assertEquals(note("开").noteLocalId, shadowOf(page).getNextStartedActivity().getLongExtra("NoteLocalId", 0));

		tap(list, "锁");
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_edittext)).setText("pw2");
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		// A wrong password raises the alert and starts nothing.
		assertEquals(page.getString(R.string.dialog_notelist_passwordwrong), alertMessage());
		assertNull(shadowOf(page).getNextStartedActivity());
		tap(list, "锁");
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_edittext)).setText("pw1");
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		// The right password opens the locked note.
		assertEquals(note("锁").noteLocalId, shadowOf(page).getNextStartedActivity().getLongExtra("NoteLocalId", 0));
	}

	@Test
	public void mySharedNotesShowTheCommentsOthersWrote() throws Exception {
		String a = login();
		share(newNote("我的", true), "");
		// This note is synced but not shared, so it must not appear in the shared list.
		newNote("没分享的", true);
		newDevice();
		login();
		start(TNShareNotesAct.class, new Intent());
		waitAsync();
		// Another account comments on a's shared note.
		comment(start(TNCommentAct.class, with(note("我的").noteLocalId)), "来自另一个帐号");

		newDevice();
		login(a);
		// a syncs on a fresh device so the comment count is local.
		TNAction.runAction(TNActionType.Synchronize, 0L, 0L);
		TNPagerAct pager = start(TNPagerAct.class, new Intent());
		waitAsync();
		ListView list = (ListView) pager.findViewById(R.id.pull_listview);
		assertEquals("[我的]", titles(list).toString());
		// Position 1 holds the brief, and titles skips whatever sits at 0.
		TNNoteBrief mine = (TNNoteBrief) list.getAdapter().getItem(1);
		// The other account's comment is counted.
		assertEquals(1, mine.comCount);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, mine.noteLocalId);
		// The View item of the note's context menu opens the note view.
		pager.onContextItemSelected(new RoboMenuItem(R.id.pager_note_menu_view));
		Activity view = follow(pager);
		waitAsync();
		assertEquals("评论(1)", ((Button) view.findViewById(R.id.noteview_comment)).getText().toString());
		view.findViewById(R.id.noteview_comment).performClick();
		TNCommentAct com = (TNCommentAct) follow(view);
		waitAsync();
		ListView comments = (ListView) com.findViewById(R.id.comment_list);
		assertEquals("来自另一个帐号", ((TNComment) comments.getAdapter().getItem(0)).content);
		pager.onContextItemSelected(new RoboMenuItem(R.id.pager_note_menu_share));
		// The share item offers two ways, matching pickShare's public (0) and Weibo (1).
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}
}
