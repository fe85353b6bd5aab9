package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Incoming message of a transport connection: a stream of the body with the
 * message headers, status code and multipart navigation.
 */
public abstract class InputMessage extends InputStream {

   /** @return names of the headers of the current part */
   public abstract Set getHeaderNames() throws IOException;

   public abstract String getStringHeader(String name) throws IOException;

   public abstract int getIntHeader(String name) throws IOException;

   public abstract long getDateHeader(String name) throws IOException;

   public abstract String getContentType() throws IOException;

   /** @return status code of a response message */
   public abstract int getStatusCode() throws IOException;

   /** @return multipart type of the message or null when it has no parts */
   public abstract String getMultipartType() throws IOException;

   /** Moves to the next part; returns false when there is none. */
   public abstract boolean nextPart() throws IOException;
}
