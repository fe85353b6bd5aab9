package com.garnetor.transport.http;

import com.garnetor.transport.util.WriteLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTP body output stream over a kept-alive connection. The whole body is
 * kept in a buffer stream so it can be sent again on a new connection. When
 * chunking, the body goes out in chunks of chunkSize and close writes the last
 * chunk; otherwise it goes out at close, after the headers that carry its length.
 * Closing ends the body, not the connection.
 */
public class ChunkableOutputStream extends OutputStream {

   /** writes the request line and headers to the raw stream */
   public WriteLine line;

   private OutputStream raw;
   private int chunkSize;
   private boolean chunking;
   private Buffer buffer = new Buffer();
   /** bytes of the buffer already sent */
   private int sent;
   /** the body in the buffer is complete; the next write starts a new one */
   private boolean closed;

   public ChunkableOutputStream(OutputStream raw, int chunkSize) {
      this.raw = raw;
      // A chunk size of zero or less falls back to 4096.
      this.chunkSize = chunkSize > 0 ? chunkSize : 4096;
      this.line = new WriteLine(raw);
   }

   public OutputStream getRawStream() {
      return raw;
   }

   public boolean isChunking() {
      return chunking;
   }

   public void setChunking(boolean chunking) {
      this.chunking = chunking;
   }

   /** @return length of the current body */
   public int getContentLength() {
      // After close the body counts as finished and reports 0 until restore() or the next write,
      // so Content-length must be read before close.
      return closed ? 0 : buffer.size();
   }

   /** Makes the next close send the whole buffered body again. */
   public void restore() {
      closed = false;
      sent = 0;
   }

   public OutputStream getBufferStream() {
      return buffer;
   }

   /** Takes over the body buffered by another stream; it is sent again from its start. */
   public void setBufferStream(OutputStream buffer) {
      this.buffer = (Buffer)buffer;
      restore();
   }

   private void begin() {
      if (closed) {
         // The first write after a close drops the previous body. restore() must run before it to
         // keep that body for resending.
         buffer.reset();
         sent = 0;
         closed = false;
      }
   }

   public void write(int b) throws IOException {
      begin();
      buffer.write(b);
      if (chunking && buffer.size() - sent >= chunkSize)
         sendChunk();
   }

   public void write(byte[] b, int off, int len) throws IOException {
      begin();
      buffer.write(b, off, len);
      if (chunking && buffer.size() - sent >= chunkSize)
         sendChunk();
   }

   private void sendChunk() throws IOException {
      int len = buffer.size() - sent;
      if (len <= 0)
         return;
      // Chunk framing is the size in hex, then the data, then CRLF. A 4096-byte chunk is announced
      // as "1000".
      line.write(Integer.toHexString(len), true);
      raw.write(buffer.bytes(), sent, len);
      raw.write(WriteLine.CRLF);
      sent += len;
   }

   /** Sends the buffered chunk; an unchunked body waits for close. */
   public void flush() throws IOException {
      if (chunking && !closed)
         sendChunk();
      raw.flush();
   }

   public void close() throws IOException {
      begin();
      if (chunking) {
         sendChunk();
         line.write("0", true);
         raw.write(WriteLine.CRLF);
      } else if (buffer.size() > sent) {
         // Only the unsent tail goes out. After restore() sent is 0, so the whole body is sent
         // again.
         raw.write(buffer.bytes(), sent, buffer.size() - sent);
         sent = buffer.size();
      }
      raw.flush();
      closed = true;
   }

   /** Byte buffer whose content is written without copying. */
   static class Buffer extends ByteArrayOutputStream {
      byte[] bytes() {
         // The array is valid only up to size().
         return buf;
      }
   }
}
