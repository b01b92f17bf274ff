/*
 * Checks how Renderer maps SMIL rectangles onto its output and which layout policies it posts,
 * using NullRenderers with a fixed real size, plus one full player run where a resized main
 * surface reaches the engine. Policy messages go to a main-looper handler and are kept in posting
 * order.
 */
package com.norrelio.player;

import static com.norrelio.player.Player.idleUntil;
import static com.norrelio.player.Player.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.norrelio.player.SmilActivity.LayoutPolicy;
import com.norrelio.stubs.DeviceSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Layout changes: how the renderer maps SMIL coordinates onto the screen, and a new surface size reaching the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceView.class)
public class RendererLayoutTest {
	private final List<Object> policies = new ArrayList<Object>();
	private Handler ui;
	private Player player;

	@Before
	public void setUp() {
		// Handed to each NullRenderer as its UI handler; only layout policy messages are recorded.
		ui = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == SmilActivity.MSG_SET_LAYOUT_POLICY)
					policies.add(msg.obj);
			}
		};
	}

	@After
	public void tearDown() {
		if (player != null)
			player.finish();
	}

	/** A renderer whose real output has the given size. */
	private Renderer screen(final int width, final int height) {
		return new NullRenderer(null, ui) {
			@Override
			public Dimension getRealResolution() {
				return new Dimension(width, height);
			}
		};
	}

	/** Where the whole SMIL area lands on the screen. */
	private static Rect whole(Renderer renderer, int smilWidth, int smilHeight) {
		renderer.setSmilResolution(smilWidth, smilHeight);
		return renderer.getRealRect(new Rect(0, 0, smilWidth, smilHeight));
	}

	private List<Object> policies() {
		// Delivers policy messages that have been posted but not yet run; without this the newest
		// one could be missing.
		shadowOf(Looper.getMainLooper()).idle();
		return policies;
	}

	@Test
	public void standardDefinitionOutputsFitInto540LinesThenStretch() {
		// A wide SMIL fits 720x405 into a 720x540 frame (67.5 above and below), then the lines
		// stretch with the bars; a tall one likewise across.
		assertEquals(new Rect(0, 60, 720, 420), whole(screen(720, 480), 1920, 1080));
		assertEquals(new Rect(0, 72, 720, 504), whole(screen(720, 576), 1920, 1080));
		assertEquals(new Rect(60, 0, 420, 720), whole(screen(480, 720), 1080, 1920));
		assertEquals(new Rect(72, 0, 504, 720), whole(screen(576, 720), 1080, 1920));
	}

	@Test
	public void otherOutputsGetACentredFit() {
		Renderer hd = screen(1280, 720);
		assertEquals(new Rect(0, 0, 1280, 720), whole(hd, 1920, 1080));
		// The scale is 1280/1920, two thirds, so the lower right quarter starting at 960,540
		// starts at 640,360.
		assertEquals(new Rect(640, 360, 1280, 720), hd.getRealRect(new Rect(960, 540, 1920, 1080)));
		// A square is limited by height: 1080 times two thirds is 720 wide, centred with (1280 -
		// 720) / 2 = 280 on each side.
		assertEquals(new Rect(280, 0, 1000, 720), whole(hd, 1080, 1080));
		// Until the output has a size, SMIL coordinates pass unchanged.
		assertEquals(new Rect(0, 0, 1920, 1080), whole(screen(0, 0), 1920, 1080));
	}

	@Test
	public void aFullScreenSmilCoversTheScreenWithAResponsiveLayout() {
		Renderer hd = screen(1280, 720);
		hd.setSmilResolution(-1, -1);
		// After -1 by -1, any rect maps to the shared FULLSCREEN_RECT object itself, hence
		// assertSame.
		assertSame(Renderer.FULLSCREEN_RECT, hd.getRealRect(new Rect(10, 10, 20, 20)));
		hd.setSmilResolution(1920, 1080);
		assertEquals(Arrays.asList(LayoutPolicy.RESPONSIVE_LAYOUT, LayoutPolicy.FULLSCREEN_LAYOUT), policies());
	}

	@Test
	public void aTransformSetWhilePaintingTakesEffectAtEndPaint() {
		Renderer hd = screen(1280, 720);
		hd.setSmilResolution(-1, -1);
		hd.beginPaint();
		// A size set between beginPaint and endPaint is held back: the mapping stays full screen
		// and no policy is posted yet.
		hd.setSmilResolution(1920, 1080);
		assertSame(Renderer.FULLSCREEN_RECT, hd.getRealRect(new Rect(0, 0, 1920, 1080)));
		assertEquals(Arrays.asList(LayoutPolicy.RESPONSIVE_LAYOUT), policies());

		hd.endPaint();
		assertEquals(new Rect(0, 0, 1280, 720), hd.getRealRect(new Rect(0, 0, 1920, 1080)));
		assertEquals(Arrays.asList(LayoutPolicy.RESPONSIVE_LAYOUT, LayoutPolicy.FULLSCREEN_LAYOUT), policies());
	}

	@Test
	public void endPaintReleasesTheBlockedViewsOfItsOwnPaintWhenTheNextOneBegins() {
		Renderer hd = screen(1280, 720);
		DrawableView view = new DrawableView(hd, new View(RuntimeEnvironment.getApplication()));
		view.setOutputRect(0, 0, 640, 360);
		hd.beginPaint();
		view.redraw();
		view.setBlock(100);
		// Another renderer thread begins the next paint while this one ends.
		hd.post(hd::beginPaint);
		FutureTask<Void> end = new FutureTask<Void>(hd::endPaint, null);
		// The first paint ends on a second thread while idleUntil keeps the main looper running,
		// so the posted beginPaint can overlap it.
		new Thread(end).start();
		idleUntil(end::isDone);
		// Ends the paint that the posted call began.
		hd.endPaint();
		assertEquals(0L, Player.get(view, "mBlockTimeoutMillis"));
	}

	@Test
	public void aNewMainSurfaceSizeReachesTheEngineAndTheTransform() {
		player = Player.play(Player.view("http://127.0.0.1:9/page.html"));
		final Renderer renderer = player.smilPlayer().getRenderer();
		// The size is set on the SMIL player thread, where the engine makes its calls.
		player.onPlayerThread(() -> {
			renderer.setSmilResolution(600, 400);
			return null;
		});
		// The 600 width fills 320 and the 400 lines, scaled by 320/600 to about 213, are centred
		// vertically.
		assertEquals(new Rect(0, 128, 320, 342), renderer.getRealRect(new Rect(0, 0, 600, 400)));

		SurfaceView surface = (SurfaceView) Player.get(player.activity, "mMainSurfaceView");
		surface.setLayoutParams(new AbsoluteLayout.LayoutParams(300, 200, 0, 0));
		idleUntil(() -> logged("layoutChanged 300x200"));
		// 600x400 and 300x200 share the 3:2 ratio, so the SMIL area fills the resized surface.
		assertEquals(new Rect(0, 0, 300, 200), renderer.getRealRect(new Rect(0, 0, 600, 400)));
	}
}
