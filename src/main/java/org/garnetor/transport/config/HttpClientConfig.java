/*
 * HTTP client transport settings: request chunking and chunk size, default timeout, proxy host and
 * port, and non-proxy hosts.
 */
package org.garnetor.transport.config;

/**
 * Configuration of the HTTP client transport.
 */
public interface HttpClientConfig extends TransportConfig {

   public int getChunkSize();

   public int getDefaultTimeout();

   public String getNonProxyHosts();

   public String getProxyHost();

   public int getProxyPort();

   public boolean getRequestChunking();
}
