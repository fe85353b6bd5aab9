// Stand-in for the Jetty 3 (com.mortbay) response stream used by com.garnetor.transport.http.server.JettyResponse.
package com.mortbay.HTTP;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Response body stream. It is sent chunked when the response header gave no
 * Content-Length; ending it writes the last chunk. Writes before the header is
 * committed commit it.
 */
public class ChunkableOutputStream extends OutputStream {

   private HttpExchange exchange;
   private HttpResponse response;
   private boolean chunking;
   private boolean closed;

   ChunkableOutputStream(HttpExchange exchange) {
      this.exchange = exchange;
   }

   void setResponse(HttpResponse response) {
      this.response = response;
   }

   void setChunking(boolean chunking) {
      this.chunking = chunking;
   }

   public boolean isChunking() {
      return chunking;
   }

   private OutputStream body() throws IOException {
      if (closed)
         throw new IOException("Response is complete");
      response.commitHeader();
      return exchange.getResponseBody();
   }

   public void write(int b) throws IOException {
      body().write(b);
   }

   public void write(byte[] b, int off, int len) throws IOException {
      body().write(b, off, len);
   }

   public void flush() throws IOException {
      if (!closed && response.isCommitted())
         exchange.getResponseBody().flush();
   }

   /** Flushes; with endChunking a chunked body is ended (the last chunk is written). */
   public void flush(boolean endChunking) throws IOException {
      if (endChunking && chunking)
         close();
      else
         flush();
   }

   /** Ends the body. */
   public void close() throws IOException {
      if (closed)
         return;
      response.commitHeader();
      closed = true;
      exchange.getResponseBody().close();
   }
}
