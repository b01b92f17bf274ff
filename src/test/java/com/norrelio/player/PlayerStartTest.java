/*
 * Tests of the player activity's start and run, each driven through the Player helper: a test
 * launches SmilActivity with an intent, runs the main looper until the engine log shows a result,
 * then checks engine log lines, activity state, stored preferences and started intents. Before
 * each test a local REST service is started with the credentials "client" and "secret", and after
 * it the player is finished before that service stops. The tests cover library loading, demo mode,
 * web app mode, keys and sensors turned into access keys, broadcasts, touch and key exits, window
 * flags, firmware updates and proxy choice. playLine and playedExtras read back what the activity
 * asked the engine to play.
 */
package com.norrelio.player;

import static com.norrelio.player.Player.accessKeys;
import static com.norrelio.player.Player.call;
import static com.norrelio.player.Player.engineLog;
import static com.norrelio.player.Player.idle;
import static com.norrelio.player.Player.idleUntil;
import static com.norrelio.player.Player.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.stubs.DeviceKeyEvent;
import com.norrelio.stubs.DeviceRestService;
import com.norrelio.stubs.DeviceSurfaceView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** The player's start, demo mode, leaving, and what the device and the user send it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceSurfaceView.class, DeviceKeyEvent.class })
public class PlayerStartTest {
	// The URI most tests play; Player.play returns once the engine logs "playing" or "failed" for
	// it.
	private static final String PAGE = "http://127.0.0.1:9/page.html";

	private DeviceRestService service;
	private Player player;

	@Before
	public void setUp() throws IOException {
		// A fresh service per test; withoutGrantedCredentialsThePlayerStillStarts stops it early
		// to make the login fail.
		service = DeviceRestService.start("client", "secret");
	}

	@After
	public void tearDown() {
		// player is null when a test already finished its player and cleared the field, so finish
		// never runs twice on one activity.
		if (player != null)
			player.finish();
		service.stop();
	}

	// Returns the first engine log line that starts with "play ", which is the activity's play
	// request; with none, it fails and shows the whole log.
	private static String playLine() {
		for (String line : engineLog())
			if (line.startsWith("play "))
				return line;
		throw new AssertionError("nothing played: " + engineLog());
	}

	// The extras JSON sits between " extras=" and " webAppMode=" in the play line; the 8 added
	// skips the eight characters of " extras=", so "play ... extras={"a":1} webAppMode=true"
	// yields {"a":1}.
	private static JSONObject playedExtras() throws Exception {
		String line = playLine();
		return new JSONObject(line.substring(line.indexOf(" extras=") + 8, line.indexOf(" webAppMode=")));
	}

	@Test
	public void startPreparesThenPlaysTheUri() throws Exception {
		Intent intent = Player.view(PAGE).setDataAndType(android.net.Uri.parse(PAGE), "text/html")
				.putExtra("com.norrelio.adapi.android.extra.client_id", "client")
				.putExtra("com.norrelio.adapi.android.extra.client_secret", "secret");
		player = Player.play(intent);

		AdapiClient client = (AdapiClient) Player.get(player.activity, "mAdapiClient");
		// The grant type reaching ACCESS_TOKEN marks the end of the login, so only then is the
		// token checked.
		idleUntil(() -> client.getGrantType() == AdapiClient.GrantType.ACCESS_TOKEN); // the login's last step
		assertNotNull(client.getAccessToken());
		assertTrue(new File(player.activity.getDir("libs", Context.MODE_PRIVATE), "libsmilplayer.so").isFile());
		File sysRoot = player.activity.getExternalFilesDir(null);
		// The player's system tree must exist under the external files directory once it has
		// started.
		for (String dir : new String[] { "etc", "var/run", "var/log", "var/xmp/db", "var/xmp/images", "widgets" })
			assertTrue(dir, new File(sysRoot, dir).isDirectory());
		assertTrue(new File(player.activity.getExternalCacheDir(), "objects").isDirectory());

		// The play line names the region, the URI, the extras and the web app mode, in that order.
		assertTrue(playLine(), playLine().startsWith("play region=display:0 uri=" + PAGE + " extras="));
		assertTrue(playLine().endsWith(" webAppMode=true"));
		// The intent's MIME type reaches the engine as the adapi:mimeType extra, next to the
		// intent's own extras.
		assertEquals("text/html", playedExtras().getString("adapi:mimeType"));
		assertEquals("client", playedExtras().getString("com.norrelio.adapi.android.extra.client_id"));
		assertTrue(logged("playing " + PAGE));
	}

	@Test
	public void theWebViewsUserAgentCarriesTheDevice() {
		player = Player.play(Player.view(PAGE));
		assertEquals(new android.webkit.WebView(player.activity).getSettings().getUserAgentString() + " "
				+ com.norrelio.compat.os.BuildCompat.ADAPI.getUserAgentExtra(player.activity), SmilActivity.USER_AGENT);
	}

	@Test
	public void webAppModeIsOffForDataAndContentUrisAndForcedMode() throws Exception {
		// VIEW intents with data URIs reach the player too.
		assertEquals(SmilActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(Player.view("data:text/html,hello"), 0).activityInfo.name);
		// All three intents must play with web app mode off: a data URI, a content URI, and an
		// http URI with adapi:forceWebAppMode set to "true".
		for (Intent intent : new Intent[] { Player.view("data:text/html,hello"), Player.view("content://media/page"),
				Player.view(PAGE).putExtra("adapi:forceWebAppMode", "true") }) {
			// Clearing the log makes playLine read this round's play request, not the previous
			// one.
			ShadowLog.clear();
			player = Player.play(intent);
			assertTrue(playLine(), playLine().endsWith(" webAppMode=false"));
			player.finish();
			player = null;
		}
	}

	@Test
	public void withoutGrantedCredentialsThePlayerStillStarts() {
		// With the service gone the login fails; the error is logged under SmilPlayer, yet the URI
		// still plays.
		service.stop();
		player = Player.play(Player.view(PAGE));
		idleUntil(() -> Player.loggedError("SmilPlayer", "REST API authentication failed"));
		assertTrue(logged("playing " + PAGE));
	}

	@Test
	public void aMissingLocalFileStopsThePlayer() {
		// A file URI naming a missing file makes the activity finish with RESULT_CANCELED.
		player = Player.play(Player.view("file:///nonexistent/picture.png"));
		idleUntil(() -> player.activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(player.activity).getResultCode());
	}

	@Test
	public void theDepsFilesLibrariesLoadFirstAndAMissingOneStopsThePlayer() throws Exception {
		// The deps file beside libsmilplayer.so lists libraries to load first; naming one that is
		// not there makes loading fail and the activity finish.
		File deps = new File(RuntimeEnvironment.getApplication().getDir("libs", Context.MODE_PRIVATE), "libsmilplayer.so.deps");
		java.nio.file.Files.write(deps.toPath(), "libmissing.so".getBytes());
		player = Player.play(Player.view(PAGE));
		assertTrue(Player.loggedError("LibraryLoader", "Failed to load libraries"));
		assertTrue(player.activity.isFinishing());
		player.finish();
		player = null;

		// Blank lines, CRLF line ends and runs of spaces between the names.
		java.nio.file.Files.write(deps.toPath(), "\r\nlibsmilplayer.so\r\n\r\nlibsmilplayer.so  libsmilplayer.so\r\n".getBytes());
		player = Player.play(Player.view(PAGE));
		assertTrue(logged("playing " + PAGE));
	}

	// The latest alert dialog must be demo mode's URL prompt.
	private static AlertDialog demoDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Enter URL", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void demoModePlaysTheEnteredUrlAndKeepsIt() {
		player = Player.start(new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = demoDialog();
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("http://", field.getText().toString());
		field.setText(PAGE);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> logged("playing " + PAGE));
		// The accepted URI is kept under lastDemoUri in the appData preferences and fills the
		// field on the next start.
		assertEquals(PAGE, player.activity.getSharedPreferences("appData", Context.MODE_PRIVATE).getString("lastDemoUri", null));
		player.finish();

		player = Player.start(new Intent(Intent.ACTION_MAIN));
		assertEquals(PAGE, ((EditText) shadowOf(demoDialog()).getView()).getText().toString());
	}

	@Test
	public void demoModeFinishesWithoutAUrl() {
		for (String entered : new String[] { "", "http://", null }) {
			player = Player.start(new Intent(Intent.ACTION_MAIN));
			AlertDialog dialog = demoDialog();
			if (entered == null) {
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			} else {
				((EditText) shadowOf(dialog).getView()).setText(entered);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			idle(10);
			assertTrue(String.valueOf(entered), player.activity.isFinishing());
			player.finish();
		}
		player = null;
		// Checked once over the whole log: none of the three rounds asked the engine to play
		// anything.
		assertFalse(engineLog().toString(), engineLog().toString().contains("play "));
	}

	// Builds a key event with the given repeat count and device id, with meta state and scan code
	// zero.
	private void key(int action, int code, int repeat, int deviceId) {
		long now = SystemClock.uptimeMillis();
		player.activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, repeat, 0, deviceId, 0));
	}

	@Test
	public void keysAndTheProximitySensorReachTheEngineAsAccessKeys() {
		InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
		shadowOf(input).addInputDevice(new InputDevice.Builder().setId(7).setName("NorreLio NorreLio GPIO Extender 2").build());
		shadowOf(input).addInputDevice(new InputDevice.Builder().setId(8).setName("Keypad").build());
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		player = Player.play(Player.view(PAGE));

		// The expected list shows that Z sent with repeat count 1 gives no access key, A down and
		// up pass under their own names, BUTTON_B also gives B, BUTTON_1 from the device "Keypad"
		// also gives GPI0, and BUTTON_3 from the extender device 7 also gives GPI22.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 1, 0);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 0, 8);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_3, 0, 7);
		// F12 is followed by an AUDIENCE access key, the same pair the proximity sensor sends.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12, 0, 0);
		idleUntil(() -> logged("accesskey AUDIENCE down"));
		assertEquals(Arrays.asList("accesskey A down", "accesskey A up", "accesskey BUTTON_B down", "accesskey B down",
				"accesskey BUTTON_1 down", "accesskey GPI0 down", "accesskey BUTTON_3 down", "accesskey GPI22 down",
				"accesskey F12 down", "accesskey AUDIENCE down"), accessKeys());

		// With the log cleared, only the proximity event's keys are left to check.
		ShadowLog.clear();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5f }).build());
		idleUntil(() -> logged("accesskey AUDIENCE down"));
		assertEquals(Arrays.asList("accesskey F12 down", "accesskey AUDIENCE down"), accessKeys());
	}

	@Test
	public void theNotifyBroadcastsSmilEventReachesTheEngine() {
		player = Player.play(Player.view(PAGE));
		Intent notify = new Intent("com.norrelio.player.ACTION_NOTIFY");
		// The first broadcast's params is not JSON and is only logged under SmilActivity; the copy
		// with a smilEvent field reaches the engine as "notify door-open".
		player.activity.sendBroadcast(notify.putExtra("params", "not json"));
		player.activity.sendBroadcast(new Intent(notify).putExtra("params", "{\"smilEvent\":\"door-open\"}"));
		idleUntil(() -> logged("notify door-open"));
		assertTrue(Player.loggedError("SmilActivity", "Network Paramater Format Error : not json"));
	}

	@Test
	public void aCornerHeldFiveSecondsFinishesWithOk() {
		player = Player.play(Player.view(PAGE));
		long now = SystemClock.uptimeMillis();
		// A touch held at (2, 5), near the top left corner: after 4000 ms of looper time the
		// activity still runs, and it finishes with RESULT_OK once 5000 ms have passed.
		player.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 5, 0));
		idle(4000);
		assertFalse(player.activity.isFinishing());
		idle(1000);
		assertTrue(player.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player.activity).getResultCode());
	}

	@Test
	public void aTouchReleasedEarlyOrAwayFromTheCornerKeepsPlaying() {
		player = Player.play(Player.view(PAGE));
		long now = SystemClock.uptimeMillis();
		player.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 5, 0));
		// Released after 3000 ms, then pressed at (100, 100), away from the corner, so even 6000
		// ms more do not finish the activity.
		idle(3000);
		player.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2, 5, 0));
		player.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		idle(6000);
		assertFalse(player.activity.isFinishing());
	}

	@Test
	public void aLongBackPressLeavesOnlyTheDemoMode() {
		player = Player.play(Player.view(PAGE));
		// While playing a URI, a long back press returns false and does not finish; in demo mode
		// it returns true and finishes with RESULT_OK.
		assertFalse(player.activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(player.activity.isFinishing());
		player.finish();

		player = Player.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(player.activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(player.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player.activity).getResultCode());
	}

	@Test
	public void lowMemoryFinishesCancelled() throws Exception {
		player = Player.play(Player.view(PAGE));
		player.activity.onLowMemory();
		assertTrue(player.activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(player.activity).getResultCode());
		// A low memory finish marks itself in mLowMemoryExit.
		assertTrue((Boolean) Player.get(player.activity, "mLowMemoryExit"));
		// On a device the process exits when the activity is destroyed; the test keeps its JVM.
		java.lang.reflect.Field exit = SmilActivity.class.getDeclaredField("mLowMemoryExit");
		exit.setAccessible(true);
		exit.setBoolean(player.activity, false);
	}

	@Test
	public void theWindowIsInStickyImmersiveFullScreen() {
		player = Player.play(Player.view(PAGE));
		View decor = player.activity.getWindow().getDecorView();
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		// Masking compares only the three hiding flags, whatever other visibility bits are set.
		assertEquals(flags, decor.getSystemUiVisibility() & flags);
		int windowFlags = player.activity.getWindow().getAttributes().flags;
		assertTrue((windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((windowFlags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);

		// The bars come back: the hider hides them again.
		decor.setSystemUiVisibility(0);
		// Clearing the flags and dispatching the change mimics the bars coming back; the listener
		// must set the flags again.
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(flags, decor.getSystemUiVisibility() & flags);

		// A full-screen SMIL lays out responsively: the bars stay hidden, the content within them.
		player.onPlayerThread(() -> {
			// Run on the player thread while the main looper runs, as the engine calls it; a
			// resolution of -1 by -1 clears FLAG_LAYOUT_NO_LIMITS but keeps the bars hidden.
			player.smilPlayer().getRenderer().setSmilResolution(-1, -1);
			return null;
		});
		idle(10);
		assertEquals(0, player.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		assertEquals(flags, decor.getSystemUiVisibility() & flags);
	}

	@Test
	public void aFirmwareUpdateIsHandedToTheUpdateApp() {
		player = Player.play(Player.view(PAGE));
		// Called by name as the engine calls it; the task id and URL must reach the update app's
		// SystemUpdate activity as the extras task_id and url.
		call(player.smilPlayer(), "execFirmwareUpdate", "17", "http://127.0.0.1:9/update.zip");
		Intent started = shadowOf(player.activity).getNextStartedActivity();
		assertEquals("com.norrelio.update", started.getComponent().getPackageName());
		assertEquals("com.norrelio.update.SystemUpdate", started.getComponent().getClassName());
		assertEquals("17", started.getStringExtra("task_id"));
		assertEquals("http://127.0.0.1:9/update.zip", started.getStringExtra("url"));
	}

	@Test
	public void bypassedHostsReachTheEngineAsDirectAndOthersGoThroughTheSystemProxy() {
		player = Player.play(Player.view(PAGE));
		ProxySelector system = ProxySelector.getDefault();
		// For any URI this selector returns the same HTTP proxy; it is swapped back in the finally
		// block so other tests keep the JVM's default selector.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<java.net.Proxy> select(URI uri) {
				return Collections.singletonList(new java.net.Proxy(java.net.Proxy.Type.HTTP,
						InetSocketAddress.createUnresolved("proxy.test", 3128)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			// Loopback names, the IPv6 loopback and a .local host must come back DIRECT, with an
			// empty host and port -1.
			for (String uri : new String[] { "http://localhost:8080/v2", "http://127.0.0.1/", "http://[::1]/",
					"http://screen-7.local/page" }) {
				Proxy proxy = (Proxy) call(player.smilPlayer(), "selectProxy", uri);
				assertEquals(uri, "DIRECT", proxy.type);
				assertEquals(uri, "", proxy.host);
				assertEquals(uri, -1, proxy.port);
			}
			// A public host gets the proxy that the default selector returns, with its host and
			// port.
			Proxy proxy = (Proxy) call(player.smilPlayer(), "selectProxy", "http://example.com/");
			assertEquals("HTTP", proxy.type);
			assertEquals("proxy.test", proxy.host);
			assertEquals(3128, proxy.port);
		} finally {
			ProxySelector.setDefault(system);
		}
	}
}
