package com.norrelio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: file and asset copies, folder removal, device files, and jobs on their queue. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final CountDownLatch release = new CountDownLatch(1);
	private final List<String> sources = new CopyOnWriteArrayList<String>();
	private final List<String> notes = new CopyOnWriteArrayList<String>();

	/** The engine's side of a job: it answers a source request once released. */
	private final Job.JobClient client = new Job.JobClient() {
		@Override
		public String getContentDataFile(Job job, String url, String options) {
			sources.add(url);
			try {
				release.await();
			} catch (InterruptedException e) {
				// a cancelled run goes on
				notes.add("interrupted " + url);
			}
			return null;
		}

		@Override
		public String iaCall(Job job, String apiName, String param) {
			return null;
		}
	};

	private static final ThreadedJob.Queue QUEUE = new ThreadedJob.Queue("RulesTest.Queue");

	/** A job like the file-utils job's link, on a queue of its own: its run asks the engine for its source. */
	private static class SourceJob extends ThreadedJob {
		@Override
		protected Queue getQueue() {
			return QUEUE;
		}

		@Override
		protected void run(String source) {
			getContentDataFile(source, "auto");
		}
	}

	@After
	public void tearDown() {
		release.countDown();
	}

	private static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void aCopyEndsEqualToTheInputAndLeavesAnEqualFileUnwritten() throws Exception {
		byte[] input = new byte[40 * 1024];
		new Random(1).nextBytes(input);
		byte[] secondChunkDiffers = input.clone();
		secondChunkDiffers[20000] ^= 1;
		// No file, an equal one, a longer one, a shorter one, one differing in its second 16 KB chunk.
		byte[][] existing = { null, input.clone(), Arrays.copyOf(input, 50 * 1024), Arrays.copyOf(input, 20 * 1024),
				secondChunkDiffers };
		for (int i = 0; i < existing.length; i++) {
			File out = new File(folder.getRoot(), "out" + i);
			if (existing[i] != null) {
				Files.write(out.toPath(), existing[i]);
				assertTrue(out.setLastModified(1000000000000L));
			}
			Util.copyInputStreamToFile(new ByteArrayInputStream(input), out.getPath());
			assertArrayEquals("case " + i, input, read(out));
		}
		// The equal file was not written at all.
		assertEquals(1000000000000L, new File(folder.getRoot(), "out1").lastModified());
	}

	@Test
	public void assetFoldersAreCopiedWithTheirSubFolders() throws Exception {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		File dir = folder.newFolder();
		for (String name : new String[] { "libs/libsmilplayer.so", "anytiles/anytiles-browser.html" }) {
			String assetDir = new File(name).getParent();
			Util.copyAssetsToDir(assets, assetDir, new File(dir, assetDir).getPath());
			assertArrayEquals(name, read(new File("target/assets", name)), read(new File(dir, name)));
		}

		// A folder with a sub-folder, in an asset package of its own.
		File apk = folder.newFile("tree.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (String name : new String[] { "tree/top.txt", "tree/sub/leaf.txt" }) {
				zip.putNextEntry(new ZipEntry("assets/" + name));
				zip.write(name.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		AssetManager tree = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
		Util.copyAssetsToDir(tree, "tree", new File(dir, "copy").getPath());
		assertEquals("tree/top.txt", new String(read(new File(dir, "copy/top.txt")), StandardCharsets.UTF_8));
		assertEquals("tree/sub/leaf.txt", new String(read(new File(dir, "copy/sub/leaf.txt")), StandardCharsets.UTF_8));
	}

	@Test
	public void removeDirRemovesATreeButNotAPlainFile() throws IOException {
		File tree = folder.newFolder("widgets");
		assertTrue(new File(tree, "a/b").mkdirs());
		for (String name : new String[] { "x", "a/y", "a/b/z" })
			Files.write(new File(tree, name).toPath(), new byte[] { 1 });
		File plain = folder.newFile("plain");

		assertTrue(Util.removeDir(new File(folder.getRoot(), "absent")));
		assertFalse(Util.removeDir(plain));
		assertTrue(plain.isFile());
		assertTrue(Util.removeDir(tree));
		assertFalse(tree.exists());
	}

	@Test
	public void deviceFilesReadAsAtMost512Bytes() throws IOException {
		String missing = new File(folder.getRoot(), "missing").getPath();
		assertEquals("1", Util.readSysClassAsString(missing, "1"));
		assertNull(Util.readSysClassAsByteArray(missing));

		String empty = folder.newFile("empty").getPath();
		assertEquals("", Util.readSysClassAsString(empty, "1"));
		assertArrayEquals(new byte[0], Util.readSysClassAsByteArray(empty));

		byte[] content = new byte[600];
		Arrays.fill(content, (byte) 'a');
		File big = folder.newFile("big");
		Files.write(big.toPath(), content);
		assertArrayEquals(Arrays.copyOf(content, 512), Util.readSysClassAsByteArray(big.getPath()));
		assertEquals(new String(content, 0, 512, StandardCharsets.US_ASCII), Util.readSysClassAsString(big.getPath(), "1"));
	}

	private <T extends Job> T listened(T job, final String name, final boolean consumeErrors) {
		job.setJobClient(client);
		job.setOnCompletionListener(j -> notes.add("completion " + name));
		job.setOnErrorListener((j, what, extra) -> {
			notes.add("error " + name + " " + what + "," + extra);
			return consumeErrors;
		});
		return job;
	}

	private static void await(List<String> list, String item) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!list.contains(item)) {
			if (System.currentTimeMillis() > end)
				fail("no " + item + " in " + list);
			Thread.sleep(10);
		}
	}

	@Test
	public void aStartGetsOneNotificationAndAThrowingRunReportsAnError() throws Exception {
		FileUtilsJob consuming = listened(new FileUtilsJob(), "consuming", true), refusing = listened(new FileUtilsJob(), "refusing", false);
		// Without a target the run throws.
		assertTrue(consuming.start("{}"));
		assertTrue(refusing.start("{}"));
		await(notes, "completion refusing");
		consuming.notifyCompletion();
		consuming.notifyError(1, 1);
		refusing.notifyCompletion();
		refusing.notifyError(1, 1);
		assertEquals(Arrays.asList("error consuming 0,0", "error refusing 0,0", "completion refusing"), notes);
	}

	@Test
	public void queuedJobsRunOneAtATimeInOrder() throws Exception {
		for (String name : new String[] { "a", "b", "c" })
			assertTrue(listened(new SourceJob(), name, true).start(name));
		await(sources, "a");
		Thread.sleep(200);
		assertEquals(Arrays.asList("a"), sources);
		release.countDown();
		await(notes, "completion c");
		assertEquals(Arrays.asList("a", "b", "c"), sources);
		assertEquals(Arrays.asList("completion a", "completion b", "completion c"), notes);
	}

	@Test
	public void aCancelledQueuedJobIsSkippedAndFreeToStartAgain() throws Exception {
		SourceJob a = listened(new SourceJob(), "a", true), b = listened(new SourceJob(), "b", true), c = listened(new SourceJob(), "c", true);
		assertTrue(a.start("a"));
		await(sources, "a");
		assertTrue(b.start("b"));
		assertFalse(a.start("a2"));
		assertFalse(b.start("b2"));

		b.stop();
		assertTrue(c.start("c"));
		assertTrue(b.start("b3"));
		release.countDown();
		await(notes, "completion b");
		assertEquals(Arrays.asList("a", "c", "b3"), sources);
		assertTrue(notes.contains("completion c"));
		assertEquals(1, Collections.frequency(notes, "completion b"));
	}

	@Test
	public void aCancelOfARunThatEndsWithoutSeeingItLeavesTheNextJobUninterrupted() throws Exception {
		Semaphore finish = new Semaphore(0);
		SourceJob a = listened(new SourceJob() {
			@Override
			protected void run(String source) {
				sources.add(source);
				finish.acquireUninterruptibly();
			}
		}, "a", true), b = listened(new SourceJob(), "b", true);
		assertTrue(a.start("a"));
		await(sources, "a");
		assertTrue(b.start("b"));
		a.stop();
		finish.release();
		await(sources, "b");
		release.countDown();
		await(notes, "completion b");
		assertEquals(Arrays.asList("completion b"), notes);
	}
}
