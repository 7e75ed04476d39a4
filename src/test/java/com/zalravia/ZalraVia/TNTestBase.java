package com.zalravia.ZalraVia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Data.TNCache;
import com.zalravia.ZalraVia.Data.TNNote;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.Network.TNSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric against the stand-ins in stubs/, which it starts once. Before
 * each test the app's singletons are made anew, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TNTestBase {
	private static Process server;
	private static final Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<Activity, ActivityController<?>>();

	@Before
	public void setUpApp() throws Exception {
		startServer();
		TNDb old = (TNDb) getStatic(TNDb.class, "singleton");
		if (old != null)
			old.close();
		for (String c : new String[] { "General.TNSettings", "Database.TNDb", "Network.TNNetTask",
				"Service.TNUserService", "Service.TNNoteService", "Service.TNSyncService", "Service.TNSkinService", "OAuth2.TNOAuth2",
				"Service.TNShareService" })
			setStatic("com.zalravia.ZalraVia." + c, "singleton", null);
		TNSocket.getInstance().closeSocket();
		setStatic("com.zalravia.ZalraVia.Network.TNSocket", "singleton", null);
		setStatic("com.zalravia.ZalraVia.Database.TNDb", "changes", 0);
		((Map<?, ?>) getStatic(TNAction.class, "responders")).clear();
		TNAction.asyncActions.clear();
		TNCache.clear();
		controllers.clear();
		((TNApplication) RuntimeEnvironment.getApplication()).onCreate();
	}

	private static synchronized void startServer(String... aArgs) throws Exception {
		if (server != null)
			return;
		String[] cmd = new String[aArgs.length + 2];
		cmd[0] = "python3";
		cmd[1] = "stubs/server.py";
		System.arraycopy(aArgs, 0, cmd, 2, aArgs.length);
		final Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		server = p;
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while ((line = r.readLine()) != null && !line.equals("ready")) {
		}
		// As Android's: the name must be one that the server's certificate is made for.
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
			try {
				X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
				for (List<?> san : cert.getSubjectAlternativeNames())
					if ((Integer) san.get(0) == 2 && host.equalsIgnoreCase((String) san.get(1)))
						return true;
			} catch (Exception e) {
				return false;
			}
			return false;
		});
	}

	/** Starts the stand-ins anew, with the given options; their state is lost. */
	public static synchronized void restartServer(String... aArgs) throws Exception {
		server.destroy();
		server.waitFor();
		server = null;
		TNSocket.getInstance().closeSocket();
		startServer(aArgs);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void setStatic(String cls, String name, Object value) throws Exception {
		field(Class.forName(cls), name).set(null, value);
	}

	private static Object getStatic(Class<?> c, String name) throws Exception {
		return field(c, name).get(null);
	}

	/** Runs the main looper until every action started by runActionAsync has ended. */
	public static void waitAsync() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (TNAction.asyncActions.isEmpty())
				break;
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A name no account has yet. */
	public static String newName() {
		return "u" + Long.toString(System.nanoTime(), 36);
	}

	/** Makes an account on the note server through NetRegister; returns its username. */
	public static String register(String aPassword) {
		return register(newName(), aPassword);
	}

	public static String register(String name, String aPassword) {
		TNAction a = TNAction.runAction(TNActionType.NetRegister, name, name + "@mail.example", TNUtils.toMd5(aPassword), 0L);
		if (a.result != TNAction.TNActionResult.Finished)
			throw new AssertionError("NetRegister: " + a.outputs);
		return name;
	}

	/** Starts a screen as Android does: one that finishes in onCreate goes no further. */
	public static <T extends Activity> T start(Class<T> aClass, Intent aIntent) {
		ActivityController<T> c = Robolectric.buildActivity(aClass, aIntent).create();
		if (!c.get().isFinishing())
			c.start().postCreate(null).resume().visible();
		controllers.put(c.get(), c);
		return c.get();
	}

	/** Brings a screen back to the front, as when the screen it opened closes. */
	public static void reshow(Activity aAct) {
		controllers.get(aAct).pause().resume();
	}

	/** The note titled aTitle, as the screens read it. */
	public static TNNote note(String aTitle) {
		return TNCache.getNoteData(TNDbUtils.getLong("SELECT `noteLocalId` FROM `Note` WHERE `title` = ?", aTitle));
	}

	/** A note saved in the folder aCatLocalId as the note editor saves it; read back. */
	public static TNNote saveNote(long aCatLocalId, String aTitle, String aContent) {
		TNNote n = TNNote.newNote();
		n.catLocalId = aCatLocalId;
		n.title = aTitle;
		n.content = aContent;
		TNDbUtils.saveNote(n);
		return note(aTitle);
	}

	/** Logs a new account in through NetLogin; returns its username. */
	public static String login() {
		return login(register("secret1"));
	}

	public static String login(String name) {
		TNAction a = TNAction.runAction(TNActionType.NetLogin, name, TNUtils.toMd5("secret1"), 1, 0, "");
		if (a.result != TNAction.TNActionResult.Finished)
			throw new AssertionError("NetLogin: " + a.outputs);
		return name;
	}

	/** Goes on as a second device: a new database and settings, the app started anew. */
	public void newDevice() throws Exception {
		RuntimeEnvironment.getApplication().deleteDatabase("ZalraVia.db");
		RuntimeEnvironment.getApplication().getSharedPreferences("TNSettings", 0).edit().clear().commit();
		setUpApp();
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the alert shown last. */
	public static void pressAlert(int aWhich) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(aWhich).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Pauses aFrom and starts the screen that it started last, as Android would. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity aFrom) throws Exception {
		Intent i = shadowOf(aFrom).getNextStartedActivity();
		if (i == null)
			throw new AssertionError(aFrom.getClass().getSimpleName() + " started nothing");
		controllers.get(aFrom).pause();
		return start((Class<Activity>) Class.forName(i.getComponent().getClassName()), i);
	}

	/** The texts that the view tree under aView shows. */
	public static String texts(View aView) {
		StringBuilder sb = new StringBuilder();
		collect(aView, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0)
				sb.append(s).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
