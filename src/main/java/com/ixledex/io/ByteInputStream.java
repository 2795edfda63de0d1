package com.ixledex.io;

import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reads basic data types from bytes according to a given byte order. Wrapper around InputStream with convenience
 * methods.<br>
 * Performance:
 * <p>
 * The InputStream is wrapped in a BufferedInputStream unless it is read into memory.<br>
 * When the InputStream was read and stored in memory, the buffer is read.
 * </p>
 */
public final class ByteInputStream implements Closeable
{
   /** Buffer size. */
   public static final int BUFFER_SIZE = 2 * 65536;

   /** Size threshold for reading the input into memory. */
   public static final int READ_IN_MEMORY_THRESHOLD = 64 * 64 * 1024;

   /** Buffered input stream. */
   private InputStream stream;

   /** In-memory copy of the stream data. */
   private ByteBuffer buffer;

   /** Byte scratch. */
   private final byte[] scratch = new byte[4];

   /** Input stream supplier. */
   private final Stream source;

   /** Input source byte order. */
   private final ByteOrder order;

   /** Current byte position in the stream (sum of successfully read bytes). */
   private long position;

   /** Read input into local memory on open. */
   private boolean preload;

   /** Whether the input is read into memory on open. */
   private boolean inMemory;

   /**
    * Creates a new input stream from a stream supplier that uses the native byte order.
    * @param src the source.
    */
   public ByteInputStream(Stream src)
   {
      this(src, ByteOrder.nativeOrder());
   }

   /**
    * Creates a new input stream from a stream supplier with the given byte order.
    * @param src the source.
    * @param order the order of the input stream.
    */
   public ByteInputStream(Stream src, ByteOrder order)
   {
      source = src;
      this.order = order;
      position = 0;
      preload = false;

      setStream(source.getStream());
   }

   /**
    * Creates a new input stream from an input stream. The byte order is already defined by the user.
    * @param in the stream.
    * @param order the order of the input stream.
    * @param readToMemory whether to read the data into a local buffer or not.
    */
   public ByteInputStream(InputStream in, ByteOrder order, boolean readToMemory)
   {
      source = null;
      this.order = order;
      this.position = 0L;
      this.preload = readToMemory;
      // Nothing is read here. The in-memory buffer is filled only by open(), so in-memory reads
      // need open() first.
      setStream(in);
   }

   /**
    * Creates a new input stream from an input stream that uses the native byte order.
    * @param in the stream.
    * @param readToMemory whether to read the data into a local buffer or not.
    */
   public ByteInputStream(InputStream in, boolean readToMemory)
   {
      this(in, ByteOrder.nativeOrder(), readToMemory);
   }

   /**
    * @param in sets the inputstream.
    */
   private void setStream(InputStream in)
   {
      // preload is false for Stream sources, so those are always read as streams.
      inMemory = preload;

      // No wrapping when the data goes to memory, since open() reads it in large chunks anyway,
      // nor when the stream is already buffered. A null stream is kept as null.
      if (in == null || inMemory || in instanceof BufferedInputStream)
      {
         stream = in;
      }
      else
      {
         stream = new BufferedInputStream(in, BUFFER_SIZE);
      }
   }

   /**
    * Converts the bytes up to the first null byte to a string.
    * @param data the bytes.
    * @return the string, or {@code null} if the first byte is null.
    */
   public static String nullTerminalString(byte[] data)
   {
      final int size = data.length;
      int idx = -1;
      // {'a','b',0,'c'} gives "ab", a leading zero gives null, and no zero uses the whole array.
      // Decoding uses the platform default charset.
      for (int i = 0; i < size; i++)
      {
         if (data[i] == 0)
         {
            idx = i;
            break;
         }
      }

      String out;

      if (idx == -1)
      {
         out = new String(data, 0, data.length);
      }
      else
      {
         if (idx == 0)
         {
            out = null;
         }
         else
         {
            out = new String(data, 0, idx);
         }
      }

      return out;
   }

   /**
    * Reads a stream in bulk.
    * @param in the stream.
    * @return the bytes.
    * @throws IOException if an I/O error occurs.
    */
   public static final byte[] readFully(InputStream in) throws IOException
   {
      ByteArray wholeFile = new ByteArray(BUFFER_SIZE);
      wholeFile.read(in);
      return wholeFile.toArray();
   }

   /**
    * Returns an estimate of the number of bytes that can be read (or skipped over) from this input stream without
    * blocking.
    * @return the remaining bytes of the in-memory buffer, or the estimate of the underlying input stream.
    * @throws IOException if an I/O error occurs.
    */
   public final int available() throws IOException
   {
      // Before open() fills the in-memory buffer it is null, which counts as 0 bytes.
      return (inMemory) ? (buffer == null) ? 0 : buffer.remaining() : stream.available();
   }

   @Override
   public final void close()
   {
      // A Stream source closes its own stream. A plain stream is closed here, and failures are
      // logged instead of thrown.
      if (source != null)
      {
         source.close();
      }
      else if (stream != null)
      {
         try
         {
            stream.close();
         }
         catch (IOException e)
         {
            Log.printStack(e);
         }
      }
      // The cleared state makes open() fetch a new stream from the source or reject the call.
      stream = null;
      position = 0;
      buffer = null;
   }

   /**
    *
    * @return input stream.
    */
   public final InputStream getInputStream()
   {
      return stream;
   }

   /**
    * @return byte order.
    */
   public final ByteOrder getOrder()
   {
      return order;
   }

   /**
    * Is the InputStream opened.
    * @return true when it is open.
    */
   public final boolean isOpened()
   {
      return (stream != null) || (source != null && source.getStream() != null);
   }

   /**
    * Open the stream.
    * @throws IOException if an I/O error occurs.
    */
   public final void open() throws IOException
   {
      if (stream == null)
      {
         if (source != null)
         {
            // close() resets the position and drops any old buffer before the supplier provides a
            // fresh stream.
            close();
            setStream(source.open());
         }
         else
         {
            // Without a supplier, a closed stream cannot be reopened.
            throw new IllegalStateException();
         }
      }

      if (inMemory)
      {
         Array<byte[]> chunks = new Array<>(20);

         byte[] currentChunk = null;
         int chunkOffset = 0;
         int totalSize = 0;

         while (true)
         {
            if (currentChunk == null || chunkOffset == currentChunk.length)
            {
               if (currentChunk != null)
               {
                  chunks.add(currentChunk);
               }

               // Each chunk holds at least BUFFER_SIZE (131072) bytes, or more when the stream
               // reports more available.
               currentChunk = new byte[MathFunc.max(BUFFER_SIZE, stream.available())];
               chunkOffset = 0;
            }

            int readCount = stream.read(currentChunk, chunkOffset, currentChunk.length - chunkOffset);

            if (readCount == -1)
            {
               break;
            }
            else if (readCount > 0)
            {
               chunkOffset += readCount;
               totalSize += readCount;
            }
         }

         // Allocated to the exact number of bytes read. The order must be set before reading so
         // getInt, getFloat and the view buffers decode in the stream's byte order.
         buffer = ByteBuffer.allocateDirect(totalSize);
         buffer.order(order);

         final int chunkCount = chunks.size();
         for (int i = 0; i < chunkCount; i++)
         {
            byte[] chunk = chunks.get(i);
            buffer.put(chunk, 0, chunk.length);
         }

         // The partly filled last chunk. Earlier chunks were full when they were stored.
         if (chunkOffset > 0)
         {
            buffer.put(currentChunk, 0, chunkOffset);
         }

         ((Buffer)buffer).rewind();
      }

      position = 0L;
   }

   /**
    * Reads the next byte from this file at the current position.
    * @return the next byte in the file, or {@code -1} if the end of the file is reached.
    * @throws IOException if the file is closed or another I/O error occurs.
    */
   public final int readByte() throws IOException
   {
      int next;

      if (inMemory)
      {
         if (buffer.hasRemaining())
         {
            position += Byte.BYTES;
            next = buffer.get() & 0x000000FF;
         }
         else
         {
            next = -1;
         }
      }
      else
      {
         next = stream.read();
         position += Byte.BYTES;
      }

      return next;
   }

   /**
    * Reads bytes from this file. Method reads {@code len} bytes into {@code out} starting at offset {@code off}.
    * @param out the buffer into which the data is read.
    * @param off the start offset in array {@code out} at which the data is written.
    * @param len the maximum number of bytes read.
    * @return the total number of bytes read into the buffer, which is less than {@code len} if the end of the file has
    * been reached.
    * @throws IOException if the file is closed or another I/O error occurs.
    */
   public final int readBytes(byte[] out, int off, int len) throws IOException
   {
      int remaining;

      if (inMemory)
      {
         // ByteBuffer.get throws BufferUnderflowException if fewer than len bytes remain, so this
         // path never returns a short count.
         buffer.get(out, off, len);
         remaining = 0;
         position += len;
      }
      else
      {
         remaining = len;

         // A read may return fewer bytes than asked, so it loops until len bytes arrive or the
         // stream ends. Zero-byte reads are retried.
         while (remaining > 0)
         {
            int byteCount = stream.read(out, off, remaining);

            if (byteCount >= 0)
            {
               if (byteCount > 0)
               {
                  position += byteCount;
                  off += byteCount;
                  remaining -= byteCount;
               }
            }
            else
            {
               break;
            }
         }
      }

      /*
       * number of read values.
       */
      return len - remaining;
   }

   /**
    * Reads a number of char values from the input stream at maximum.
    * @param out output array.
    * @param off offset.
    * @param len length.
    * @return the actual number of values read.
    * @throws IOException due to a reading error.
    */
   public final int readChars(char[] out, int off, int len) throws IOException
   {
      if (inMemory)
      {
         // The view starts at the current position and decodes in the byte order set on the buffer
         // when open() filled it.
         buffer.asCharBuffer().get(out, off, len);

         // Division binds tighter than the shift, so this is len << 1, two bytes per char: 10
         // chars advance 20 bytes. The view buffer does not move the byte buffer, so its position
         // is set from this counter.
         position += (len << Character.BYTES / 2);

         ((Buffer)buffer).position((int)position);
      }
      else
      {
         /*
          * swap byte order if necessary.
          */
         boolean isLittleEndian = order == ByteOrder.LITTLE_ENDIAN;

         for (int i = 0; i < len; i++)
         {
            if (readBytes(scratch, 0, 2) != 2)
            {
               throw new EOFException();
            }

            int v0 = scratch[0] & 0xFF;
            int v1 = scratch[1] & 0xFF;

            // Bytes 12 34 give 0x3412 when little-endian and 0x1234 when big-endian.
            out[off + i] = (char)(isLittleEndian ? (v1 << 8) | v0 : (v0 << 8) | v1);
         }
      }

      return len;
   }

   /**
    * Reads an eight-byte floating point {@code double} from the file, starting at the current file pointer.
    * @return the {@code double} read from the file.
    * @throws IOException if the file is closed or some other I/O error occurs.
    */
   public final double readDouble() throws IOException
   {
      double value;

      if (inMemory)
      {
         position += Double.BYTES;
         value = buffer.getDouble();
      }
      else
      {
         // Goes through readLong so the byte order is applied there.
         value = Double.longBitsToDouble(readLong());
      }

      return value;
   }

   /**
    * Reads a number of floating point values from the input stream at maximum.
    * @param out output array.
    * @param off offset.
    * @param len length.
    * @throws IOException due to a reading error.
    */
   public final void readDoubles(double[] out, int off, int len) throws IOException
   {
      if (inMemory)
      {
         buffer.asDoubleBuffer().get(out, off, len);

         // Eight bytes per double. The view leaves the byte buffer where it was, so it is
         // repositioned explicitly.
         position += (len << 3);

         ((Buffer)buffer).position((int)position);
      }
      else
      {
         for (int i = 0; i < len; i++)
         {
            out[off + i] = readDouble();
         }
      }
   }

   /**
    * Reads a four-byte floating point {@code float} from the file, starting at the current file pointer.
    * @return the {@code float} read from the file.
    * @throws IOException if the file is closed or some other I/O error occurs.
    */
   public final float readFloat() throws IOException
   {
      float value;

      if (inMemory)
      {
         position += Float.BYTES;
         value = buffer.getFloat();
      }
      else
      {
         // Goes through readInt so the byte order is applied there.
         value = Float.intBitsToFloat(readInt());
      }

      return value;
   }

   /**
    * Reads a number of floating point values from the input stream at maximum.
    * @param out output array.
    * @param off offset.
    * @param len length.
    * @throws IOException due to a reading error.
    */
   public final void readFloats(float[] out, int off, int len) throws IOException
   {
      if (inMemory)
      {
         buffer.asFloatBuffer().get(out, off, len);

         // Float.BYTES / 2 is evaluated first, giving len << 2, four bytes per float: 3 floats
         // advance 12 bytes.
         position += (len << Float.BYTES / 2);

         ((Buffer)buffer).position((int)position);
      }
      else
      {

         /*
          * swap byte order if necessary.
          */
         boolean isLittleEndian = order == ByteOrder.LITTLE_ENDIAN;

         for (int i = 0; i < len; i++)
         {
            if (readBytes(scratch, 0, 4) != 4)
            {
               throw new EOFException();
            }

            int v0 = scratch[0] & 0xFF;
            int v1 = scratch[1] & 0xFF;
            int v2 = scratch[2] & 0xFF;
            int v3 = scratch[3] & 0xFF;

            out[off + i] = Float.intBitsToFloat(
               isLittleEndian ? (v3 << 24) | (v2 << 16) | (v1 << 8) | v0 : (v0 << 24) | (v1 << 16) | (v2 << 8) | v3);
         }
      }
   }

   /**
    * Reads all remaining data from the input.
    * @return read bytes.
    * @throws IOException if an error occurred when reading
    */
   public final byte[] readFully() throws IOException
   {
      byte[] data;

      if (inMemory)
      {
         // Holds only the bytes left from the current position.
         data = new byte[available()];
         readBytes(data, 0, data.length);
      }
      else
      {
         data = readFully(stream);
      }

      return data;
   }

   /**
    * Reads a signed 32-bit integer from this file. This method reads 4 bytes from the file, starting at the current
    * file pointer.
    * @return the next four bytes of this file, interpreted as an {@code int}.
    * @throws IOException if the file is closed or some other I/O error occurs.
    */
   public final int readInt() throws IOException
   {
      int value;

      if (inMemory)
      {
         position += Integer.BYTES;

         value = buffer.getInt();
      }
      else
      {
         /*
          * swap byte order if necessary.
          */
         boolean isLittleEndian = order == ByteOrder.LITTLE_ENDIAN;

         if (readBytes(scratch, 0, 4) != 4)
         {
            throw new EOFException();
         }

         int v0 = scratch[0] & 0xFF;
         int v1 = scratch[1] & 0xFF;
         int v2 = scratch[2] & 0xFF;
         int v3 = scratch[3] & 0xFF;

         // Bytes 01 02 03 04 give 0x04030201 when little-endian and 0x01020304 when big-endian.
         value = isLittleEndian ? (v3 << 24) | (v2 << 16) | (v1 << 8) | v0 : (v0 << 24) | (v1 << 16) | (v2 << 8) | v3;
      }

      return value;
   }

   /**
    * Reads a number of integer values from the input stream at maximum.
    * @param out output array.
    * @param off offset.
    * @param len length.
    * @throws IOException due to a reading error.
    */
   public final void readInts(int[] out, int off, int len) throws IOException
   {
      if (inMemory)
      {
         buffer.asIntBuffer().get(out, off, len);

         // Evaluates to len << 2, four bytes per int. The byte buffer is repositioned because
         // reading the view does not move it.
         position += (len << Integer.BYTES / 2);

         ((Buffer)buffer).position((int)position);
      }
      else
      {
         /*
          * swap byte order if necessary.
          */
         boolean isLittleEndian = order == ByteOrder.LITTLE_ENDIAN;

         for (int i = 0; i < len; i++)
         {
            if (readBytes(scratch, 0, 4) != 4)
            {
               throw new EOFException();
            }

            int v0 = scratch[0] & 0xFF;
            int v1 = scratch[1] & 0xFF;
            int v2 = scratch[2] & 0xFF;
            int v3 = scratch[3] & 0xFF;

            out[off + i] = isLittleEndian ? (v3 << 24) | (v2 << 16) | (v1 << 8) | v0
               : (v0 << 24) | (v1 << 16) | (v2 << 8) | v3;
         }
      }
   }

   /**
    * Reads a signed 64-bit integer from this file. This method reads eight bytes from the file, starting at the current
    * file pointer.
    * @return the next eight bytes of this file, interpreted as a {@code long}.
    * @throws IOException if the file is closed or some other I/O error occurs.
    */
   public final long readLong() throws IOException
   {
      long l0, l1, l2, l3, l4, l5, l6, l7;
      long value;

      if (inMemory)
      {
         position += Long.BYTES;

         value = buffer.getLong();
      }
      else
      {
         /*
          * swap byte order if necessary.
          */
         boolean isLittleEndian = order == ByteOrder.LITTLE_ENDIAN;

         // scratch holds four bytes, so the eight are read in two halves. The parts are longs, so
         // shifts up to 56 do not overflow.
         if (readBytes(scratch, 0, 4) != 4)
         {
            throw new EOFException();
         }
         l0 = scratch[0] & 0xFF;
         l1 = scratch[1] & 0xFF;
         l2 = scratch[2] & 0xFF;
         l3 = scratch[3] & 0xFF;

         if (readBytes(scratch, 0, 4) != 4)
         {
            throw new EOFException();
         }
         l4 = scratch[0] & 0xFF;
         l5 = scratch[1] & 0xFF;
         l6 = scratch[2] & 0xFF;
         l7 = scratch[3] & 0xFF;

         // Bytes 01 00 00 00 00 00 00 00 give 1 when little-endian and 1 << 56 when big-endian.
         value = isLittleEndian ? (l7 << 56) | (l6 << 48) | (l5 << 40) | (l4 << 32) | (l3 << 24) | (l2 << 16) | l1 << 8
            | l0 : (l0 << 56) | (l1 << 48) | (l2 << 40) | (l3 << 32) | (l4 << 24) | (l5 << 16) | (l6 << 8) | l7;
      }

      return value;
   }

   /**
    * Reads a number of long values from the input stream at maximum.
    * @param out output array.
    * @param off offset.
    * @param len length.
    * @throws IOException due to a reading error.
    */
   public final void readLongs(long[] out, int off, int len) throws IOException
   {
      if (inMemory)
      {
         buffer.asLongBuffer().get(out, off, len);

         // Eight bytes per long, and the byte buffer is repositioned as for the other bulk reads.
         position += (len << 3);

         ((Buffer)buffer).position((int)position);
      }
      else
      {
         for (int i = 0; i < len; i++)
         {
            out[off + i] = readLong();
         }
      }
   }

   /**
    * Reads a signed 16-bit number from this file. Considers file's byte order.
    * @return the next two bytes of this file, interpreted as a signed 16-bit number.
    * @throws IOException if the file is closed or some other I/O error occurs.
    */
   public final short readShort() throws IOException
   {
      short value;

      if (inMemory)
      {
         position += Short.BYTES;

         value = buffer.getShort();
      }
      else
      {
         /*
          * swap byte order if necessary.
          */
         boolean isLittleEndian = order == ByteOrder.LITTLE_ENDIAN;

         if (readBytes(scratch, 0, 2) != 2)
         {
            throw new EOFException();
         }

         int v0 = scratch[0] & 0xFF;
         int v1 = scratch[1] & 0xFF;

         value = (short)(isLittleEndian ? (v1 << 8) | v0 : (v0 << 8) | v1);
      }

      return value;
   }

   /**
    * Reads a number of short values from the input stream at maximum.
    * @param out output array.
    * @param off offset.
    * @param len length.
    * @throws IOException due to a reading error.
    */
   public final void readShorts(short[] out, int off, int len) throws IOException
   {
      if (inMemory)
      {
         buffer.asShortBuffer().get(out, off, len);

         // Evaluates to len << 1, two bytes per short.
         position += (len << Short.BYTES / 2);

         ((Buffer)buffer).position((int)position);
      }
      else
      {
         for (int i = 0; i < len; i++)
         {
            out[off + i] = readShort();
         }
      }
   }

   /**
    * Reads a fixed-length string from this byte buffer.
    * @param numBytes the length of the string.
    * @return the read string.
    * @throws IOException if the string cannot be read.
    */
   public final String readString(int numBytes) throws IOException
   {
      byte[] data = new byte[numBytes];
      int val = readBytes(data, 0, numBytes);

      // Only the stream path can come up short. The bytes are decoded with the platform default
      // charset.
      if (val != numBytes)
      {
         throw new EOFException();
      }

      return new String(data);
   }

   /**
    * Reads a fixed-length null-terminated string from this byte buffer.
    * @param numBytes the length of the string.
    * @return the read string without the null-termination character.
    * @throws IOException if the string cannot be read.
    */
   public final String readStringNullTerminatedFixedLength(int numBytes) throws IOException
   {
      byte[] data = new byte[numBytes];

      // All numBytes are consumed even when the terminator comes earlier, so the next read starts
      // after the whole fixed-size field.
      readBytes(data, 0, numBytes);

      final int size = data.length;
      int idx = -1;
      for (int i = 0; i < size; i++)
      {
         if ((data[i] & 0x000000FF) == 0)
         {
            idx = i;
            break;
         }
      }

      String out;

      if (idx == -1)
      {
         out = new String(data, 0, data.length);
      }
      else
      {
         if (idx == 0)
         {
            // A leading terminator yields an empty string here, whereas nullTerminalString returns
            // null.
            out = "";
         }
         else
         {
            /*
             * sequence of characters before null-terminator.
             */
            out = new String(data, 0, idx);
         }
      }

      return out;
   }

   /**
    * Reads a variable-length null terminated string from this byte buffer.
    * @param maxNumBytes the maximum length of the string, including the null terminator.
    * @param charset the character set according to {@link java.nio.charset.Charset}.
    * @return the read string without the null-termination character.
    * @throws IOException if the string cannot be read.
    */
   public final String readStringNullTerminatedVarLength(int maxNumBytes, Charset charset) throws IOException
   {
      byte[] data = new byte[maxNumBytes];
      int index;
      for (index = 0; index < maxNumBytes; index++)
      {
         data[index] = (byte)readByte();
         // The terminator is consumed but excluded, because index stops on it. Without a
         // terminator all maxNumBytes bytes are read and used.
         if (data[index] == 0)
         {
            break;
         }
      }
      return new String(data, 0, index, charset);
   }

   /**
    * Sets the position, measured from the beginning of the input, at which the next read occurs. Seeking backwards
    * reopens the stream unless the data is held in memory.
    * @param pos the position, measured in bytes from the beginning of the input.
    * @throws IOException if an I/O error occurs or the end of the input is reached.
    */
   public final void seek(long pos) throws IOException
   {
      if (inMemory)
      {
         ((Buffer)buffer).position((int)pos);
         position = pos;
      }
      else
      {
         // A backward seek reopens from the start and skips forward. This needs a Stream source;
         // otherwise open() throws IllegalStateException once close() has dropped the stream. A
         // forward seek skips only the difference.
         if (pos < position)
         {
            close();
            open();
            skip(pos);
         }
         else
         {
            skip(pos - position);
         }
      }
   }

   /**
    * Skips over and discards {@code n} bytes of data from the input stream.
    * @param toSkip number of bytes to skip.
    * @throws IOException on reading error.
    */
   public final void skip(long toSkip) throws IOException
   {
      if (inMemory)
      {
         position += toSkip;
         ((Buffer)buffer).position((int)position);
      }
      else
      {
         long remaining = toSkip;

         // InputStream.skip may skip fewer bytes than asked, so it repeats until done or until it
         // makes no progress.
         while (remaining > 0)
         {
            long skipped = stream.skip(remaining);
            if (skipped <= 0)
            {
               // nothing more to skip: end of stream
               break;
            }
            remaining -= skipped;
         }

         // Only bytes actually skipped are counted, so tell() stays accurate even when
         // EOFException follows.
         position += toSkip - remaining;

         if (remaining != 0L)
         {
            throw new EOFException();
         }
      }
   }

   /**
    * Returns the current offset in this file.
    * @return the offset from the beginning of the file, in bytes, at which the next read occurs.
    */
   public final long tell()
   {
      return position;
   }

   /**
    * Converts a byte array to double values.
    * @param chunk data.
    * @return converted array.
    */
   public final double[] toDoubles(byte[] chunk)
   {
      // Trailing bytes that do not fill a whole value are ignored: 10 bytes give one double.
      // Decoding uses this instance's order, not the native one.
      final int count = chunk.length / Double.BYTES;
      double[] out = new double[count];

      final boolean isLittleEndian = order == ByteOrder.LITTLE_ENDIAN;

      int idx = 0;
      for (int i = 0; i < count; i++)
      {
         long a = (chunk[idx++] & 0xFF);
         long b = (chunk[idx++] & 0xFF);
         long c = (chunk[idx++] & 0xFF);
         long d = (chunk[idx++] & 0xFF);
         long e = (chunk[idx++] & 0xFF);
         long f = (chunk[idx++] & 0xFF);
         long g = (chunk[idx++] & 0xFF);
         long h = (chunk[idx++] & 0xFF);

         long value = (isLittleEndian) ? (h << 56) | (g << 48) | (f << 40) | (e << 32) | (d << 24) | (c << 16)
            | (b << 8) | a : (a << 56) | (b << 48) | (c << 40) | (d << 32) | (e << 24) | (f << 16) | (g << 8) | h;

         out[i] = Double.longBitsToDouble(value);
      }

      return out;
   }

   /**
    * Converts a byte array to float values.
    * @param chunk data.
    * @return converted array.
    */
   public final float[] toFloats(byte[] chunk)
   {
      int idx = 0;

      // Count is truncated: 6 bytes give one float.
      final int count = chunk.length / Float.BYTES;
      float[] out = new float[count];

      final boolean isLittleEndian = order == ByteOrder.LITTLE_ENDIAN;

      for (int i = 0; i < count; i++)
      {
         int a = (chunk[idx++] & 0xFF);
         int b = (chunk[idx++] & 0xFF);
         int c = (chunk[idx++] & 0xFF);
         int d = (chunk[idx++] & 0xFF);

         int value = isLittleEndian ? (d << 24) | (c << 16) | (b << 8) | a : (a << 24) | (b << 16) | (c << 8) | d;

         out[i] = Float.intBitsToFloat(value);
      }

      return out;
   }

   /**
    * Converts a byte array to integer values.
    * @param chunk data.
    * @return converted array.
    */
   public final int[] toInts(byte[] chunk)
   {
      int idx = 0;

      // Count is truncated: 7 bytes give one int.
      final int count = chunk.length / Integer.BYTES;
      int[] out = new int[count];

      final boolean isLittleEndian = order == ByteOrder.LITTLE_ENDIAN;

      for (int i = 0; i < count; i++)
      {
         int a = (chunk[idx++] & 0xFF);
         int b = (chunk[idx++] & 0xFF);
         int c = (chunk[idx++] & 0xFF);
         int d = (chunk[idx++] & 0xFF);

         out[i] = isLittleEndian ? (d << 24) | (c << 16) | (b << 8) | a : (a << 24) | (b << 16) | (c << 8) | d;
      }

      return out;
   }

   /**
    * Converts a byte array to long values.
    * @param chunk data.
    * @return converted array.
    */
   public final long[] toLongs(byte[] chunk)
   {
      int idx = 0;

      // Count is truncated: 15 bytes give one long.
      final int count = chunk.length / Long.BYTES;
      long[] out = new long[count];

      final boolean isLittleEndian = order == ByteOrder.LITTLE_ENDIAN;

      for (int i = 0; i < count; i++)
      {
         long a = (chunk[idx++] & 0xFF);
         long b = (chunk[idx++] & 0xFF);
         long c = (chunk[idx++] & 0xFF);
         long d = (chunk[idx++] & 0xFF);
         long e = (chunk[idx++] & 0xFF);
         long f = (chunk[idx++] & 0xFF);
         long g = (chunk[idx++] & 0xFF);
         long h = (chunk[idx++] & 0xFF);

         out[i] = (isLittleEndian) ? (h << 56) | (g << 48) | (f << 40) | (e << 32) | (d << 24) | (c << 16) | (b << 8)
            | a : (a << 56) | (b << 48) | (c << 40) | (d << 32) | (e << 24) | (f << 16) | (g << 8) | h;
      }

      return out;
   }
}
