/*
 * Looks up the factory registered in Context under CONTEXT_JAVA2WSDL_FACTORY and delegates
 * creation of the Java2WSDL instance to it.
 */
package org.garnetor.wasp.tools.java2wsdl;

import org.garnetor.wasp.Context;

public abstract class Java2WSDLFactory {
  /**
   * Context identifier - used to retrieve actual instance from
   * {@link org.garnetor.wasp.Context}
   */
  public static final String CONTEXT_JAVA2WSDL_FACTORY = "org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory";

  public static final Java2WSDL newJava2WSDL() {
    Java2WSDLFactory f = (Java2WSDLFactory) Context.getInstance(CONTEXT_JAVA2WSDL_FACTORY);
    return f.getJava2WSDLInstance();
  }

  protected abstract Java2WSDL getJava2WSDLInstance();
}
