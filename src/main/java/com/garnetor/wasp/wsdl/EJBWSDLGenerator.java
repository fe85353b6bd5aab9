/*
 * Serves WSDL for an EJB named by the jndiName URL parameter. process looks the home up in JNDI
 * and picks the home or the remote interface. createDefinition then builds a WSDL Definition
 * through Java2WSDL. process publishes a ServiceEndpoint for it and writes the WSDL as UTF-8 XML
 * to the connection. Definitions are kept in a static map keyed by the generateHome flag and the
 * JNDI name, so lookup, generation and publishing happen only on the first request for a key.
 * Later requests only rewrite the cached definition, and request errors end with a 400 status
 * through finishWithError.
 */
package com.garnetor.wasp.wsdl;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wsdl.util.WSDLUtil;
import com.ixretia.wasp.ejb.EjbModule;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;
import javax.wsdl.Definition;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.URI;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Handles GET {endpoint}?wsdl requests for EJB services.
 * 
 */
public class EJBWSDLGenerator {
  private static final Category log =
    Category.getCategory(EJBWSDLGenerator.class.getName());

  /**
   * Shared JNDI context, created lazily on the first request and reused for every later lookup.
   */
  private static javax.naming.Context jndiCtx;

  /** Param for generation ID */
  public static String INSTANCE_ID_PARAMETER_NAME = "ejbinstanceid";

  /**
   * Plain HashMap from cache key ("home:" or "remote:" plus JNDI name) to Definition; every access
   * happens inside the synchronized process method.
   */
  private static Map wsdlCache = new HashMap();

  /**
   * Obtained once when the class loads and shared by all calls to createDefinition.
   */
  private static Java2WSDLFactory java2WSDLFactory =
      (Java2WSDLFactory) org.garnetor.wasp.Context.getInstance("org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory");

  /**
   * WSDL generation entry needs to be synchronized due to
   * non-synchronized hashmap
   */
  public static final synchronized void process(Connection con, boolean generateHome) {

    try {
      String sURI = con.getURI().toExternalForm();

      if (jndiCtx == null) {
        synchronized (EJBWSDLGenerator.class) {
          if (jndiCtx == null) {
            jndiCtx = new InitialContext();
          }
        }
      }

      URI uri = con.getURI();
      // ses and sbs are optional; when present, createDefinition accepts only literal/encoded and
      // rpc/document and throws otherwise, and the catch at the end logs that.
      String jndiName = uri.getParameter("jndiName");
      String ses = uri.getParameter("ses");
      String sbs = uri.getParameter("sbs");
      if (jndiName == null) {
        finishWithError(con, "URL parameter 'jndiName' is missing!");
        return;
      }

      // The name is screened by the module's include/exclude rules before any lookup; the thrown
      // exception is only logged by the catch at the end, so no 400 status is set.
      if (!EjbModule.nameCheck(jndiName)) {
        throw new RuntimeException("Client is not allowed to lookup this JNDI object!");
      }

      Definition def;
      // the home and the remote WSDL of one JNDI name are cached apart
      String cacheKey = (generateHome ? "home:" : "remote:") + jndiName;
      if (!wsdlCache.containsKey(cacheKey)) {
        Object obj = jndiCtx.lookup(jndiName);
        if (obj == null || !(obj instanceof EJBHome)) {
          finishWithError(con, "Not an EJB!");
          return;
        }

        EJBHome home = (EJBHome) obj;
        EJBMetaData ejbMD = home.getEJBMetaData();
        // Remote WSDL is offered only for stateless session beans, since the endpoint is bound to
        // the single instance created below.
        if (!generateHome) {
          if (!ejbMD.isStatelessSession()) {
            finishWithError(con, "EJB '" + jndiName + "' is not the stateless session EJB!");
            return;
          }
        }

        Class riClass;
        if (generateHome) {
          riClass = ejbMD.getHomeInterfaceClass();
        } 
        else {
          riClass = ejbMD.getRemoteInterfaceClass();
        }

        if (riClass == null) {
          finishWithError(con, "Interface class not found!");
          return;
        }

        // For the home WSDL, obj stays the looked-up home, so the endpoint below dispatches to the
        // home; for the remote WSDL it is replaced by a newly created EJBObject.
        if (!generateHome) {
          obj = getEJB(home);
          if (obj == null) {
            finishWithError(con, "EJB instance could not be created!");
            return;
          }
        }
        
        riClass.getName();
        
        // Replace '/' and ':' in the JNDI name by '-'
        String wsContext = jndiName.replace('/', '-');
        // E.g. jndiName "ejb/Calc:v1" gives wsContext "ejb-Calc-v1"; with request path "/ws/" the
        // endpoint is published at "/ws/ejb-Calc-v1/".
        wsContext = wsContext.replace(':', '-');
        
        // Web service resource location
        String wsURI = uri.getPath() + wsContext + "/";

        // Define WSDL
        def = createDefinition(riClass, createURL(sURI, wsContext), jndiName, generateHome, ses, sbs);

        // Register new web service
        ServiceEndpoint serviceEndpoint = ServiceEndpoint.create(wsURI, obj);
        serviceEndpoint.setWSDL(def);
        Registry.publish(serviceEndpoint);
        
        // Cached only after a successful publish, so a request that ended early above is processed
        // in full again next time.
        wsdlCache.put(cacheKey, def);
      } 
      else {
        def = (Definition) wsdlCache.get(cacheKey);
      }

      OutputMessage oMsg = con.getOutputMessage();
      oMsg.setContentType("text/xml; charset=utf-8");
      // The content type is set before the writer is opened on the same output message; flushing
      // and closing the writer finishes the response.
      OutputStreamWriter osW = new OutputStreamWriter(con.getOutputMessage(), "UTF-8");
      WSDLUtil.writeWSDL(def, osW);
      osW.flush();
      osW.close();
    } catch (Exception e) {
      log.error("", e);
      log.error("Error processing GET request: " + e.getClass().getName() + ": " + e.getMessage());
    }
  }

  /** Builds URL for EJB service based on base URL */
  private static String createURL(String sURI, String jndiName) {
    // Drops the query string, e.g. "/ws/?wsdl&jndiName=x" with context "ejb-Calc" gives
    // "/ws/ejb-Calc/"; the result becomes the endpoint address written into the WSDL.
    int i = sURI.indexOf("?");
    if (i != -1) {
      sURI = sURI.substring(0, i);
    }
    return sURI + jndiName + "/";
  }

  private static Definition createDefinition(Class intf, String wsURI, String jndiName, boolean generateHome, String ses, String sbs) {

    Map serviceURIMap = new HashMap(1);
    serviceURIMap.put(intf, wsURI);
    
    Java2WSDLFactory java2WSDLFactory = EJBWSDLGenerator.java2WSDLFactory;
    Java2WSDL j2w = java2WSDLFactory.newJava2WSDL();
    j2w.setServiceMapping(serviceURIMap);

    // Maps the interface name to the endpoint address and to the WSDL service name, which is the
    // raw JNDI name with its '/' and ':' kept.
    Map serviceMap = UtilFactory.getMap();
    Java2WSDL.ServiceDefinition sDef = new Java2WSDL.ServiceDefinition();
    sDef.endpointURI = wsURI;
    sDef.wsdlServiceName = jndiName;
    serviceMap.put(intf.getName(), sDef);
    j2w.setServiceMapping(serviceMap);

    // Configuration: default is encoded SOAP with rpc binding style
    j2w.setInterfaceMappingMode(17);
    j2w.setJavaMappingExtension(false);
    j2w.setSOAPEncoding(0);
    j2w.setBindingStyle(272);

    // URL parameters override the defaults set above, e.g. ses=literal switches the SOAP encoding
    // to 1 and sbs=document switches the binding style to 273.
    if (ses != null) {
      if (ses.equals("literal")) {
        j2w.setSOAPEncoding(1);
      }
      else if (ses.equals("encoded")) {
        j2w.setSOAPEncoding(0);
      }
      else {
        throw new RuntimeWrappedException("Value of the 'ses' URL parameter must be either 'literal' or 'encoded'");
      }
    }

    if (sbs != null) {
      if (sbs.equals("rpc")) {
        j2w.setBindingStyle(272);
      }
      else if ("document".equals(sbs)) {
        j2w.setBindingStyle(273);
      }
      else {
        throw new RuntimeWrappedException("Value of the 'sbs' URL parameter must be either 'document' or 'rpc'");
      }
    }

    // Exclude EJBObject methods from the remote interface WSDL
    if (!generateHome) {
      // Signatures are written as JVM method descriptors; these five EJBObject methods are
      // inherited by every remote interface and are kept out of the WSDL operations.
      Set excludedMethods = UtilFactory.getSet();
      excludedMethods.add("javax.ejb.EJBObject.remove()V");
      excludedMethods.add("javax.ejb.EJBObject.getEJBHome()Ljavax/ejb/EJBHome;");
      excludedMethods.add("javax.ejb.EJBObject.getHandle()Ljavax/ejb/Handle;");
      excludedMethods.add("javax.ejb.EJBObject.getPrimaryKey()Ljava/lang/Object;");
      excludedMethods.add("javax.ejb.EJBObject.isIdentical(Ljavax/ejb/EJBObject;)Z");
      j2w.getExcludedMethods().addAll(excludedMethods);
    }
    return j2w.generateDefinition(intf);
  }

  /**
   * Ends the response with status 400 and no body; every caller returns right after, so nothing
   * else is written.
   */
  private static void finishWithError(Connection con, String error) throws IOException {
    log.error(error);
    con.getOutputMessage().setStatusCode(400);
    con.getOutputMessage().close();
  }
  /**
   * Returns an instance of EJBObject
   * via reflection, because there is no way to get it without
   * getting static remote interface.
   */
  public static EJBObject getEJB(EJBHome home) {
    // Calls the home's no-argument create method reflectively; an exception or a non-EJBObject
    // result gives null, which process reports as "EJB instance could not be created!".
    try {
      Method createEJBMethod = home.getClass().getMethod("create", null);
      if (createEJBMethod == null) {
        return null;
      }

      Object obj = createEJBMethod.invoke(home, null);
      if (obj == null || !(obj instanceof EJBObject)) {
        return null;
      }
      return (EJBObject) obj;
    } catch (Exception e) {
      log.error("Error creating EJB instance", e);
    }

    return null;
  }
}
