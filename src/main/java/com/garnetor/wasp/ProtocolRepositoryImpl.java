/*
 * Keeps a registry that maps protocol names to handler classes and makes a new handler instance
 * for each lookup. load must run first, because it creates both maps, fills them from the
 * configuration's "protocol" entries and picks the default protocol. The name-to-class map and the
 * class-to-name map are changed together by load, registerProtocol and unregisterProtocol.
 * createMessageFactory does the lookups, and getProtocolHandler wraps it. A null protocol name
 * falls back to the default protocol.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.garnetor.wasp.config.ProtocolConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.ProtocolHandler;
import org.garnetor.wasp.ProtocolRepository;
import org.garnetor.wasp.UnknownProtocolException;
import org.ixretia.wasp.IWasp;

public class ProtocolRepositoryImpl implements ProtocolRepository, Module {

  private static final Category cat = Category.getCategory(
    "com.garnetor.wasp.ProtocolRepositoryImpl");

  /**
   * Maps each protocol name to a handler Class, not an instance, so each lookup can build a fresh
   * object.
   */
  Map protocolHandlers;

  /**
   * Maps each handler Class back to its name, so a handler instance can be named by its runtime
   * class. If one class is stored under two names, the later name wins here.
   */
  Map protocolHandlerNames;

  private String defaultProtocol;

  public ProtocolHandler getProtocolHandler(String protocol)
    throws UnknownProtocolException {

    try {
      // Any lookup or instantiation failure comes back as a SOAPException and is rethrown as
      // UnknownProtocolException.
      return (ProtocolHandler) createMessageFactory(protocol);
    } catch (SOAPException e) {
      throw new UnknownProtocolException(e);
    }

  }

  public MessageFactory createMessageFactory(String protocol)
    throws SOAPException {

    Class handlerClass;

    // With a null protocol and a default of "soap11", the lookup uses "soap11". If that misses
    // too, the error message reads "Protocol null".
    if (protocol == null)
      handlerClass = (Class) protocolHandlers.get(defaultProtocol);
    else
      handlerClass = (Class) protocolHandlers.get(protocol);

    if (handlerClass == null)
      throw new SOAPException("Protocol " + protocol + " has not been found");

    try {
      // Needs an accessible no-argument constructor, and each call returns a new instance. Any
      // failure here is wrapped in a SOAPException.
      return (MessageFactory) handlerClass.newInstance();
    } catch (Exception e) {
      throw new SOAPException(e);
    }

  }

  public Set getProtocolNames() {
    return protocolHandlers.keySet();
  }

  public void load(Configurable moduleConfig) {

    // Fresh maps drop every protocol registered before this load.
    protocolHandlers = new HashMap();
    protocolHandlerNames = new HashMap();

    Configurator configurator = (Configurator) Context.getInstance(
      "org.garnetor.config.Configurator");

    Configurable[] protocols = Configurator.getTopEntries("protocol");

    for (int i = 0; i < protocols.length; i++) {
      ProtocolConfig config = (ProtocolConfig) protocols[i].narrow(
        com.garnetor.wasp.config.ProtocolConfig.class);

      String configName = config.getName();
      String protocolHandlerClassName = config.getHandler();
      String protocolHandlerClassSpaceName = config.getClassSpace();


      //the class space must be specified
      if (protocolHandlerClassSpaceName == null)
        throw new RuntimeException(
          "Config file does not contain class space for protocolHandler "
          + configName);

      ClassSpace protocolHandlerClassSpace = ClassSpaceHelper.getClassSpace(
        protocolHandlerClassSpaceName);
      if (protocolHandlerClassSpace == null)
        throw new RuntimeException(
          "Could not find class space '" + protocolHandlerClassSpaceName
          + "' for protocolHandler " + configName);
      try {
        // The instance is used only to check that the handler can be created; the map stores the
        // Class fetched below.
        ProtocolHandler o = (ProtocolHandler) protocolHandlerClassSpace.createInstance(
          ProtocolHandler.class, protocolHandlerClassName);
        if (o == null) {
          cat.error("Could not access protocolHandler " + protocolHandlerClassName
                    + " in class space " + protocolHandlerClassSpaceName);
        } else {
          Class protocolHandlerClass = protocolHandlerClassSpace.getClass(
            ProtocolHandler.class, protocolHandlerClassName);


          //here put the protocol Name
          protocolHandlers.put(configName, protocolHandlerClass);
          protocolHandlerNames.put(protocolHandlerClass, configName);
        }
      } catch (Exception e) {
        cat.error(
          "Exception in protocolHandler " + configName + ", protocolHandler "
          + protocolHandlerClassName + ", class space " + protocolHandlerClassSpaceName + " : ",
          e);
      }

    }

    try {
      IWasp iWasp = (IWasp) Context.getInstance("org.ixretia.wasp.Wasp");
      // Takes only the first listed protocol. An empty array or a failed lookup lands in the
      // catch, which falls back to "soap11".
      defaultProtocol = iWasp.getDefaultXMLProtocols()[0];
    } catch (Exception e) {
      cat.error("Cannot gen value for 'defaultProtocol' from configuration! Using 'soap11' as the default value!");
      defaultProtocol = "soap11";
    }

    // Only logs, and the default stays set. createMessageFactory(null) then throws.
    if (protocolHandlers.containsKey(defaultProtocol) == false)
      cat.info("Invalid default protocol specified");

    // Publishes this repository only after both maps are filled.
    InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.ProtocolRepository",
      this);
  }

  public void init() {
  }

  public void destroy() {
  }

  public String registerProtocol(String name, Class protoHandlerClass) {


    // Names must be unique. Registering the same class under a new name replaces its entry in the
    // reverse map.
    if (protocolHandlers.containsKey(name))
      throw new IllegalArgumentException("protocol already registered: " + name);
    protocolHandlers.put(name, protoHandlerClass);
    protocolHandlerNames.put(protoHandlerClass, name);
    return name;

  }

  public void unregisterProtocol(String name) {

    if (protocolHandlers.containsKey(name)) {
      Object removed = protocolHandlers.remove(name);
      // Removes the reverse entry by the class that was stored under this name.
      protocolHandlerNames.remove(removed);
    } else
      throw new IllegalArgumentException("protocol not registered: " + name);
  }

  /**
   * Only an already registered name is accepted.
   */
  public void setDefaultProtocol(String name) {
    if (protocolHandlers.containsKey(name))
      defaultProtocol = name;
    else
      throw new IllegalArgumentException("protocol not registered: " + name);
  }

  public String getDefaultProtocol() {
    return defaultProtocol;
  }

  public String getProtocolHandlerName(ProtocolHandler handler) {
    // Matches on the exact runtime class, so an instance of a subclass of a registered class is
    // not found.
    String name = (String) protocolHandlerNames.get(handler.getClass());
    if (name == null)
      throw new IllegalArgumentException("protocol name not found for: " + handler.getClass());
    return name;

  }

}
