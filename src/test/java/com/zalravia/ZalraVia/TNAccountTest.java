/*
 * Runs the account actions the way the app does, through TNAction.runAction against the note
 * server, and checks each result with run. The tests register users, then check taken names and
 * emails, password reset, invite codes, a broken reply and a protocol mismatch.
 * connectionAnswering replaces TNSocket's socket and streams through reflection, so the next
 * request is answered from a fixed byte array. restartServer starts the server again with other
 * arguments.
 */
package com.zalravia.ZalraVia;

import static org.junit.Assert.assertEquals;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Action.TNAction.TNActionResult;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.Network.TNSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

/** The account calls, run as the app runs them, against the note server stand-in. */
public class TNAccountTest extends TNTestBase {

	/**
	 * Gives Finished for a finished action and outputs.get(0) otherwise, which on failure is the
	 * error code, so one assertEquals can check either outcome.
	 */
	private static Object run(TNActionType aType, Object... aInputs) {
		TNAction a = TNAction.runAction(aType, aInputs);
		return a.result == TNActionResult.Finished ? TNActionResult.Finished : a.outputs.get(0);
	}

	@Test
	public void registerAndChecksOfNamesAndEmails() {
		String name = register("secret1");
		assertEquals(TNErrorCode.Reg_UsernameRegisted, run(TNActionType.NetRegister, name, "x" + name + "@mail.example", TNUtils.toMd5("p"), 0L));
		assertEquals(TNErrorCode.Reg_EmailRegisted, run(TNActionType.NetRegister, "x" + name, name + "@mail.example", TNUtils.toMd5("p"), 0L));
		assertEquals(TNErrorCode.Reg_UsernameWrong, run(TNActionType.NetCheckUsername, name));
		assertEquals(TNActionResult.Finished, run(TNActionType.NetCheckUsername, "x" + name));
		assertEquals(TNErrorCode.Reg_EmailWrong, run(TNActionType.NetCheckEmail, name + "@mail.example"));
		assertEquals(TNActionResult.Finished, run(TNActionType.NetCheckEmail, "x" + name + "@mail.example"));
		// Password reset finishes for a registered name and fails for an unknown one.
		assertEquals(TNActionResult.Finished, run(TNActionType.NetForgetPwd, name));
		assertEquals(TNErrorCode.ForgetPwdUsernameNotExist, run(TNActionType.NetForgetPwd, "x" + name));
	}

	@Test
	public void inviteCodeIsSetOnce() {
		// The first login puts the inviter's server id into TNSettings.userId before the invitee
		// logs in.
		run(TNActionType.NetLogin, register("secret1"), TNUtils.toMd5("secret1"), 1, 0, "");
		long inviterId = TNSettings.getInstance().userId;
		String invitee = register("secret2");
		assertEquals(TNActionResult.Finished, run(TNActionType.NetLogin, invitee, TNUtils.toMd5("secret2"), 1, 0, ""));
		assertEquals(TNErrorCode.InviteCode_Invalid, run(TNActionType.SetInviteCode, "zzzzzz"));
		// The invite code is the inviter's id written in base 36; for example, id 100 gives "2s".
		// The same code a second time fails with SetInvite_AlreadySet.
		assertEquals(TNActionResult.Finished, run(TNActionType.SetInviteCode, Long.toString(inviterId, 36)));
		assertEquals(TNErrorCode.SetInvite_AlreadySet, run(TNActionType.SetInviteCode, Long.toString(inviterId, 36)));
	}

	/** The note server's connection, as TNSocket holds it, answers aReply and then ends. */
	private static void connectionAnswering(byte[] aReply) throws Exception {
		// The socket is a new unconnected SSL socket. The output stream takes whatever the request
		// writes, and the input stream yields aReply and then end of stream.
		Object[][] fields = { { "socket", SSLSocketFactory.getDefault().createSocket() },
				{ "oStream", new ByteArrayOutputStream() }, { "iStream", new ByteArrayInputStream(aReply) } };
		for (Object[] f : fields) {
			// The three fields are private in TNSocket, so setAccessible is needed before each
			// set.
			Field field = TNSocket.class.getDeclaredField((String) f[0]);
			field.setAccessible(true);
			field.set(TNSocket.getInstance(), f[1]);
		}
	}

	@Test
	public void aReplyCutShortFailsAndAClosedConnectionIsOpenedAgain() throws Exception {
		String name = register("secret1");
		byte[] json = "{\"RESULT\":0}".getBytes();
		// A 20-byte reply: the ints 1 and 20, then the 12 JSON bytes. As the test name states,
		// this reply is cut short, and the action fails with Net_UnknownError.
		connectionAnswering(ByteBuffer.allocate(8 + json.length).putInt(1).putInt(json.length + 8).put(json).array());
		assertEquals(TNErrorCode.Net_UnknownError, run(TNActionType.NetCheckUsername, name));
		// An empty stream reads as a closed connection; the action opens a new one to the real
		// server and gets its actual answer for the taken name.
		connectionAnswering(new byte[0]);
		assertEquals(TNErrorCode.Reg_UsernameWrong, run(TNActionType.NetCheckUsername, name));
	}

	@Test
	public void protocolMismatchIsReported() throws Exception {
		// The server is restarted with a different protocol setting, so SocketAppReg fails with
		// Protocol_Mismatch; the finally block restores the default server for the tests that
		// follow, even when the assert fails.
		restartServer("--protocol", "28");
		try {
			assertEquals(TNErrorCode.Protocol_Mismatch, run(TNActionType.SocketAppReg));
		} finally {
			restartServer();
		}
	}
}
