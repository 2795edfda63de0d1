package app.render;

import com.ixledex.io.Stream;

import java.io.IOException;
import java.io.InputStream;

/** Input stream wrapper that advances the position of a Stream by the bytes read or skipped. */
public final class CountingInputStream extends InputStream {

  private Stream stream;
  private final InputStream wrappedStream;

  public CountingInputStream(Stream stream, InputStream inputStream) {
    super();
    this.stream = stream;
    this.wrappedStream = inputStream;
  }

  @Override
  public final int available() throws IOException {
    return this.wrappedStream.available();
  }

  @Override
  public final void close() throws IOException {
    Stream.setPosition(this.stream, -1L);
    this.wrappedStream.close();
  }

  @Override
  public final synchronized void mark(int readlimit) {
    this.wrappedStream.mark(readlimit);
  }

  @Override
  public final boolean markSupported() {
    return this.wrappedStream.markSupported();
  }

  @Override
  public final int read() throws IOException {
    // read returns -1 at the end of the stream, and that must not advance the position.
    int value = this.wrappedStream.read();
    // a single byte was read unless the end of the stream was reached
    if (value >= 0)
      Stream.setPosition(this.stream, Stream.getPosition(this.stream) + 1);
    return value;
  }

  @Override
  public final int read(byte[] buffer) throws IOException {
    int value = this.wrappedStream.read(buffer);
    // The result is -1 at the end and may be 0 for an empty buffer. Only positive counts advance
    // the position.
    if (value > 0)
      Stream.setPosition(this.stream, Stream.getPosition(this.stream) + value);
    return value;
  }

  @Override
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    int value = this.wrappedStream.read(buffer, offset, length);
    // The position moves by the bytes actually read, which may be fewer than length.
    if (value > 0)
      Stream.setPosition(this.stream, Stream.getPosition(this.stream) + value);
    return value;
  }

  @Override
  public final synchronized void reset() throws IOException {
    // Only the wrapped stream is reset. The counted position is not changed here.
    this.wrappedStream.reset();
  }

  @Override
  public final long skip(long n) throws IOException {
    long temp = this.wrappedStream.skip(n);
    // skip may skip fewer bytes than asked, or none. The position moves only by the count
    // returned.
    if (temp > 0)
      Stream.setPosition(this.stream, Stream.getPosition(this.stream) + temp);
    return temp;
  }
}
