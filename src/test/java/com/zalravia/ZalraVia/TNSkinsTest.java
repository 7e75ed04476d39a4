package com.zalravia.ZalraVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Activity.TNSkinsAct;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtilsAtt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TNSkinsTest extends TNTestBase {
	/**
	 * Clicks the row's view with position and id both equal to aRow, then waits for the async
	 * download or switch to end before the caller asserts.
	 */
	private static void tap(TNSkinsAct aSkins, int aRow) throws Exception {
		ListView list = (ListView) aSkins.findViewById(R.id.skinlist_skins_listview);
		list.performItemClick(list.getChildAt(aRow), aRow, aRow);
		waitAsync();
	}

	/** The colour of a new skins screen's toolbar. */
	private static int toolbarColour() {
		TNSkinsAct skins = start(TNSkinsAct.class, new Intent());
		// Each call starts a new screen, so the colour comes from the skin in force at that
		// moment; the mask drops the alpha byte and keeps only RGB.
		return ((BitmapDrawable) skins.findViewById(R.id.skins_toolbar).getBackground()).getBitmap().getPixel(0, 0) & 0xffffff;
	}

	@Test
	public void downloadShowsProgressThenChangingSkinChangesTheScreens() throws Exception {
		Progress progress = new Progress();
		// Registered by method name before the screen starts, so no progress report is missed.
		TNAction.regResponder(TNActionType.DownloadSkin, progress, "respond");
		TNSkinsAct skins = start(TNSkinsAct.class, new Intent());
		// The bar is taken from row 1's item before the tap, so its max can be compared with the
		// reported progress.
		ProgressBar bar = (ProgressBar) ((ListView) skins.findViewById(R.id.skinlist_skins_listview)).getChildAt(1)
				.findViewById(R.id.skinslistitem_skindownload);
		tap(skins, 1);
		assertEquals("安装完成,请点击更换", ShadowToast.getTextOfLatestToast());
		// Requires more than 10 reports: the first is an Integer, the next to last equals the
		// bar's max, and the last is null.
		assertTrue(progress.infos.toString(), progress.infos.size() > 10 && progress.infos.get(0) instanceof Integer
				&& progress.infos.get(progress.infos.size() - 2).equals(bar.getMax()) && progress.infos.lastElement() == null);
		assertTrue(new File(TNUtilsAtt.getSkinsPath() + "android0006/toolbg.png").isFile());

		// Recorded before switching, so the final tap on row 0 can be checked against it.
		int own = toolbarColour();
		tap(skins, 1);
		assertEquals("皮肤已更换", ShadowToast.getTextOfLatestToast());
		assertEquals("android0006", TNSettings.getInstance().skinName);
		assertEquals(0xc800c8, toolbarColour());
		tap(skins, 0);
		assertEquals(own, toolbarColour());
		assertEquals(0xd6e2f0, own);
	}

	public static class Progress {
		Vector<Object> infos = new Vector<Object>();

		public void respond(TNAction aAction) {
			infos.add(aAction.progressInfo);
		}
	}

	@Test
	public void failedDownloadIsReportedAndCanBeTriedAgain() throws Exception {
		File hosts = File.createTempFile("hosts", "");
		Files.write(hosts.toPath(), Files.readAllLines(Paths.get("stubs/hosts")).stream()
				.filter(l -> !l.contains("skin.")).collect(Collectors.toList()));
		restartServer("--hosts", hosts.getPath());
		try {
			TNSkinsAct skins = start(TNSkinsAct.class, new Intent());
			tap(skins, 1);
			assertEquals("无法连接服务器，请稍后再试", ShadowToast.getTextOfLatestToast());
			// A failed download must leave no skin folder behind.
			assertTrue(!new File(TNUtilsAtt.getSkinsPath() + "android0006").exists());
			tap(skins, 1); // a second try, not "downloading"
			assertEquals("无法连接服务器，请稍后再试", ShadowToast.getTextOfLatestToast());
			// Exactly two toasts, so the second tap showed the same failure and no other message.
			assertEquals(2, ShadowToast.shownToastCount());
		} finally {
			// Restarts with the default options so that later tests see the normal hosts.
			restartServer();
		}
	}
}
