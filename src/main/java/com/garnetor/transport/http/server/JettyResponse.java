/*
 * Presents a Jetty HttpResponse as a RawOutputMessage that writes to the response body stream. The
 * first write, flush or close commits the header exactly once, guarded by commitedHeaders, so
 * status and headers must be set before any of them. close then finishes the response and flushes
 * the connection.
 */
package com.garnetor.transport.http.server;

import com.mortbay.HTTP.HttpResponse;

import java.io.IOException;

import org.garnetor.transport.RawOutputMessage;

public class JettyResponse extends RawOutputMessage
{
   protected HttpResponse response;
   /**
    * Set after the first commitHeader call, so later writes skip committing.
    */
   private boolean commitedHeaders = false;

   public JettyResponse(HttpResponse response)
   {
      super(response.getOutputStream());
      this.response = response;
   }

   public void setStatusCode(int code)
   {
      response.setStatus(code);
   }

   public void setStringHeader(String name, String value) {
      response.setField(name, value);
   }

   public void write(byte[] b) throws IOException {
      if (!commitedHeaders) {
         response.commitHeader();
         commitedHeaders = true;
      }
      getWrappedStream().write(b);
   }

   public void write(byte[] b, int offset, int length) throws IOException {
      if (!commitedHeaders) {
         response.commitHeader();
         commitedHeaders = true;
      }
      getWrappedStream().write(b, offset, length);
   }

   public void write(int b) throws IOException {
      if (!commitedHeaders) {
         response.commitHeader();
         commitedHeaders = true;
      }
      getWrappedStream().write(b);
   }

   public void flush() throws IOException
   {
      // Only commits the header; body bytes are not pushed out here.
      if (!commitedHeaders) {
         response.commitHeader();
         commitedHeaders = true;
      }
   }

   public void close() throws IOException {
      if (!commitedHeaders) {
         response.commitHeader();
         commitedHeaders = true;
      }
      // commit runs only if the response is not already committed; complete and the connection
      // flush then follow.
      if (!response.isCommitted())
         response.commit();
      response.complete();
      // The connection stream's own chunking state is passed on to its flush.
      response.getConnection().getOutputStream().flush(response.getConnection().getOutputStream().isChunking());
   }
}
