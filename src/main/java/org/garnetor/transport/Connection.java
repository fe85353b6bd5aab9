package org.garnetor.transport;

/**
 * A transport connection: the URI it is bound to and its input and output messages.
 */
public interface Connection {

   public InputMessage getInputMessage();

   /**
    * The setter lets a message be replaced, for example by an InputMessageWrapper around the one
    * from getInputMessage.
    */
   public void setInputMessage(InputMessage inputMessage);

   public OutputMessage getOutputMessage();

   public void setOutputMessage(OutputMessage outputMessage);

   public URI getURI();
}
