/*
 * Drives the login screens under Robolectric. typeLogin fills in the name and password, clicks OK
 * and waits for the asynchronous login. The tests follow each activity that a screen starts,
 * checking which screen comes next, what the home screen shows, the alert text for each bad input,
 * and the value of TNSettings.loginStatus afterwards.
 */
package com.zalravia.ZalraVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalravia.ZalraVia.Activity.TNLoginAct;
import com.zalravia.ZalraVia.Activity.TNMainAct;
import com.zalravia.ZalraVia.Activity.TNPartnerLoginAct;
import com.zalravia.ZalraVia.Activity.TNProjectsAct;
import com.zalravia.ZalraVia.General.TNSettings;

import org.junit.Test;

public class TNLoginTest extends TNTestBase {

	private static TNLoginAct typeLogin(TNLoginAct aLogin, String aName, String aPassword) throws Exception {
		((EditText) aLogin.findViewById(R.id.login_username)).setText(aName);
		((EditText) aLogin.findViewById(R.id.login_password)).setText(aPassword);
		aLogin.findViewById(R.id.login_ok).performClick();
		// The login runs asynchronously, so the result is only checked after waitAsync.
		waitAsync();
		return aLogin;
	}

	@Test
	public void groupsLoggedOutGoThroughLoginAndOpenAfterIt() throws Exception {
		Activity projects = start(TNProjectsAct.class, new Intent());
		Activity main = follow(projects);
		// While logged out, the groups screen starts the main screen, which finishes at once and
		// starts the login screen instead.
		assertTrue(main instanceof TNMainAct && main.isFinishing());
		TNLoginAct login = (TNLoginAct) follow(main);
		typeLogin(login, register("secret1"), "secret1");
		Intent next = shadowOf(login).getNextStartedActivity();
		// After the login succeeds, the screen the user first asked for, the groups list, is
		// started, and loginStatus is 2.
		assertEquals(TNProjectsAct.class.getName(), next.getComponent().getClassName());
		assertEquals(2, TNSettings.getInstance().loginStatus);
	}

	@Test
	public void loginShowsHomeWithItsEntries() throws Exception {
		String name = register("secret1");
		Activity home = follow(typeLogin(start(TNLoginAct.class, new Intent()), name, "secret1"));
		String shown = texts(home.getWindow().getDecorView());
		assertTrue(shown, shown.contains(name) && shown.contains("我的笔记") && shown.contains("皮肤"));
		// Both arrays are parallel: each home entry at index i must start the activity whose class
		// name ends with screens[i].
		int[] entries = { R.id.main_cats, R.id.main_projects, R.id.main_sharenotes, R.id.main_skins, R.id.main_bindings };
		String[] screens = { "TNCatsAct", "TNProjectsAct", "TNPagerAct", "TNSkinsAct", "TNPartnerLoginAct" };
		for (int i = 0; i < entries.length; i++) {
			home.findViewById(entries[i]).performClick();
			assertTrue(shadowOf(home).getNextStartedActivity().getComponent().getClassName().endsWith(screens[i]));
		}
	}

	@Test
	public void blankFieldsAndWrongPasswordAreReported() throws Exception {
		String name = register("secret1");
		TNLoginAct login = typeLogin(start(TNLoginAct.class, new Intent()), "", "secret1");
		assertEquals("用户名不能为空", alertMessage());
		typeLogin(login, name, "");
		assertEquals("密码不能为空", alertMessage());
		typeLogin(login, name, "wrong");
		assertEquals("密码错误", alertMessage());
		typeLogin(login, "nobody" + name, "secret1");
		assertEquals("用户名不存在", alertMessage());
		// Every failed attempt leaves the login screen without starting anything and leaves
		// loginStatus at 0.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		assertEquals(0, TNSettings.getInstance().loginStatus);
	}

	@Test
	public void partnerButtonOpensPartnerLoginWhoseBackReturns() throws Exception {
		TNLoginAct login = start(TNLoginAct.class, new Intent());
		login.findViewById(R.id.login_partner).performClick();
		Activity partner = follow(login);
		// The partner button replaces the login screen, so the login screen is already finishing.
		assertTrue(partner instanceof TNPartnerLoginAct && login.isFinishing());
		partner.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		// Back on the partner screen starts the login screen again rather than leaving the app.
		assertTrue(follow(partner) instanceof TNLoginAct);
	}
}
