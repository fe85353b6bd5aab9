/*
 * Picks the operation that an incoming SOAP request targets, across one endpoint and its older
 * versions. selectServiceImplementation reads the message's XML protocol, its normalized SOAP
 * action and the QName of the first body element, then looks them up in an operation map.
 * getOperationInfoMap builds that map once per endpoint's context data while holding a lock on it.
 * It uses getBaseServiceInfo to choose the WSDL service of each endpoint and processServiceInfo to
 * add up to two keys per method. A lookup by SOAP action is tried first and a lookup by element
 * name second; a key defined by more than one method is dropped, so such a lookup returns null.
 */
package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.server.adaptor.XMLAdaptorException;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.VersionCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.InstanceNotFoundException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;

public class VersioningInstanceSelector {
    private static final Category cat =
            Category.getCategory(VersioningInstanceSelector.class.getName());

    /**
     * Key under which the built operation map is stored in the endpoint's context data; its
     * presence there means the map is complete.
     */
    private static final String OPERATION_INFO_MAP = "wasp.VersioningInstanceSelector.operationInfoMap";

    /**
     * Selects operation from specified service by SOAP action or, failing
     * that, by the first body element. Returns null if nothing matches.
     *
     * @param ctx SOAPMessageContext adaptor context
     * @return OperationInfo
     */
    static OperationInfo selectServiceImplementation(VersionCollection olderVersions, SOAPMessageContext ctx, ServiceEndpointImpl connector, Tokenizer bodyTokenizer) throws XMLAdaptorException {
        // The map lives in the context data of connector, so once it is cached the olderVersions
        // passed on later calls are not read again.
        Map operationInfoMap = getOperationInfoMap(connector, olderVersions); // cached per first connector

        SOAPMessage msg = ctx.getMessage();

        ((WaspInternalSOAPMessage) msg).setAutoClose(true, null);
        // The protocol is part of every key, so a message only matches methods from ports whose
        // getProtocol string equals this value.
        String xmlProtocol = ((WaspInternalSOAPMessage) msg).getXMLProtocol();
        // Worked out before the SOAP action is checked, so the body tokenizer has already moved
        // past the first element even when the action lookup succeeds; null if the body cannot be
        // read.
        QName firstElementQName = getFirstElementQName(bodyTokenizer, connector.getEncodingURI(), connector.getEncodingID());

        String soapAction = getSOAPAction(msg);

        if (soapAction != null) {
            // A key with a null element QName only equals the action entries built in
            // processServiceInfo; for example, an action header "\"urn:buy\"" becomes urn:buy and
            // is looked up as (protocol, "urn:buy", null).
            OperationInfo result = (OperationInfo) operationInfoMap.get(new OperationInfoMapKey(xmlProtocol, soapAction, null));
            if (result != null) {
                return result;
            }
        }

        //match by element name
        return (OperationInfo) operationInfoMap.get(new OperationInfoMapKey(xmlProtocol, null, firstElementQName));
    }

    /**
     * Without an encoding URI, the next non-whitespace token must be a start tag, and its
     * namespace and local name are used. With one, the encoding tokenizer registered for the ID
     * and URI reads the first encoded token instead. Any of the caught exceptions yields null, and
     * the element lookup then only matches methods whose first element QName was also null.
     */
    private static QName getFirstElementQName(Tokenizer bodyTokenizer, String encodingURI, String encodingID) {
        QName result = null;
        //skipp to first element
        try {
            if (encodingURI == null) {
                int tok = SerializationHelper.nextNonWhitespace(bodyTokenizer);
                if (tok == Tokenizer.START_TOKEN) { // start tag
                    result = new QName(bodyTokenizer.getNamespace(), bodyTokenizer.getLocalName());
                }
            } else {
                EncodingRepository encodings = (EncodingRepository) Context.getInstance(EncodingRepository.class.getName());
                EncodingTokenizer tk = encodings.getEncodingTokenizer(encodingID, encodingURI);

                byte tok;
                while ((tok = bodyTokenizer.next()) == Tokenizer.CONTENT) ; // skip whitespace
                if (tok != Tokenizer.END_DOCUMENT) { // not the end of the document
                    tk.setInput(bodyTokenizer, null);
                    int encodedTok = tk.next();
                    // END_OF_ENCODING right away means the encoded body has no element, so the
                    // result stays null.
                    if (encodedTok != EncodingToken.END_OF_ENCODING) { // not end of input
                        result = new QName(tk.getTokenNamespaceURI(), tk.getTokenName());
                    }
                }
            }
        } catch (TokenizerException e) {
            // just don't select the first element QName
        } catch (IOException e) {
            // just don't select the first element QName
        } catch (MessageProcessingException e) {
            // just don't select the first element QName
        } catch (InstanceNotFoundException e) {
            // just don't select the first element QName
        } catch (NoSuchEncodingException e) {
            // just don't select the first element QName
        }
        return result;
    }

    private static String getSOAPAction(SOAPMessage msg) {
        String soapAction = ((WaspSOAPMessage) msg).getSOAPAction();
        return normalizeSOAPAction(soapAction);
    }

    /**
     * Turns "" and "\"\"" into null and strips one quote from each end. For example, "\"urn:a\""
     * becomes urn:a, and a single "\"" becomes "" after its first character is removed.
     */
    private static String normalizeSOAPAction(String soapAction) {
        if (soapAction != null) {
            if ("".equals(soapAction)) {
                soapAction = null;
            } else if ("\"\"".equals(soapAction)) {
                soapAction = null;
            } else {
                if (soapAction.charAt(0) == '\"') {
                    soapAction = soapAction.substring(1);
                }
                int l = soapAction.length();
                // Guards against a string that was just one quote, whose length is zero after the
                // first strip, so charAt(l - 1) is never called with -1.
                if (l > 0) {
                    if (soapAction.charAt(l - 1) == '\"') {
                        soapAction = soapAction.substring(0, l - 1);
                    }
                }
            }
        }
        return soapAction;
    }

    /**
     * Returns the operation map cached in the endpoint's context data,
     * building it from this endpoint and its older versions on first use.
     *
     * @return map of OperationInfoMapKey to OperationInfo
     */
    private static Map getOperationInfoMap(ServiceEndpointImpl serviceEndpoint, VersionCollection olderVersions) throws XMLAdaptorException {
        // The context data map serves both as the cache store and as the lock object for the
        // build.
        Map serviceData = serviceEndpoint.getContext().getContextData();

        Map operationInfoMap = null;
        SOAPServiceInfo serviceInfo;
        // The whole build runs under the context-data lock, so concurrent first requests build the
        // map once; the map is published only once it is filled, so a build that fails is tried
        // again by the next request.
        synchronized (serviceData) {
            operationInfoMap = (Map) serviceData.get(OPERATION_INFO_MAP);
            if (operationInfoMap != null) {
                return operationInfoMap;
            }
            // Filled locally and put into the context data only at the end, so no caller sees a
            // partly built map.
            operationInfoMap = new HashMap();

            //first process me
            //process services with older versions
            serviceInfo = getBaseServiceInfo(serviceEndpoint);
            if (serviceInfo != null) {
                processServiceInfo(serviceInfo, operationInfoMap, serviceEndpoint);
            }

            if (olderVersions.size() != 0) {
                Iterator olderConnectors = olderVersions.iterator();
                while (olderConnectors.hasNext()) {
                    // Each element of the version collection is taken to be a ServiceConnector,
                    // and its entries carry the older endpoint, so a match can route the request
                    // to that version.
                    ServiceConnector olderConnector = (ServiceConnector) olderConnectors.next();
                     ServiceEndpointImpl olderEndpoint = (ServiceEndpointImpl) olderConnector.getServiceEndpoint();
                    serviceInfo = getBaseServiceInfo(olderEndpoint);
                    if (serviceInfo != null) {
                        processServiceInfo(serviceInfo, operationInfoMap, olderEndpoint);
                    }

                }
            }
            serviceData.put(OPERATION_INFO_MAP, operationInfoMap);
        }
        return operationInfoMap;
    }

    /**
     * Returns null when the endpoint has no WSDL. Otherwise the service is chosen by count, then
     * by configured service QName, then by configured port name, and every failure is wrapped with
     * the endpoint path.
     */
    private static SOAPServiceInfo getBaseServiceInfo(ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException {
        try {
            Definition def = serviceEndpoint.getWSDL();
            if (def == null) {
                return null;
            }
            SOAPServiceInfo[] services = SOAPServiceInfoCache.getServiceInfos(def);
            // With exactly one service, any configured service or port name is ignored; with none,
            // the name branches below throw.
            if (services.length == 1) {
                return services[0];
            } else {
                QName serviceName = serviceEndpoint.getWSDLServiceName();
                if (serviceName == null) {
                    String portName = serviceEndpoint.getWSDLPortName();
                    if (portName == null) {
                        throw new XMLAdaptorException("There are multiple services (and neither service QName nor port name name was specified) on: " + serviceEndpoint.getPath());
                    }
                    {
                        SOAPServiceInfo match = null;
                        for (int i = 0; i < services.length; i++) {
                            SOAPServiceInfo service = services[i];
                            SOAPPortInfo[] ports = service.getPortInfos();
                            for (int j = 0; j < ports.length; j++) {
                                SOAPPortInfo port = ports[j];
                                if (portName.equals(port.getPortName())) {
                                    // One service listing the port name more than once is
                                    // accepted; a second, different service with that port name is
                                    // an error.
                                    if (match != null && match != service) {
                                        throw new XMLAdaptorException("There are multiple services with the same port name \"" + portName + "\" (and no desired service name specified) on: " + serviceEndpoint.getPath());
                                    }
                                    match = service;
                                }
                            }
                        }
                        if (match != null) {
                            return match;
                        }
                    }
                    throw new XMLAdaptorException("Service with port \"" + portName + "\" not found in WSDL on: " + serviceEndpoint.getPath());
                } else {
                    for (int i = 0; i < services.length; i++) {
                        if (serviceName.equals(services[i].getServiceQName())) {
                            return services[i];
                        }
                    }
                    throw new XMLAdaptorException("Undefined wsdl service: " + serviceName + " for service endpoint: " + serviceEndpoint.getPath());
                }
            }
        } catch (Exception e) {
            throw new XMLAdaptorException("Error during parsing WSDL of service endpoint " + serviceEndpoint.getPath(), e);
        }
    }

    /**
     * For each port, every method of the endpoint's serialization ID is keyed by its first element
     * QName and, when it has one, by its SOAP action. A key whose put replaced an earlier entry is
     * removed once that port is done. For example, two methods whose request element is {ns}Buy
     * leave no {ns}Buy entry behind.
     */
    private static void processServiceInfo(SOAPServiceInfo serviceInfo, Map operationInfoMap, ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException {
        String serializationID = serviceEndpoint.getSerializationID();
        SOAPPortInfo[] ports = serviceInfo.getPortInfos();
        for (int it = 0; it < ports.length; it++) {
            SOAPPortInfo portInfo = ports[it];
            portInfo.getPortName();
            String protocol = portInfo.getProtocol();
            // Collects the keys that collided while this port was processed; they are removed only
            // after all of its methods are added.
            List removeFromPortInfoMap = new ArrayList();
            //for all methods
            try {
                SOAPMethodInfo[] methods = portInfo.getMethodInfos(serializationID);
                for (int methodIt = 0; methodIt < methods.length; methodIt++) {
                    SOAPMethodInfo methodInfo = methods[methodIt];
                    portInfo.prepareSchema(serializationID, methodInfo.requestMessageEncodingURI);
                    //determine first element QName
                    QName firstElementQName = null;
                    // The first body element is the request name for RPC operations, otherwise the
                    // input wrapper QName, otherwise the schema element of the first part; if none
                    // applies, it stays null.
                    if (methodInfo.rpcOperation) {
                        firstElementQName = methodInfo.requestName;
                    } else if (methodInfo.inWrapperQName != null) {
                        firstElementQName = methodInfo.inWrapperQName;
                    } else if (methodInfo.parts != null && methodInfo.parts.length > 0) {
                        Member m = methodInfo.parts[0].inSchemaElement;
                        if (m != null) {
                            firstElementQName = m.getName();
                        } // else it might be simple type
                    }

                    // A method with no first element QName is still added, under a null QName, and
                    // matches requests whose first element could not be read.
                    OperationInfoMapKey key = new OperationInfoMapKey(protocol, null, firstElementQName);
                    Object previous = operationInfoMap.put(key,
                            new OperationInfo(serviceEndpoint, serviceInfo, portInfo, methodInfo));
                    if (previous != null) {
                        //different SOAPPortInfo with the same element QName
                        removeFromPortInfoMap.add(key);
                    }
                    String soapAction = methodInfo.soapAction;
                    // Skips the same empty values that normalizeSOAPAction turns into null on the
                    // request side.
                    if (soapAction != null && !soapAction.equals("") && !soapAction.equals("\"\"")) {
                        key = new OperationInfoMapKey(protocol, soapAction, null);
                        previous = operationInfoMap.put(key,
                                new OperationInfo(serviceEndpoint, serviceInfo, portInfo, methodInfo));
                        if (previous != null) {
                            //different SOAPPortInfo with the same SOAP action
                            removeFromPortInfoMap.add(key);
                        }
                    }
                }
            } catch (SchemaException e) {
                throw new XMLAdaptorException(e);
            } catch (WSDLException e) {
                throw new XMLAdaptorException(e);
            }
            // remove non unique keys
            Iterator it1 = removeFromPortInfoMap.iterator();
            // A later port can add a removed key again, because its put then finds no previous
            // entry.
            while (it1.hasNext()) {
                Object key = it1.next();
                operationInfoMap.remove(key);
            }
        }
    }

    /**
     * Lookup key in which every key built here sets either soapAction or firstElementQName and
     * leaves the other null, so action and element entries never equal each other.
     */
    private static class OperationInfoMapKey {
        String xmlProtocol;
        String soapAction;
        QName firstElementQName;

        public OperationInfoMapKey(String xmlProtocol, String soapAction, QName firstElementQName) {
            this.xmlProtocol = xmlProtocol;
            this.soapAction = soapAction;
            this.firstElementQName = firstElementQName;
        }

        public boolean equals(Object obj) {
            if (obj instanceof OperationInfoMapKey) {
                OperationInfoMapKey key2 = (OperationInfoMapKey) obj;
                return compare(this.xmlProtocol, key2.xmlProtocol)
                        && compare(this.soapAction, key2.soapAction)
                        && compare(this.firstElementQName, key2.firstElementQName);
            } else {
                return false;
            }
        }

        /**
         * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
         */
        private final static boolean compare(Object o1, Object o2) {
            if (o1 == null) {
                return o2 == null;
            } else {
                return o1.equals(o2);
            }
        }

        public int hashCode() {
            int hash;
            // XOR of the field hash codes, with 0 for null, so keys that are equal under equals
            // always hash alike.
            hash = (xmlProtocol == null ? 0 : xmlProtocol.hashCode())
                    ^ (soapAction == null ? 0 : soapAction.hashCode())
                    ^ (firstElementQName == null ? 0 : firstElementQName.hashCode());
            return hash;
        }
    }

    /**
     * Result of a lookup: the endpoint, whether current or older, together with the WSDL service,
     * port and method that the request matched.
     */
    public static class OperationInfo {
        ServiceEndpointImpl serviceEndpoint;
        SOAPServiceInfo serviceInfo;
        SOAPPortInfo portInfo;
        SOAPMethodInfo methodInfo;

        public OperationInfo(ServiceEndpointImpl serviceEndpoint, SOAPServiceInfo serviceInfo, SOAPPortInfo portInfo, SOAPMethodInfo methodInfo) {
            this.serviceEndpoint = serviceEndpoint;
            this.serviceInfo = serviceInfo;
            this.portInfo = portInfo;
            this.methodInfo = methodInfo;
        }
    }


}
