/*
 * Sets up one outgoing mail on a pooled SMTP socket. The constructor merges the recipients from
 * the endpoint path and its to parameter, builds an SmtpMessage for them and preloads its headers.
 * Any method other than POST fails with IOException. The message serves as the output message,
 * while the input message stays null until a caller sets one.
 */
package com.garnetor.transport.smtp.client;

import com.garnetor.transport.mail.MailURI;
import com.garnetor.transport.util.SocketEx;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.ixretia.wasp.Version;

public class SmtpConnection implements ClientConnection {

   /**
    * Prepares the outgoing mail message; only POST is supported.
    */
   public SmtpConnection(SocketEx socket, URI endpoint, TransportMethod method) throws IOException {
      if (method == TransportMethod.POST) {
         String from = endpoint.getParameter("from");
         String deliverTo = endpoint.getPath();
         // The leading slash is dropped, so a path of /a@x yields the recipient a@x.
         if (deliverTo != null && deliverTo.length() > 0 && deliverTo.charAt(0) == '/') {
            deliverTo = deliverTo.substring(1);
         }
         // The to parameter is appended after a comma, e.g. path /a@x with to=b@y gives a@x,b@y;
         // SmtpMessage later splits this list on commas.
         if (endpoint.getParameter("to") != null) {
            if (deliverTo != null && deliverTo.length() > 0) {
               deliverTo += "," + endpoint.getParameter("to");
            } else {
               deliverTo = endpoint.getParameter("to");
            }
         }

         // Only a null list fails here; addresses containing CR or LF are rejected by the
         // SmtpMessage constructor.
         if (deliverTo == null) {
            throw new IOException("Recipient have to be specified.");
         }

         this.request = new SmtpMessage(socket, deliverTo, from);
         this.response = null;

         this.request.setStringHeader("User-Agent", Version.getVersion());
         if (from != null) {
            this.request.setStringHeader("From", from);
         }
         if (deliverTo != null) {
            this.request.setStringHeader("To", deliverTo);
         }

         this.request.setStringHeader("x-wasp-method", method.toString());

         // Every endpoint parameter, from and to included, is also copied as a header, so a
         // parameter value with a line break makes SmtpMessage throw IllegalArgumentException.
         Set parameterNames = endpoint.getParameterNames();
         if (parameterNames != null) {
            String paramName;
            for (Iterator i = parameterNames.iterator(); i.hasNext();) {
               paramName = (String) i.next();
               String paramValue = endpoint.getParameter(paramName);
               this.request.setStringHeader(paramName, paramValue);
            }
         }

         this.socket = socket;
         // The URI is kept as a MailURI, which is what getURI returns.
         this.endpoint = new MailURI(endpoint);
         this.method = method;
      }
      else {
         throw new IOException("Method " + method + " isn't supported for SMTP transport");
      }
   }

   /**
    * Sets a timeout for blocking IO operations.
    */
   public void setTimeout(int time) throws IOException {
      socket.setTimeout(time);
   }

   public InputMessage getInputMessage() {
      return this.response;
   }

   public void setInputMessage(InputMessage message) {
      this.response = message;
   }

   public OutputMessage getOutputMessage() {
      return this.request;
   }

   public void setOutputMessage(OutputMessage message) {
      this.request = message;
   }

   public TransportMethod getMethod() {
      return this.method;
   }

   public URI getURI() {
      return this.endpoint;
   }

   private SocketEx socket;
   private MailURI endpoint;
   private TransportMethod method;
   private InputMessage response;
   private OutputMessage request;

}
