package com.norrelio.player;

import static com.norrelio.player.Player.call;
import static com.norrelio.player.Player.idle;
import static com.norrelio.player.Player.idleUntil;
import static com.norrelio.player.Player.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.norrelio.adapi.client.AdapiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Pages, widgets and web archives in the player's web views, and what a page may ask of the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { com.norrelio.stubs.DeviceSurfaceView.class, WebContentTest.Scripts.class })
public class WebContentTest {
	private static final String PAGE = "http://127.0.0.1:9/page.html";
	private static final String PLAY = "window.postMessage({adapi:'play'},'*');";
	private static final String PAUSE = "window.postMessage({adapi:'pause'},'*');";
	private static final String ANYTILES = "file:///android_asset/anytiles/anytiles-browser.html";

	/** Keeps, in order, the scripts that web views run. */
	@Implements(WebView.class)
	public static class Scripts extends ShadowWebView {
		static final List<String> run = new ArrayList<String>();

		@Override
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			run.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	/** A web view's request for credentials. */
	private static class Auth extends HttpAuthHandler {
		final boolean useStored;
		String proceeded;
		boolean cancelled;

		Auth(boolean useStored) {
			this.useStored = useStored;
		}

		@Override
		public boolean useHttpAuthUsernamePassword() {
			return useStored;
		}

		@Override
		public void proceed(String username, String password) {
			proceeded = username + ":" + password;
		}

		@Override
		public void cancel() {
			cancelled = true;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Player player;
	private int id;

	@After
	public void tearDown() {
		if (player != null)
			player.finish();
		Scripts.run.clear();
	}

	/** Plays the uri with options as intent extras, and waits until its web view loads what it shows. */
	private WidgetView play(String uri, String loaded, String... options) {
		Intent intent = Player.view(uri);
		for (int i = 0; i < options.length; i += 2)
			intent.putExtra(options[i], options[i + 1]);
		player = Player.play(intent);
		Map<?, ?> contexts = (Map<?, ?>) Player.get(player.smilPlayer(), "mWebContextHash");
		id = (Integer) contexts.keySet().iterator().next();
		WidgetView web = (WidgetView) Player.get(contexts.get(id), "webView");
		idleUntil(() -> loaded.equals(shadowOf(web).getLastLoadedUrl()));
		return web;
	}

	private static WebViewClient client(WidgetView web) {
		return shadowOf(web).getWebViewClient();
	}

	private static Object adapi(WidgetView web, String method, Object... args) {
		return call(shadowOf(web).getJavascriptInterface("adapi"), method, args);
	}

	private static String served(WidgetView web, String url) throws IOException {
		WebResourceResponse response = client(web).shouldInterceptRequest(web, url);
		if (response == null)
			return null;
		try (InputStream in = response.getData()) {
			return response.getMimeType() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private File zip(String name, String... entries) throws IOException {
		File file = new File(folder.getRoot(), name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	@Test
	public void aPagePlaysWithItsOptionsAndHearsPlayAndPause() {
		WidgetView web = play(PAGE, PAGE, "adapi-desktop-mode", "true", "adapi-support-zoom", "yes");
		WebSettings settings = web.getSettings();
		assertTrue(settings.supportZoom());
		assertFalse(settings.getUseWideViewPort());
		assertFalse(settings.getLoadWithOverviewMode());

		// The engine draws the page's place on the main surface.
		player.onPlayerThread(() -> {
			player.smilPlayer().getRenderer().beginPaint();
			call(player.smilPlayer(), "drawWebView", id);
			player.smilPlayer().getRenderer().endPaint();
			return null;
		});
		client(web).onPageStarted(web, PAGE, null);
		client(web).onPageFinished(web, PAGE);
		call(player.smilPlayer(), "pauseHTML", id);
		idle(10);
		call(player.smilPlayer(), "resumeHTML", id);
		idle(10);
		assertEquals(Arrays.asList(PLAY, PAUSE, PLAY), Scripts.run);
	}

	@Test
	public void optionsDefaultToAFittedZoomablePageAndDesktopModeTurnsThatOff() {
		WidgetView web = play(PAGE, PAGE);
		WebSettings settings = web.getSettings();
		assertTrue(settings.supportZoom() && settings.getUseWideViewPort() && settings.getLoadWithOverviewMode());
		web.loadUrl("http://127.0.0.1:9/desktop.html", "{\"adapi-desktop-mode\":\"yes\"}");
		assertFalse(settings.supportZoom() || settings.getUseWideViewPort() || settings.getLoadWithOverviewMode());
		web.loadUrl("http://127.0.0.1:9/narrow.html", "{\"adapi-support-viewport\":\"no\",\"adapi-load-with-overview-mode\":\"false\"}");
		assertTrue(settings.supportZoom());
		assertFalse(settings.getUseWideViewPort() || settings.getLoadWithOverviewMode());
	}

	@Test
	public void otherFramesAreIgnoredAndAPagePausedWhileLoadingGetsNoPlayUntilResumed() {
		WidgetView web = play(PAGE, PAGE);
		client(web).onPageFinished(web, "http://127.0.0.1:9/frame.html");
		web.sendPauseEvent();
		client(web).onPageFinished(web, PAGE);
		assertEquals(Arrays.asList(), Scripts.run);
		web.sendResumeEvent();
		web.sendResumeEvent();
		assertEquals(Arrays.asList(PLAY), Scripts.run);
		assertEquals(true, adapi(web, "support", "pause-message"));
	}

	@Test
	public void onlyTrustedPagesOfTheSameOriginGetTheToken() {
		WidgetView web = play(PAGE, PAGE, "adapi-trust", "true");
		// The login at start is over once the REST thread runs what is posted after it.
		AtomicBoolean loggedIn = new AtomicBoolean();
		((android.os.Handler) Player.get(player.smilPlayer(), "mRestHandler")).post(() -> loggedIn.set(true));
		idleUntil(loggedIn::get);
		((AdapiClient) Player.get(player.activity, "mAdapiClient")).setAccessToken("token-1");
		assertNull(adapi(web, "getToken"));
		client(web).onPageStarted(web, "http://127.0.0.1:9/other.html", null);
		assertEquals("token-1", adapi(web, "getToken"));
		for (String other : new String[] { "https://127.0.0.1:9/", "http://localhost:9/", "http://127.0.0.1/" }) {
			client(web).onPageStarted(web, other, null);
			assertNull(other, adapi(web, "getToken"));
		}

		web.loadUrl("http://127.0.0.1/a.html", "{\"adapi-trust\":\"true\"}");
		client(web).onPageStarted(web, "http://127.0.0.1:80/b.html", null);
		assertEquals("token-1", adapi(web, "getToken"));
		web.loadUrl(PAGE, "{}");
		client(web).onPageStarted(web, PAGE, null);
		assertNull(adapi(web, "getToken"));
	}

	@Test
	public void finishAndAnExpiredWatchdogEndThePage() {
		WidgetView web = play(PAGE, PAGE);
		adapi(web, "finish");
		assertTrue(logged("webViewCompletion object=" + id));

		assertEquals(30L, adapi(web, "keepAlive", 5L));
		idle(29000);
		assertEquals(30L, adapi(web, "keepAlive"));
		idle(29000);
		String error = "webViewError object=" + id + " code=-8 description=WebAppWatchdog Timeout url=" + PAGE;
		assertFalse(logged(error));
		idle(1100);
		assertTrue(Player.engineLog().toString(), logged(error));
		assertEquals(2, Player.engineLog().stream().filter(("webViewCompletion object=" + id)::equals).count());

		// A new load brings a new watchdog of a minute, and the load after it stops that one.
		web.loadUrl("http://127.0.0.1:9/next.html", "{}");
		assertEquals(60L, adapi(web, "keepAlive"));
		web.loadUrl("http://127.0.0.1:9/last.html", "{}");
		idle(61000);
		assertEquals(1, Player.engineLog().stream().filter(line -> line.contains("code=-8")).count());
	}

	private static AlertDialog authDialog(String user, String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.http_auth_client_username)).setText(user);
		((EditText) dialog.findViewById(R.id.http_auth_client_password)).setText(password);
		return dialog;
	}

	@Test
	public void theHttpAuthDialogAsksForOneRequestAtATime() {
		WidgetView web = play(PAGE, PAGE, "adapi-force-web-app-mode", "true");
		Auth first = new Auth(false), second = new Auth(false), third = new Auth(false);
		for (Auth auth : new Auth[] { first, second, third })
			client(web).onReceivedHttpAuthRequest(web, auth, "127.0.0.1:9", "signage");
		idle(10);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = authDialog("user", "secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals("user:secret", first.proceeded);
		assertNull(second.proceeded);

		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, next);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		next.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertTrue(second.cancelled);

		// An empty user name is refused: the dialog stays until a name is given.
		AlertDialog last = authDialog("", "secret");
		last.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(last.isShowing());
		assertNull(third.proceeded);
		assertFalse(third.cancelled);
		authDialog("admin", "secret").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertFalse(last.isShowing());
		assertEquals("admin:secret", third.proceeded);
	}

	@Test
	public void storedOrUrlCredentialsAnswerWithoutADialogAndOtherwiseThePageFails() {
		String page = "http://user:p%40ss@127.0.0.1:9/page.html";
		WidgetView web = play(page, page);
		Auth fromUrl = new Auth(true), refused = new Auth(true);
		client(web).onReceivedHttpAuthRequest(web, fromUrl, "127.0.0.1", "signage");
		assertEquals("user:p@ss", fromUrl.proceeded);

		client(web).onReceivedHttpAuthRequest(web, refused, "other.test", "signage");
		idle(10);
		assertTrue(refused.cancelled);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Player.engineLog().toString(),
				logged("webViewError object=" + id + " code=401 description=Unauthorized url=other.test"));
		assertTrue(logged("webViewCompletion object=" + id));
	}

	@Test
	public void aWidgetPlaysTheStartFileThatItsConfigNames() throws Exception {
		File wgt = zip("clock.wgt", "config.xml",
				"<widget xmlns=\"http://www.w3.org/ns/widgets\"><name><span>Clock</span></name><content src=\"main.html\"/></widget>",
				"index.html", "index", "main.html", "<p>main</p>");
		String uri = "file://" + wgt.getPath();
		WidgetView web = play(uri, uri + "/main.html");
		assertEquals("text/html <p>main</p>", served(web, uri + "/main.html"));
		assertNull(served(web, uri + "/missing.html"));
		assertNull(served(web, "http://127.0.0.1:9/main.html"));
		assertFalse(web.getSettings().supportZoom());
	}

	@Test
	public void withoutAStartFileInItsConfigAWidgetStartsAtTheFirstDefaultName() throws Exception {
		WidgetView web = play(PAGE, PAGE);
		String[][] widgets = {
				{ "index.htm", "index.html", "x", "index.htm", "x" },
				{ "index.html", "config.xml", "<widget><name>No content</name></widget>", "index.svg", "x", "index.html", "x" },
				{ "index.svg", "index.xhtml", "x", "index.svg", "x" },
		};
		for (int i = 0; i < widgets.length; i++) {
			File wgt = zip(i + ".wgt", Arrays.copyOfRange(widgets[i], 1, widgets[i].length));
			web.loadWidget("http://127.0.0.1:9/" + i + ".wgt", wgt.getPath(), "{}");
			assertEquals("http://127.0.0.1:9/" + i + ".wgt/" + widgets[i][0], shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void aBoundWidgetIsUnpackedIntoItsFolderAndNoFurther() throws Exception {
		File wgt = zip("bound.wgt", "config.xml", "<widget><content src=\"app/start.html\"/></widget>",
				"app/start.html", "start", "../escape.html", "escaped");
		File bind = new File(folder.getRoot(), "bind");
		String uri = "file://" + wgt.getPath();
		play(uri, "file://" + bind.getPath() + "/app/start.html", "adapi-bind-dir", bind.getPath());
		assertEquals("start", new String(Files.readAllBytes(new File(bind, "app/start.html").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(folder.getRoot(), "escape.html").exists());
	}

	@Test
	public void aWebArchivePlaysThroughTheArchiveBrowserPage() throws Exception {
		File mht = new File(folder.getRoot(), "news.mht");
		Files.write(mht.toPath(), "MIME-Version: 1.0\r\n\r\nnews".getBytes(StandardCharsets.UTF_8));
		String browser = "file://android_asset/webarchive/index.mhtml";
		WidgetView web = play("file://" + mht.getPath(), browser);
		assertEquals("multipart/related MIME-Version: 1.0\r\n\r\nnews", served(web, browser));
		assertNull(served(web, "file://" + mht.getPath()));
	}

	@Test
	public void theEnginesMonotonicOffsetReachesThePage() {
		WidgetView web = play(PAGE, PAGE);
		long before = (Long) adapi(web, "getNetworkTimeOffset");
		assertEquals(true, call(player.smilPlayer(), "setWebViewMonotonicOffset", id, 123456789L));
		idle(10);
		assertEquals(123456789L, web.getMonotonicOffset());
		assertEquals(before - 123456789L, adapi(web, "getNetworkTimeOffset"));

		AtomicReference<Object> answer = new AtomicReference<Object>();
		player.smilPlayer().post(() -> answer.set(call(player.smilPlayer(), "getWebViewMonotonicOffset", id, 0L)));
		idleUntil(() -> answer.get() != null);
		assertEquals(123456789L, answer.get());
	}

	@Test
	public void aVideoWallPageLoadsTheShippedAnytilesBrowserAndPostsTheUrlToIt() throws Exception {
		WidgetView web = play(PAGE, ANYTILES, "adapi-sync", "videowall");
		client(web).onPageFinished(web, ANYTILES);
		String post = Scripts.run.get(0);
		assertTrue(post, post.startsWith("anytiles.post(") && post.endsWith(")"));
		JSONObject message = new JSONObject(post.substring(14, post.length() - 1));
		assertEquals("browser-load-url", message.getString("type"));
		assertEquals(PAGE, message.getString("url"));
		assertEquals(Arrays.asList(PLAY), Scripts.run.subList(1, Scripts.run.size()));

		try (InputStream in = player.activity.getAssets().open("anytiles/anytiles-browser.html")) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html.matches("(?s).*var anytiles\\s*=\\s*\\{\\s*post\\s*:\\s*function\\s*\\(.*\"browser-load-url\".*"));
		}
	}
}
