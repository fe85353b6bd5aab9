/*
 * Collects small writes in a fixed array and passes them to the wrapped stream in one call when
 * the array fills, on flush or on close. Writes at least as long as the array bypass it. No method
 * synchronizes, so an instance is for one thread at a time.
 */
package com.garnetor.transport.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Unsynchronized buffered output stream of socket connections.
 */
public class MyBufferedOutputStream extends OutputStream {

   private OutputStream out;
   private byte[] buf;
   private int count;

   public MyBufferedOutputStream(OutputStream out, int size) {
      this.out = out;
      this.buf = new byte[size];
   }

   public void write(int b) throws IOException {
      if (count == buf.length)
         flushBuffer();
      buf[count++] = (byte)b;
   }

   public void write(byte[] b, int off, int len) throws IOException {
      // Flushing first keeps the buffered bytes ahead of the large write.
      if (len >= buf.length) {
         flushBuffer();
         out.write(b, off, len);
         return;
      }
      if (len > buf.length - count)
         flushBuffer();
      System.arraycopy(b, off, buf, count, len);
      count += len;
   }

   public void flush() throws IOException {
      flushBuffer();
      out.flush();
   }

   public void close() throws IOException {
      flush();
      out.close();
   }

   private void flushBuffer() throws IOException {
      if (count > 0) {
         out.write(buf, 0, count);
         count = 0;
      }
   }
}
