package com.garnetor.wasp.jndi.client;

import com.garnetor.debug.Category;
import com.garnetor.wasp.jndi.JNDIService;
import com.garnetor.wasp.jndi.JNDIUtils;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.ixretia.wasp.webservice.LookupException;

/**
 * JNDI context factory.
 * Creates JNDIConnectorContext if hashtable with 'java.naming.provider.url'
 * is passed as a parameter. Creates LookupContext otherwise, which lookup all
 * WSDL URLs passed as arguments.
 */
public class InitialContextFactoryImpl implements InitialContextFactory {
    private static final Category log = Category.getCategory("com.garnetor.jndi.InitialContextFactoryImpl");
    /** LookupContext binding name. */
    public static final String LOOKUPCONTEXT_BIND = "org.webservice.lookup";
    private String username = null;
    private String password = null;
    /**
     * Without a provider URL, or with a null environment, a LookupContext is returned and no proxy
     * is created.
     */
    public Context getInitialContext(Hashtable environment) throws NamingException {
        if(environment != null) {
            //Get provider-url property
            String connectorURI = (String)environment.get(Context.PROVIDER_URL);
            if(connectorURI != null) {
                JNDIService jndiService = null;
                String jndiConnectorUrl = getJNDIConnectorURI(connectorURI);

                // Credentials are stored in fields, so each call overwrites the values left by an
                // earlier call on the same factory.
                username = (String)environment.get(Context.SECURITY_PRINCIPAL);
                password = (String)environment.get(Context.SECURITY_CREDENTIALS);

                try {
                    jndiService = JNDIUtils.createJndiServiceProxy(jndiConnectorUrl, username, password, null);
                } catch (LookupException e) {
                    log.error("Cannot create JNDI service proxy, the WSDL URL is " + connectorURI, e);
                    //TODO: we can not sensitive if username/password is not valid, pass
                    // appropriate exception
                    throw new NamingException(e.getMessage());
                }
                // The context gets the expanded connector URL, not the raw provider URL.
                return new JNDIConnectorContext(jndiService, jndiConnectorUrl);
        }
    }
        return new LookupContext();
}

    /**
     * Returns JNDI connector URL for the given argument.
     * @param connURI service interface URL.
     * @return JNDI connector WSDL URL.
     */
    public static String getJNDIConnectorURI(String connURI) {
        if(!connURI.endsWith("/") && !connURI.endsWith("wsdl")) {
            connURI += "/internal/jndi-dl/wsdl";
        }
        return connURI;
    }
}
