package com.garnetor.transport.http;

import com.garnetor.transport.util.ReadLine;

import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP body input stream over a kept-alive connection. It reads a chunked
 * body, a body of known length, or (with no length) up to the end of the
 * connection. Closing it skips the rest of the body, not the connection.
 */
public class ChunkableInputStream extends InputStream {

   /** reads the status line, headers and chunk lines from the raw stream */
   public ReadLine line;

   private InputStream raw;
   private boolean chunking;
   private boolean haveLength;
   /** bytes left of the body (or of the current chunk when chunking) */
   private int contentLength;
   private boolean lastChunk;

   public ChunkableInputStream(InputStream raw) {
      this.raw = raw;
      this.line = new ReadLine(raw);
   }

   public InputStream getRawStream() {
      return raw;
   }

   public void setChunking(boolean chunking) {
      this.chunking = chunking;
      // A new body starts before its last chunk has been seen.
      this.lastChunk = false;
   }

   public void setContentLength(int contentLength) {
      this.contentLength = contentLength;
   }

   public void setHaveLength(boolean haveLength) {
      this.haveLength = haveLength;
   }

   /** @return false at the end of the body */
   private boolean ready() throws IOException {
      // Without a known length the body runs to the end of the connection.
      if (!chunking)
         return !haveLength || contentLength > 0;
      if (lastChunk)
         return false;
      if (contentLength > 0)
         return true;
      line.setInputStream(raw);
      line.read();
      // The chunk size is hexadecimal and any extension after ';' is dropped, e.g. "1a;x=y" gives
      // 26.
      String size = new String(line.buffer, 0, line.count, "US-ASCII");
      int ext = size.indexOf(';');
      if (ext != -1)
         size = size.substring(0, ext);
      try {
         contentLength = Integer.parseInt(size.trim(), 16);
      } catch (NumberFormatException e) {
         throw new IOException("Malformed chunk size: " + size);
      }
      if (contentLength == 0) {
         // trailer headers up to the empty line
         while (line.read() > 0)
            ;
         lastChunk = true;
         return false;
      }
      return true;
   }

   /** Reads the CRLF that ends a chunk's data. */
   private void endOfData() throws IOException {
      // The line that ends a chunk's data is read only once its last byte has been consumed.
      if (chunking && contentLength == 0)
         line.read();
   }

   public int read() throws IOException {
      if (!ready())
         return -1;
      int b = raw.read();
      if (b < 0) {
         if (chunking || haveLength)
            throw new IOException("Connection closed before the end of the HTTP body");
         return -1;
      }
      contentLength--;
      endOfData();
      return b;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0)
         return 0;
      if (!ready())
         return -1;
      // Reads are capped at what remains of the chunk or body, so no bytes of the next chunk line
      // or the next response are taken.
      if ((chunking || haveLength) && len > contentLength)
         len = contentLength;
      int n = raw.read(b, off, len);
      if (n < 0) {
         if (chunking || haveLength)
            throw new IOException("Connection closed before the end of the HTTP body");
         return -1;
      }
      contentLength -= n;
      endOfData();
      return n;
   }

   public int available() throws IOException {
      if (chunking || haveLength)
         return Math.min(raw.available(), Math.max(contentLength, 0));
      return raw.available();
   }

   /** Skips the rest of a body of known end so that the connection can be reused. */
   public void close() throws IOException {
      // A body without a known end runs to the end of the connection, so nothing is skipped here.
      if (!chunking && !haveLength)
         return;
      byte[] skip = new byte[512];
      // Reading on to -1 also consumes the last chunk and its trailer, leaving the connection at
      // the next response.
      while (read(skip, 0, skip.length) >= 0)
         ;
   }
}
