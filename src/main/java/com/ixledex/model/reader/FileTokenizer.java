/*
 * Splits text read line by line from a Stream into tokens separated by spaces or tabs.
 * hasMoreTokens skips blanks and pulls in new lines until a token starts, and the next* methods
 * all go through nextString, which reads from the shared line and position. Quoted tokens that
 * contain spaces are rebuilt by nextStringWithSpace from that same position.
 */
package com.ixledex.model.reader;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileTokenizer implements Closeable {
	private BufferedReader reader;
	private final Stream stream;

	/**
	 * Current line and cursor into it; a null line means no line is loaded, so the next
	 * hasMoreTokens call reads one.
	 */
	private String line;
	private int lineLength;
	private int position;

	private void skipWhitespace() {
		while (hasCharsRemaining() && (line.charAt(position) == ' ' || line.charAt(position) == '\t')) {
            position++;
        }
	}

	private final boolean hasCharsRemaining() {
		return line != null && position < lineLength;
	}

	private final void openReader(InputStream stream) {
		if (stream == null) {
            reader = null;
        } else {
            reader = new BufferedReader(new InputStreamReader(stream));
        }
	}

	public FileTokenizer(Stream stream) {
		this.stream = stream;
		openReader(stream.getStream());

		line = null;
		lineLength = 0;
		position = 0;
	}

	@Override
	public final void close() {
		stream.close();
		openReader(null);
	}

	public final boolean hasMoreTokens() throws IOException {
		skipWhitespace();

		// Blank or whitespace-only lines are passed over; at end of input the loop stops with no
		// characters left, so false is returned.
		while (!hasCharsRemaining()) {
			String line = reader.readLine();
			if (line == null) {
                break;
            }

			this.line = line;
			lineLength = line.length();
			position = 0;
			skipWhitespace();
		}

		return hasCharsRemaining();
	}

	/**
	 * Dropping the line makes the next hasMoreTokens read a fresh line, which discards the rest of
	 * this one.
	 */
	public final void ignoreLine() {
		line = null;
	}

	public final void ignoreToken() throws IOException {
		nextString();
	}

	public final boolean isOpened() {
		return stream.getStream() != null;
	}

	public final float nextFloat() throws IOException {
        return ParserUtils.parseFloat(nextString());
    }

	public final int nextInt() throws IOException {
        return ParserUtils.parseInt(nextString());
    }

	public String nextString() throws IOException {
		if (!hasMoreTokens()) {
            throw new IllegalStateException();
        }
		// hasMoreTokens left position on a non-blank character, so the loop runs at least once and
		// end is at least start; for the line "v 1.0" at position 0 the token is "v" and position
		// stops on the space.
		int start = position;
		int end = position;
		while (hasCharsRemaining() && line.charAt(position) != ' ' && line.charAt(position) != '\t') {
			end = position;
			position++;
		}

		return line.substring(start, end + 1);
	}

	public final String nextStringWithSpace(String token) throws IOException {
		if (token == null) {
			token = nextString();
		}

		// A quoted token keeps taking characters from the line until its closing quote
		while (true) {
			boolean opened = token.startsWith("\"");
			boolean closed = token.length() > 1 && token.endsWith("\"");

			if (!opened) {
                return token;
            }

			if (opened && closed) {
                break;
            }

			// Characters, spaces included, come from the current line, so the token must come from
			// this tokenizer's line; on the line "my file.png" x the token "my grows to "my
			// file.png" and the quotes are then stripped. If the line ends before a closing quote,
			// charAt throws StringIndexOutOfBoundsException.
			char c = line.charAt(position++);
			if (token != null) {
				token = token + c;
			} else {
                token = Character.toString(c);
            }
		}

		token = token.substring(1, token.length() - 1);
		return token;
	}

	/**
	 * Closes first, then reopens and clears the line so no leftover tokens from before are
	 * returned.
	 */
	public final void open() throws IOException {
		close();
		openReader(stream.open());
		line = null;
	}

}
