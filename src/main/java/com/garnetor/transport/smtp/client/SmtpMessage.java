/*
 * Streams one mail body over a pooled SMTP socket. Nothing goes out until the first write, flush
 * or close runs letsGo. letsGo sends MAIL FROM, one RCPT TO per comma-separated recipient and
 * DATA, waiting for each full reply, and then the collected headers. Body bytes pass through a
 * small state machine that turns bare LF into CRLF and doubles a dot at the start of a line, so
 * the body cannot end the DATA phase early. close sends the terminator, reads the final reply and
 * releases the socket, or closes it on failure.
 */
package com.garnetor.transport.smtp.client;

import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.SocketEx;
import com.garnetor.transport.util.WriteLine;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.garnetor.transport.RawOutputMessage;
import org.garnetor.util.RuntimeWrappedException;

public class SmtpMessage extends RawOutputMessage {
   public SmtpMessage(SocketEx socket, String deliverTo, String from) throws IOException {
      super(socket.output);
      if (hasLineBreak(deliverTo) || hasLineBreak(from)) {
         throw new IOException("Mail addresses must not contain line breaks");
      }
      this.socket = socket;
      this.deliverTo = deliverTo;
      this.from = from;
      this.headers = new Headers(13);
   }

   /**
    * Sets status code
    */
   public void setStatusCode(int sc) {
      setIntHeader("x-wasp-sc", sc);
   }

   public void setStringHeader(String name, String value) {
      // Headers are sent once by letsGo, so any change after that fails.
      if (committedHeaders) {
         throw new RuntimeException("Headers already committed");
      }
      if (hasLineBreak(name) || hasLineBreak(value)) {
         throw new IllegalArgumentException("Header " + name + " must not contain line breaks");
      }
      headers.set(name, value);
   }

   private static boolean hasLineBreak(String s) {
      return s != null && (s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0);
   }

   public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
   }

   public void write(byte[] b, int off, int len) throws IOException {
      letsGo();

      int i = off;
      while (i < off + len) {
         // reachedFromDot counts how many bytes of CR LF dot were just seen and persists across
         // calls, so a sequence split between buffers is still caught; it starts at 2, as if CR LF
         // had been sent, so a dot as the very first body byte is doubled too.
         if (b[i] == DOT_BYTES[reachedFromDot]) {
            reachedFromDot++;
            if (reachedFromDot == DOT_BYTES.length) {
               // Output everything before the current character
               getWrappedStream().write(b, off, i - off);
               // Decrement length by number of written characters.
               len -= i - off;

               // Double the leading dot
               getWrappedStream().write('.');
               // The current dot stays unwritten and goes out with the next chunk, so it appears
               // twice: a line .x is sent as ..x. off plus len always equals the original end of
               // the range.
               off = i;
               // Now we go on at NOTHING ready state

               reachedFromDot = 0;
            }
         } else {
            // A mismatch restarts matching, counting this byte as 1 if it is itself a CR.
            reachedFromDot = b[i] == DOT_BYTES[0] ? 1 : 0;

            // Only a LF without a preceding CR gets here, since after any CR the state is 1 and LF
            // matches above; a CR is inserted, so a, LF, b goes out as a, CR, LF, b, and the state
            // is set as if CR LF had been seen.
            if (b[i] == (byte) '\n') {
               getWrappedStream().write(b, off, i - off);
               len -= i - off;

               // Add '\r' before '\n'
               off = i;
               getWrappedStream().write('\r');
               reachedFromDot = DOT_BYTES.length - 1;
            }
         }
         i++;
      }

      // Now write whatever is still remaining
      getWrappedStream().write(b, off, len);
   }

   public void write(int b) throws IOException {
      write(new byte[] {(byte) b}, 0, 1);
   }

   public void flush() throws IOException {
      this.letsGo();
      getWrappedStream().flush();
   }

   public void close() throws IOException {
      if (closed) {
         return;
      }
      this.letsGo();
      this.closed = true;

      // Send . followed by CRLF
      SmtpReadLine readLine = ((SmtpPool.SmtpSocketData) this.socket.ext).readLine;
      WriteLine writeLine = ((SmtpPool.SmtpSocketData) this.socket.ext).writeLine;
      try {
         try {
            // The terminator begins with CR LF, so the dot lands on its own line even when the
            // body did not end with a line break.
            writeLine.write(DOT, true);
            socket.output.flush();
         } finally {
            // read the server's complete response
            while (true) {
               // The socket is released below only if both the send and this read succeed; otherwise it is closed.
               if (readLine.smtpRead()) {
                  break;
               }
            }
         }
      } catch (IOException ioe) {
         try {
            socket.close();
         } catch (IOException ignore) {
            // ignore
         }
         throw ioe;
      }

      socket.release();
   }

   void letsGo() throws IOException {
      if (!committedHeaders) {
         StringBuffer buf = new StringBuffer(1024);
         // Two attempts: if the first envelope exchange fails, the socket is closed, reopened and
         // rewired to this message's output before one retry; a second failure is thrown.
         for (int i = 0; i < 2; i++) {
            // Fetched inside the loop so the retry uses the ext of the reopened socket.
            SmtpReadLine readLine = ((SmtpPool.SmtpSocketData) this.socket.ext).readLine;
            WriteLine writeLine = ((SmtpPool.SmtpSocketData) this.socket.ext).writeLine;

         
            try {
               buf.setLength(0);
               buf.append(MAIL_FROM);
               // With no sender the bare MAIL FROM: is sent; with a@x it is MAIL FROM:<a@x>.
               if (from != null) {
                  buf.append('<').append(from).append('>');
               }
               writeLine.write(buf.toString(), true);

               socket.output.flush();
               while (true) {
                  if (readLine.smtpRead()) {
                     break;
                  }
               }

               // send recipients
               StringTokenizer st = new StringTokenizer(deliverTo, ",", false);
               while (st.hasMoreTokens()) {
                  buf.setLength(0);
                  buf.append(RCPT_TO).append('<').append(st.nextToken()).append('>');
                  writeLine.write(buf.toString(), true);

                  socket.output.flush();
                  while (true) {
                     if (readLine.smtpRead()) {
                        break;
                     }
                  }
               }

               // Now send data headers
               writeLine.write(DATA, true);

               socket.output.flush();
               while (true) {
                  if (readLine.smtpRead()) {
                     break;
                  }
               }

               headers.write(writeLine);
               // Set only after the headers were written, so a failure earlier lets the retry
               // resend the whole envelope.
               committedHeaders = true;
               break;
            }
            catch (IOException ioe) {
               if (i == 0) {
                  try {
                     socket.close();
                  } catch (IOException ignore){
                     // ignore
                  }
                  socket.open();

                  setWrappedStream(socket.output);
               } else {
                  throw ioe;
               }
            }
         }
      }
   }

   private String from;

   private String deliverTo;

   private SocketEx socket;

   private Headers headers;
   private boolean committedHeaders = false;

   // how many characters of DOT_BYTES we read already
   private int reachedFromDot = DOT_BYTES.length - 1;


   private static String MAIL_FROM = "MAIL FROM:";
   private static String RCPT_TO = "RCPT TO:";
   private static String DATA = "DATA";
   private static String DOT = "\r\n.";
   private static byte[] DOT_BYTES;

   static {
      try {
         // US-ASCII is an encoding every Java platform must support, so this catch is not expected
         // to run.
         DOT_BYTES = DOT.getBytes("US-ASCII");
      } catch (UnsupportedEncodingException usee) {
         throw new RuntimeWrappedException(usee);
      }
   }

   private boolean closed = false;

}
