/*
 * Tests sync between two devices of one account. Each test logs in and builds local data through
 * TNDbUtils, then pushes it with a pull to refresh or a Synchronize action. newDevice then wipes
 * the database and settings and sets the app up anew, login(name) signs the same account back in,
 * and another sync brings the data down for the asserts. The cases cover folders, nested folders,
 * a rename, a delete into the trash, attachments with a digest check, and a batch of 25 notes.
 * Data must be synced before newDevice, which deletes the local database.
 */
package com.zalravia.ZalraVia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Activity.TNCatsAct;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsAtt;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Sync with the note server stand-in, between two devices of one account. */
public class TNSyncTest extends TNTestBase {

	/** Pulls TNCatsAct's list to refresh, as a user does, and waits for the sync. */
	private static TNCatsAct pullToRefresh() throws Exception {
		TNCatsAct cats = start(TNCatsAct.class, new Intent());
		// Calls the list's refresh handler directly, which starts the sync; waitAsync blocks until
		// it has ended.
		cats.onRefresh();
		waitAsync();
		return cats;
	}

	private static long id(String aSql, Object... aArgs) {
		// Returns a single number from the query, used here for both local ids and counts.
		return TNDbUtils.getLong(aSql, aArgs);
	}

	private static TNNote newNote(String aFolder, String aTitle, String aContent) {
		// Finds the folder by name, because local ids differ between devices.
		return saveNote(id("SELECT `catLocalId` FROM `Category` WHERE `catName` = ?", aFolder), aTitle, aContent);
	}

	@Test
	public void folderAndNoteGoUpAndComeDownRenamedAndDeleted() throws Exception {
		String name = login();
		TNDbUtils.addCat("同步夹", 0);
		newNote("同步夹", "甲", "内容甲");
		newNote("同步夹", "乙", "内容乙");
		pullToRefresh();
		newDevice();
		login(name);
		pullToRefresh();
		assertEquals("内容甲", note("甲").content);
		// The note must land in the folder of the same name on the new device, compared through a
		// name lookup because local ids are per device.
		assertEquals(note("甲").catLocalId, id("SELECT `catLocalId` FROM `Category` WHERE `catName` = '同步夹'"));

		newDevice();
		login(name);
		TNCatsAct cats = pullToRefresh();
		TNDbUtils.renameCat(note("甲").catLocalId, "改名夹");
		TNDbUtils.deleteNote(note("乙").noteLocalId);
		// The rename and delete are only local until this sync-all menu item pushes them.
		cats.onOptionsItemSelected(new RoboMenuItem(R.id.maincats_menu_syncall));
		waitAsync();
		newDevice();
		login(name);
		pullToRefresh();
		assertEquals(1, id("SELECT COUNT(*) FROM `Category` WHERE `catName` = '改名夹' AND `trash` = 0"));
		// One item in the recycle count: note 乙, deleted on the other device.
		assertEquals(1, TNCache.getInstance().recycleCounts);
		assertEquals(1, id("SELECT `trash` FROM `Note` WHERE `title` = '乙'"));
	}

	@Test
	public void newFolderInsideANewFolderStaysInside() throws Exception {
		String name = login();
		TNDbUtils.addCat("生活", 0);
		// Refreshes the cache from a started folder screen before the child folder is added under
		// 生活's local id.
		TNCache.update(start(TNCatsAct.class, new Intent()));
		TNDbUtils.addCat("旅行", id("SELECT `catLocalId` FROM `Category` WHERE `catName` = '生活'"));
		// A count of 1 means 旅行's parent id is 生活's local id; it is checked on both devices.
		String inside = "SELECT COUNT(*) FROM `Category` c, `Category` p WHERE c.`catName` = '旅行' AND p.`catName` = '生活' "
				+ "AND c.`pCatLocalId` = p.`catLocalId`";
		pullToRefresh();
		assertEquals(1, id(inside));
		newDevice();
		login(name);
		pullToRefresh();
		assertEquals(1, id(inside));
	}

	/** An attachment of aSize bytes put in the local database, as no screen here attaches files. */
	private static byte[] attach(TNNote aNote, int aSize, String aDigest) throws Exception {
		byte[] data = new byte[aSize];
		// Seeding with the size makes the bytes the same on every run.
		new Random(aSize).nextBytes(data);
		File f = new File(TNUtils.getAppContext().getFilesDir(), "pic" + aSize + ".jpg");
		new FileOutputStream(f).write(data);
		// Inserts a row with type 1 and serverUploadFlag and syncState set to 1, using the file's
		// real MD5 unless aDigest is given; the note's attSyncState is then set to 1 as well.
		TNDbUtils.exec("INSERT INTO `Attachment` (`noteLocalId`, `type`, `size`, `digest`, `path`, `serverUploadFlag`, `syncState`) "
				+ "VALUES (?, 1, ?, ?, ?, 1, 1)", aNote.noteLocalId, aSize, aDigest == null ? TNUtilsAtt.fileToMd5(f.getPath()) : aDigest, f.getPath());
		TNDbUtils.exec("UPDATE `Note` SET `attSyncState` = 1 WHERE `noteLocalId` = ?", aNote.noteLocalId);
		return data;
	}

	@Test
	public void attachmentGoesUpAndComesDownAndABadDigestIsDropped() throws Exception {
		String name = login();
		long cat = TNCache.update(start(TNCatsAct.class, new Intent())).user.defaultCatLocalId;
		String folder = TNCache.getCatData(cat).catName;
		byte[] data = attach(newNote(folder, "图", ""), 150000, null);
		// An MD5 of another string, so this digest does not match the file's bytes.
		attach(newNote(folder, "坏图", ""), 1000, TNUtils.toMd5("other"));
		TNAction.runAction(TNActionType.SynchronizeAll, 0L, 0L);
		// After SynchronizeAll, no attachment row may still carry serverUploadFlag 1.
		assertEquals(0, id("SELECT COUNT(*) FROM `Attachment` WHERE `serverUploadFlag` = 1"));
		newDevice();
		login(name);
		pullToRefresh();
		String path = TNDb_path(note("图").noteLocalId);
		// The 150000 bytes downloaded on the new device must equal the ones generated on the
		// first.
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
		assertEquals(1, id("SELECT `uploadFlag` FROM `Attachment` WHERE `noteLocalId` = ?", note("坏图").noteLocalId));
		// The bad attachment's row comes down with uploadFlag 1 and an empty path, so no file is
		// kept for it.
		assertEquals("", TNDb_path(note("坏图").noteLocalId));
	}

	private static String TNDb_path(long aNoteLocalId) {
		// Reads the first column of the first row; it throws if the note has no attachment.
		return TNDbUtils.query("SELECT `path` FROM `Attachment` WHERE `noteLocalId` = ?", aNoteLocalId).get(0).get(0).toString();
	}

	@Test
	public void moreRoundsFetchWhatOneReplyLeaves() throws Exception {
		String name = login();
		TNDbUtils.addCat("多", 0);
		for (int i = 0; i < 25; i++)
			newNote("多", "n" + i, "c" + i);
		TNAction.runAction(TNActionType.Synchronize, 0L, 0L);
		newDevice();
		login(name);
		TNAction.runAction(TNActionType.Synchronize, 0L, 0L);
		// A non-empty contentDigest marks a note whose content arrived; all 25 must have it.
		assertEquals(25, id("SELECT COUNT(*) FROM `Note` WHERE `contentDigest` != ''"));
		// Notes that come down are owned by the logged-in user's local id.
		assertEquals(TNSettings.getInstance().userLocalId, id("SELECT `userLocalId` FROM `Note` WHERE `title` = 'n24'"));
		assertTrue(note("n24").content.equals("c24"));

		newDevice();
		login(name);
		TNAction.runAction(TNActionType.SynchronizeAll, 0L, 0L);
		assertEquals(25, id("SELECT COUNT(*) FROM `Note` WHERE `contentDigest` != ''"));
		TNDbUtils.exec("DELETE FROM `Note`");
		// With every local note deleted, SynchronizeCatAll on folder 多 alone must fetch all 25
		// again.
		TNAction.runAction(TNActionType.SynchronizeCatAll, id("SELECT `catLocalId` FROM `Category` WHERE `catName` = '多'"), 0L);
		assertEquals(25, id("SELECT COUNT(*) FROM `Note` WHERE `contentDigest` != ''"));
	}
}
