/*
 * Exercises the file cache against a local HTTP server and a temporary folder. Before each test,
 * the cache directory is pointed at the temporary folder and the cache stream callback is
 * installed on Stream. Afterwards, the callback is removed, the cache properties are cleared and
 * the cached singleton is reset by reflection, so each test gets a fresh cache built from its own
 * properties. Reads are queued with Cache.queue and polled until ready.
 */
package com.ixledex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.render.CacheStreamCallback;
import com.ixledex.threading.Task;
import com.sun.net.httpserver.HttpServer;

public class CacheTest
{
	/**
	 * Three vertices and one face as OBJ text, small enough to compare whole.
	 */
	private static final byte[] BODY = "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	@Before
	public void useTemporaryFolder()
	{
		// The cache directory is <java.io.tmpdir>/<name>: name it after the temporary folder
		String name = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath()
				.relativize(folder.getRoot().toPath().toAbsolutePath()).resolve("cache").toString();
		// For a folder at <tmpdir>/junit123 the name is junit123/cache, which places the cache in
		// the folder's cache subdirectory.
		System.setProperty(Cache.CACHE_NAME_PROPERTY, name);
		// as loading Cache does, whichever test loads it
		Stream.setCacheStreamCallback(new CacheStreamCallback());
	}

	@After
	public void stop() throws Exception
	{
		if (server != null)
		{
			// Stops at once, without waiting for exchanges to finish.
			server.stop(0);
		}
		// Loading Cache hooks it into every Stream made afterwards: undo that for the other tests
		Stream.setCacheStreamCallback(null);
		System.clearProperty(Cache.CACHE_NAME_PROPERTY);
		System.clearProperty(Cache.CACHE_EXPIRACY_PROPERTY);
		// The cache reads its properties once: let the next test build its own
		Field instance = Cache.class.getDeclaredField("instance");
		// The field is private, so it is opened by reflection; being static, it is set with a null
		// object.
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test(timeout = 20000)
	public void remoteStreamIsDownloadedOnceThenServedFromTheCache() throws Exception
	{
		final AtomicInteger gets = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back below through getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Counts every request under /models/, so the test can tell a download from a cache hit.
		server.createContext("/models/", exchange -> {
			gets.incrementAndGet();
			// The exact length is sent, so the client reads all of BODY and the response ends.
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(BODY);
			}
		});
		server.start();
		System.setProperty(Cache.CACHE_EXPIRACY_PROPERTY, "false");
		// The nano time makes the file name differ on every run.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/models/tri" + System.nanoTime() + ".obj";

		File cached = new File(read(url).getPath());
		// The cached copy lands directly in the cache directory under the temporary folder.
		assertEquals(new File(folder.getRoot(), "cache").getAbsoluteFile(), cached.getParentFile());
		assertEquals(new String(BODY, StandardCharsets.UTF_8), Stream.streamToString(new Stream(cached.getPath())));
		assertEquals(1, gets.get());

		// A plain open of the remote path goes through the cache callback and gets the cached copy
		Stream again = new Stream(url);
		assertEquals(new String(BODY, StandardCharsets.UTF_8), Stream.streamToString(again));
		// Still one request, so the second read never reached the server.
		assertEquals(1, gets.get());
	}

	@Test(timeout = 20000)
	public void editedSourceIsReadAnewAndKept() throws Exception
	{
		File source = folder.newFile("walk.jaf");
		Files.write(source.toPath(), BODY);
		// Modification time of the cached copy after the first read.
		long read = new File(read(source.getPath()).getPath()).lastModified();
		Files.write(source.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
		// The source is dated a minute after the cached copy, so it counts as newer than what the
		// cache holds.
		source.setLastModified(read + 60000);
		assertEquals("edited", Stream.streamToString(read(source.getPath())));
		// Reading anew leaves the source file in place.
		assertTrue(source.exists());
	}

	private static Stream read(String path) throws InterruptedException
	{
		Cache.AsyncStream task = Cache.get().queue(new Stream(path));
		// Polls every 10 ms and fails as soon as the task reports Failed; the test timeout bounds
		// a task that never finishes.
		while (!task.isReady())
		{
			assertTrue("download failed", task.getState() != Task.TaskState.Failed);
			Thread.sleep(10);
		}
		return task.get();
	}
}
