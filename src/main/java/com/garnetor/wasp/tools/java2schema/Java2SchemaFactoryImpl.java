/*
 * Supplies the concrete converter behind the Java2Schema factory: the factory calls
 * getJava2SchemaInstance, which builds a Java2SchemaImpl.
 */
package com.garnetor.wasp.tools.java2schema;

import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.garnetor.wasp.tools.java2schema.Java2SchemaFactory;

/**
 *
 * Implmentation of Java2SchemaFactory.
 *
 *
 * @wenu.ignore
 */
public class Java2SchemaFactoryImpl extends Java2SchemaFactory {

  // ------------------------------------------------------------
  // Public and protected methods.
  // ------------------------------------------------------------

  protected Java2Schema getJava2SchemaInstance() {

    // A new object is built on every call, so each request gets its own instance.
    return new Java2SchemaImpl();

  }

}
