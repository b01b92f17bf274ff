/*
 * Drives the adapi:file-utils job through SmilPlayer's createJob, startJob and releaseJob on a
 * device of the RK3288-ADAPI family, and checks the files left under /mnt/external_sd and the
 * calls sent to a local management REST service. Each test starts the service and a signed-in
 * player first; afterwards both are stopped and the SD card directory is removed, which must
 * succeed so that no files carry over into the next test.
 */
package com.norrelio.player;

import static com.norrelio.player.Player.call;
import static com.norrelio.player.Player.idleUntil;
import static com.norrelio.player.Player.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrelio.stubs.DeviceRestService;
import com.norrelio.stubs.DeviceSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The adapi:file-utils job on an RK3288-ADAPI device, whose SD card storage is mounted at
 * /mnt/external_sd (made here: the tests run as root, as CI does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceView.class)
public class FileUtilsJobTest {
	private static final File SD_CARD = new File("/mnt/external_sd");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DeviceRestService service;
	private Player player;
	private int nextJob = 100;

	@Before
	public void setUp() throws IOException {
		ShadowSystemProperties.override("ro.adapi.family", "RK3288-ADAPI");
		// An existing directory is accepted, so a directory left behind by an earlier run does not
		// fail setup.
		assertTrue(SD_CARD.isDirectory() || SD_CARD.mkdirs());
		service = DeviceRestService.start(null, null);
		player = Player.play(Player.view("http://127.0.0.1:9/page.html")).signedIn();
	}

	@After
	public void tearDown() {
		player.finish();
		service.stop();
		assertTrue(Util.removeDir(SD_CARD));
	}

	/** Creates, starts and releases one job as the engine does; true when it completed without error. */
	private boolean job(String options) {
		// Each job takes a fresh id, starting at 100, so log lines of earlier jobs can't match.
		int job = nextJob++;
		SmilPlayer smilPlayer = player.smilPlayer();
		assertTrue((Boolean) call(smilPlayer, "createJob", job, "adapi:file-utils"));
		assertTrue((Boolean) call(smilPlayer, "startJob", job, options));
		// Completion is logged for a failing job as well; the error line alone tells the outcome.
		idleUntil(() -> logged("jobCompletion job=" + job));
		call(smilPlayer, "releaseJob", job);
		// A job counts as failed only through this exact logged error with what and extra both 0.
		return !logged("jobError job=" + job + " what=0 extra=0");
	}

	private String[] cacheFiles() {
		// Cached copies live in .ADAPI under names starting with CACHE-; list gives null while
		// .ADAPI doesn't exist, which counts as none.
		String[] names = new File(SD_CARD, ".ADAPI").list((dir, name) -> name.startsWith("CACHE-"));
		return names == null ? new String[0] : names;
	}

	@Test
	public void linkUnlinkAndLinkAgainFromTheCache() throws Exception {
		File source = folder.newFile("clip.mp4");
		Files.write(source.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		File target = new File(SD_CARD, "media/clip.mp4");
		// The target has a doubled and a trailing slash, yet the file must land at media/clip.mp4,
		// so the job normalises the path.
		String link = "{\"command\":\"link\",\"target\":\"$sdcard//media/clip.mp4/\",\"source\":\"file://" + source + "\"}";

		assertTrue(job(link));
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
		// A second link onto the file now present fails without the force option.
		assertFalse("an existing target needs force", job(link));

		assertTrue(job("{\"command\":\"unlink\",\"target\":\"$sdcard/media/clip.mp4\"}"));
		assertFalse(target.exists());
		// Unlinking keeps exactly one cached copy of the removed file.
		String[] cached = cacheFiles();
		assertEquals(1, cached.length);

		// Linking the same source again takes the cached copy back: the cache is empty and its
		// file is gone.
		assertTrue(job(link));
		assertTrue(target.isFile());
		assertEquals("the cached copy moved back", 0, cacheFiles().length);
		assertFalse(new File(SD_CARD, ".ADAPI/" + cached[0]).exists());
	}

	@Test
	public void linkFailsWhenTheFileCannotBeMovedToTheTarget() throws Exception {
		File source = folder.newFile("clip.mp4");
		Files.write(source.toPath(), new byte[] { 1, 2, 3 });
		// A plain file named "file" stands where the target's directory would have to be, so no
		// link can be made under it.
		assertTrue(new File(SD_CARD, "file").createNewFile());
		String link = "{\"command\":\"link\",\"target\":\"$sdcard/%s/clip.mp4\",\"source\":\"file://" + source + "\"}";

		// The failed link leaves no cached copy behind.
		assertFalse("a new copy", job(String.format(link, "file")));
		assertEquals(0, cacheFiles().length);
		assertTrue(job(String.format(link, "media")));
		assertTrue(job("{\"command\":\"unlink\",\"target\":\"$sdcard/media/clip.mp4\"}"));
		assertEquals(1, cacheFiles().length);
		// Even when it is the cached copy that fails to move, the cache ends up empty.
		assertFalse("the cached copy", job(String.format(link, "file")));
		assertEquals(0, cacheFiles().length);
	}

	@Test
	public void acquireSyncsTheStorageAndUnacquireHandsItBack() throws Exception {
		// A LOST.DIR entry and an orphaned cache file, both of which acquire must clear.
		assertTrue(new File(SD_CARD, "LOST.DIR").mkdirs());
		assertTrue(new File(SD_CARD, "LOST.DIR/0001").createNewFile());
		assertTrue(new File(SD_CARD, ".ADAPI").mkdirs());
		assertTrue(new File(SD_CARD, ".ADAPI/CACHE-orphan").createNewFile());

		assertTrue(job("{\"command\":\"acquire\",\"target\":\"$sdcard\"}"));
		assertFalse(new File(SD_CARD, "LOST.DIR/0001").exists());
		assertFalse(new File(SD_CARD, ".ADAPI/CACHE-orphan").exists());
		assertTrue(job("{\"command\":\"unacquire\",\"target\":\"$sdcard\"}"));

		// The last four calls: acquire disables mass storage and sets the USB function to none;
		// unacquire enables mass storage and sets mass_storage, in that order.
		assertEquals(Arrays.asList("POST /v2/android.os.storage.StorageManager/disableUsbMassStorage {}",
				"POST /v2/android.hardware.usb.UsbManager/setCurrentFunction {function:\"none\",makeDefault:false}",
				"POST /v2/android.os.storage.StorageManager/enableUsbMassStorage {}",
				"POST /v2/android.hardware.usb.UsbManager/setCurrentFunction {function:\"mass_storage\",makeDefault:false}"),
				service.calls().subList(service.calls().size() - 4, service.calls().size()));
	}

	@Test
	public void invalidTargetsStoragesSourcesAndCommandsFailTheJob() {
		// In turn: a target without a storage sign, a path that climbs out with "..", the unknown
		// storage $usb, a missing source, a target inside LOST.DIR, the unknown command format and
		// options that aren't JSON; each must fail.
		for (String options : new String[] { "{\"command\":\"unlink\",\"target\":\"sdcard/a\"}",
				"{\"command\":\"unlink\",\"target\":\"$sdcard/a/../../etc\"}",
				"{\"command\":\"unlink\",\"target\":\"$usb/a\"}",
				"{\"command\":\"link\",\"target\":\"$sdcard/a\",\"source\":\"/nonexistent/a\"}",
				"{\"command\":\"link\",\"target\":\"$sdcard/LOST.DIR/a\",\"source\":\"/proc/version\"}",
				"{\"command\":\"format\",\"target\":\"$sdcard\"}", "not json" })
			assertFalse(options, job(options));
	}
}
