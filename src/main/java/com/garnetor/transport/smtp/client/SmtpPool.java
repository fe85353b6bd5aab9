/*
 * Pools SMTP sockets and supplies the protocol steps run on them. hello attaches a reader and
 * writer to the socket as SmtpSocketData, reads the greeting and exchanges EHLO. quit sends QUIT
 * and waits for the reply. SmtpMessage relies on the same attached data for its own commands.
 */
package com.garnetor.transport.smtp.client;

import com.garnetor.transport.util.SocketEx;
import com.garnetor.transport.util.SocketPool;
import com.garnetor.transport.util.WriteLine;

import java.io.IOException;
import java.net.InetAddress;

public class SmtpPool extends SocketPool {

   private static String HELLO = "EHLO";
   private static String QUIT = "QUIT";

   static {
      try {
         // The local host name is appended when it resolves; if lookup fails the command stays a
         // bare EHLO.
         HELLO = HELLO + " " + InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
         // nothing
      }
   }

   public class SmtpSocketData {
      public SmtpReadLine readLine;
      public WriteLine writeLine;

      public SmtpSocketData(SmtpReadLine readLine, WriteLine writeLine) {
         this.readLine = readLine;
         this.writeLine = writeLine;
      }
   }

   public SmtpPool(int maxEntries) {
      super(maxEntries);
   }

   protected void hello(SocketEx socket, String userinfo, String host, int port) throws IOException {
      // Prepare SMTP socket data
      SmtpReadLine readLine = new SmtpReadLine(socket.input);
      WriteLine writeLine = new WriteLine(socket.output);
      // Attached before any IO so SmtpMessage and quit find the reader and writer on the socket's
      // ext field.
      socket.ext = new SmtpSocketData(readLine, writeLine);
      try {
         // Read welcome message from server
         while (true) {
            if (readLine.smtpRead()) {
               break;
            }
         }

         writeLine.write(HELLO, true);
         socket.output.flush();
         while (true) {
            if (readLine.smtpRead()) {
               break;
            }
         }
      } catch (IOException e) {
         // Clean up
         try {
            // A socket whose greeting or EHLO failed is closed before the error is passed on.
            socket.close();
         } catch (IOException ignore) {
            // intentionaly unsed
         }

         throw e;
      }
   }

   // send QUIT and wait for the server's reply
   protected void quit(SocketEx socket) throws IOException {
      SmtpReadLine readLine = ((SmtpSocketData) socket.ext).readLine;
      WriteLine writeLine = ((SmtpSocketData) socket.ext).writeLine;

      if (readLine != null) {
         writeLine.write(QUIT, true);
         socket.output.flush();
         while (true) {
            if (readLine.smtpRead()) {
               break;
            }
         }
      }
   }
}
