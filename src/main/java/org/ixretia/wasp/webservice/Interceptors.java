package org.ixretia.wasp.webservice;

/**
 * The interceptors of a <ref object="Processing"/>.
 */
public interface Interceptors {
}
