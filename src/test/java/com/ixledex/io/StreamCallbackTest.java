/*
 * Checks how a Stream calls its IStreamCallback while opening and closing a file, and how the
 * callback can swap in another stream. Redirect records each state name it is given and returns
 * its target only in its chosen phase. The recorded list therefore shows the order of states in
 * each of three cases: a redirect on Opening, a fallback on NotFound, and a NotFound with nothing
 * to offer.
 */
package com.ixledex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamCallbackTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Redirects one phase of the open to another stream and records every call. */
	static final class Redirect implements IStreamCallback
	{
		final List<String> calls = new ArrayList<String>();
		final StreamOpenState phase;
		final Stream target;

		Redirect(StreamOpenState phase, Stream target)
		{
			this.phase = phase;
			this.target = target;
		}

		@Override
		public Stream open(StreamOpenState state, Stream stream)
		{
			calls.add(state.name());
			// Any other phase, or a null target, keeps the stream the caller passed.
			return state == phase && target != null ? target : stream;
		}

		@Override
		public void close(StreamCloseState state, Stream stream)
		{
			calls.add(state.name());
		}
	}

	private Stream file(String name, String text) throws IOException
	{
		File f = new File(folder.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return new Stream(f.getPath());
	}

	private static String read(Stream s, IStreamCallback cb) throws IOException
	{
		s.addStreamCallback(cb);
		// streamToString opens and closes the stream, which produces the Opened and Closed calls.
		return Stream.streamToString(s);
	}

	@Test
	public void openingAndNotFoundRedirect() throws IOException
	{
		Stream real = file("real.obj", "real");
		Stream missing = new Stream(new File(folder.getRoot(), "missing.obj").getPath());

		// Opening: the protocols open the stream the callback names instead of the path asked for
		Redirect opening = new Redirect(IStreamCallback.StreamOpenState.Opening, real);
		// alias.obj is never written; the callback supplies real.obj before the missing file is
		// noticed, so no NotFound appears.
		Stream alias = new Stream(new File(folder.getRoot(), "alias.obj").getPath());
		assertEquals("real", read(alias, opening));
		assertEquals(List.of("Opening", "Opened", "Closed"), opening.calls);

		// NotFound: a missing file falls back to the stream the callback names
		Stream fallback = file("fallback.obj", "fallback");
		Redirect notFound = new Redirect(IStreamCallback.StreamOpenState.NotFound, fallback);
		missing.addStreamCallback(notFound);
		// Opened by hand here so the real stream can be inspected while it is open.
		missing.open();
		assertSame(fallback, missing.getRealStream());
		assertEquals("fallback", new String(missing.readFully(), StandardCharsets.UTF_8));
		missing.close();
		// Closing the missing stream also closes the fallback it was reading from.
		assertNull(fallback.getStream());
		assertEquals(List.of("Opening", "NotFound", "Opened", "Closed"), notFound.calls);

		// No alternative: the open fails and the callback is told so
		Redirect none = new Redirect(IStreamCallback.StreamOpenState.NotFound, null);
		try
		{
			// With a null target the NotFound call changes nothing, so the open fails; OpenFailed
			// ends the list with no Closed call.
			read(new Stream(new File(folder.getRoot(), "none.obj").getPath()), none);
			fail();
		}
		catch (IOException expected)
		{
		}
		assertEquals(List.of("Opening", "NotFound", "OpenFailed"), none.calls);
	}
}
