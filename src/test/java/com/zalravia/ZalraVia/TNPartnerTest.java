/*
 * Drives partner (Sina and QQ) sign-in, binding and Weibo posting end to end through Robolectric
 * activities and direct TNAction calls. Each result is checked both on the app's screens and by
 * reading the Weibo timeline over HTTP. The private helpers wrap the repeated steps: bindSina
 * signs in with a partner name and binds it to the current login, and signIn fills and submits the
 * auth screen. row and click read and tap the partner list, while call and lastWeibo fetch JSON
 * the way another client would. Every test logs in or registers a fresh account first, and the
 * posting tests use the token that bindSina returns.
 */
package com.zalravia.ZalraVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Activity.TNAuthAct;
import com.zalravia.ZalraVia.Activity.TNMainAct;
import com.zalravia.ZalraVia.Activity.TNNoteViewAct;
import com.zalravia.ZalraVia.Activity.TNPartnerLoginAct;
import com.zalravia.ZalraVia.Activity.TNProjectsAct;
import com.zalravia.ZalraVia.Activity.TNWeiboSendAct;
import com.zalravia.ZalraVia.Data.TNBinding;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.Database.TNDbUtils;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Partner accounts and posting to Weibo. */
public class TNPartnerTest extends TNTestBase {
	/**
	 * Position of the Sina row in the partner list. Sina actions (NetBinding,
	 * PartnerLoginRefreshToken) are given partner type 2, and loginStatus is expected to be 2
	 * after a Sina login; the QQ test uses 3 instead.
	 */
	private static final int SINA_ROW = 2;

	/** Binds the Sina account aSina to the logged-in account as TNAuthAct does; its NetBinding outputs. */
	private static Vector<Object> bindSina(String aSina) {
		// NetBinding gets the current login's saved username and password and partner type 2.
		// Callers treat output 0 as the access token and output 1 as the unique id, which is how
		// the Weibo tests pass them on.
		TNAction.runAction(TNActionType.PartnerLoginSina, "", "signIn", aSina);
		TNSettings s = TNSettings.getInstance();
		return TNAction.runAction(TNActionType.NetBinding, s.username, s.password, 1, 1, "", 2).outputs;
	}

	/** Signs in as aName at TNAuthAct. */
	private static Activity signIn(Activity auth, String aName) throws Exception {
		((EditText) auth.findViewById(R.id.auth_username)).setText(aName);
		// Waits for the async sign-in before returning the same activity, so callers can read its
		// alert or follow the activity it started.
		auth.findViewById(R.id.auth_ok).performClick();
		waitAsync();
		return auth;
	}

	/**
	 * Renders the row straight from the adapter and flattens its text with texts, so the label is
	 * read even if the row is not laid out on screen.
	 */
	private static String row(Activity aPartners, int aRow) {
		ListView list = (ListView) aPartners.findViewById(R.id.externallogin_list);
		return texts(list.getAdapter().getView(aRow, null, list));
	}

	private static void click(Activity aPartners, int aRow) {
		((ListView) aPartners.findViewById(R.id.externallogin_list)).performItemClick(null, aRow, aRow);
	}

	/**
	 * Returns the newest dialog Robolectric has seen. Each check reads it right after the step
	 * that should raise one, so if that step raises nothing, an older dialog is read instead.
	 */
	private static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Calls the Weibo API or partner sign-in stand-in as a user's other client would. */
	private static JSONObject call(String aUrl) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(aUrl).openConnection();
		// HttpURLConnection throws from getInputStream on status 400 and above. Reading the error
		// stream instead still lets the JSON error body reach the assertion.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return new JSONObject(out.toString("UTF-8"));
	}

	private static JSONObject lastWeibo(String aToken) throws Exception {
		// Index 0 of statuses is taken as the latest post, which is what the posting tests compare
		// against.
		return call("https://api.weibo.com/2/statuses/user_timeline.json?access_token=" + aToken).getJSONArray("statuses").getJSONObject(0);
	}

	@Test
	public void partnerLoginMakesAnAccountAndReachesHome() throws Exception {
		// taken is an existing username, so the first name chosen for the partner account collides
		// with it.
		String taken = register("secret1"), sina = "s" + newName();
		TNPartnerLoginAct partners = start(TNPartnerLoginAct.class, new Intent().putExtra("Type", "login"));
		click(partners, SINA_ROW);
		Activity auth = signIn(follow(partners), taken);
		// A taken name leaves the auth screen open with an alert, so the same activity is signed
		// in again with a free name.
		assertEquals("用户名已被注册", shadowOf(alert()).getMessage().toString());
		Activity home = follow(signIn(auth, sina));
		// Success both lands on TNMainAct and finishes the auth screen.
		assertTrue(home instanceof TNMainAct && auth.isFinishing());
		assertTrue(texts(home.getWindow().getDecorView()).contains(sina));
		assertEquals(2, TNSettings.getInstance().loginStatus);

		// its bound accounts show Sina, which can't be unbound while it is the login
		partners = start(TNPartnerLoginAct.class, new Intent().putExtra("Type", "binding"));
		waitAsync();
		// The row text doubles as the failure message, so a mismatch shows what the row actually
		// said.
		assertTrue(row(partners, SINA_ROW), row(partners, SINA_ROW).contains("已绑定\n" + sina));
		click(partners, SINA_ROW);
		// Unbinding is refused because Sina is the account the user is logged in with.
		assertEquals("不能解除当前登录账号的绑定", shadowOf(alert()).getMessage().toString());
	}

	@Test
	public void bindingSinaFromTheListShowsItBound() throws Exception {
		String sina = "s" + newName();
		login(register("secret1"));
		TNPartnerLoginAct partners = start(TNPartnerLoginAct.class, new Intent().putExtra("Type", "binding"));
		waitAsync();
		assertTrue(row(partners, SINA_ROW).contains("未绑定"));
		click(partners, SINA_ROW);
		// Tapping the row opens the auth screen. Signing in there leads back to a new
		// TNPartnerLoginAct, which replaces the earlier reference.
		partners = (TNPartnerLoginAct) follow(signIn(follow(partners), sina));
		waitAsync();
		assertTrue(row(partners, SINA_ROW), row(partners, SINA_ROW).contains("已绑定\n" + sina));

		// a new token goes to the server too
		TNAction refresh = TNAction.runAction(TNActionType.PartnerLoginRefreshToken, 2, 0L, "");
		Vector<TNBinding> bindings = (Vector<TNBinding>) TNAction.runAction(TNActionType.GetBindingList).outputs.get(0);
		assertEquals(refresh.outputs.get(0), bindings.get(0).accessToken);

		// another account can't bind the same Sina account
		login(register("secret1"));
		// Binds through TNAuthAct directly, with partner type 2, for the newly registered account.
		Intent i = new Intent().putExtra("UserType", 2).putExtra("TaskType", "binding");
		signIn(start(TNAuthAct.class, i), sina);
		// A Sina account already bound to another account can't be bound again.
		assertEquals("该合作网站帐号已经绑定了另一个帐号", shadowOf(alert()).getMessage().toString());
	}

	@Test
	public void qqTokenRefreshesAfterANewStart() throws Exception {
		login(register("secret1"));
		// Output 3 of the QQ sign-in is kept as the refresh value that is handed to the refresh
		// below.
		String refresh = TNAction.runAction(TNActionType.PartnerLogin360QQ, "", "signIn", "q" + newName()).outputs.get(3).toString();
		TNSettings s = TNSettings.getInstance();
		TNAction.runAction(TNActionType.NetBinding, s.username, s.password, 1, 1, "", 3);
		// The refresh runs only after setUpApp, which is the new start the test name refers to.
		setUpApp();
		TNAction a = TNAction.runAction(TNActionType.PartnerLoginRefreshToken, 3, 0L, refresh);
		// The outputs are printed on failure to show why the action did not finish.
		assertEquals(a.outputs.toString(), TNAction.TNActionResult.Finished, a.result);
		// Output 1 of the refresh must differ from the refresh value passed in.
		assertNotEquals(refresh, a.outputs.get(1));
	}

	@Test
	public void groupInviteFromGroupsReachesWeibo() throws Exception {
		login(register("secret1"));
		String sina = "s" + newName();
		String token = bindSina(sina).get(0).toString();
		// Inserts the group straight into the local Project table for the logged-in user, so the
		// groups list shows it.
		TNDbUtils.exec("INSERT INTO `Project` (`userLocalId`, `projectId`, `projectName`, `nikeName`) VALUES (?, 700, '读书会', 'me')",
				TNSettings.getInstance().userLocalId);
		TNProjectsAct projects = start(TNProjectsAct.class, new Intent());
		waitAsync();
		// The long-click marks this row, so the context item below acts on the group.
		projects.onItemLongClick(null, null, 3, 1); // the group's row
		projects.onContextItemSelected(new RoboMenuItem(R.id.projects_menu_inviteforsina));
		waitAsync();
		// The dialog lists bound accounts as buttons. The first child of the dialog view holds
		// them, and its first child is labelled with the Sina name.
		Button account = (Button) ((ViewGroup) ((ViewGroup) shadowOf(alert()).getView()).getChildAt(0)).getChildAt(0);
		assertEquals(sina, account.getText().toString());
		account.performClick();
		TNWeiboSendAct send = (TNWeiboSendAct) follow(projects);
		send.findViewById(R.id.wbsend_send).performClick();
		waitAsync();
		assertEquals("微博发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
		JSONObject weibo = lastWeibo(token);
		// The invite post must name the group and carry a picture.
		assertTrue(weibo.toString(), weibo.getString("text").contains("读书会") && weibo.getInt("pic_size") > 0);
	}

	@Test
	public void expiredTokenLeadsThroughRebindingToAPost() throws Exception {
		login(register("secret1"));
		String sina = "s" + newName();
		Vector<Object> bound = bindSina(sina);
		// Expires the bound token before posting, so the send meets an expired grant.
		call("https://oauth2.notes.example/expire?access_token=" + bound.get(0));
		TNWeiboSendAct send = start(TNWeiboSendAct.class, new Intent().putExtra("Content", "今天读完了一本书")
				.putExtra("AccessToken", bound.get(0).toString()).putExtra("UniqueId", bound.get(1).toString()));
		send.findViewById(R.id.wbsend_send).performClick();
		waitAsync();
		assertEquals("新浪微博授权已过期，是否重新绑定？", shadowOf(alert()).getMessage().toString());
		// Agreeing unbinds Sina and starts the binding screen.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitAsync();
		assertEquals("已解除新浪微博绑定，请重新绑定", ShadowToast.getTextOfLatestToast());
		// The intent is peeked, not taken, so follow still finds the started auth screen. The same
		// intent is later passed to receiveResult as the request being answered.
		Intent binding = shadowOf(send).peekNextStartedActivity();
		Activity auth = follow(send);
		// Gives the auth screen a caller, so the result it sets when finishing can be handed back
		// to send.
		shadowOf(auth).setCallingActivity(send.getComponentName());
		signIn(auth, sina);
		assertTrue(auth.isFinishing());
		// Robolectric does not deliver activity results on its own. This hands the auth result to
		// send, which then posts with the new token.
		shadowOf(send).receiveResult(binding, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		send.findViewById(R.id.wbsend_send).performClick();
		waitAsync();
		assertEquals("微博发送成功", ShadowToast.getTextOfLatestToast());
		// The new token comes back in the result's AccessToken extra, and the post read with it
		// must be exactly the content passed in.
		assertEquals("今天读完了一本书", lastWeibo(shadowOf(auth).getResultIntent().getStringExtra("AccessToken")).getString("text"));
	}

	@Test
	public void longNoteGoesToWeiboCutWithinTheLimit() throws Exception {
		login(register("secret1"));
		String token = bindSina("s" + newName()).get(0).toString();
		// 200 characters of body, above the 140-character limit checked in the blank and too-long
		// test.
		long note = saveNote(TNDbUtils.getDefaultCatId(), "长", "书".repeat(200)).noteLocalId;
		// Synced first so the note has a server link to append.
		TNAction.runAction(TNActionType.Synchronize, 0L, 0L);
		Activity view = start(TNNoteViewAct.class, new Intent().putExtra("NoteLocalId", note));
		view.findViewById(R.id.noteview_share).performClick();
		// Item 1 of the share dialog is Weibo.
		shadowOf(alert()).clickOnItem(1);
		waitAsync();
		Activity send = follow(view);
		send.findViewById(R.id.wbsend_send).performClick();
		waitAsync();
		assertEquals("微博发送成功", ShadowToast.getTextOfLatestToast());
		// The body is cut to fit and followed by the note's link. The repeated body character
		// right before the link shows the text came from the body.
		assertTrue(lastWeibo(token).getString("text").contains("书书 http://www.notes.example/note/"));
	}

	@Test
	public void weiboBlankAndTooLongAreRefused() throws Exception {
		login(register("secret1"));
		// A single space counts as empty content.
		TNWeiboSendAct send = start(TNWeiboSendAct.class, new Intent().putExtra("Content", " ")
				.putExtra("AccessToken", "t").putExtra("UniqueId", "u"));
		send.findViewById(R.id.wbsend_send).performClick();
		assertEquals("微博内容不能为空", ShadowToast.getTextOfLatestToast());
		EditText content = (EditText) send.findViewById(R.id.wbsend_content);
		content.setText("书".repeat(135));
		// With 135 characters the counter already reads 0 left.
		assertTrue(texts(send.getWindow().getDecorView()).contains("还可以输入0字"));
		content.setText("书".repeat(136));
		send.findViewById(R.id.wbsend_send).performClick();
		// At 136 characters the send is refused with the 140-limit message.
		assertEquals("微博内容不能超过140字", ShadowToast.getTextOfLatestToast());
	}
}
