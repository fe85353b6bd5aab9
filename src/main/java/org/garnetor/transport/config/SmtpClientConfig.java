package org.garnetor.transport.config;

/**
 * Configuration of the SMTP client transport.
 */
public interface SmtpClientConfig extends TransportConfig {

   public int getDefaultTimeout();
}
