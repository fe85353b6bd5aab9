/*
 * HTTP server transport settings: port, host name, context path, minimum and maximum threads, and
 * idle and read time limits.
 */
package org.garnetor.transport.config;

/**
 * Configuration of the HTTP server transport.
 */
public interface HttpServerConfig extends TransportConfig {

   public int getPort();

   public int getMinThreads();

   public int getMaxThreads();

   public int getMaxIdleTime();

   public int getMaxReadTime();

   public String getContextPath();

   public String getHostName();
}
