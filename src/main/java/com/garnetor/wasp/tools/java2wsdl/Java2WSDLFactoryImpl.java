/*
 * Supplies the concrete generator behind the Java2WSDL factory: the factory calls
 * getJava2WSDLInstance, which builds a Java2WSDLImpl.
 */
package com.garnetor.wasp.tools.java2wsdl;

import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;

/**
 *
 * Implmentation of Java2WSDLFactory.
 *
 *
 * @wenu.ignore
 */
public class Java2WSDLFactoryImpl extends Java2WSDLFactory {

  // ------------------------------------------------------------
  // Public and protected methods.
  // ------------------------------------------------------------

  protected Java2WSDL getJava2WSDLInstance() {

    // Each call builds a fresh object, so settings made on one generator stay with that instance.
    return new Java2WSDLImpl();

  }

}
