/*
 * Buffers a wrapped input message fully in memory so its body can be re-read and, optionally, its
 * headers read before the body. fill copies every header into a Headers table when asked, drains
 * the wrapped stream into a growing byte array, then swaps in a ByteArrayInputStream over the
 * bytes read. The header getters answer from that copy once it exists and otherwise pass through
 * to the wrapped message, so fill must run before any read that relies on the buffering.
 */
package com.garnetor.transport.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;

public class BufferedInputMessage extends InputMessageWrapper {
  /**
   * Serves as both the default starting capacity and the step by which the buffer grows each time
   * it fills.
   */
  private static final int BUFFER_RESIZE = 2000;

  private int initialBufferSize;
  private Headers headers;

  public BufferedInputMessage(InputMessage wrappedMessage) {
    this(wrappedMessage, BUFFER_RESIZE);
  }

  public BufferedInputMessage(InputMessage wrappedMessage, int initialBufferSize) {
    super(wrappedMessage);
    this.initialBufferSize = initialBufferSize;
  }

  public void fill(boolean aheadHeaderReadSupport) throws IOException {
    if (aheadHeaderReadSupport) {
      Set headerNames = getWrappedMessage().getHeaderNames();
      headers = new Headers(headerNames.size());

      Iterator names = headerNames.iterator();

      while (names.hasNext()) {
        String name = (String)names.next();
        headers.set(name, getWrappedMessage().getStringHeader(name));
      }
    }

    // Reads until end of stream. The array grows as soon as off reaches its length, so the
    // requested read length stays above zero; a zero-length read returns 0 and the loop would
    // never end. For example, starting at 2000, the array becomes 4000 after 2000 bytes.
    byte[] buffer = new byte[initialBufferSize];
    int off = 0;
    int c;

    while ((c = getWrappedStream().read(buffer, off, buffer.length - off)) >= 0) {
      off += c;

      if (off >= buffer.length) {
        byte[] newBuffer = new byte[buffer.length + BUFFER_RESIZE];

        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        buffer = newBuffer;
      }
    }

    if (aheadHeaderReadSupport) {
      setWrappedMessage((InputMessage)this);
    }
    // Only the first off bytes are exposed, so unused capacity at the tail is never read.
    setWrappedStream(new ByteArrayInputStream(buffer, 0, off));
  }

  public Set getHeaderNames() throws IOException {
    // headers stays null until fill runs with header support, so until then these getters delegate
    // to the wrapped message.
    if (headers == null) {
      return getWrappedMessage().getHeaderNames();
    } else {
      return headers.getNames();
    }
  }

  public String getContentType() throws IOException {
    if (headers == null) {
      return getWrappedMessage().getContentType();
    } else {
      // Headers.get matches names ignoring case, so this finds the header however its name was
      // spelled.
      return headers.get("content-type");
    }
  }

  public String getStringHeader(String name) throws IOException {
    if (headers == null) {
      return getWrappedMessage().getStringHeader(name);
    } else {
      return headers.get(name);
    }
  }

  public int getIntHeader(String name) throws IOException {
    if (headers == null) {
      return getWrappedMessage().getIntHeader(name);
    } else {
      return headers.getInt(name);
    }
  }

  public long getDateHeader(String name) throws IOException {
    if (headers == null) {
      return getWrappedMessage().getDateHeader(name);
    } else {
      return headers.getDate(name);
    }
  }

}
