// Stand-in for the Jetty 3 (com.mortbay) HTTP response used by com.garnetor.transport.http.server.Jetty*.
package com.mortbay.HTTP;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTP response: status and header fields can be set until the header is
 * committed. A Content-Length field fixes the body length; without it the body
 * is sent chunked.
 */
public class HttpResponse {

   private HttpConnection connection;
   private HttpExchange exchange;
   private ChunkableOutputStream output;
   private int status = 200;
   private long contentLength = -1;
   private boolean committed;
   private boolean completed;

   HttpResponse(HttpConnection connection, HttpExchange exchange, ChunkableOutputStream output) {
      this.connection = connection;
      this.exchange = exchange;
      this.output = output;
      output.setResponse(this);
   }

   public void setStatus(int status) {
      if (!committed)
         this.status = status;
   }

   public int getStatus() {
      return status;
   }

   /** Sets a header field; ignored once the header is committed. */
   public void setField(String name, String value) {
      if (committed)
         return;
      if (name.equalsIgnoreCase("Content-Length")) {
         contentLength = value == null ? -1 : Long.parseLong(value.trim());
      } else if (!name.equalsIgnoreCase("Transfer-Encoding")) {
         if (value == null)
            exchange.getResponseHeaders().remove(name);
         else
            exchange.getResponseHeaders().set(name, value);
      }
   }

   /** Writes the status line and header fields. */
   public synchronized void commitHeader() throws IOException {
      if (committed)
         return;
      committed = true;
      long length;
      if (status < 200 || status == 204 || status == 304 || contentLength == 0)
         length = -1;
      else if (contentLength > 0)
         length = contentLength;
      else {
         length = 0;
         output.setChunking(true);
      }
      exchange.sendResponseHeaders(status, length);
   }

   public boolean isCommitted() {
      return committed;
   }

   /** Commits the header and sends what is written so far. */
   public void commit() throws IOException {
      commitHeader();
      output.flush();
   }

   /** Ends the response: commits the header and ends the body. */
   public synchronized void complete() throws IOException {
      if (completed)
         return;
      completed = true;
      try {
         output.close();
      } finally {
         exchange.close();
      }
   }

   void completeQuietly() {
      try {
         complete();
      } catch (IOException ignore) {
         // the client went away
      }
   }

   /** Sends an error page with the given status. */
   public void sendError(int code, String reason, String detail) throws IOException {
      StringBuffer page = new StringBuffer();
      page.append("<html><head><title>").append(code).append(' ').append(reason)
          .append("</title></head><body><h2>").append(code).append(' ').append(reason).append("</h2>");
      if (detail != null)
         page.append("<p>").append(escape(detail)).append("</p>");
      page.append("</body></html>\n");
      byte[] body = page.toString().getBytes("ISO-8859-1");
      setStatus(code);
      setField("Content-Type", "text/html; charset=ISO-8859-1");
      setField("Content-Length", Integer.toString(body.length));
      commitHeader();
      output.write(body);
      complete();
   }

   private static String escape(String s) {
      StringBuffer buf = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '<')
            buf.append("&lt;");
         else if (c == '>')
            buf.append("&gt;");
         else if (c == '&')
            buf.append("&amp;");
         else
            buf.append(c);
      }
      return buf.toString();
   }

   public OutputStream getOutputStream() {
      return output;
   }

   public HttpConnection getConnection() {
      return connection;
   }
}
