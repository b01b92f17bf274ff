/*
 * STAND-IN for what launches the player on a device. Run by stubs/start-player, not part of the
 * test run. It starts the device's REST service stand-in, launches the real SmilActivity (with the
 * real SignagePlayerApp) with a VIEW intent for the content URI, gives its surfaces a size as a
 * device does, keeps the main looper and the player threads running for the given seconds, then
 * prints what the player showed, writes a PNG of the screen and finishes the activity.
 *
 * System properties: player.uri (none: demo mode), player.seconds (10), player.png
 * (target/screen.png), player.clientId and player.clientSecret (the intent's extras and the
 * credentials the REST stand-in grants), and the device facts ro.adapi.* and ro.soc.long_model.
 */
package com.norrelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.norrelio.player.R;
import com.norrelio.player.SmilActivity;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceView.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerLauncher {
	private static final String[] DEVICE_FACTS = { "ro.adapi.family", "ro.adapi.model_name", "ro.adapi.options",
			"ro.adapi.factory_defaults", "ro.soc.long_model" };

	@Test
	public void launch() throws Exception {
		String uri = System.getProperty("player.uri", "");
		int seconds = Integer.getInteger("player.seconds", 10);
		String clientId = System.getProperty("player.clientId");
		String clientSecret = System.getProperty("player.clientSecret");
		for (String key : DEVICE_FACTS) {
			if (System.getProperty(key) != null) {
				ShadowSystemProperties.override(key, System.getProperty(key));
			}
		}
		// A device's media: every source is a 1280x720 video that plays for an hour after 100 ms of
		// preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			try {
				field(shadow, "videoWidth").setInt(shadow, 1280);
				field(shadow, "videoHeight").setInt(shadow, 720);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		DeviceRestService service = DeviceRestService.start(clientId, clientSecret);
		try {
			Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			if (clientId != null) {
				intent.putExtra("com.norrelio.adapi.android.extra.client_id", clientId);
				intent.putExtra("com.norrelio.adapi.android.extra.client_secret", clientSecret);
			}
			ActivityController<SmilActivity> controller = Robolectric.buildActivity(SmilActivity.class, intent).setup();
			SmilActivity activity = controller.get();
			for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Thread.sleep(20);
			}

			System.out.println("== Player: " + (uri.isEmpty() ? "demo mode" : uri)
					+ (activity.isFinishing() ? " (finished)" : ""));
			printViews(activity.findViewById(R.id.contentView), "");
			printMediaPlayers(activity);
			printDialog();
			System.out.println("== Engine log");
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SmilEngine")) {
				System.out.println("  " + item.msg);
			}
			System.out.println("== Errors");
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				if (item.type >= Log.ERROR) {
					System.out.println("  " + item.tag + ": " + item.msg);
				}
			}
			String png = System.getProperty("player.png", "target/screen.png");
			writeScreen(activity.getWindow().getDecorView(), png);
			System.out.println("== Screen written to " + png);

			controller.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			service.stop();
		}
	}

	private static void printViews(View view, String indent) {
		String bounds = view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight();
		if (view instanceof WebView && view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
			// A web view under Robolectric lays out at 0x0: its bounds are those that it is given.
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
			bounds = params.x + "," + params.y + " " + params.width + "x" + params.height;
		}
		String line = indent + view.getClass().getSimpleName() + " [" + bounds + "] "
				+ (view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone");
		if (view instanceof WebView) {
			line += " url=" + shadowOf((WebView) view).getLastLoadedUrl();
		}
		if (view instanceof SurfaceView) {
			Bitmap bitmap = ((DeviceSurfaceView) Shadow.extract(view)).getBitmap();
			line += bitmap == null ? " no surface" : " surface " + bitmap.getWidth() + "x" + bitmap.getHeight();
		}
		System.out.println(line);
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printViews(group.getChildAt(i), indent + "  ");
			}
		}
	}

	/** The player's media players, from its own table of them. */
	private static void printMediaPlayers(SmilActivity activity) throws Exception {
		System.out.println("== Media players");
		Object player = get(activity, "mSmilPlayer");
		if (player == null) {
			return;
		}
		for (Object context : ((Map<?, ?>) get(player, "mMediaContextHash")).values()) {
			MediaPlayer mediaPlayer = (MediaPlayer) get(context, "mediaPlayer");
			System.out.println("  " + get(context, "contentPath") + " "
					+ (mediaPlayer == null ? "released" : shadowOf(mediaPlayer).getState()));
		}
	}

	private static void printDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return;
		}
		System.out.println("== Dialog: " + shadowOf(dialog).getMessage());
		View field = shadowOf(dialog).getView();
		if (field instanceof EditText) {
			System.out.println("  field: " + ((EditText) field).getText());
		}
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			if (dialog.getButton(which) != null) {
				System.out.println("  button: " + dialog.getButton(which).getText());
			}
		}
	}

	/** The window as drawn, with what was drawn on each surface laid over it. */
	private static void writeScreen(View decor, String png) throws Exception {
		Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		drawSurfaces(decor, canvas);
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void drawSurfaces(View view, Canvas canvas) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof SurfaceView) {
			Bitmap bitmap = ((DeviceSurfaceView) Shadow.extract(view)).getBitmap();
			if (bitmap != null) {
				int[] location = new int[2];
				view.getLocationInWindow(location);
				canvas.drawBitmap(bitmap, location[0], location[1], null);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
			}
		}
	}

	private static Object get(Object object, String name) throws Exception {
		return field(object, name).get(object);
	}

	private static Field field(Object object, String name) throws Exception {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
