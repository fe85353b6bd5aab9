/*
 * Looks up the factory registered in Context under CONTEXT_JAVA2SCHEMA_FACTORY and asks it for a
 * Java2Schema. Subclasses supply the actual instance.
 */
package org.garnetor.wasp.tools.java2schema;

import org.garnetor.wasp.Context;

public abstract class Java2SchemaFactory {
  /**
   * Context identifier - used to retrieve actual instance from
   * {@link org.garnetor.wasp.Context}
   */
  public static final String CONTEXT_JAVA2SCHEMA_FACTORY = "org.garnetor.wasp.tools.java2schema.Java2SchemaFactory";

  public static final Java2Schema newJava2Schema() {
    // Throws ClassCastException if the registered object is not a Java2SchemaFactory.
    Java2SchemaFactory f = (Java2SchemaFactory) Context.getInstance(CONTEXT_JAVA2SCHEMA_FACTORY);
    return f.getJava2SchemaInstance();
  }

  protected abstract Java2Schema getJava2SchemaInstance();
}
