/*
 * Plays images and videos through the player and checks what reaches the screen and the
 * Robolectric media players: drawing and layout, pause, resume, seek and release, one-at-a-time
 * preparation, the position estimate, the blacklist of files that fail to prepare, and streams. It
 * also tests DrawableBitmap decoding with input and output rectangles, BitmapDecodeScheduler's
 * suspend levels, timed waits and removal, and a Texture of a file that won't decode. Before each
 * test every media player created is recorded, set to emulate invalid-state calls, and given a 640
 * by 480 video size; by default every video prepares after 100 ms.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.INITIALIZED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARING;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.norrelio.stubs.DeviceSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Images and videos that the engine plays, their decoding, preparing, position and release. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Player player;
	private final List<MediaPlayer> created = new ArrayList<>();

	@Before
	public void setUp() {
		media(100);
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			created.add(mp);
			// EMULATE makes a call in the wrong state behave as on a device's MediaPlayer instead
			// of failing the test with an exception.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			// 640 by 480 gives every video the 4:3 shape that the layout checks below rely on.
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 480);
		});
	}

	@After
	public void tearDown() {
		if (player != null)
			player.finish();
	}

	/** Every video lasts ten minutes and prepares in the given time; -1: only when told. */
	private static void media(int preparationDelay) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600000, preparationDelay));
	}

	/** An image, red on its left half and blue on its right half. */
	private File picture(String name, Bitmap.CompressFormat format, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.RED);
		// Clipping to the right half limits the blue fill to it; e.g. 40 by 20 is red on x 0 to 19
		// and blue on 20 to 39.
		canvas.clipRect(width / 2, 0, width, height);
		canvas.drawColor(Color.BLUE);
		File file = folder.newFile(name);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 100, out);
		}
		return file;
	}

	/** A video: the player stand-in does not read it. */
	private File clip(String name) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		return file;
	}

	private static void assertColor(int expected, int actual) {
		// Each of the four 8-bit channels, alpha included, must lie within 47 of the expected one,
		// since lossy JPEG and scaling shift exact values.
		for (int shift = 0; shift < 32; shift += 8)
			assertTrue(Integer.toHexString(actual), Math.abs((expected >>> shift & 0xff) - (actual >>> shift & 0xff)) < 48);
	}

	private Bitmap screen() {
		// Reads the bitmap that the DeviceSurfaceView shadow keeps of what was drawn on the main
		// surface.
		return ((DeviceSurfaceView) Shadow.extract(Player.get(player.activity, "mMainSurfaceView"))).getBitmap();
	}

	private Map<?, ?> contexts() {
		return (Map<?, ?>) Player.get(player.smilPlayer(), "mMediaContextHash");
	}

	private int videoId() {
		// Takes the first key, so it is the page's video only while the hash holds just that one
		// context.
		return (Integer) contexts().keySet().iterator().next();
	}

	private MediaPlayer mediaPlayer(int id) {
		return (MediaPlayer) Player.get(contexts().get(id), "mediaPlayer");
	}

	private static ShadowMediaPlayer.State state(MediaPlayer mp) {
		return shadowOf(mp).getState();
	}

	private Player playVideo(File clip) {
		return Player.play(Player.view(Uri.fromFile(clip).toString()));
	}

	@Test
	public void anImageFillsTheMainSurface() throws Exception {
		File picture = picture("picture.png", Bitmap.CompressFormat.PNG, 40, 20);
		player = Player.play(Player.view(Uri.fromFile(picture).toString()));
		assertTrue(logged("playing " + Uri.fromFile(picture)));
		Bitmap screen = screen();
		int w = screen.getWidth(), h = screen.getHeight();
		// Samples keep 8 pixels away from the centre line, where scaling mixes both colours.
		assertColor(Color.RED, screen.getPixel(1, 1));
		assertColor(Color.RED, screen.getPixel(w / 2 - 8, h - 2));
		assertColor(Color.BLUE, screen.getPixel(w / 2 + 8, 1));
		assertColor(Color.BLUE, screen.getPixel(w - 2, h - 2));
	}

	@Test
	public void aVideoPlaysPausesResumesSeeksAndIsReleasedWhenThePlayerStops() throws Exception {
		player = playVideo(clip("clip.mp4"));
		int id = videoId();
		MediaPlayer mp = mediaPlayer(id);
		idleUntil(() -> state(mp) == STARTED);
		// The 4:3 video shows through the main surface, centred at the screen's width.
		Bitmap screen = screen();
		// Example: with w 480 and h 800 the 4:3 video is 480 * 3 / 4 = 360 high, so top is (800 -
		// 360) / 2 = 220.
		int w = screen.getWidth(), h = screen.getHeight(), top = (h - w * 3 / 4) / 2;
		// The row above the video is black and the video's own rows are transparent, so the video
		// surface behind shows through a hole in the main surface.
		assertEquals(Color.BLACK, screen.getPixel(w / 2, top - 1));
		assertEquals(Color.TRANSPARENT, screen.getPixel(w / 2, top));
		assertEquals(Color.TRANSPARENT, screen.getPixel(w / 2, h - top - 1));
		View video = (View) Player.get(contexts().get(id), "videoSurfaceView");
		// The video view is laid out asynchronously, hence the wait for its place and size.
		idleUntil(() -> video.getTop() == top && video.getWidth() == w && video.getHeight() == w * 3 / 4);

		assertTrue((Boolean) call(player.smilPlayer(), "pauseVideo", id));
		assertEquals(PAUSED, state(mp));
		call(player.smilPlayer(), "seekToVideoPosition", id, 30000);
		// Runs pending tasks so the seek has landed before the position is read.
		idle(0);
		assertEquals(30000, mp.getCurrentPosition());
		// While paused the reported position and the player's own agree exactly.
		assertEquals(30000, position(id));
		assertTrue((Boolean) call(player.smilPlayer(), "resumeVideo", id));
		assertEquals(STARTED, state(mp));

		player.finish();
		player = null;
		// Stopping happens asynchronously; once the stop of every region is logged the player must
		// have reached END.
		idleUntil(() -> logged("stop region=_all"));
		assertEquals(END, state(mp));
	}

	@Test
	public void playersPrepareOneAtATimeInTheOrderTheyWereCreated() throws Exception {
		// With -1 no video prepares until invokePreparedListener is called.
		media(-1);
		File clip = clip("clip.mp4");
		player = playVideo(clip);
		int first = videoId();
		MediaPlayer head = mediaPlayer(first);
		// The first player created prepares at once; the two created after it wait as INITIALIZED.
		assertEquals(PREPARING, state(head));
		assertTrue(player.onPlayerThread(() -> (Boolean) call(player.smilPlayer(), "createMediaPlayer", first + 1, clip.getPath(), false)));
		assertTrue(player.onPlayerThread(() -> (Boolean) call(player.smilPlayer(), "createMediaPlayer", first + 2, clip.getPath(), false)));
		MediaPlayer dropped = mediaPlayer(first + 1), next = mediaPlayer(first + 2);
		assertEquals(INITIALIZED, state(dropped));
		assertEquals(INITIALIZED, state(next));

		// Leaving the line behind the head starts nothing; the head's end starts the next in line.
		call(player.smilPlayer(), "stopVideo", first + 1);
		assertEquals(INITIALIZED, state(next));
		shadowOf(head).invokePreparedListener();
		assertEquals(STARTED, state(head));
		assertEquals(INITIALIZED, state(dropped));
		// After the head prepares, the third one starts preparing, and the stopped second is
		// passed over.
		assertEquals(PREPARING, state(next));
		call(player.smilPlayer(), "releaseMediaPlayer", first + 1);
		// Releasing the passed-over player ends it though it never prepared.
		assertEquals(END, state(dropped));
	}

	private int position(int id) {
		return (Integer) call(player.smilPlayer(), "getVideoPosition", id);
	}

	@Test
	public void theEstimatedPositionReplacesOnlyAFarOffReportAndLeavesPausesOut() throws Exception {
		player = playVideo(clip("clip.mp4"));
		int id = videoId();
		MediaPlayer mp = mediaPlayer(id);
		idleUntil(() -> state(mp) == STARTED);
		ShadowMediaPlayer shadow = shadowOf(mp);

		// The player reports its position off the estimate, which is the time played, by this much.
		idle(2000);
		shadow.setCurrentPosition(-1000);
		assertEquals(mp.getCurrentPosition(), position(id)); // 50 % off but by 1000 ms only
		idle(18000);
		shadow.setCurrentPosition(-1500);
		// At 20000 ms played a gap of 1500 ms is 7.5 %, under 10 %, so the report stands again.
		assertEquals(mp.getCurrentPosition(), position(id)); // 1500 ms off but by less than 10 %
		shadow.setCurrentPosition(-3000);
		// A gap of 3000 ms, 15 %, is far off, so position gives the estimate: the report plus
		// 3000.
		assertEquals(mp.getCurrentPosition() + 3000, position(id));
		shadow.setCurrentPosition(3500);
		// A report ahead by 3500 is pulled back to the estimate just as one behind it is.
		assertEquals(mp.getCurrentPosition() - 3500, position(id));

		shadow.setCurrentPosition(0);
		call(player.smilPlayer(), "pauseVideo", id);
		idle(5000);
		// Five seconds of pause don't count towards the estimate, so it still agrees with the
		// report.
		assertEquals(mp.getCurrentPosition(), position(id));
		call(player.smilPlayer(), "resumeVideo", id);
		idle(3000);
		assertEquals(mp.getCurrentPosition(), position(id));

		// A seek while playing moves the estimate with the player.
		call(player.smilPlayer(), "seekToVideoPosition", id, 30000);
		idle(1000);
		// Seeking to 30000 and playing 1000 ms gives 31000 for both the player and the estimate.
		assertEquals(31000, mp.getCurrentPosition());
		assertEquals(31000, position(id));
	}

	@Test
	public void aFileThatFailsToPrepareAgainIsNotPreparedUntilItChanges() throws Exception {
		media(-1);
		File clip = clip("clip.mp4");
		player = playVideo(clip);
		int id = videoId();
		MediaPlayer mp = mediaPlayer(id);

		// The player fails while it prepares, and so does the synchronous try that playing makes.
		ShadowMediaPlayer.addException(shadowOf(mp).getDataSource(), new IOException("unreadable"));
		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(logged("videoPlaybackError object=" + id + " what=1 extra=0"));
		assertTrue(logged("videoPlaybackCompletion object=" + id));
		assertFalse((Boolean) call(player.smilPlayer(), "playVideo", id));
		assertTrue(Player.loggedError("SmilPlayer", "add content to blacklist: " + clip.getPath()));
		// After the second failure the file is blacklisted and its player has reached END.
		assertEquals(END, state(mp));
		// The engine stops the failed item, whose player is gone, and lets it go.
		call(player.smilPlayer(), "stopVideo", id);
		call(player.smilPlayer(), "releaseMediaPlayer", id);

		assertTrue(player.onPlayerThread(() -> (Boolean) call(player.smilPlayer(), "createMediaPlayer", id + 1, clip.getPath(), false)));
		// A new player for the unchanged file is flagged with bError at creation and is not
		// prepared.
		assertTrue((Boolean) Player.get(contexts().get(id + 1), "bError"));
		assertEquals(INITIALIZED, state(mediaPlayer(id + 1)));

		// Moving the modification time 2000 ms later counts as a change: the next player is not
		// flagged and starts preparing.
		assertTrue(clip.setLastModified(clip.lastModified() + 2000));
		assertTrue(player.onPlayerThread(() -> (Boolean) call(player.smilPlayer(), "createMediaPlayer", id + 2, clip.getPath(), false)));
		assertFalse((Boolean) Player.get(contexts().get(id + 2), "bError"));
		assertEquals(PREPARING, state(mediaPlayer(id + 2)));
	}

	@Test
	public void aStreamIsOpenedByItsUrlAndAPlayerWhoseFileIsMissingIsReleased() throws Exception {
		player = playVideo(clip("clip.mp4"));
		int id = videoId();
		String url = "https://127.0.0.1/clip.mp4";
		assertTrue(player.onPlayerThread(() -> (Boolean) call(player.smilPlayer(), "createMediaPlayer", id + 1, url, false)));
		// A URL is handed to the media player unchanged as its data source, not opened as a file.
		assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer(id + 1)).getDataSource());
		String missing = new File(folder.getRoot(), "missing.mp4").getPath();
		assertFalse(player.onPlayerThread(() -> (Boolean) call(player.smilPlayer(), "createMediaPlayer", id + 2, missing, false)));
		// The last player created belongs to the missing file, and the failed createMediaPlayer
		// must have released it.
		assertEquals(END, state(created.get(created.size() - 1)));
	}

	@Test
	public void aDecodeCropsTheInputRectAndShrinksButNeverEnlargesIt() throws Exception {
		DrawableBitmap png = new DrawableBitmap(null, picture("wide.png", Bitmap.CompressFormat.PNG, 400, 200).getPath());
		// The right half, 200 by 200 from x 200, scaled into 50 by 50 gives a blue bitmap.
		png.setInputRect(200, 0, 200, 200);
		png.setOutputRect(0, 0, 50, 50);
		png.decode();
		assertEquals(50, png.getBitmap().getWidth());
		assertEquals(50, png.getBitmap().getHeight());
		assertColor(Color.BLUE, png.getBitmap().getPixel(0, 0));
		// A zero input rectangle takes the whole image; each output side is capped at the
		// source's, so 800 by 100 gives min(800, 400) = 400 by min(100, 200) = 100.
		png.setInputRect(0, 0, 0, 0);
		png.setOutputRect(0, 0, 800, 100);
		png.decode();
		assertEquals(400, png.getBitmap().getWidth());
		assertEquals(100, png.getBitmap().getHeight());
		assertColor(Color.RED, png.getBitmap().getPixel(0, 99));

		DrawableBitmap jpeg = new DrawableBitmap(null, picture("wide.jpg", Bitmap.CompressFormat.JPEG, 800, 400).getPath());
		// The right half of the JPEG, scaled to 100 by 100, must stay blue up to its corners,
		// where a misplaced crop would bring in red.
		jpeg.setInputRect(400, 0, 400, 400);
		jpeg.setOutputRect(0, 0, 100, 100);
		jpeg.decode();
		assertEquals(100, jpeg.getBitmap().getWidth());
		assertColor(Color.BLUE, jpeg.getBitmap().getPixel(2, 2));
		assertColor(Color.BLUE, jpeg.getBitmap().getPixel(97, 97));
	}

	@Test
	public void whilePaintingOnlyDecodesBelowTheSuspendLevelRun() throws Exception {
		String path = picture("picture.png", Bitmap.CompressFormat.PNG, 40, 20).getPath();
		DrawableBitmap next = new DrawableBitmap(null, path), shown = new DrawableBitmap(null, path);
		// Suspending at PRIORITY_NORMAL holds back the preroll's queued decode, so wait gives
		// false, while redraw still decodes the shown image at once.
		BitmapDecodeScheduler.suspend(BitmapDecodeScheduler.PRIORITY_NORMAL);
		next.preroll(0, 0, 0);
		assertFalse(BitmapDecodeScheduler.wait(next));
		shown.redraw();
		assertNotNull(shown.getBitmap());
		assertNull(next.getBitmap());
		// Lifting the suspension lets the held decode run, and wait then gives true.
		BitmapDecodeScheduler.suspend(BitmapDecodeScheduler.NO_SUSPEND);
		assertTrue(BitmapDecodeScheduler.wait(next));
		assertNotNull(next.getBitmap());

		// A stopped player holds back every decode, and a draw does not wait for it.
		DrawableBitmap held = new DrawableBitmap(null, path);
		// SUSPEND_ALL holds back even the decode that redraw asks for, and redraw returns without
		// a bitmap; stop drops the image before the suspension is lifted.
		BitmapDecodeScheduler.suspend(BitmapDecodeScheduler.SUSPEND_ALL);
		held.redraw();
		assertNull(held.getBitmap());
		held.stop();
		BitmapDecodeScheduler.suspend(BitmapDecodeScheduler.NO_SUSPEND);
	}

	@Test
	public void aMovedInputRectIsDecodedAgain() throws Exception {
		DrawableBitmap png = new DrawableBitmap(null, picture("picture.png", Bitmap.CompressFormat.PNG, 40, 20).getPath());
		png.setInputRect(0, 0, 20, 20);
		png.redraw();
		assertColor(Color.RED, png.getBitmap().getPixel(0, 0));
		png.setInputRect(20, 0, 20, 20);
		png.redraw();
		assertColor(Color.BLUE, png.getBitmap().getPixel(0, 0));
	}

	@Test
	public void aTimedWaitEndsAtItsTimeoutAndAJobAddedAgainDuringARemovalStaysQueued() throws Exception {
		CountDownLatch decoding = new CountDownLatch(1), decoded = new CountDownLatch(1);
		// The overriding decode blocks on a latch, keeping one decode running until the test lets
		// it go.
		DrawableBitmap slow = new DrawableBitmap(null, picture("picture.png", Bitmap.CompressFormat.PNG, 40, 20).getPath()) {
			@Override
			public void decode() {
				decoding.countDown();
				try {
					decoded.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				super.decode();
			}
		};
		slow.preroll(0, 0, 0);
		decoding.await();
		// A 50 ms wait on the blocked decode must end by its timeout with false.
		FutureTask<Boolean> timedWait = new FutureTask<Boolean>(() -> BitmapDecodeScheduler.wait(slow, 50));
		new Thread(timedWait).start();
		idleUntil(timedWait::isDone);
		assertFalse(timedWait.get());

		// A removal waits for the decode; meanwhile the image is added again, held by a stopped player.
		Thread removal = new Thread(() -> BitmapDecodeScheduler.remove(slow));
		removal.start();
		// mStopping turns true once the removal is waiting for the running decode.
		idleUntil(() -> (Boolean) Player.get(slow, "mStopping"));
		BitmapDecodeScheduler.suspend(BitmapDecodeScheduler.SUSPEND_ALL);
		// Adding the image again during the removal succeeds; SUSPEND_ALL keeps it from being
		// decoded.
		assertTrue(BitmapDecodeScheduler.add(slow, BitmapDecodeScheduler.PRIORITY_LOW));
		decoded.countDown();
		removal.join();
		// After the first removal ends, a second one still finds the image queued and returns
		// true.
		assertTrue(BitmapDecodeScheduler.remove(slow));
		// The suspend level is set through static calls, so it is lifted again before the test
		// ends.
		BitmapDecodeScheduler.suspend(BitmapDecodeScheduler.NO_SUSPEND);
	}

	@Test
	public void aTextureOfAFileThatFailsToDecodeHasNoSize() throws Exception {
		// The file holds the bytes that clip writes, not an image, so decoding fails and both
		// sizes stay 0.
		Texture texture = new Texture(RuntimeEnvironment.getApplication(), clip("broken.png").getPath());
		assertEquals(0, texture.getWidth());
		assertEquals(0, texture.getHeightPow2());
	}
}
