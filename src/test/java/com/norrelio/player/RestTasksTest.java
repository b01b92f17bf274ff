/*
 * Exercises the engine's REST tasks by calling SmilPlayer's CallRestService and GetResTCallResult
 * by name against a DeviceRestService started for each test. The service records each request as
 * method, path and body in one string, and last() finds the newest with a given prefix. Files that
 * tasks write or read live in a temporary folder. Most tests wait for the player's login first,
 * since tasks without a token are dropped; the last test drives an AdapiClient directly.
 */
package com.norrelio.player;

import static com.norrelio.player.Player.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.stubs.DeviceRestService;
import com.norrelio.stubs.DeviceSurfaceView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The engine's REST tasks, run by RestHandler against the device's REST service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceView.class)
public class RestTasksTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DeviceRestService service;
	private Player player;

	@Before
	public void setUp() throws IOException {
		// A new service instance per test, so calls() holds this test's requests.
		service = DeviceRestService.start(null, null);
	}

	@After
	public void tearDown() {
		if (player != null)
			player.finish();
		service.stop();
	}

	private SmilPlayer started() {
		// A task sent before the login has its token would be dropped, as the no-token test shows.
		player = Player.play(Player.view("http://127.0.0.1:9/page.html")).signedIn();
		return player.smilPlayer();
	}

	/** Runs a task synchronously, as the engine does, and answers its id. */
	private static int task(SmilPlayer smilPlayer, String command, String params) {
		// The final 1 makes the call wait for the task; calls passing 0 return at once, so their
		// effects must be awaited.
		return (Integer) call(smilPlayer, "CallRestService", command, params, 1);
	}

	private static int result(SmilPlayer smilPlayer, int id) {
		// A result is read once: a second read of the same id gives -1.
		return (Integer) call(smilPlayer, "GetResTCallResult", id);
	}

	private String last(String prefix) {
		List<String> calls = service.calls();
		for (int i = calls.size() - 1; i >= 0; i--)
			if (calls.get(i).startsWith(prefix))
				return calls.get(i);
		throw new AssertionError("no call " + prefix + " in " + calls);
	}

	@Test
	public void displayStatusIsWrittenToAFileWithEscapedValuesAndReadOnce() throws Exception {
		SmilPlayer smilPlayer = started();
		// The label holds each XML special character, to check the escaping in the written status.
		task(smilPlayer, "/v2/hardware/display", "{\"id\":0,\"label\":\"<A&B \\\"1\\\" '2'>\"}");
		File status = folder.newFile("status.xml");
		int id = task(smilPlayer, "/v2/hardware/display?get", status.getPath());

		// The trailing space is the empty body in the recorded call.
		assertEquals("GET /v2/hardware/display?id=0 ", last("GET"));
		// The temperatures array becomes one prop per element with its index in the name, and the
		// label's special characters become entities.
		assertEquals("<hardwareInfo id=\"display:0\">\n<prop name=\"power\" value=\"on\"/>\n"
				+ "<prop name=\"brightness\" value=\"80\"/>\n<prop name=\"contrast\" value=\"50\"/>\n"
				+ "<prop name=\"temperatures[0]\" value=\"41\"/>\n<prop name=\"temperatures[1]\" value=\"43\"/>\n"
				+ "<prop name=\"label\" value=\"&lt;A&amp;B &quot;1&quot; &apos;2&apos;&gt;\"/>\n</hardwareInfo>\n",
				new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8));
		assertEquals(200, result(smilPlayer, id));
		assertEquals(-1, result(smilPlayer, id));
	}

	@Test
	public void tasksAddedWithinOneMillisecondGetIdsOfTheirOwn() {
		SmilPlayer smilPlayer = started();
		Set<Object> ids = new HashSet<Object>();
		// More tasks than milliseconds passed, so some were added within the same millisecond.
		long start = System.currentTimeMillis();
		// The bound is recomputed each pass, so the loop runs at least elapsed + 2 tasks: with 3
		// ms elapsed, 5 tasks fall on at most 4 millisecond values, two share one, and a repeated
		// id makes add return false.
		for (int added = 0; added <= System.currentTimeMillis() - start + 1; added++)
			assertTrue(ids.add(call(smilPlayer, "CallRestService", "::setReportServer::", "", 0)));
	}

	@Test
	public void aDisplaySettingIsUndoneByReapplyingTheOneBefore() throws Exception {
		SmilPlayer smilPlayer = started();
		task(smilPlayer, "/v2/hardware/display", "{\"id\":0,\"power\":\"off\"}");
		task(smilPlayer, "/v2/hardware/display", "{\"id\":0,\"brightness\":20}");
		assertEquals("POST /v2/hardware/display {\"id\":0,\"brightness\":20}", last("POST"));

		task(smilPlayer, "-/v2/hardware/display", "");
		// An undo reapplies the request made before the latest one, here the power setting alone.
		assertEquals("POST /v2/hardware/display {\"id\":0,\"power\":\"off\"}", last("POST"));
		task(smilPlayer, "-/v2/hardware/display", "");
		// A second undo goes back before the first setting, posting power on.
		assertEquals("POST /v2/hardware/display {\"id\":0,\"power\":\"on\"}", last("POST"));
	}

	@Test
	public void anExportedConfigurationIsImportedAndCommitted() throws Exception {
		SmilPlayer smilPlayer = started();
		File exported = folder.newFile("config.xml");
		task(smilPlayer, "/v2/task/exportConfiguration", exported.getPath());
		String xml = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
		assertEquals("<userPref>\n<prop name=\"player.volume\" value=\"50\"/>\n</userPref>\n", xml);

		Files.write(exported.toPath(), xml.replace("\"50\"", "\"75\"").getBytes(StandardCharsets.UTF_8));
		// The import reads the file with ConfigXml's rules, then commits on the service.
		int id = task(smilPlayer, "::importConfiguration::", exported.getPath());
		assertEquals(200, result(smilPlayer, id));
		// The message is the recorded commit itself, whose body uses single-quoted keys and
		// values.
		assertTrue(last("POST /v2/task/commitConfiguration"), last("POST /v2/task/commitConfiguration").contains("'commitId': '1'"));

		File again = folder.newFile("again.xml");
		task(smilPlayer, "/v2/task/exportConfiguration", again.getPath());
		assertTrue(new String(Files.readAllBytes(again.toPath()), StandardCharsets.UTF_8).contains("value=\"75\""));

		// A file that can't be parsed is sent empty; the service refuses it and nothing is committed.
		int failed = task(smilPlayer, "::importConfiguration::", folder.newFile("empty.xml").getPath());
		assertEquals(-1, result(smilPlayer, failed));
		// The only recorded commit is the one from the good import.
		assertEquals(1, service.calls().stream().filter(c -> c.contains("commitConfiguration")).count());
	}

	@Test
	public void theHardwareReportIsPutToTheReportServer() throws Exception {
		List<String> received = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// Without credentials the answer is a 401 with a Basic challenge, so a report is
			// recorded only when the player answers with the user and password from the URL.
			if (authorization == null) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"reports\"");
				exchange.sendResponseHeaders(401, -1);
			} else {
				received.add(exchange.getRequestMethod() + " " + authorization + " "
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				exchange.sendResponseHeaders(204, -1);
			}
			exchange.close();
		});
		server.start();
		try {
			SmilPlayer smilPlayer = started();
			// Cut to the start of its second, so any report date within that second passes the
			// check below.
			Instant before = Instant.now().truncatedTo(ChronoUnit.SECONDS);
			task(smilPlayer, "::setReportServer::", "http://reporter:pw@127.0.0.1:" + server.getAddress().getPort() + "/report");
			int id = task(smilPlayer, "::updateHardwareSettings::", "{\"id\":0,\"brightness\":55}");
			// The synchronous call returns after the report was received, so exactly one PUT is
			// already recorded.
			assertEquals(200, result(smilPlayer, id));
			assertEquals(1, received.size());
			String report = received.get(0);
			assertTrue(report, report.startsWith("PUT Basic cmVwb3J0ZXI6cHc= <?xml"));
			assertTrue(report, report.contains("<player id=\"" + com.norrelio.compat.os.BuildCompat.ADAPI.getPlayerId(player.activity) + "\">"));
			assertTrue(report, report.contains("<prop name=\"brightness\" value=\"55\"/>"));
			// (?s) lets the pattern cross line breaks to pull the date out of the multi-line
			// report.
			Instant date = Instant.parse(report.replaceAll("(?s).*<date>(.*)</date>.*", "$1"));
			assertTrue(report, !date.isBefore(before) && !date.isAfter(Instant.now()));

			// A user name without a password is reported to as well.
			task(smilPlayer, "::setReportServer::", "http://reporter@127.0.0.1:" + server.getAddress().getPort() + "/report");
			// Sent without waiting, so the second report is awaited on the next line.
			call(smilPlayer, "CallRestService", "::updateHardwareSettings::", "{\"id\":0}", 0);
			Player.idleUntil(() -> received.size() == 2);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void withoutATokenTasksAreDropped() throws Exception {
		// With the service stopped the login gets no token; signedIn is skipped, as its idleUntil
		// would time out.
		service.stop();
		player = Player.play(Player.view("http://127.0.0.1:9/page.html"));
		SmilPlayer smilPlayer = player.smilPlayer();
		File status = folder.newFile("status.xml");
		int id = task(smilPlayer, "/v2/hardware/display?get", status.getPath());
		// The file was created empty and the dropped task wrote nothing to it.
		assertEquals(0, status.length());
		assertEquals(-1, result(smilPlayer, id));
	}

	@Test
	public void theGrantTypeResolvesFromWhatIsSet() throws Exception {
		AdapiClient client = new AdapiClient();
		try {
			client.login();
			fail("nothing to log in with");
		} catch (AdapiContext.GrantTypeNotResolvedException e) {
			assertEquals(AdapiContext.GrantType.NONE, client.getEffectiveGrantType());
		}
		client.setClientCredentials("wrong", "secret", null);
		client.setUserCredentials("admin", "");
		// With client and user credentials both set, the automatic choice is client credentials;
		// the wrong client id gets a 401 and no token.
		client.login();
		assertEquals(AdapiContext.GrantType.CLIENT_CREDENTIALS, client.getEffectiveGrantType());
		assertNull(client.getAccessToken());
		assertEquals(401, client.getLastError().getErrorCode());

		client.setGrantType(AdapiContext.GrantType.PASSWORD);
		client.login();
		assertFalse(client.getAccessToken() == null);
		client.setGrantType(AdapiContext.GrantType.AUTO);
		// A one-element array lets the anonymous callback write the status the test reads.
		final int[] status = { 0 };
		RESTApiCallbackInterface callback = new RESTApiCallbackInterface() {
			public void onSuccess(int code, String body) {
				status[0] = code;
			}

			public void onError(int code, String body) {
				status[0] = code;
			}
		};
		// The status is checked right after start returns, so the callback has run by then.
		client.start("/v2/hardware/light", null, "GET", callback);
		assertEquals(AdapiContext.GrantType.ACCESS_TOKEN, client.getEffectiveGrantType());
		assertEquals(200, status[0]);

		client.setAccessToken("expired");
		client.start("/v2/hardware/light", null, "GET", callback);
		// A token the service does not know is refused with 401, through onError.
		assertEquals(401, status[0]);
	}
}
