package com.zalravia.ZalraVia;

import static org.junit.Assert.assertEquals;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Action.TNAction.TNActionResult;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;

import org.junit.Test;

/** The account calls, run as the app runs them, against the note server stand-in. */
public class TNAccountTest extends TNTestBase {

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
		assertEquals(TNActionResult.Finished, run(TNActionType.NetForgetPwd, name));
		assertEquals(TNErrorCode.ForgetPwdUsernameNotExist, run(TNActionType.NetForgetPwd, "x" + name));
	}

	@Test
	public void inviteCodeIsSetOnce() {
		run(TNActionType.NetLogin, register("secret1"), TNUtils.toMd5("secret1"), 1, 0, "");
		long inviterId = TNSettings.getInstance().userId;
		String invitee = register("secret2");
		assertEquals(TNActionResult.Finished, run(TNActionType.NetLogin, invitee, TNUtils.toMd5("secret2"), 1, 0, ""));
		assertEquals(TNErrorCode.InviteCode_Invalid, run(TNActionType.SetInviteCode, "zzzzzz"));
		assertEquals(TNActionResult.Finished, run(TNActionType.SetInviteCode, Long.toString(inviterId, 36)));
		assertEquals(TNErrorCode.SetInvite_AlreadySet, run(TNActionType.SetInviteCode, Long.toString(inviterId, 36)));
	}

	@Test
	public void protocolMismatchIsReported() throws Exception {
		restartServer("--protocol", "28");
		try {
			assertEquals(TNErrorCode.Protocol_Mismatch, run(TNActionType.SocketAppReg));
		} finally {
			restartServer();
		}
	}
}
