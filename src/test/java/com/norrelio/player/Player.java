package com.norrelio.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;

import com.norrelio.adapi.client.AdapiClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Drives the player as a device does: starts SmilActivity with an intent, runs the main looper
 * while the player threads work, reads the engine stand-in's log lines, and calls the player's
 * engine callbacks by name, as the native engine does through JNI.
 */
final class Player {
	final ActivityController<SmilActivity> controller;
	final SmilActivity activity;

	private Player(Intent intent) {
		// As the platform does when it starts the app, canvases follow the app's target level.
		ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", ClassParameter.from(int.class,
				RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion));
		controller = Robolectric.buildActivity(SmilActivity.class, intent).setup();
		activity = controller.get();
	}

	static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/** Starts the activity and waits until the engine plays (or fails on) what the intent names. */
	static Player play(Intent intent) {
		Player player = new Player(intent);
		String uri = intent.getDataString();
		idleUntil(() -> logged("playing " + uri) || logged("failed " + uri) || player.activity.isFinishing());
		return player;
	}

	static Player start(Intent intent) {
		return new Player(intent);
	}

	/** Runs the main looper, advancing its clock in small steps, until the condition holds. */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out; engine log: " + engineLog());
			idle(10);
		}
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(Math.min(millis, 10));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static List<String> engineLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SmilEngine"))
			lines.add(item.msg);
		return lines;
	}

	/** The access keys that reached the engine, in order. */
	static List<String> accessKeys() {
		List<String> keys = new ArrayList<String>();
		for (String line : engineLog())
			if (line.startsWith("accesskey "))
				keys.add(line);
		return keys;
	}

	static boolean logged(String line) {
		return engineLog().contains(line);
	}

	static boolean loggedError(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(message))
				return true;
		return false;
	}

	/** Waits until the login that the start posted to the REST thread has its token. */
	Player signedIn() {
		AdapiClient client = (AdapiClient) get(activity, "mAdapiClient");
		idleUntil(() -> client.getAccessToken() != null);
		return this;
	}

	SmilPlayer smilPlayer() {
		return (SmilPlayer) get(activity, "mSmilPlayer");
	}

	/**
	 * Finishes the activity, then lets the engine go once the player thread has stopped it, so that
	 * the next test prepares afresh.
	 */
	void finish() {
		SmilPlayer smilPlayer = smilPlayer();
		controller.pause().stop().destroy();
		if (smilPlayer != null) {
			java.util.concurrent.FutureTask<Void> release = new java.util.concurrent.FutureTask<Void>(
					() -> LibraryLoader.uninitialize(activity), null);
			smilPlayer.post(release);
			idleUntil(release::isDone);
		} else {
			LibraryLoader.uninitialize(activity);
		}
	}

	/** Calls a method by name, as the engine does; the arguments pick the overload by count. */
	static Object call(Object target, String name, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
					try {
						method.setAccessible(true);
						return method.invoke(target, args);
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i].isPrimitive()
					? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i]))
				return false;
		}
		return true;
	}

	/**
	 * Runs an engine call on the SMIL player thread, where the engine makes its calls, while the
	 * main looper runs: calls that wait for the UI thread need both.
	 */
	<T> T onPlayerThread(java.util.concurrent.Callable<T> engineCall) {
		java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<T>(engineCall);
		smilPlayer().post(task);
		idleUntil(task::isDone);
		try {
			return task.get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
