package com.norrelio.player;

import static com.norrelio.player.Player.accessKeys;
import static com.norrelio.player.Player.idle;
import static com.norrelio.player.Player.idleUntil;
import static com.norrelio.player.Player.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.norrelio.stubs.DeviceInput;
import com.norrelio.stubs.DeviceKeyEvent;
import com.norrelio.stubs.DeviceSurfaceView;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The camera motion sensor: frames compared region by region, and motion pressing the audience key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceSurfaceView.class, DeviceKeyEvent.class, DeviceInput.class })
public class MotionSensorTest {
	/** The camera's preview size; a frame is NV21, its luma first. */
	private static final int WIDTH = 640, HEIGHT = 480;

	private Player player;

	@After
	public void tearDown() {
		if (player != null)
			player.finish();
	}

	private static byte[] noise(long seed) {
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		new Random(seed).nextBytes(frame);
		return frame;
	}

	/** The frame with its luma inverted in the first regions of the 5x5 grid. */
	private static byte[] inverted(byte[] frame, int regions) {
		byte[] result = frame.clone();
		for (int region = 0; region < regions; region++) {
			int left = region % 5 * WIDTH / 5, top = region / 5 * HEIGHT / 5;
			for (int y = top; y < top + HEIGHT / 5; y++)
				for (int x = left; x < left + WIDTH / 5; x++)
					result[y * WIDTH + x] = (byte) ~result[y * WIDTH + x];
		}
		return result;
	}

	private static boolean motion(CameraSensorAlgorithm algorithm, byte[] previous, byte[] next) {
		algorithm.sense(previous, next, WIDTH, HEIGHT);
		return algorithm.isMotion();
	}

	@Test
	public void eightChangedRegionsOfTwentyFiveAreMotion() {
		System.load(new File("target/assets/libs/libsmilplayer.so").getAbsolutePath());
		byte[] still = noise(1);
		byte[] brighter = still.clone();
		for (int i = 0; i < WIDTH * HEIGHT; i++)
			brighter[i] = (byte) ((still[i] & 0xff) / 2 + 40);
		CameraSensorAlgorithm algorithm = new CameraSensorAlgorithm();

		// The first pair of a new size only sets the size, even a changed pair.
		assertFalse(motion(algorithm, still, noise(2)));
		assertFalse(motion(algorithm, still, still.clone()));
		assertTrue(motion(algorithm, still, noise(2)));
		assertFalse(motion(algorithm, still, inverted(still, 7)));
		assertTrue(motion(algorithm, still, inverted(still, 8)));
		// A contrast and brightness change alone is no motion.
		assertFalse(motion(algorithm, brighter, still));
	}

	/** Runs the main looper for a while of real time. */
	private static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
			idle(10);
	}

	@Test
	public void motionInFrontOfTheCameraPressesTheAudienceKey() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		player = Player.play(Player.view("http://127.0.0.1:9/page.html"));
		Player.call(player.smilPlayer(), "switchCameraSensor", true);
		idle(10);
		Intent started = shadowOf(player.activity).getNextStartedService();
		assertEquals(CameraSensorService.class.getName(), started.getComponent().getClassName());
		ServiceController<CameraSensorService> controller = Robolectric.buildService(CameraSensorService.class, started);
		CameraSensorService service = controller.create().startCommand(0, 1).get();
		Camera camera = (Camera) Player.get(service, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());

		// The sensor looks at most every 666 ms: the third frame comes too soon and is not looked at.
		byte[] still = noise(1), moved = noise(2);
		shadowOf(camera).invokePreviewCallback(still);
		Thread.sleep(700);
		shadowOf(camera).invokePreviewCallback(still);
		shadowOf(camera).invokePreviewCallback(moved);
		settle(1000);
		assertEquals(Arrays.asList(), accessKeys());

		Thread.sleep(700);
		shadowOf(camera).invokePreviewCallback(moved);
		idleUntil(() -> logged("accesskey AUDIENCE up"));
		assertEquals(Arrays.asList("accesskey F12 down", "accesskey AUDIENCE down", "accesskey F12 up", "accesskey AUDIENCE up"),
				accessKeys());

		// Switched off, the sensor lets the camera go.
		Player.call(player.smilPlayer(), "switchCameraSensor", false);
		idle(10);
		assertEquals(CameraSensorService.class.getName(), shadowOf(player.activity).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		assertTrue(shadowOf(camera).isReleased());
	}
}
