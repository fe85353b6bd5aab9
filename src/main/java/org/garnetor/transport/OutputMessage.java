package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Outgoing message of a transport connection: a stream for the body with
 * setters of the headers, status code and multipart structure.
 */
public abstract class OutputMessage extends OutputStream {

   /** true once the message is known to be incomplete */
   protected boolean corrupted;

   /**
    * Setters are abstract here. RawOutputMessage routes the typed header setters through
    * setStringHeader.
    */
   public abstract void setStatusCode(int code);

   public abstract void setStringHeader(String name, String value);

   public abstract void setIntHeader(String name, int value);

   public abstract void setDateHeader(String name, long value);

   public abstract void setContentType(String contentType);

   public abstract void setMultipartType(String multipartType) throws IOException;

   /** Starts the next part of a multipart message. */
   public abstract void nextPart() throws IOException;

   /** Marks the message as only partly written. */
   public void setCorrupted() {
      // Nothing in this class clears the flag, so once set the message stays marked.
      corrupted = true;
   }
}
