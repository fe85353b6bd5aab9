/*
 * Reads one SMTP reply line and reports whether the reply is complete, failing on short lines and
 * on 4xx or 5xx codes.
 */
package com.garnetor.transport.smtp.client;

import com.garnetor.transport.util.ReadLine;

import java.io.IOException;
import java.io.InputStream;

public class SmtpReadLine extends ReadLine {
   public SmtpReadLine(InputStream in) {
      super(in);
   }

   public boolean smtpRead() throws IOException {
      read();
      if (count < 3) {
         throw new IOException("SMTP server didn't respond");
      }

      if (buffer[0] == FOUR || buffer[0] == FIVE) {
         String strData = new String(buffer, 0, count, "US-ASCII");
         throw new IOException("SMTP server returned error: " + strData);
      }
            
      // A dash after the code, as in 250-SIZE, marks a continuation, so callers loop until a line
      // like 250 OK returns true.
      if (count > 3 && buffer[3] == MINUS) {
         // There are more lines from server. Wait for its last line
         return false;
      }

      return true;
   }

   private static byte ONE = '1';
   private static byte TWO = '2';
   private static byte THREE = '3';
   private static byte FOUR = '4';
   private static byte FIVE = '5';
   private static byte MINUS = '-';

}
