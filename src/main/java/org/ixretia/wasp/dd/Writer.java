package org.ixretia.wasp.dd;

import java.io.OutputStream;

import org.garnetor.wasp.Context;

/**
 * Deployment descriptor writer
 *
 */
public abstract class Writer {

  /**
   * This is the global context key under which the writer factory is looked up; it must match the
   * name the factory is registered under.
   */
  public static final String WRITER_FACTORY = "org.ixretia.wasp.dd.WriterFactory";

  /**
   * Creates writer as a backward compatibility factory method
   * @return DD writer
   */
  public static Writer createWriter() {
    // The cast fails if the object registered under WRITER_FACTORY is not a WriterFactory.
    WriterFactory fact =
      (WriterFactory) Context.getInstance(WRITER_FACTORY);
    // Each call asks the factory for a writer; whether it is new or shared is left to the factory.
    return fact.createWriter();
  }

  /**
   * Write deployment descriptors into DD format.
   *
   * @param descriptor The deployment descriptor to write.
   * @param output The output.
   * @throws DeploymentException On error.
   */
  public abstract void write(DeploymentDescriptor descriptor, 
    OutputStream       output) throws DeploymentException;

  /**
   * Protected and nested, so only subclasses of Writer and classes in this package can name it and
   * supply an implementation.
   */
  protected interface WriterFactory {
    public Writer createWriter();
  }
}
