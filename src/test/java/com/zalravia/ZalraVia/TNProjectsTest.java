/*
 * Exercises groups across several accounts: creation through the three step screens, and search
 * and join requests. It also covers the groups list with its invites, approval from the update log
 * and what members may do afterwards, and the daily reminder alarm. Groups are made quickly with
 * the OAuthCreateGroup action and joined with JoinProject, whose integer result the tests compare.
 * UI checks go through TNProjectsAct rows found by projectId. as switches the acting account, and
 * putNote adds a folder and note to a group and uploads them, so later accounts can see that
 * content or be refused it. Local state is checked with SQL through id and local.
 */
package com.zalravia.ZalraVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Activity.TNCatsAct;
import com.zalravia.ZalraVia.Activity.TNCreateProjectStep1Act;
import com.zalravia.ZalraVia.Activity.TNProjectsAct;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNCat;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.Data.TNNoteBrief;
import com.zalravia.ZalraVia.Data.TNProject;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Groups: made through the OpenAPI stand-in, found, joined and approved on the note server stand-in. */
public class TNProjectsTest extends TNTestBase {

	/**
	 * Reads a single long from the local database; it is used for ids, counts and states alike.
	 */
	private static long id(String aSql, Object... aArgs) {
		return TNDbUtils.getLong(aSql, aArgs);
	}

	/**
	 * Maps a server group id to its local row id, which onItemLongClick, the Note rows and the
	 * Synchronize calls use.
	 */
	private static long local(long aProjectId) {
		return id("SELECT `projectLocalId` FROM `Project` WHERE `projectId` = ?", aProjectId);
	}

	/** A group of aType made by the account logged in; its id. */
	private static long group(String aName, String aType) {
		// Output 0 of the create action is the new group's server id, boxed as Long.
		return (Long) TNAction.runAction(TNActionType.OAuthCreateGroup, aName, "简介", aType).outputs.get(0);
	}

	private static int join(long aProjectId) {
		// The tests expect these results: 4 when the creator joins its own group, 0 for a first
		// join of a trust group, and 3 once already in it. A limited group gives 2 for a request,
		// first or repeated, and group id 1 gives 1.
		return (Integer) TNAction.runAction(TNActionType.JoinProject, aProjectId, "你好").outputs.get(0);
	}

	private void as(String aName) throws Exception {
		newDevice();
		login(aName);
	}

	/** In the group, a folder and a note in it, synced up through TNCatsAct. */
	private static void putNote(long aProjectId, String aFolder, String aTitle) throws Exception {
		TNProjectsAct projects = projects();
		// The group's row opens TNCatsAct for that group, and the folder and note below are added
		// while it is open.
		row(projects, aProjectId).findViewById(R.id.project_item_layout).performClick();
		TNCatsAct cats = (TNCatsAct) follow(projects);
		// Parent 0 makes a top-level folder. Its catLocalId is then looked up by name, so the
		// folder name must be unique in the table.
		TNDbUtils.addCat(aFolder, 0);
		saveNote(id("SELECT `catLocalId` FROM `Category` WHERE `catName` = ?", aFolder), aTitle, "大家看");
		// The refresh uploads the new folder and note to the server.
		cats.onRefresh();
		waitAsync();
	}

	private static TNProjectsAct projects() throws Exception {
		TNProjectsAct p = start(TNProjectsAct.class, new Intent());
		waitAsync();
		return p;
	}

	/** The list position of the group's row, as the list reports it. */
	private static int position(TNProjectsAct aProjects, long aProjectId) {
		ListView l = (ListView) aProjects.findViewById(R.id.project_listview);
		// Walks every adapter position, headers included, and skips rows that are not TNProject,
		// so the index returned is the one onItemLongClick expects.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof TNProject && ((TNProject) l.getAdapter().getItem(i)).projectId == aProjectId)
				return i;
		// A missing group fails the test at once instead of returning a bad position.
		throw new AssertionError("no group " + aProjectId);
	}

	private static View row(TNProjectsAct aProjects, long aProjectId) {
		ListView l = (ListView) aProjects.findViewById(R.id.project_listview);
		HeaderViewListAdapter a = (HeaderViewListAdapter) l.getAdapter();
		// The wrapped adapter does not count headers, so they are subtracted. For example, with
		// one header a group at list position 3 is wrapped row 2.
		return a.getWrappedAdapter().getView(position(aProjects, aProjectId) - a.getHeadersCount(), null, l);
	}

	private static String shown(TNCatsAct aCats) {
		ExpandableListAdapter a = ((ExpandableListView) aCats.findViewById(R.id.folder_listview)).getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		// Child rows are joined in group order, each followed by a comma. A folder adds its name
		// and a note its title, so a list ending with folder X reads "...,X,".
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				Object o = a.getChild(g, c);
				// Any child that is neither a TNCat nor a TNNoteBrief fails the cast.
				sb.append(o instanceof TNCat ? ((TNCat) o).catName : ((TNNoteBrief) o).title).append(",");
			}
		return sb.toString();
	}

	@Test
	public void createThroughTheStepsAndATakenName() throws Exception {
		login();
		Activity step1 = start(TNCreateProjectStep1Act.class, new Intent());
		step1.findViewById(R.id.createproject_limited_layout).performClick();
		Activity step2 = follow(step1);
		String name = "组" + newName();
		((EditText) step2.findViewById(R.id.create_project_name)).setText(name);
		((EditText) step2.findViewById(R.id.create_project_intro)).setText("读书会");
		step2.findViewById(R.id.createproject_step2_next).performClick();
		waitAsync();
		Activity step3 = follow(step2);
		// The group's server id is read from the local row that creation wrote, then turned into
		// the group number shown on step 3.
		long projectId = id("SELECT `projectId` FROM `Project` WHERE `projectName` = ?", name);
		String number = TNUtils.Hash17(projectId);
		assertEquals(step3.getString(R.string.createproject_ok_id, number), ((TextView) step3.findViewById(R.id.createproject_step3_id)).getText().toString());
		// The creator's row must hold status creator with all five privileges set to 1.
		assertEquals("creator 1 1 1 1 1", TNDbUtils.query("SELECT `userStatus` || ' ' || `createPriv` || ' ' || `readPriv` || ' ' || "
				+ "`writePriv` || ' ' || `deletePriv` || ' ' || `managePriv` FROM `Project`").get(0).get(0));
		step3.findViewById(R.id.create_step3_sendSMS).performClick();
		// The SMS invite carries the same group number.
		assertTrue(shadowOf(step3).getNextStartedActivity().getStringExtra("sms_body").contains("群组号" + number));

		// Submitting step 2 again with the same name is refused with the same-name alert.
		step2.findViewById(R.id.createproject_step2_next).performClick();
		waitAsync();
		assertEquals(step2.getString(R.string.alert_createproject_samename, name), alertMessage());
	}

	@Test
	public void findByNumberOrNameAndTheJoinResults() throws Exception {
		String a = login();
		String trust = "信" + newName(), limited = "限" + newName();
		long t = group(trust, "trust"), l = group(limited, "limited");
		assertEquals(4, join(t));

		as(register("secret1"));
		Activity first = null;
		// Each case holds the search text, the expected group name and the name of a string
		// resource. The trust group is found by its number and joins at once. The limited group is
		// found by its name minus the first character and goes under review.
		for (String[] c : new String[][] { { TNUtils.Hash17(t), trust, "alert_JoinProject_Ok" },
				{ limited.substring(1), limited, "alert_JoinProject_UnderReview" } }) {
			TNProjectsAct projects = projects();
			projects.findViewById(R.id.project_join).performClick();
			Activity search = follow(projects);
			((EditText) search.findViewById(R.id.netsearch_text)).setText(c[0]);
			search.findViewById(R.id.netsearch_ok).performClick();
			waitAsync();
			// The first search screen is kept so the test can later check that the second search
			// opened no list from it.
			first = first == null ? search : first;
			Activity found = follow(search);
			ListView list = (ListView) found.findViewById(R.id.projectinfolist_listview);
			String text = texts(list.getAdapter().getView(0, null, list));
			// The result row must show the group's name, creator and number.
			assertTrue(text, text.contains(c[1]) && text.contains("创建人:" + a) && text.contains("群组号:" + TNUtils.Hash17(c[1].equals(trust) ? t : l)));
			list.performItemClick(null, 0, 0);
			Activity get = follow(found);
			get.findViewById(R.id.projectinfo_join).performClick();
			((EditText) get.findViewById(R.id.projectinfo_edit_joinmsg)).setText("请让我加入");
			get.findViewById(R.id.projectinfo_join_send).performClick();
			waitAsync();
			// The expected alert is looked up by the resource name from the case.
			assertEquals(get.getString(get.getResources().getIdentifier(c[2], "string", get.getPackageName())), alertMessage());
		}
		assertNull("the first search, behind, opened a second list", shadowOf(first).getNextStartedActivity());
		// Repeating the joins after the UI: the account is already in the trust group, is still
		// under review in the limited one, and group 1 gives 1.
		assertEquals(3, join(t));
		assertEquals(2, join(l));
		assertEquals(1, join(1L));
		// Joining the trust group made this account an active member in the local row.
		assertEquals("active", TNDbUtils.query("SELECT `userStatus` FROM `Project` WHERE `projectId` = ?", t).get(0).get(0));
	}

	@Test
	public void groupsListWithTheirFoldersAndInvites() throws Exception {
		String a = login();
		String name = "共" + newName();
		long t = group(name, "trust");
		putNote(t, "共享夹", "共享记");
		as(register("secret1"));
		assertEquals(0, join(t));

		TNProjectsAct projects = projects();
		String text = texts(row(projects, t));
		assertTrue(text, text.contains(name) && text.contains("创建者:" + a) && text.contains("群组号:" + TNUtils.Hash17(t)));
		// Long-clicks with the list position and local id, so the invite menu items act on this
		// group.
		projects.onItemLongClick(null, null, position(projects, t), local(t));
		projects.onContextItemSelected(new RoboMenuItem(R.id.projects_menu_inviteforemail));
		Intent mail = shadowOf(projects).getNextStartedActivity();
		assertEquals("mailto:", mail.getDataString());
		// The mail body quotes the group name followed by its number.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(name + "”，群组号" + TNUtils.Hash17(t)));
		projects.onContextItemSelected(new RoboMenuItem(R.id.projects_menu_inviteforsms));
		assertTrue(shadowOf(projects).getNextStartedActivity().getStringExtra("sms_body").contains("群组号" + TNUtils.Hash17(t)));
		projects.findViewById(R.id.project_ad_img).performClick();
		assertEquals("market://details?id=com.zalravia.Team", shadowOf(projects).getNextStartedActivity().getDataString());

		// Pulls the groups' folders and notes, so the shared ones are on this device before the
		// group is opened.
		TNAction.runAction(TNActionType.SynchronizeProjectsAll);
		row(projects, t).findViewById(R.id.project_item_layout).performClick();
		TNCatsAct cats = (TNCatsAct) follow(projects);
		// The shared folder is listed last.
		assertTrue(shown(cats), shown(cats).endsWith(",共享夹,"));
		// The shared note arrived once, with its content, and is tied to the group's local row.
		assertEquals(1, id("SELECT COUNT(*) FROM `Note` WHERE `title` = '共享记' AND `content` = '大家看' AND `projectLocalId` = ?", local(t)));
	}

	@Test
	public void askApproveFromTheUpdateLogAndTheNewMemberSeesTheNote() throws Exception {
		String a = login();
		String name = "限" + newName();
		long l = group(name, "limited");
		String b = register("secret1");
		as(b);
		// Two accounts ask to join the limited group, and each request goes under review.
		assertEquals(2, join(l));
		String c = register("secret1");
		as(c);
		assertEquals(2, join(l));

		as(a);
		TNProjectsAct projects = projects();
		// The creator sees two pending log entries on the group's row.
		assertEquals("2", ((TextView) row(projects, l).findViewById(R.id.project_item_logcount)).getText().toString());
		row(projects, l).findViewById(R.id.project_item_logbtnlayout).performClick();
		Activity logs = follow(projects);
		waitAsync();
		ListView list = (ListView) logs.findViewById(R.id.updatelog_listview);
		// Each step taps a log row, answers with a button and expects the alert formatted with the
		// member and group name. The steps approve b and deny c, then press negative on b's row
		// again, which gives the Other_Approve text for b.
		Object[][] steps = { { 1, DialogInterface.BUTTON_POSITIVE, R.string.alert_Approve_Approve_OK, b },
				{ 0, DialogInterface.BUTTON_NEGATIVE, R.string.alert_Approve_Deny_OK, c },
				{ 1, DialogInterface.BUTTON_NEGATIVE, R.string.alert_Approve_Other_Approve, b } };
		for (Object[] s : steps) {
			list.performItemClick(null, (Integer) s[0], list.getAdapter().getItemId((Integer) s[0]));
			pressAlert((Integer) s[1]);
			waitAsync();
			assertEquals(logs.getString((Integer) s[2], s[3], name), alertMessage());
		}
		// Answering the requests leaves no unread entries.
		assertEquals(0, id("SELECT `unreadCount` FROM `Project`"));
		// The creator adds content that the approved member should now see.
		putNote(l, "组夹", "组记");

		as(b);
		projects = projects();
		assertTrue(texts(row(projects, l)).contains("创建者:" + a));
		row(projects, l).findViewById(R.id.project_item_logbtnlayout).performClick();
		logs = follow(projects);
		waitAsync();
		list = (ListView) logs.findViewById(R.id.updatelog_listview);
		// The newest log entry names the creator's update of the note.
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains(a + " 更新了 组记"));
		long note = id("SELECT `noteLocalId` FROM `Note` WHERE `title` = '组记'");
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// Tapping the entry opens that note by local id.
		assertEquals(note, shadowOf(logs).getNextStartedActivity().getLongExtra("NoteLocalId", 0));
		// Marking all entries read goes through a confirm dialog.
		logs.onOptionsItemSelected(new RoboMenuItem(R.id.updatelog_menu_setall_readed));
		pressAlert(DialogInterface.BUTTON_POSITIVE);
		waitAsync();
		assertEquals(0, id("SELECT `unreadCount` FROM `Project`"));

		reshow(projects);
		row(projects, l).findViewById(R.id.project_item_layout).performClick();
		TNCatsAct cats = (TNCatsAct) follow(projects);
		assertTrue(shown(cats), shown(cats).endsWith(",组夹,"));
		ExpandableListView folders = (ExpandableListView) cats.findViewById(R.id.folder_listview);
		// Turns the packed position for group 0, child 1 into the flat list position the
		// long-click handler expects. Deleting the folder there is then refused, because b lacks
		// the privilege.
		cats.onItemLongClick(folders, null, folders.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		cats.onContextItemSelected(new RoboMenuItem(R.id.folder_menu_delete));
		assertEquals(cats.getString(R.string.alert_Priv_NoPriv), ShadowToast.getTextOfLatestToast());
		TNNote n = TNCache.getNoteData(note);
		n.content = "乙改的";
		TNDbUtils.saveNote(n);
		TNAction.runAction(TNActionType.Synchronize, local(l), local(l));
		// b's edit still syncs and leaves syncState 2 on the note.
		assertEquals(2, id("SELECT `syncState` FROM `Note` WHERE `noteLocalId` = ?", note));
		// b also comments on the note at its current revision.
		TNAction.runAction(TNActionType.SyncAddComment, n.noteId, "组里的评论", note, n.revision, 0L, b, "");

		as(a);
		projects = projects();
		row(projects, l).findViewById(R.id.project_item_logbtnlayout).performClick();
		logs = follow(projects);
		waitAsync();
		list = (ListView) logs.findViewById(R.id.updatelog_listview);
		// The creator's log shows b's comment first.
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains(b + " 评论 组记"));

		as(c);
		TNAction.runAction(TNActionType.SyncProject);
		// c, who was denied, gets no group from the sync.
		assertEquals(0, id("SELECT COUNT(*) FROM `Project`"));
		// Even with the group row forced in locally, syncing it brings no folders for c.
		TNDbUtils.exec("INSERT INTO `Project` (`userLocalId`, `projectId`) VALUES (?, ?)", TNSettings.getInstance().userLocalId, l);
		TNAction.runAction(TNActionType.Synchronize, local(l), local(l));
		assertEquals(0, id("SELECT COUNT(*) FROM `Category` WHERE `projectLocalId` = ?", local(l)));
	}

	@Test
	public void aReminderSetsTheNextOneADayOn() throws Exception {
		login();
		// Sets the reminder one hour in the past; the next one must be set exactly one day on, at
		// time plus 86,400,000 ms.
		long day = 24 * 3600 * 1000L, time = System.currentTimeMillis() - 3600 * 1000L;
		start(TNProjectsAct.class, new Intent().putExtra("Type", "MsgRemaind").putExtra("RemindTime", time));
		waitAsync();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(time + day, alarm.getTriggerAtMs());
		// The alarm's pending intent reopens TNProjectsAct as a reminder and carries the new time.
		Intent i = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(TNProjectsAct.class.getName(), i.getComponent().getClassName());
		assertEquals("MsgRemaind", i.getStringExtra("Type"));
		assertEquals(time + day, i.getLongExtra("RemindTime", 0));
	}
}
