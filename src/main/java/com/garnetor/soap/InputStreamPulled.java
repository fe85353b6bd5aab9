/*
 * Replays the first length bytes of a held array and then continues reading from the wrapped
 * stream, so bytes read ahead can be put back in front. Only the single-byte read is overridden.
 */
package com.garnetor.soap;

import java.io.IOException;
import java.io.InputStream;

// stream for one use only where first few bytes are in array

public class InputStreamPulled extends InputStream {

   private InputStream inputMessage;
   private byte[] messageStart;
   private int pos;
   private int length;
   public InputStreamPulled(InputStream inputMessage) {
      this.inputMessage = inputMessage;
   }
   public InputStreamPulled(InputStream inputMessage, byte[] messageStart) {
      this(inputMessage, messageStart, messageStart.length);
   }

   public InputStreamPulled(InputStream inputMessage, byte[] messageStart, int length) {
      this.inputMessage = inputMessage;
      this.messageStart = messageStart;
      this.pos = 0;
      this.length = length;
   }

   public int read() throws IOException {
      // With the one-argument constructor length stays 0, so every read goes straight to the
      // wrapped stream.
      if (pos >= length)
         return inputMessage.read();
      // The mask maps signed bytes to 0 to 255, so a stored 0xFF is not mistaken for end of
      // stream.
      return messageStart[pos++] & 0xFF;
   }
}
