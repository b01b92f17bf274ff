/*
 * Runs the player on a device whose system properties give the AML8726M3-ADAPI family, the HDMIIN
 * and lightframe options and ADAPI_1 factory defaults, with a local management REST service
 * started before and stopped after each test. The tests check that the light's state is saved at
 * start and restored at stop, that the HDMI input acts as a single camera with a preview and a
 * signal notice, that the audio pass-through lets its recorder and track go, that renderers are
 * chosen by name, and the user agent.
 */
package com.norrelio.player;

import static com.norrelio.player.Player.call;
import static com.norrelio.player.Player.idle;
import static com.norrelio.player.Player.idleUntil;
import static com.norrelio.player.Player.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.norrelio.compat.os.BuildCompat;
import com.norrelio.stubs.DeviceRestService;
import com.norrelio.stubs.DeviceSurfaceView;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemProperties;

/** An AML8726M3-ADAPI device with an HDMI input and a light frame. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceView.class)
public class DeviceOptionsTest {
	private static final String PAGE = "http://127.0.0.1:9/page.html";

	private DeviceRestService service;
	private Player player;

	@Before
	public void setUp() throws IOException {
		ShadowSystemProperties.override("ro.adapi.family", "AML8726M3-ADAPI");
		// BuildCompat splits on \s*,\s*, so the space after the comma is dropped and the options
		// read HDMIIN and lightframe.
		ShadowSystemProperties.override("ro.adapi.options", "HDMIIN, lightframe");
		ShadowSystemProperties.override("ro.adapi.factory_defaults", "ADAPI_1");
		service = DeviceRestService.start(null, null);
	}

	@After
	public void tearDown() {
		if (player != null)
			player.finish();
		service.stop();
	}

	@Test
	public void theLightStateIsSavedAtStartAndRestoredAtStop() throws Exception {
		// The service holds every answer, the login's token too, until the start has played or
		// waits for the REST thread: the save must come after the login all the same.
		synchronized (service) {
			player = Player.start(Player.view(PAGE));
			// The player thread's id lets the wait below see whether that thread is blocked on a
			// lock whose name contains RestRunnable; either that or playing ends the wait, so the
			// monitor is let go and the held answers can flow.
			long playerThread = player.smilPlayer().getLooper().getThread().getId();
			idleUntil(() -> logged("playing " + PAGE) || String.valueOf(ManagementFactory.getThreadMXBean()
					.getThreadInfo(playerThread).getLockName()).contains("RestRunnable"));
		}
		idleUntil(() -> logged("playing " + PAGE));
		// Recorded calls read method, path and body separated by spaces, as the restore line below
		// shows; this GET has an empty body.
		assertTrue(service.calls().contains("GET /v2/hardware/light "));
		// Switches the light on through the engine's REST entry, so stopping has a change to undo.
		call(player.smilPlayer(), "CallRestService", "/v2/hardware/light", "{\"id\":0,\"state\":\"on\"}", 1);

		player.finish();
		player = null;
		String restore = "POST /v2/hardware/light {\"id\":0,\"state\":\"off\",\"color\":\"#ffffff\"}";
		// The restore is sent after finish and must be the last call the service saw.
		idleUntil(() -> service.calls().contains(restore));
		assertEquals(restore, service.calls().get(service.calls().size() - 1));
	}

	@Test
	public void theHdmiInputPlaysAsOneCameraWhosePreviewStartsPausesAndResumes() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Both a camera entry and the camera feature are set, so createCamera has something to
		// open.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		player = Player.play(Player.view(PAGE));
		SmilPlayer smilPlayer = player.smilPlayer();
		assertTrue(player.onPlayerThread(() -> (Boolean) call(smilPlayer, "createCamera", 21, false)));
		// A second id is refused while id 21 holds the only camera.
		assertFalse(player.onPlayerThread(() -> (Boolean) call(smilPlayer, "createCamera", 22, false)));
		Camera camera = (Camera) Player.get(smilPlayer, "mCamera");

		// The engine places the input, starts it and draws it: the preview starts after the draw.
		player.onPlayerThread(() -> call(smilPlayer, "setVideoOutputWindow", 21, 0, 0, 320, 240));
		assertTrue(player.onPlayerThread(() -> (Boolean) call(smilPlayer, "startCameraPreview", 21)));
		// Starting reports success, but the preview itself waits for the first draw of the input.
		assertFalse(shadowOf(camera).isPreviewing());
		player.onPlayerThread(() -> {
			smilPlayer.getRenderer().beginPaint();
			call(smilPlayer, "drawVideoView", 21);
			smilPlayer.getRenderer().endPaint();
			return null;
		});
		assertTrue(shadowOf(camera).isPreviewing());
		assertNotNull(shadowOf(camera).getPreviewDisplay());
		assertTrue(player.onPlayerThread(() -> (Boolean) call(smilPlayer, "pauseCameraPreview", 21)));
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(player.onPlayerThread(() -> (Boolean) call(smilPlayer, "resumeCameraPreview", 21)));
		assertTrue(shadowOf(camera).isPreviewing());

		// A signal notice over the input; a signal problem whose status can't be read hides it.
		Handler ui = (Handler) Player.get(player.activity, "mHandler");
		// The notice's rectangle covers the input as placed above, 320 by 240 at the origin.
		Message notice = ui.obtainMessage(SmilActivity.MSG_SHOW_NOTIFICATION, new Rect(0, 0, 320, 240));
		Bundle text = new Bundle();
		text.putInt("message", R.string.no_signal);
		notice.setData(text);
		notice.sendToTarget();
		idle(10);
		assertEquals("No signal", ((TextView) Player.get(player.activity, "mNotification")).getText().toString());
		// onError with 16 and the camera must remove the notice and log that the HDMI input's
		// status can't be read.
		smilPlayer.onError(16, camera);
		idle(10);
		assertNull(Player.get(player.activity, "mNotification"));
		assertTrue(Player.loggedError("SmilPlayer", "getHDMIInStatus UNKNOW FAIL"));

		player.onPlayerThread(() -> call(smilPlayer, "releaseCamera", 21));
		assertTrue(shadowOf(camera).isReleased());
		// Once id 21 has released it, id 22 can take the camera.
		assertTrue(player.onPlayerThread(() -> (Boolean) call(smilPlayer, "createCamera", 22, false)));
	}

	/**
	 * Both the recorder and the track must be back to uninitialized, i.e. released.
	 */
	private static void assertReleased(AudioPassThrough passThrough) {
		assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) Player.get(passThrough, "mRecorder")).getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) Player.get(passThrough, "mAudio")).getState());
	}

	/** Released before its start, while the microphone gives nothing, and when the microphone fails. */
	@Test
	public void theAudioInputsPassThroughLetsTheMicrophoneGo() throws Exception {
		// Releasing before start must neither throw nor leave anything open.
		AudioPassThrough unstarted = new AudioPassThrough(RuntimeEnvironment.getApplication());
		unstarted.release();
		assertReleased(unstarted);

		CountDownLatch read = new CountDownLatch(1);
		// The first read counts the latch down and returns no bytes, so release below runs while
		// the worker is in its read loop.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				read.countDown();
				return 0;
			}
		});
		AudioPassThrough silent = new AudioPassThrough(RuntimeEnvironment.getApplication());
		silent.start();
		read.await();
		// Release runs on its own thread so that a hang shows as a live thread after 20 seconds
		// instead of a stuck test.
		Thread release = new Thread(silent::release);
		release.start();
		release.join(20000);
		assertFalse("release() returns", release.isAlive());
		assertReleased(silent);

		// A throwing read must make the worker release everything by itself; joining mWorker waits
		// for it to end.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				throw new IllegalStateException("no microphone");
			}
		});
		AudioPassThrough failing = new AudioPassThrough(RuntimeEnvironment.getApplication());
		failing.start();
		((Thread) Player.get(failing, "mWorker")).join();
		assertReleased(failing);
	}

	@Test
	public void theRendererIsChosenByNameAndTheSameTypeIsKept() {
		player = Player.play(Player.view(PAGE));
		SmilPlayer smilPlayer = player.smilPlayer();
		Renderer surface = smilPlayer.getRenderer();
		// The surface view renderer is the one in use after the player starts.
		assertEquals(Renderer.TYPE_SURFACEVIEW, surface.getType());

		Renderer none = player.onPlayerThread(() -> smilPlayer.setRenderer("null"));
		assertEquals(Renderer.TYPE_NULL, none.getType());
		// Names are matched case-insensitively, and asking for the type in use returns the same
		// instance.
		assertSame(none, player.onPlayerThread(() -> smilPlayer.setRenderer("NULL")));
		// Leaving the null renderer for "backbuffer" gives back the surface view renderer made at
		// start, not a new one.
		assertSame(surface, player.onPlayerThread(() -> smilPlayer.setRenderer("backbuffer")));
		// Without a 1080p display mode the family's default, the surface view renderer, stays.
		assertSame(surface, player.onPlayerThread(() -> smilPlayer.setRenderer("1080p")));
		assertSame(surface, smilPlayer.getRenderer());
	}

	@Test
	public void withAdapi1FactoryDefaultsTheUserAgentIsTheDevicesAlone() {
		player = Player.play(Player.view(PAGE));
		// With ADAPI_1 defaults the user agent is exactly the device's part, starting with the
		// family read above.
		assertEquals(BuildCompat.ADAPI.getUserAgentExtra(player.activity), SmilActivity.USER_AGENT);
		assertTrue(SmilActivity.USER_AGENT.startsWith("ADAPI/1.0 (AML8726M3-ADAPI; "));
	}
}
