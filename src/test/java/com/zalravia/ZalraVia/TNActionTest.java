/*
 * Checks three rules of TNAction itself: a failed child action fails its parent and hands on its
 * outputs, an action type without a registered runner fails with UnknownError, and a responder for
 * an action run with runActionAsync is called on the main looper's thread.
 */
package com.zalravia.ZalraVia;

import static org.junit.Assert.assertEquals;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNSettings;

import org.junit.Test;

public class TNActionTest extends TNTestBase {

	@Test
	public void failedChildEndsItsParentWithItsOutputs() {
		// no login possible: SocketSend fails, and NetCheckUsername ends without reading its reply
		TNSettings.getInstance().loginStatus = -1;
		// With loginStatus at -1 the child SocketSend fails with Net_Unreachable.
		TNAction a = TNAction.runAction(TNActionType.NetCheckUsername, "someone");
		assertEquals(TNAction.TNActionResult.Failed, a.result);
		assertEquals(TNErrorCode.Net_Unreachable, a.outputs.get(0));
		// The parent's outputs equal the child's, so callers see the child's error code and
		// details.
		assertEquals(a.childAction.outputs, a.outputs);
	}

	@Test
	public void anActionWithNoRunnerFails() throws Exception {
		// every type has a runner now: drop one (the next test's setup registers it again)
		java.lang.reflect.Field f = TNAction.class.getDeclaredField("runners");
		f.setAccessible(true);
		((java.util.Map<?, ?>) f.get(null)).remove(TNActionType.ChangeSkin);
		TNAction a = TNAction.runAction(TNActionType.ChangeSkin, "x");
		assertEquals(TNErrorCode.UnknownError, a.outputs.get(0));
	}

	@Test
	public void asyncRespondersRunOnTheMainThread() throws Exception {
		Responder r = new Responder();
		TNAction.regResponder(TNActionType.NetCheckUsername, r, "respond");
		TNAction.runActionAsync(TNActionType.NetCheckUsername, "someone");
		// Waits for the background run and the posted response to finish before the thread is
		// read.
		waitAsync();
		assertEquals(android.os.Looper.getMainLooper().getThread(), r.thread);
	}

	public static class Responder {
		/**
		 * Set by respond to the thread it ran on; null until then.
		 */
		Thread thread;

		public void respond(TNAction aAction) {
			thread = Thread.currentThread();
		}
	}
}
