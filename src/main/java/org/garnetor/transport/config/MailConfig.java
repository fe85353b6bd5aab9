package org.garnetor.transport.config;

/**
 * Configuration of the mail server transport: the mailbox it reads requests
 * from (input) and the SMTP server and sender it replies through (output).
 */
public interface MailConfig extends TransportConfig {

   public Input getInput();

   public Input newInput();

   public Output getOutput();

   public Output newOutput();

   public static interface Input {

      /** @return POP endpoint of the mailbox, e.g. pop3://user@host */
      public String getServer();

      public void setServer(String server);

      public String getPassword();

      public void setPassword(String password);

      public int getSleepInterval();
   }

   public static interface Output {

      /** @return SMTP endpoint, e.g. smtp://host */
      public String getServer();

      public void setServer(String server);

      public String getFrom();

      public void setFrom(String from);
   }
}
