/*
 * Checks, on a device reporting the AVIN option, that stopping and restarting the player leaves
 * the audio pass-through usable. A camera is created and released, the activity is stopped and
 * started again, and a camera created afterwards must come with an AudioPassThrough whose recorder
 * is initialized.
 */
package com.norrelio.player;

import static com.norrelio.player.Player.call;
import static com.norrelio.player.Player.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.AudioRecord;

import com.norrelio.stubs.DeviceSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemProperties;

/** A device with an AV input, whose sound the player passes through. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceView.class)
public class AvInputTest {
	private static final String PAGE = "http://127.0.0.1:9/page.html";

	private Player player;

	@After
	public void tearDown() {
		if (player != null)
			player.finish();
	}

	private boolean inState(String state) {
		// Reads the activity's private control state by reflection; String.valueOf lets a null
		// state compare as "null" instead of throwing.
		return state.equals(String.valueOf(Player.get(player.activity, "mPlayerControlState")));
	}

	@Test
	public void theInputsSoundPassesThroughAgainAfterThePlayerStopsAndStarts() {
		// Set before the player starts, so the device reports an AV input when it is read.
		ShadowSystemProperties.override("ro.adapi.options", "AVIN");
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		player = Player.play(Player.view(PAGE));
		SmilPlayer smilPlayer = player.smilPlayer();
		assertTrue(player.onPlayerThread(() -> (Boolean) call(smilPlayer, "createCamera", 21, false)));
		player.onPlayerThread(() -> call(smilPlayer, "releaseCamera", 21));

		call(player.activity, "doStopPlayer");
		// The stop and start settle asynchronously, so each is awaited before the next step.
		idleUntil(() -> inState("STOPPED"));
		call(player.activity, "doStartPlayer");
		idleUntil(() -> inState("STARTED"));
		// A new id, 22, after the restart must still get the camera and bring the pass-through
		// back.
		assertTrue(player.onPlayerThread(() -> (Boolean) call(smilPlayer, "createCamera", 22, false)));
		AudioPassThrough passThrough = (AudioPassThrough) Player.get(smilPlayer, "mAudioPassThrough");
		assertEquals(AudioRecord.STATE_INITIALIZED, ((AudioRecord) Player.get(passThrough, "mRecorder")).getState());
	}
}
