/*
 * Lazily created singleton that reads generation defaults from the Wasp runtime object found in
 * the context and from the main preferences configuration. The constructor looks up the runtime
 * and reads the nillable preference once. The protocol mask is computed on first use and cached,
 * while the other getters query the runtime on each call. destroy clears the singleton, so the
 * next getInstance builds a fresh one that rereads the preferences.
 */
package com.garnetor.wasp.tools.common;

import com.ixretia.wasp.PreferencesConfig;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.ixretia.wasp.IWasp;

/**
 * Stores default values taken from the Wasp runtime and the preferences configuration.
 */
public class DefaultValuesHelper {

  private static DefaultValuesHelper instance = null;
  /**
   * Bit mask of Java2WSDL protocol flags, where 0 means not yet computed.
   */
  private int defaultProtocol = 0;
  private IWasp iWasp;
  /**
   * Stays true unless the preferences set a value explicitly.
   */
  private boolean defaultUseNillable = true;

  public static DefaultValuesHelper getInstance(){
    if ( instance == null )
          instance = new DefaultValuesHelper();
    return instance;
  }

  private DefaultValuesHelper(){
    //default protocol(s)
    iWasp = (IWasp)Context.getInstance("org.ixretia.wasp.Wasp");
    Configurable configurable = Configurator.getConfigurable("preferences", "main");
    if (configurable != null) {
      PreferencesConfig config = (PreferencesConfig) configurable.narrow(PreferencesConfig.class);
      Boolean b = config.isDefaultUseNillable();
      // A null preference keeps the default of true.
      if (b != null) {
        defaultUseNillable = b.booleanValue();
      }
    }
  }

  public static void destroy() {
    instance = null;
  }

  public int getDefaultProtocol () {
    // If no listed protocol matches, the mask stays 0 and is recomputed on the next call; for
    // example, runtime defaults of soap11 and httpget give PROTOCOL_SOAP11 | PROTOCOL_HTTPGET.
    if (defaultProtocol == 0){
      String[] protocols = iWasp.getDefaultXMLProtocols();
      for (int i = 0; i < protocols.length; i++) {
        // The checks are independent ifs, so each listed name adds its bit and repeated names
        // leave the mask unchanged.
        if ("soap11".equals(protocols[i]))
          defaultProtocol |= Java2WSDL.PROTOCOL_SOAP11;
        if ("soap12".equals(protocols[i]))
          defaultProtocol |= Java2WSDL.PROTOCOL_SOAP12;
        if ("httpget".equals(protocols[i]))
          defaultProtocol |= Java2WSDL.PROTOCOL_HTTPGET;
      }
    }
    return defaultProtocol;
  }

  public String getDefaultAttachmentType () {
    return iWasp.getDefaultAttachmentType();
  }

  public int getDefaultEncodingStyle () {
    String defaultEncodingStyle = iWasp.getDefaultEncodingStyle();
    // Returns literal when no encoding style is set and encoded for any set style.
    return defaultEncodingStyle==null ? Java2WSDL.SOAP_USE_LITERAL : Java2WSDL.SOAP_USE_ENCODED;
  }

  public int getDefaultBindingStyle () {
    String defaultBindingStyle = iWasp.getDefaultBindingStyle();
    if ("rpc".equals(defaultBindingStyle)) return Java2WSDL.BINDING_STYLE_RPC;
    if ("wrapped".equals(defaultBindingStyle)) return Java2WSDL.BINDING_STYLE_WRAPPED;

    // Any binding style other than rpc or wrapped, including null, gives document.
    return Java2WSDL.BINDING_STYLE_DOCUMENT;
  }

  public boolean isDefaultUseNillable() {
    return defaultUseNillable;
  }

  /**
   * Read from the runtime on each call, not cached.
   */
  public boolean isWsiCompliant() {
    return iWasp.isWsiCompliant();
  }

  public String getDefaultUseMtomXop() {
    return iWasp.getDefaultUseMtomXop();
  }

}
