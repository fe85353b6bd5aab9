/*
 * Adds no members, so it carries exactly the ServiceBindingConfig settings.
 */
package com.garnetor.wasp.server.config;

public interface  GetServiceBindingConfig extends ServiceBindingConfig {

}
