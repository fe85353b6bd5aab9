/*
 * Registers factory implementations for Java-to-WSDL and Java-to-schema generation as initial
 * references when the module loads; init and destroy do nothing, so all of the module's work
 * happens in load.
 */
package com.garnetor.wasp.tools;

import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.tools.java2schema.Java2SchemaFactoryImpl;
import com.garnetor.wasp.tools.java2wsdl.Java2WSDLFactoryImpl;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

public class ToolsModule implements Module {

  public ToolsModule(){}

  public void load(Configurable config) throws WaspInternalException {
    // Each factory is created once here and registered under the fully qualified interface name
    // string.
    InitialReferencesRegistrar.addInitialReference(
      "org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory", new Java2WSDLFactoryImpl());
    InitialReferencesRegistrar.addInitialReference(
      "org.garnetor.wasp.tools.java2schema.Java2SchemaFactory", new Java2SchemaFactoryImpl());
  }

  public void init() throws WaspInternalException {
  }

  public void destroy() {
  }

}
