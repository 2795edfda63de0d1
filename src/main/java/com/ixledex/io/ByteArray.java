package com.ixledex.io;

import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Resizable byte container that can be filled with a stream.
 */
public final class ByteArray
{
   /** Data chunks. */
   private final Array<byte[]> chunks;

   /** Total size of all chunks. */
   private int totalSize;

   /** Chunk size. */
   private final int chunkSize;

   /**
    * Constructor
    * @param chunkSize size of internal chunks in bytes.
    */
   public ByteArray(int chunkSize)
   {
      this.chunks = new Array<>(20);
      this.chunkSize = chunkSize;
      totalSize = 0;
   }

   /**
    * Adds a chunk.
    * @param data data to add.
    */
   private void addChunk(byte[] data)
   {
      synchronized(chunks)
      {
         chunks.add(data);
         totalSize += data.length;
      }
   }

   /**
    * Get the byte at a given index.
    * @param globalIndex the index.
    * @return the byte.
    */
   public final int at(int globalIndex)
   {
      // Scans the chunks linearly for the one holding the index. With chunks of 4 and 4 bytes,
      // index 5 lands in the second chunk at base 4, element 1.
      int base = 0;
      byte[] data = null;

      for (int i = 0; i < chunks.size(); i++)
      {
         if (data != null)
         {
            base += data.length;
         }

         data = chunks.get(i);
         if (base + data.length > globalIndex)
         {
            break;
         }
      }

      if (data != null && base + data.length > globalIndex)
      {
         // Masking makes the result unsigned, 0..255.
         return (data[globalIndex - base] & 0xff);
      }
      else
      {
         throw new IndexOutOfBoundsException();
      }
   }

   /**
    * Gets bytes.
    * @param out output data.
    * @param offset offset.
    * @param length length.
    */
   public final void get(byte[] out, int offset, int length)
   {
      get(out, 0, offset, length);
   }

   /**
    * Copy bytes into 'out'.
    * @param out output list
    * @param outOffset offset in out list.
    * @param offset offset in data.
    * @param length number of elements to copy.
    */
   public final void get(byte[] out, int outOffset, int offset, int length)
   {
      int base = 0;

      for (int i = 0; i < chunks.size(); i++)
      {
         byte[] data = chunks.get(i);
         // Once copying has started, offset advances with the data, so every later chunk is read
         // from index 0.
         int startIndex = offset - base;

         int copy = Math.min(length, data.length - startIndex);
         if (copy > 0)
         {
            System.arraycopy(data, startIndex, out, outOffset, copy);

            outOffset += copy;
            offset += copy;
            length -= copy;
         }
         base += data.length;

         if (length == 0)
         {
            break;
         }
      }

      // The range ran past the stored bytes. out may already hold the part that was found.
      if (length != 0)
      {
         throw new IndexOutOfBoundsException();
      }
   }

   /**
    * Reads data from a stream.
    * @param in stream.
    * @throws IOException if an I/O error occurs.
    */
   public final void read(InputStream in) throws IOException
   {
      read(in, -1);
   }

   /**
    * Reads data from a stream.
    * @param in stream.
    * @param maxSize size after which reading stops, or a value {@code <= 0} for no limit.
    * @throws IOException if an I/O error occurs.
    */
   public final void read(InputStream in, int maxSize) throws IOException
   {
      // Checked once without the lock and again inside it, so a call made after the limit is
      // passed returns without waiting on another reader that holds the lock.
      if (maxSize > 0 && size() > maxSize)
      {
         return;
      }

      synchronized(this)
      {
         if (maxSize > 0 && size() > maxSize)
         {
            return;
         }

         byte[] data = null;
         int dataOffset = 0;

         while (true)
         {
            if (data == null || dataOffset == data.length)
            {
               if (data != null)
               {
                  addChunk(data);

                  // The limit is tested only after a full chunk is stored, so the total can exceed
                  // maxSize by up to one chunk. With maxSize <= 0 reading runs to end of stream.
                  if (maxSize > 0 && size() > maxSize)
                  {
                     return;
                  }
               }
               // A chunk is at least chunkSize and grows to what the stream reports as available,
               // so bytes already waiting can be taken in one read.
               data = new byte[MathFunc.max(chunkSize, in.available())];
               dataOffset = 0;
            }

            int readCount = in.read(data, dataOffset, data.length - dataOffset);
            if (readCount == -1)
            {
               break;
            }
            else if (readCount > 0)
            {
               // A zero-byte read leaves the offset unchanged and the loop simply reads again.
               dataOffset += readCount;
            }
         }

         if (dataOffset > 0)
         {
            // The last chunk is trimmed to the bytes actually read, so totalSize never counts
            // unfilled tail bytes. An empty stream adds no chunk at all.
            addChunk(Arrays.copyOfRange(data, 0, dataOffset));
         }
      }
   }

   /**
    * @return the array size in bytes.
    */
   public final int size()
   {
      return totalSize;
   }

   /**
    * @return read data as byte array.
    */
   public final byte[] toArray()
   {
      byte[] buffer;
      int size;

      // Size and chunk count are taken together under the lock, so the copy stays consistent.
      // Chunks added afterwards are not included.
      synchronized(chunks)
      {
         buffer = new byte[totalSize];
         size = chunks.size();
      }

      int bufferOffset = 0;

      for (int i = 0; i < size; i++)
      {
         byte[] data = chunks.get(i);
         System.arraycopy(data, 0, buffer, bufferOffset, data.length);
         bufferOffset += data.length;
      }
      return buffer;
   }
}
