package com.zalravia.ZalraVia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: starts the stand-ins and one screen of the app under
 * Robolectric, does what a user does there, and prints what the screen shows. Properties:
 * screen (default TNMainAct); extras "Name=long:5,Type=str:login,Flag=int:1"; register
 * "name:password" (an account made through NetRegister first); steps
 * "login_username=alice;login_password=pw;click=login_ok" (type into views and click them,
 * by id, following any screen that opens and coming back from one that closes), also
 * row=LIST_ID:POSITION and longrow=... (tap or long-press a list row), menu=ITEM_ID and
 * option=ITEM_ID (pick a context or options menu item), dialog=ok or dialog=cancel, item=N
 * (pick row N of the alert's list), back (the back key).
 */
public class TNStart extends TNTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		String register = System.getProperty("register", "");
		if (register.contains(":"))
			register(register.split(":", 2)[0], register.split(":", 2)[1]);
		Intent intent = new Intent();
		for (String e : System.getProperty("extras", "").split(",")) {
			if (!e.contains("="))
				continue;
			String key = e.substring(0, e.indexOf('=')), v = e.substring(e.indexOf('=') + 1);
			if (v.startsWith("long:"))
				intent.putExtra(key, Long.parseLong(v.substring(5)));
			else if (v.startsWith("int:"))
				intent.putExtra(key, Integer.parseInt(v.substring(4)));
			else
				intent.putExtra(key, v.startsWith("str:") ? v.substring(4) : v);
		}
		String screen = System.getProperty("screen", "TNMainAct");
		Activity act = start((Class<Activity>) Class.forName("com.zalravia.ZalraVia.Activity." + screen), intent);
		act = settle(act);
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.contains("=") && !step.equals("back"))
				continue;
			String name = step.split("=")[0], v = step.substring(step.indexOf('=') + 1);
			String[] at = v.split(":");
			if (name.equals("back"))
				act.onBackPressed();
			else if (name.equals("click"))
				act.findViewById(id(v)).performClick();
			else if (name.equals("row") || name.equals("longrow")) {
				AbsListView l = (AbsListView) act.findViewById(id(at[0]));
				int pos = Integer.parseInt(at[1]);
				if (name.equals("row"))
					l.performItemClick(null, pos, l.getItemIdAtPosition(pos));
				else
					l.getOnItemLongClickListener().onItemLongClick(l, null, pos, l.getItemIdAtPosition(pos));
			} else if (name.equals("menu"))
				act.onContextItemSelected(new RoboMenuItem(id(v)));
			else if (name.equals("option"))
				act.onOptionsItemSelected(new RoboMenuItem(id(v)));
			else if (name.equals("item"))
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(v));
			else if (name.equals("dialog"))
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(v.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			else
				((TextView) act.findViewById(id(name))).setText(v);
			act = settle(act);
		}
		System.out.println("=== " + act.getClass().getSimpleName());
		System.out.print(texts(act.getWindow().getDecorView()));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("=== dialog");
			if (d instanceof AlertDialog)
				System.out.println(shadowOf((AlertDialog) d).getMessage());
			System.out.print(texts(d.getWindow().getDecorView()));
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("=== toast\n" + ShadowToast.getTextOfLatestToast());
	}

	private static int id(String aName) {
		return org.robolectric.RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(aName, "id", "com.zalravia.ZalraVia");
	}

	private final java.util.ArrayDeque<Activity> below = new java.util.ArrayDeque<Activity>();

	/**
	 * Waits for the screen's work; goes on to the screen it opened, if any, or back to the one
	 * below when it closed.
	 */
	private Activity settle(Activity aAct) throws Exception {
		waitAsync();
		while (true) {
			if (shadowOf(aAct).peekNextStartedActivity() != null) {
				below.push(aAct);
				aAct = follow(aAct);
			} else if (aAct.isFinishing() && !below.isEmpty()) {
				aAct = below.pop();
				if (aAct.isFinishing())
					continue;
				reshow(aAct);
			} else {
				break;
			}
			waitAsync();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return aAct;
	}
}
