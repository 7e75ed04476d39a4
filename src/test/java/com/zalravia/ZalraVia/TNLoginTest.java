package com.zalravia.ZalraVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalravia.ZalraVia.Activity.TNLoginAct;
import com.zalravia.ZalraVia.Activity.TNMainAct;

import org.junit.Test;

public class TNLoginTest extends TNTestBase {

	@Test
	public void startLoggedOutShowsLogin() throws Exception {
		Activity main = start(TNMainAct.class, new Intent());
		assertTrue(main.isFinishing());
		Activity login = follow(main);
		assertTrue(login instanceof TNLoginAct);
		System.out.println(texts(login.getWindow().getDecorView()));
	}

	@Test
	public void loginShowsHome() throws Exception {
		String name = register("secret1");
		TNLoginAct login = start(TNLoginAct.class, new Intent());
		((EditText) login.findViewById(R.id.login_username)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_ok).performClick();
		waitAsync();
		Activity home = follow(login);
		assertTrue(home instanceof TNMainAct);
		String shown = texts(home.getWindow().getDecorView());
		assertTrue(shown, shown.contains(name));
	}
}
