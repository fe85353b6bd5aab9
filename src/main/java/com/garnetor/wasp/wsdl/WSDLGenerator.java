/*
 * Raw service entry point that hands each incoming connection to WSDLRuntimeGenerator.process to
 * write a WSDL response.
 */
package com.garnetor.wasp.wsdl;

import org.garnetor.transport.Connection;
import org.ixretia.wasp.webservice.RawService;

public class WSDLGenerator implements RawService {
 public void process(Connection con) {
  WSDLRuntimeGenerator.process(con);
 }
}
