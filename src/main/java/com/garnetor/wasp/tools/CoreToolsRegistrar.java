/*
 * Module whose load step registers a new instance of each tool factory with
 * InitialReferencesRegistrar, each under its own string key. init and destroy do nothing, so all
 * the work of this module happens in load.
 */
package com.garnetor.wasp.tools;

import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.tools.deployment.deploytool.DeployToolFactoryImpl;
import com.garnetor.wasp.tools.holder.HolderGeneratorFactoryImpl;
import com.garnetor.wasp.tools.schema2java.Schema2JavaFactoryImpl;
import com.garnetor.wasp.tools.wsdl2java.WSDL2JavaFactoryImpl;
import com.garnetor.wasp.tools.wsdlc.WSDLCompilerFactoryImpl;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

/**
 * This module registers factories for all default or simple tools.
 */

public class CoreToolsRegistrar implements Module {
  /**
   * Each call creates fresh factory instances and registers them under the same five keys again.
   */
  public void load(Configurable config) throws WaspInternalException {
    // Tools

    InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory", new WSDLCompilerFactoryImpl());
    InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.tools.wsdl2java.WSDL2JavaFactory", new WSDL2JavaFactoryImpl());
    InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.tools.schema2java.Schema2JavaFactory", new Schema2JavaFactoryImpl());
    InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.tools.deployment.deploytool.DeployToolFactory", new DeployToolFactoryImpl());
    InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.tools.holder.HolderGenerator", new HolderGeneratorFactoryImpl());
  }

  public void init() throws WaspInternalException {
  }

  public void destroy() {
  }
}
