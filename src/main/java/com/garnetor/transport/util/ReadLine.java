/*
 * Reads one line at a time from a stream into a reusable public buffer, which Headers reads
 * directly through buffer and count. Only the first count bytes are valid after each read. CR
 * bytes are dropped wherever they appear, and LF ends the line without being stored.
 */
package com.garnetor.transport.util;

import java.io.IOException;
import java.io.InputStream;

public class ReadLine {
  /**
   * This hard limit is checked before each byte, and a longer line throws IOException. It is
   * static and mutable, so it is shared by every reader.
   */
  public static int MAX_LINE_LENGTH = 64 * 1024;

  public static byte CR   = (byte)'\r';
  public static byte LF   = (byte)'\n';
  public static byte[] CRLF = new byte[] { CR, LF };

  protected InputStream input;
  public byte[] buffer;
  public int count = 0;

  public ReadLine(InputStream input) {
    this.input  = input;
    // Starts at 256 bytes and doubles whenever it is full, for example 256, 512, 1024.
    buffer = new byte[256];
  }

  public void setInputStream(InputStream input) {
    this.input = input;
  }

  public InputStream getInputStream() {
    return input;
  }

  public int read() throws IOException {
    int ch;

    // reset position
    count = 0;

    // read the line into the buffer
    while (true) {
      if (count >= MAX_LINE_LENGTH) {
        throw new IOException("Line is too long - maximum size is " + MAX_LINE_LENGTH + " bytes");
      }

      // read next byte
      ch = input.read();

      // End of stream is always an error here, even after a partial line, so the last line must
      // end with LF.
      if (ch < 0) {
        // end of stream

        if (count == 0) {
          throw new IOException("Server closed the connection");
        }

        throw new IOException("Incomplete read line (server closed the connection): '" + new String(buffer, 0, count) + "'");
      }

      if (ch == CR || ch == LF) {
        if (ch == LF) {
          break;
        } else {
          continue;
        }
      }

      if (count == buffer.length) {
        // grow the buffer
        byte[] newbuffer = new byte[buffer.length * 2];

        System.arraycopy(buffer, 0, newbuffer, 0, count);

        buffer = newbuffer;
      }

      buffer[count++] = (byte)ch;
    }

    // A return of 0 means a blank line.
    return count;
  }

}
