package com.garnetor.wasp.jndi.client;

import com.garnetor.debug.Category;
import com.garnetor.wasp.jndi.JNDIService;
import com.garnetor.wasp.jndi.JNDIUtils;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.ixretia.wasp.webservice.LookupException;

public class InitialContextFactoryImpl implements InitialContextFactory {

  private static final Category log = Category.getCategory("com.garnetor.jndi.InitialContextFactoryImpl");

  // Environment configuration
  public static final java.lang.String LOOKUPCONTEXT_BIND =
      "org.webservice.lookup";

  private String username = null;
  private String password = null;

  /**
   * This is default ctor
   */
  public InitialContextFactoryImpl() {
  }

  /**
   * <p>
   * System use this method when we call new InitialContext Method.
   * </p>
   */
  public Context getInitialContext(Hashtable env) throws NamingException {
    if (env != null) {
      String connectorURI = (String) env.get(Context.PROVIDER_URL);
      if (connectorURI != null) {
        JNDIService jndiService = null;

        // if given connectorURI is just server's URL, join it
        // with default connector locations
        String jndiConnectorUrl =
            InitialContextFactoryImpl.getJNDIConnectorURI(connectorURI);

        String userName = (String) env.get(Context.SECURITY_PRINCIPAL);
        // The credentials are kept on the factory instance, so the last call to getInitialContext
        // wins.
        username = userName;
        String psswrd = (String) env.get(Context.SECURITY_CREDENTIALS);
        password = psswrd;
        try
        {
          jndiService = JNDIUtils.createJndiServiceProxy(
              jndiConnectorUrl, userName, psswrd, null);
        } catch (LookupException e) {
          log.error(
              "Cannot create JNDI service proxy, the WSDL URL is " +
              connectorURI, e);
          throw new NamingException(e.getMessage());
        }

        return new JNDIConnectorContext(jndiService, jndiConnectorUrl);
      }
    }
    // Without an environment or a provider URL, a WSDL-based LookupContext is returned instead of
    // a connector context.
    return new LookupContext(); // context resolved from WSDL address
  }

  /**
   * <p>
   * Returns jndi connector URI. If given connector URI doesn't point to JNDI connector,
   * creates a new URI pointing to server's JNDI connector. Otherwise returns given
   * connector URI.
   * </p>
   */
  public static String getJNDIConnectorURI(String connURI) {

    if (!connURI.endsWith("/") && !connURI.endsWith("wsdl")) {
      connURI += "/internal/jndi-dl/wsdl";
    }

    return connURI;
  }
}
