package org.garnetor.wasp.interceptor;

/**
 * Used to stop message processing from interceptor that applies
 * an early response.
 */
public class StopProcessingException extends Exception {

}
