package org.garnetor.webservice.client;

/**
 * This interface is a holder for asynchronous record created by client
 * proxy.
 */
public interface AsyncReceipt extends org.garnetor.wasp.types.AsyncReceipt {}
