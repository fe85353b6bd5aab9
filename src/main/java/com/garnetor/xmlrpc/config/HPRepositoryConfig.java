/*
 * Exposes a single setting, the default headers, as one string.
 */
package com.garnetor.xmlrpc.config;

public interface HPRepositoryConfig {

   String getDefaultHeaders();

}
