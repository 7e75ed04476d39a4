package com.zalravia.ZalraVia.Action;

import android.os.Handler;
import android.os.Looper;

import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One run of an action type. runAction runs the type's runner, then every responder registered
 * for the type, on the calling thread; runActionAsync runs the runner on a worker thread and the
 * responders on the main thread. A runner ends with finished() or failed(); one that returns
 * without either is Finished.
 */
public class TNAction {
	private static final String TAG = "TNAction";

	public enum TNActionResult { Working, Finished, Failed, Cancelled }

	public TNActionType type;
	public Vector<Object> inputs = new Vector<Object>();
	public Vector<Object> outputs = new Vector<Object>();
	public TNActionResult result = TNActionResult.Working;
	public Object progressInfo;
	public TNAction childAction;

	private static final Hashtable<TNActionType, TNRunner> runners = new Hashtable<TNActionType, TNRunner>();
	private static final Hashtable<TNActionType, Vector<TNRunner>> responders = new Hashtable<TNActionType, Vector<TNRunner>>();
	/** Actions run by runActionAsync that have not ended yet. */
	public static final Vector<TNAction> asyncActions = new Vector<TNAction>();
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static Handler mainHandler;

	/** Thrown by runChildAction to end the parent when the child fails. */
	private static class ChildFailed extends Error {
		private static final long serialVersionUID = 1L;
	}

	public TNAction(TNActionType aType, Object... aInputs) {
		type = aType;
		inputs.addAll(Arrays.asList(aInputs));
	}

	public static void regRunner(TNActionType aType, Object aTarget, String aMethod) {
		runners.put(aType, new TNRunner(aTarget, aMethod, TNAction.class));
	}

	public static void regResponder(TNActionType aType, Object aTarget, String aMethod) {
		synchronized (responders) {
			Vector<TNRunner> list = responders.get(aType);
			if (list == null) {
				list = new Vector<TNRunner>();
				responders.put(aType, list);
			}
			list.add(new TNRunner(aTarget, aMethod, TNAction.class));
		}
	}

	/** Drops every responder of aTarget, as an activity does when it is destroyed. */
	public static void unregResponder(Object aTarget) {
		synchronized (responders) {
			for (Vector<TNRunner> list : responders.values()) {
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).target == aTarget)
						list.remove(i);
				}
			}
		}
	}

	public static TNAction runAction(TNActionType aType, Object... aInputs) {
		TNAction action = new TNAction(aType, aInputs);
		action.run();
		action.respond();
		return action;
	}

	public static TNAction runActionAsync(TNActionType aType, Object... aInputs) {
		final TNAction action = new TNAction(aType, aInputs);
		asyncActions.add(action);
		executor.execute(new Runnable() {
			public void run() {
				try {
					action.run();
				} finally {
					getMainHandler().post(new Runnable() {
						public void run() {
							asyncActions.remove(action);
							action.respond();
						}
					});
				}
			}
		});
		return action;
	}

	/** Runs a child action now and takes its result; when it fails, this action ends with the child's outputs. */
	public void runChildAction(TNActionType aType, Object... aInputs) {
		childAction = new TNAction(aType, aInputs);
		childAction.run();
		result = childAction.result;
		if (childAction.result == TNActionResult.Failed) {
			result = TNActionResult.Failed;
			outputs.clear();
			outputs.addAll(childAction.outputs);
			throw new ChildFailed();
		}
	}

	public void finished(Object... aOutputs) {
		result = TNActionResult.Finished;
		outputs.addAll(Arrays.asList(aOutputs));
	}

	public void failed(TNErrorCode aCode, Object... aExtras) {
		result = TNActionResult.Failed;
		outputs.clear();
		outputs.add(aCode);
		outputs.addAll(Arrays.asList(aExtras));
	}

	/** Reports progress: the responders see Working with aInfo, on the main thread. */
	public void progress(Object aInfo) {
		final TNAction copy = new TNAction(type, inputs.toArray());
		copy.progressInfo = aInfo;
		getMainHandler().post(new Runnable() {
			public void run() {
				copy.respond();
			}
		});
	}

	private void run() {
		TNRunner runner = runners.get(type);
		if (runner == null) {
			Log.e(TAG, "no runner for " + type);
			failed(TNErrorCode.UnknownError);
			return;
		}
		try {
			runner.run(this);
		} catch (ChildFailed e) {
			// the child's outputs are already in place
		} catch (RuntimeException e) {
			Log.e(TAG, type + " failed: " + e);
			e.printStackTrace();
			failed(TNErrorCode.UnknownError, e.toString());
		}
		if (result == TNActionResult.Working)
			result = TNActionResult.Finished;
	}

	private void respond() {
		Vector<TNRunner> list;
		synchronized (responders) {
			list = responders.get(type);
			list = list == null ? new Vector<TNRunner>() : new Vector<TNRunner>(list);
		}
		for (TNRunner r : list)
			r.run(this);
	}

	private static synchronized Handler getMainHandler() {
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	/**
	 * A method of an object, or a static method when the target is a Class, found by name and
	 * parameter types when first run.
	 */
	public static class TNRunner {
		final Object target;
		private final String methodName;
		private final Class<?>[] paramTypes;
		private Method method;

		public TNRunner(Object aTarget, String aMethod, Class<?>... aParamTypes) {
			target = aTarget;
			methodName = aMethod;
			paramTypes = aParamTypes;
		}

		public Object run(Object... args) {
			try {
				if (method == null) {
					Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
					method = c.getMethod(methodName, paramTypes);
					method.setAccessible(true);
				}
				return method.invoke(target instanceof Class ? null : target, args);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				if (t instanceof Error)
					throw (Error) t;
				throw new RuntimeException(t);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
