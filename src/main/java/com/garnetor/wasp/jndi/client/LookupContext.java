package com.garnetor.wasp.jndi.client;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.xml.namespace.QName;

import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * <p>
 * Represents a client-side context. Builds proxies on client-side from WSDL,
 * without a JNDI connector.
 * </p>
 */
public class LookupContext extends AbstractContextImpl {

    /**
     * Name of the service metadata property.
     */
    public final static String METADATA_PROPERTY =
            "org.webservice.metadata";

    /**
     * lookup name parameter specifying the URI of Web Service target.
     *
     */
    public static final String ENDPOINTURI_PARAM =
            "endpointURI";

    /**
     * lookup name parameter specifying the name of the service to use
     * from the WSDL document.
     *
     */
    public static final String WSDLSERVICE_PARAM =
            "service";


    /**
     * lookup name parameter specifying the namespace URI of the service
     * to use from the WSDL document.
     *
     */
    public static final String WSDLSERVICENAMESPACEURI_PARAM =
            "serviceNamespaceURI";

    /**
     * lookup name parameter specifying the name of the port to use
     * from the WSDL document.
     *
     */
    public static final String WSDLPORT_PARAM =
            "port";

    /**
     * lookup name parameter specifying the interface name of the port
     * you want to obtain a proxy of.
     *
     */
    public static final String JAVAINTERFACE_PARAM =
            "interface";

    private Hashtable lookupEnv;

    /**
     * <p>
     * Adds environment information to the current environment of this context. If the
     * property already exists, its value is overriden.
     * </p>
     */
    public Object addToEnvironment(java.lang.String propName, java.lang.Object propVal)
            throws NamingException {
        Hashtable env = getLookupEnv();
        return env.put(propName, propVal);
    }

    /**
     * <p>
     * Dummy operation since client-side lookup don't use any resources.
     * </p>
     */
    public void close() throws NamingException { }

    /**
     * <p>
     * Returns an environment object.
     * </p>
     */
    public Hashtable getEnvironment() throws NamingException {
        Hashtable env = getLookupEnv();
        // A copy is returned, so changes to it do not alter this context's environment.
        return (Hashtable)env.clone();
    }

    private Hashtable getLookupEnv() {

        if (lookupEnv == null) {
            lookupEnv = new Hashtable();
        }

        return lookupEnv;
    }

    /**
     * <p>
     * Returns name that is used in this naming namespace.
     * </p>
     */
    public java.lang.String getNameInNamespace() throws NamingException {

        return "";
    }

    /**
     * <p>
     * Examines the given JNDI name, retrieves WSDL specified by it and obtains from URL
     * that specifies the URL of Web Service.
     * </p>
     */
    public java.lang.Object lookup(java.lang.String name)
            throws NamingException {

        Object ret = ObjectFinder.find(name, null);
        if (ret != null) {
            return ret;
        }

        LookupURL lUrl = new LookupURL(name);

        java.lang.String definitionURL = null;
        javax.xml.namespace.QName serviceQName = null;
        java.lang.String portName = null;
        java.lang.Class iface = null;
        java.lang.String endpointURI = null;


        definitionURL = lUrl.getWSDLURL();

        java.lang.String namespaceUri = lUrl.getParam(WSDLSERVICENAMESPACEURI_PARAM);
        java.lang.String localName = lUrl.getParam(WSDLSERVICE_PARAM);
        if (localName == null) {
            throw new NamingException(
                    "Either the JNDI name you specified is invalid or you must correctly setup JNDI naming context. The JNDI name was : " +
                    name);
        } else {
            serviceQName = new javax.xml.namespace.QName(namespaceUri, localName);
        }

        portName = lUrl.getParam(WSDLPORT_PARAM);

        try {
            // A missing interface parameter passes null to Class.forName, which throws and is
            // reported as a NamingException.
            iface = Class.forName(lUrl.getParam(JAVAINTERFACE_PARAM));
        } catch (Exception e) {
            throw new NamingException("Marshalling exception '" + e.getClass().getName() + "': " + e.getMessage());
        }

        endpointURI = lUrl.getParam(ENDPOINTURI_PARAM);

        try {
            if (endpointURI != null) {
                // getLocalPart() is never null here, because of the check above. The service name
                // and port are applied only when a namespace was given; otherwise the WSDL
                // defaults are used.
                if (serviceQName.getLocalPart() != null &&
                        serviceQName.getNamespaceURI().length()
                                > 0) {
                    org.ixretia.wasp.webservice.ServiceClient serviceClient =
                            ServiceClient.create(definitionURL);
                    serviceClient.setWSDLServiceName(serviceQName);
                    serviceClient.setWSDLPortName(portName);
                    serviceClient.setServiceURL(endpointURI);
                    ret = serviceClient.createProxy(iface);
                } else {
                    org.ixretia.wasp.webservice.ServiceClient serviceClient =
                            ServiceClient.create(definitionURL);
                    serviceClient.setServiceURL(endpointURI);
                    ret = serviceClient.createProxy(iface);
                }
            } else {
                if (serviceQName.getLocalPart() != null &&
                        serviceQName.getNamespaceURI().length()
                                > 0) {
                    org.ixretia.wasp.webservice.ServiceClient serviceClient =
                            ServiceClient.create(definitionURL);
                    serviceClient.setWSDLPortName(portName);
                    serviceClient.setWSDLServiceName(serviceQName);
                    ret = serviceClient.createProxy(iface);
                } else {
                    // With neither an endpoint nor a namespaced service, the registry resolves the
                    // proxy from the WSDL URL alone.
                    ret = org.ixretia.wasp.webservice.Registry.lookup(definitionURL, iface);
                }
            }
        } catch (Exception e) {
            throw new NamingException("Marshalling exception '" + e.getClass().getName() + "': " + e.getMessage());
        }
        return ret;
    }

    /**
     * <p>
     * Examines the given JNDI name, retrieves WSDL specified by it and obtains from URL
     * that specifies the URL of Web Service.
     * </p>
     */
    public Object lookup(Name name) throws NamingException {
        if (name == null) {
            throw new InvalidNameException("name cannot be null");
        }
        return lookup(name.toString());
    }

    /**
     * <p>
     * Examines the given JNDI name, retrieves WSDL specified by it and obtains from URL
     * that specifies the URL of Web Service.
     * </p>
     */
    public java.lang.Object lookupLink(java.lang.String name)
            throws NamingException {
        return lookup(name);
    }

    /**
     * <p>
     * Examines the given JNDI name, retrieves WSDL specified by it and obtains from URL
     * that specifies the URL of Web Service.
     * </p>
     */
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    /**
     * <p>
     * Removes environment information from the current environment of this context.
     * </p>
     */
    public java.lang.Object removeFromEnvironment(java.lang.String propName)
            throws NamingException {
        if (lookupEnv == null) {
            return null;
        } else {
            return lookupEnv.remove(propName);
        }
    }

    /**
     * This class represents the lookup client contex URL
     * (without the scheme section of the URI) e.g.
     * <soap definitionURL> [parameter1=value1 ... parametern=valuen]
     *
     */
    private class LookupURL {

        private java.lang.String wsdlUrl;
        private java.util.Map params;
        public LookupURL(java.lang.String toParse) throws InvalidNameException {
            params = new java.util.HashMap();
            toParse = toParse.trim();
            int ix = toParse.indexOf(' ');
            // The text up to the first space is the WSDL URL. Each following "key=value" token
            // ends at the next space after '='. A value containing spaces is therefore split, and
            // a token without '=' is rejected.
            if (ix > 0) {
                wsdlUrl = toParse.substring(0, ix++);
                do {
                    int lastIx = ix;
                    int eq = toParse.indexOf('=', lastIx);
                    if (eq == -1) {
                        throw new InvalidNameException(
                                "Bad parameter specification");
                    }
                    ix = toParse.indexOf(' ', eq);
                    // A repeated key keeps its last value.
                    params.put(toParse.substring(lastIx, eq),
                               (ix > 0 ? toParse.substring(eq + 1, ix++) :
                                toParse.substring(eq + 1)));
                } while (ix > 0);
            } else {
                wsdlUrl = toParse;
            }
        }

        public java.lang.String getWSDLURL() {
            return wsdlUrl;
        }

        public java.lang.String getParam(java.lang.String paramName) {
            return (java.lang.String)params.get(paramName);
        }

        public java.lang.String toString() {
            StringBuffer sB = new StringBuffer();
            if (wsdlUrl != null) {
                sB.append("WSDLURL: '" + wsdlUrl + "'");
            }
            java.util.Iterator paramsI = params.keySet().iterator();
            while (paramsI.hasNext()) {
                java.lang.String key = (java.lang.String)paramsI.next();
                sB.append(" " + key + "=" +
                          (java.lang.String)params.get(key));
            }
            return sB.toString();
        }
    }
}
