/*
 * Converts deployment descriptor XML into the descriptor object model and writes the model back to
 * XML. Parsing starts at parseNode, which checks the root namespace and then walks the tree. For
 * each known element, createObject builds a model object, parseAttributes and parseElements fill
 * it, bindObject attaches it to the object of the parent element, and checkRequiredParams rejects
 * parts that lack required values. A single element-to-object map per parse is the shared state,
 * and references not yet found are kept as QNames for finalizeDescriptor. unparseToDOM writes the
 * model back, choosing names and features by the required namespace version.
 */
package com.ixretia.wasp.dd.xml;

import com.garnetor.transport.util.URLEncoder;
import com.ixretia.wasp.dd.AttributesImpl;
import com.ixretia.wasp.dd.ConfigurationImpl;
import com.ixretia.wasp.dd.DependencyImpl;
import com.ixretia.wasp.dd.DeploymentDescriptorImpl;
import com.ixretia.wasp.dd.DeploymentPartDCImpl;
import com.ixretia.wasp.dd.DeploymentPartDNCImpl;
import com.ixretia.wasp.dd.DeploymentPartImpl;
import com.ixretia.wasp.dd.DeploymentPartNICImpl;
import com.ixretia.wasp.dd.DocumentationImpl;
import com.ixretia.wasp.dd.ExportImpl;
import com.ixretia.wasp.dd.FaultSerializationImpl;
import com.ixretia.wasp.dd.HandlerImpl;
import com.ixretia.wasp.dd.HeaderImpl;
import com.ixretia.wasp.dd.HeaderProcessorImpl;
import com.ixretia.wasp.dd.InterceptorImpl;
import com.ixretia.wasp.dd.ListenerImpl;
import com.ixretia.wasp.dd.ModuleImpl;
import com.ixretia.wasp.dd.NoNamespaceDefinedException;
import com.ixretia.wasp.dd.PackagerImpl;
import com.ixretia.wasp.dd.PolicyAssertionImpl;
import com.ixretia.wasp.dd.ProcessingImpl;
import com.ixretia.wasp.dd.SchemaImpl;
import com.ixretia.wasp.dd.SerializationImpl;
import com.ixretia.wasp.dd.ServiceClientImpl;
import com.ixretia.wasp.dd.ServiceEndpointImpl;
import com.ixretia.wasp.dd.ServiceInstanceImpl;
import com.ixretia.wasp.dd.TransportImpl;
import com.ixretia.wasp.dd.TypeMappingImpl;
import com.ixretia.wasp.errors.ErrorMsgHelper;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.AttributablePart;
import org.ixretia.wasp.dd.Attributes;
import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DocumentablePart;
import org.ixretia.wasp.dd.Documentation;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Export;
import org.ixretia.wasp.dd.ExtensiblePart;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.Handler;
import org.ixretia.wasp.dd.Header;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Listener;
import org.ixretia.wasp.dd.Module;
import org.ixretia.wasp.dd.NamedPart;
import org.ixretia.wasp.dd.OrderedPart;
import org.ixretia.wasp.dd.Packager;
import org.ixretia.wasp.dd.PolicyAssertion;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Schema;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.ServiceClient;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;
import org.ixretia.wasp.dd.Transport;
import org.ixretia.wasp.dd.TypeMapping;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

    /**
     * Shared by every unparseToDOM call, which asks it for a new DocumentBuilder each time. No
     * features are set on it here, so documents are built with the factory defaults, and all
     * output elements are created with the plain createElement method.
     */
    final private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    final public static String NAMESPACE_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    /**
     * Registered under the xsi prefix at the start of unparseToDOM, so the root's
     * xsi:schemaLocation attribute gets a matching xmlns:xsi declaration when the collected
     * prefixes are written at the end.
     */
    final public static String NAMESPACE_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Set as the plain xmlns attribute of each config child element when configuration is written
     * for a required namespace of version 1.2 or later. Those children are then appended directly
     * to their part instead of being wrapped in configuration and config elements.
     */
    final public static String DEFAULT_NAMESPACE_EXTENSION = "http://ixretia.com/wasp/package/extension";

    /**
     * Same text as ELEMENT_PACKAGE. Both name the root element, and unparseToDOM creates the root
     * from ELEMENT_PACKAGE. Because the two strings are equal, the known-element set holds one
     * entry for them.
     */
    final public static String ELEMENT_DEPLOYMENT_DESCRIPTOR = "package";
    final public static String ELEMENT_NAME = "name";
    final public static String ELEMENT_PACKAGE = "package";
    final public static String ELEMENT_PACKAGER = "packager";
    final public static String ELEMENT_SERIALIZATION = "serialization";
    final public static String ELEMENT_FAULT_SERIALIZATION = "fault-serialization";
    final public static String ELEMENT_EXPORT = "export";
    final public static String ELEMENT_INTERCEPTOR = "interceptor";
    final public static String ELEMENT_SERVICE_ENDPOINT = "service-endpoint";
    final public static String ELEMENT_SERVICE_INSTANCE = "service-instance";
    final public static String ELEMENT_SERVICE_CLIENT = "service-client";
    final public static String ELEMENT_PROCESSING = "processing";
    /**
     * Turned into model data only for descriptors in the version 1.0 package namespace. In that
     * case createObject copies its name, async protocol and timeout into the descriptor's shared
     * array instead of building an object.
     */
    final public static String ELEMENT_CLIENT_PROCESSING = "client-processing";
    final public static String ELEMENT_TRANSPORT = "transport";
    final public static String ELEMENT_TYPE_MAPPING = "type-mapping";
    final public static String ELEMENT_MODULE = "module";
    final public static String ELEMENT_HEADER = "header";
    final public static String ELEMENT_DEPENDENCY = "dependency";
    final public static String ELEMENT_HEADER_PROCESSOR = "header-processor";
    final public static String ELEMENT_HANDLER = "handler";
    /**
     * Read once by parseNode at the root, before any other child is visited. The first match
     * anywhere below the root becomes the descriptor license. Because the name is also in
     * IGNORED_ELEMENTS, createObject builds nothing for it later.
     */
    final public static String ELEMENT_LICENSE = "license";
    final public static String ELEMENT_DISPLAY_NAME = "display-name";
    final public static String ELEMENT_DESCRIPTION = "description";
    final public static String ELEMENT_DOCUMENTATION = "documentation";
    final public static String ELEMENT_SMALL_ICON = "small-icon";
    final public static String ELEMENT_LARGE_ICON = "large-icon";
    final public static String ELEMENT_EMAIL = "email";
    final public static String ELEMENT_COMPANY = "company";
    final public static String ELEMENT_URL = "url";
    /**
     * Inside an export or processing element, this carries a ref attribute naming another part.
     * createObject records the resolved QName in the parent's list, and unparseNamedPart writes
     * one of these elements for each part that is only referenced.
     */
    final public static String ELEMENT_USE = "use";
    /**
     * Builds a Config object only for the 1.0 and 1.1 namespaces. Its subtree is then kept as raw
     * elements, and parseNode does not walk it.
     */
    final public static String ELEMENT_CONFIG = "config";
    final public static String ELEMENT_SCHEMA = "schema";
    final public static String ELEMENT_WSDL = "wsdl";
    final public static String ELEMENT_CONTEXT_PATH = "context-path";
    final public static String ELEMENT_TYPE = "type";
    final public static String ELEMENT_LOCATION = "location";
    final public static String ELEMENT_PARAMS = "params";
    final public static String ELEMENT_CONFIGURATION = "configuration";
    /**
     * Its raw element is kept on the AttributesImpl object, so unparseAttributesToDOM can clone it
     * back unchanged for required namespaces of version 1.2 or later.
     */
    final public static String ELEMENT_ATTRIBUTES = "attributes";
    final public static String ELEMENT_CLASS = "class";
    final public static String ELEMENT_ATTRIBUTE = "attribute";
    final public static String ELEMENT_FIELD = "field";
    final public static String ELEMENT_METHOD = "method";
    final public static String ELEMENT_PARAMETER = "parameter";
    final public static String ELEMENT_LISTENER="listener";
    final public static String ELEMENT_POLICY_ASSERTION="policy-assertion";

    /**
     * On the root element, only the literal value "true" sets the client-package flag. Any other
     * value leaves the descriptor's existing setting as it is.
     */
    final public static String ATTR_CLIENT_PACKAGE = "client-package";
    final public static String ATTR_LIBRARY="library";
    final public static String ATTR_NAME = "name";
    final public static String ATTR_XMLNS = "xmlns";
    final public static String ATTR_IMPLEMENTATION_CLASS = "implementation-class";
    final public static String ATTR_SERIALIZATION_CLASS = "serializer-class";
    final public static String ATTR_DESERIALIZATION_CLASS = "deserializer-class";
    final public static String ATTR_SERIALIZED_CLASS = "serialized-class";
    final public static String ATTR_SERIALIZED_TYPE = "serialized-type";
    final public static String ATTR_SERIALIZED_EXCEPTION_CLASS = "serialized-exception-class";
    final public static String ATTR_FAULT_CODE = "fault-code";
    final public static String ATTR_FAULT_ACTOR = "fault-actor";
    final public static String ATTR_FAULT_DETAIL = "fault-detail";
    final public static String ATTR_TARGET_NAMESPACE = "targetNamespace";
    final public static String ATTR_VERSION = "version";
    final public static String ATTR_PUSH = "push";
    final public static String ATTR_IGNORE_PUSHED = "ignore-pushed";
    final public static String ATTR_REF = "ref";
    final public static String ATTR_DIRECTION = "direction";
    final public static String ATTR_NEEDS_BODY = "needs-body";
    final public static String ATTR_NAMESPACE_URI = "namespaceURI";
    final public static String ATTR_PATH = "path";
    /**
     * Accepted on parsing as a synonym for xml-protocol on endpoints and clients. When writing,
     * protocol is used for the 1.0 required namespace, xml-protocol for 1.1, and neither name for
     * 1.2 or later.
     */
    final public static String ATTR_PROTOCOL = "protocol";
    final public static String ATTR_XML_PROTOCOL = "xml-protocol";
    final public static String ATTR_TRANSPORT = "transport";
    final public static String ATTR_SERVICE_INSTANCE = "service-instance";
    final public static String ATTR_PROCESSING = "processing";
    final public static String ATTR_CLIENT_PROCESSING = "client-processing";
    final public static String ATTR_URI = "uri";
    final public static String ATTR_SERVICE = "service";
    final public static String ATTR_PORT_TYPE = "port-type";
    final public static String ATTR_PORT_NAME = "port-name";
    final public static String ATTR_MAPS_TO = "maps-to";
    /**
     * Holds either "*", meaning all parts, or a whitespace-separated list of optionally prefixed
     * names. convertIntoArray turns a prefixed name into a QName through the xmlns declarations in
     * scope, and gives an unprefixed name the target namespace.
     */
    final public static String ATTR_FOLLOWING_PARTS = "following-parts";
    final public static String ATTR_PRECEDING_PARTS = "preceding-parts";
    final public static String ATTR_JAVA_SIGNATURE = "java-signature";
    final public static String ATTR_WSDL_NAME = "wsdl-name";
    final public static String ATTR_WSDL_INPUT = "wsdl-input";
    final public static String ATTR_WSDL_OUTPUT = "wsdl-output";
    final public static String ATTR_LOCATION = "location";
    final public static String ATTR_SCHEME = "scheme";
    /**
     * Parsed with new Integer, so a non-numeric value throws NumberFormatException out of
     * parseAttributes. That exception is not one of the types parseNode wraps.
     */
    final public static String ATTR_MAX_INSTANCES = "max-instances";
    final public static String ATTR_PRELOAD = "preload";
    final public static String ATTR_INSTANTIATION_METHOD = "instantiation-method";
    final public static String ATTR_MODE = "mode";
    final public static String ATTR_OVERRIDE = "override";
    final public static String ATTR_LANGUAGE = "language";
    final public static String ATTR_SCHEMA_LOCATION = "schemaLocation";
    final public static String ATTR_URL = "url";
    /**
     * Parsed into the same TTL setter as ttl. unparseServiceInstanceToDOM writes default-ttl for
     * the 1.0 required namespace and ttl for later versions.
     */
    final public static String ATTR_DEFAULT_TTL = "default-ttl";
    final public static String ATTR_TTL = "ttl";
    /**
     * Read only from a 1.0 client-processing element inside createObject. There it is stored as
     * the async transport of every service client that names that processing.
     */
    final public static String ATTR_ASYNC_PROTOCOL = "async-protocol";
    final public static String ATTR_ASYNC_TRANSPORT = "async-transport";
    final public static String ATTR_ASYNC_TIMEOUT = "async-timeout";
    /**
     * On service endpoints, type and service-type are read the same way.
     * unparseServiceEndpointToDOM writes type for the 1.0 required namespace and service-type for
     * later versions.
     */
    final public static String ATTR_TYPE = "type";
    final public static String ATTR_SERVICE_TYPE = "service-type";
    /**
     * Only the value "get" is recognized, and it is stored as other-methods code 1. Unparsing
     * tests bit 1 of that code and writes the attribute back only below version 1.2.
     */
    final public static String ATTR_OTHER_METHODS = "other-methods";
    final public static String ATTR_UNDERSTANDS = "understands";
    final public static String ATTR_USE = "use";
    final public static String ATTR_ENCODING_STYLE = "encodingStyle";
    final public static String ATTR_CLASS = "class";
    final public static String ATTR_NAMESPACE = "namespace";
    final public static String ATTR_INITIATING_SECURITY_PROVIDER = "initiating-security-provider";
    final public static String ATTR_ACCEPTING_SECURITY_PROVIDERS = "accepting-security-providers";
    final public static String ATTR_INTERFACE = "interface";
    final public static String ATTR_DEFAULT_SERVER = "default-server";
    final public static String ATTR_KEY = "key";
    final public static String ATTR_VALUE = "value";
    final public static String ATTR_NUMBER = "value";
    /**
     * A whitespace-separated list of optionally prefixed listener names. Endpoints and clients add
     * each resolved QName, and unparsing writes the list back only for required namespaces of
     * version 1.2 or later.
     */
    final public static String ATTR_LISTENERS="listeners";

    final public static String VALUE_IN = "in";
    final public static String VALUE_OUT = "out";
    final public static String VALUE_INOUT = "inout";
    final public static String VALUE_TRUE = "true";
    final public static String VALUE_FALSE = "false";
    /**
     * Direction tokens in-fault and out-fault are recognized only for header processors. Handlers
     * use the single token fault instead.
     */
    final public static String VALUE_IN_FAULT = "in-fault";
    final public static String VALUE_OUT_FAULT = "out-fault";
    final public static String VALUE_FAULT = "fault";
    final public static String VALUE_INSTANTIATION_SHARED = "shared";
    final public static String VALUE_INSTANTIATION_PER_CLIENT = "per-client";
    final public static String VALUE_OVERRIDE_ALWAYS = "always";
    final public static String VALUE_OVERRIDE_NEVER = "never";
    final public static String VALUE_OVERRIDE_IFNOTMODIFIED = "not-modified";
    /**
     * Used in two ways: as the attribute prefix that marks a namespace declaration, as in
     * xmlns:tns, and as the alias value meaning the default namespace, which is skipped when the
     * root declarations are written.
     */
    final public static String VALUE_XMLNS = "xmlns";
    final public static String VALUE_NS = "ns";
    final public static String VALUE_WSDLNS = "wsdlns";
    final public static String VALUE_PORTNS = "portns";
    final public static String VALUE_TYPENS = "typens";
    final public static String VALUE_JAVA = "java";
    final public static String VALUE_XML = "xml";
    final public static String VALUE_RAW = "raw";
    final public static String VALUE_GET = "get";
    final public static String VALUE_LITERAL = "literal";
    final public static String VALUE_ENCODED = "encoded";
    final public static String VALUE_NO_PARTS = "";
    /**
     * convertIntoArray returns the shared OrderedPart.ALL_PARTS array for this value.
     * unparsePartsToDOM recognizes it by identity, not by content, to write "*" back.
     */
    final public static String VALUE_ALL_PARTS = "*";

    /**
     * Known names for which createObject builds no object. Their content is read elsewhere, by the
     * parent's parseElements or by parseNode. Schema, type and use are also listed, but earlier
     * branches in createObject handle them first, so this set matters only when no earlier branch
     * matches.
     */
    final public static HashSet IGNORED_ELEMENTS = new HashSet();
    /**
     * Any element in the descriptor's package namespace whose local name is not in this set makes
     * parseElements or createObject throw a DeploymentException. Elements in other namespaces are
     * treated as extensions instead.
     */
    final public static HashSet KNOWN_ELEMENTS = new HashSet();

    static {
        // Each name added to IGNORED_ELEMENTS is also added to KNOWN_ELEMENTS below, so the
        // ignored names form a subset of the known ones.
        IGNORED_ELEMENTS.add(ELEMENT_DEPLOYMENT_DESCRIPTOR);
        IGNORED_ELEMENTS.add(ELEMENT_LICENSE);
        IGNORED_ELEMENTS.add(ELEMENT_DISPLAY_NAME);
        IGNORED_ELEMENTS.add(ELEMENT_DESCRIPTION);
        IGNORED_ELEMENTS.add(ELEMENT_SMALL_ICON);
        IGNORED_ELEMENTS.add(ELEMENT_LARGE_ICON);
        IGNORED_ELEMENTS.add(ELEMENT_NAME);
        IGNORED_ELEMENTS.add(ELEMENT_EMAIL);
        IGNORED_ELEMENTS.add(ELEMENT_COMPANY);
        IGNORED_ELEMENTS.add(ELEMENT_URL);
        IGNORED_ELEMENTS.add(ELEMENT_USE);
        IGNORED_ELEMENTS.add(ELEMENT_SCHEMA);
        IGNORED_ELEMENTS.add(ELEMENT_WSDL);
        IGNORED_ELEMENTS.add(ELEMENT_CONTEXT_PATH);
        IGNORED_ELEMENTS.add(ELEMENT_TYPE);
        IGNORED_ELEMENTS.add(ELEMENT_LOCATION);
        IGNORED_ELEMENTS.add(ELEMENT_PARAMS);

        // The name "package" is added twice, once through each constant, and the set keeps a
        // single entry for it.
        KNOWN_ELEMENTS.add(ELEMENT_DEPLOYMENT_DESCRIPTOR);
        KNOWN_ELEMENTS.add(ELEMENT_NAME);
        KNOWN_ELEMENTS.add(ELEMENT_PACKAGE);
        KNOWN_ELEMENTS.add(ELEMENT_PACKAGER);
        KNOWN_ELEMENTS.add(ELEMENT_SERIALIZATION);
        KNOWN_ELEMENTS.add(ELEMENT_FAULT_SERIALIZATION);
        KNOWN_ELEMENTS.add(ELEMENT_EXPORT);
        KNOWN_ELEMENTS.add(ELEMENT_INTERCEPTOR);
        KNOWN_ELEMENTS.add(ELEMENT_SERVICE_ENDPOINT);
        KNOWN_ELEMENTS.add(ELEMENT_SERVICE_INSTANCE);
        KNOWN_ELEMENTS.add(ELEMENT_SERVICE_CLIENT);
        KNOWN_ELEMENTS.add(ELEMENT_PROCESSING);
        KNOWN_ELEMENTS.add(ELEMENT_CLIENT_PROCESSING);
        KNOWN_ELEMENTS.add(ELEMENT_TRANSPORT);
        KNOWN_ELEMENTS.add(ELEMENT_TYPE_MAPPING);
        KNOWN_ELEMENTS.add(ELEMENT_MODULE);
        KNOWN_ELEMENTS.add(ELEMENT_HEADER);
        KNOWN_ELEMENTS.add(ELEMENT_DEPENDENCY);
        KNOWN_ELEMENTS.add(ELEMENT_HEADER_PROCESSOR);
        KNOWN_ELEMENTS.add(ELEMENT_HANDLER);
        KNOWN_ELEMENTS.add(ELEMENT_LICENSE);
        KNOWN_ELEMENTS.add(ELEMENT_DISPLAY_NAME);
        KNOWN_ELEMENTS.add(ELEMENT_DESCRIPTION);
        KNOWN_ELEMENTS.add(ELEMENT_DOCUMENTATION);
        KNOWN_ELEMENTS.add(ELEMENT_SMALL_ICON);
        KNOWN_ELEMENTS.add(ELEMENT_LARGE_ICON);
        KNOWN_ELEMENTS.add(ELEMENT_EMAIL);
        KNOWN_ELEMENTS.add(ELEMENT_COMPANY);
        KNOWN_ELEMENTS.add(ELEMENT_URL);
        KNOWN_ELEMENTS.add(ELEMENT_USE);
        KNOWN_ELEMENTS.add(ELEMENT_CONFIG);
        KNOWN_ELEMENTS.add(ELEMENT_SCHEMA);
        KNOWN_ELEMENTS.add(ELEMENT_WSDL);
        KNOWN_ELEMENTS.add(ELEMENT_CONTEXT_PATH);
        KNOWN_ELEMENTS.add(ELEMENT_TYPE);
        KNOWN_ELEMENTS.add(ELEMENT_LOCATION);
        KNOWN_ELEMENTS.add(ELEMENT_PARAMS);
        KNOWN_ELEMENTS.add(ELEMENT_CONFIGURATION);
        KNOWN_ELEMENTS.add(ELEMENT_ATTRIBUTES);
        KNOWN_ELEMENTS.add(ELEMENT_CLASS);
        KNOWN_ELEMENTS.add(ELEMENT_ATTRIBUTE);
        KNOWN_ELEMENTS.add(ELEMENT_FIELD);
        KNOWN_ELEMENTS.add(ELEMENT_METHOD);
        KNOWN_ELEMENTS.add(ELEMENT_PARAMETER);
        KNOWN_ELEMENTS.add(ELEMENT_LISTENER);
        KNOWN_ELEMENTS.add(ELEMENT_POLICY_ASSERTION);
    }

    /**
     * Returns the value of the first text child of the element, or null.
     */
    public static String getTextValue(Element e) {
        // A null element returns null, so callers can pass the result of a lookup that found
        // nothing.
        if (e != null) {
            NodeList nodelist = e.getChildNodes();
            for (int i = 0; i < nodelist.getLength(); i++) {
                Node n = nodelist.item(i);
                // Only Node.TEXT_NODE matches, so CDATA sections and comments are skipped. For
                // <x>a<!--c-->b</x> the result is "a". For an element whose first child is
                // indentation text, that whitespace is returned.
                if (n.getNodeType() == Node.TEXT_NODE) {
                    return n.getNodeValue();
                }
            }
            // Reached for an empty element, or for one whose children are only elements, comments
            // or CDATA sections.
            return null;
        } else {
            return null;
        }
    }

    /**
     * Creates and returns a HashMap of (namespace, alias) pairs taken from the
     * xmlns:xxxx attributes of the given element.
     *
     */
    public static HashMap lookupNamespaces(Element e) {
        // The map is keyed by namespace URI and holds the prefix as value. If two prefixes are
        // declared for the same URI on this element, the one visited later replaces the earlier.
        // Only the element's own attributes are read, not those of its ancestors.
        HashMap namespaces = new HashMap();
        NamedNodeMap rnm = e.getAttributes();
        for (int i = 0; i < rnm.getLength(); i++) {
            Attr a = (Attr) rnm.item(i);
            String xmlnsAlias = a.getName();
            String namespaceURI = a.getValue();
            // check xmlns has proper qName form
            if (XMLUtils.hasQNameForm(xmlnsAlias)) {
                // hasQNameForm has already confirmed a colon, so index is at least 0. The bare
                // xmlns attribute has no colon and is skipped, so the default namespace never
                // enters the map.
                int index = XMLUtils.getQNameSeparatorIndex(xmlnsAlias);
                // look for xmlns and put into HashMap the key value pair 
                // (namespace, alias)
                if (VALUE_XMLNS.equals(xmlnsAlias.substring(0, index))) {
                    // For xmlns:tns="urn:a", index is 5, the substring before it is "xmlns", and
                    // the map gains the entry ("urn:a", "tns").
                    String alias = xmlnsAlias.substring(index + 1,
                            xmlnsAlias.length());
                    namespaces.put(namespaceURI, alias);
                }
            }
        }
        return namespaces;
    }

    /**
     * Parses known and explicitly configured attributes of the current XML
     * element. It means read and store values of XML attributes to object given
     * by "o" parameter.
     *
     * @param dd Current deployment descriptor
     * @param e Element which you want to parse
     * @param o Object which will be used for storing attribute values
     * @param locations Used for locating parts in XML document for more
     * friendlier error messages
     * @throws DuplicatedNameException
     * @throws MalformedURLException
     * @throws NoNamespaceDefinedException
     */
    public static void parseAttributes(DeploymentDescriptor dd, Element e, Object o, Map locations) throws DuplicatedNameException, MalformedURLException, NoNamespaceDefinedException {
        // Each attribute is handled independently, in the order the NamedNodeMap returns them,
        // which DOM does not tie to document order. When two spellings feed the same setter, such
        // as ttl and default-ttl, the attribute visited last wins. Attributes that no branch
        // matches are ignored.
        NamedNodeMap rnm = e.getAttributes();
        for (int i = 0; i < rnm.getLength(); i++) {
            Attr a = (Attr) rnm.item(i);
            String name = a.getName();
            String value = a.getValue();
            // look for xmlns and write into part the key value pair (namespace, alias)
            if (o instanceof DeploymentPartImpl) {
                // check name has proper qName form
                if (XMLUtils.hasQNameForm(name)) {
                    // Every model part, whatever its kind, records its own xmlns:prefix
                    // declarations here before the type-specific branch below runs.
                    // unparseNamespaces later writes the same map back as declarations.
                    HashMap namespaces = ((DeploymentPartImpl) o).getNamespaces();
                    int index = XMLUtils.getQNameSeparatorIndex(name);
                    // Attribute names such as tns:foo pass hasQNameForm too. Only those whose
                    // prefix is exactly "xmlns" are stored.
                    if (VALUE_XMLNS.equals(name.substring(0, index))) {
                        String alias = name.substring(index + 1, name.length());
                        namespaces.put(value, alias);
                    }
                }
            }
            // The instanceof chain is checked in order and stops at the first match. A new part
            // class must be placed before any class it extends, or it will be handled by the
            // branch for its superclass.
            if (o instanceof DeploymentDescriptorImpl) {
                if (ATTR_NAME.equals(name)) {
                    ((DeploymentDescriptor) o).setName(value);
                } else if (ATTR_TARGET_NAMESPACE.equals(name)) {
                    ((DeploymentDescriptor) o).setTargetNamespace(value);
                } else if (ATTR_VERSION.equals(name)) {
                    ((DeploymentDescriptor) o).setVersion(value);
                } else if (ATTR_XMLNS.equals(name)) {
                    ((DeploymentDescriptorImpl) o).setDefaultXmlns(value);
                } else if (ATTR_CLIENT_PACKAGE.equals(name)) {
                    // Only "true" changes the flag. "false" or any other value leaves the
                    // descriptor default in place.
                    if (VALUE_TRUE.equals(value)) {
                        ((DeploymentDescriptor) o).setClientPackage(true);
                    }
                } else if (ATTR_LIBRARY.equals(name) && VALUE_TRUE.equals(value)) {
                    ((DeploymentDescriptor) o).setLibrary(true);
                }
            } else if (o instanceof HeaderImpl) {
                // The direction attribute replaces both flags together. "in out" sets both; "out"
                // sets only out. An attribute present but empty, or holding only unknown tokens,
                // clears both. If the attribute is absent, the constructor defaults stay.
                HeaderImpl h = (HeaderImpl) o;
                if (ATTR_DIRECTION.equals(name)) {
                    boolean newIn = false;
                    boolean newOut = false;
                    StringTokenizer st = new StringTokenizer(value);
                    while (st.hasMoreTokens()) {
                        String dir = st.nextToken();
                        if (VALUE_IN.equals(dir)) {
                            newIn = true;
                        } else if (VALUE_OUT.equals(dir)) {
                            newOut = true;
                        }
                    }
                    h.setIn(newIn);
                    h.setOut(newOut);
                } else if (ATTR_CLASS.equals(name)) {
                    h.setClazz(value);
                } else if (ATTR_NAME.equals(name)) {
                    // Header name and type are resolved through valueToQName, so a prefix must be
                    // declared on this element or on an ancestor, or NoNamespaceDefinedException
                    // is thrown.
                    h.setName(valueToQName(dd, e, a, locations));
                } else if (ATTR_TYPE.equals(name)) {
                    h.setType(valueToQName(dd, e, a, locations));
                }
            } else if (o instanceof DocumentationImpl) {
                // new Endpoint can throw MalformedURLException, which this method declares.
                // parseNode turns it into a DeploymentException.
                if (ATTR_URL.equals(name)) {
                    ((DocumentationImpl) o).setURL(new Endpoint(value));
                }
            } else if (o instanceof SerializationImpl) {
                // Serialized-type is the only serialization attribute resolved as a QName. The
                // class names are stored as the raw text.
                if (ATTR_NAME.equals(name)) {
                    ((SerializationImpl) o).setName(value);
                } else if (ATTR_SERIALIZATION_CLASS.equals(name)) {
                    ((SerializationImpl) o).setSerializerClass(value);
                } else if (ATTR_DESERIALIZATION_CLASS.equals(name)) {
                    ((SerializationImpl) o).setDeserializerClass(value);
                } else if (ATTR_SERIALIZED_CLASS.equals(name)) {
                    ((SerializationImpl) o).setSerializedClass(value);
                } else if (ATTR_SERIALIZED_TYPE.equals(name)) {
                    ((SerializationImpl) o).setSerializedType(valueToQName(dd, e, a, locations));
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((SerializationImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value, locations));
                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((SerializationImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value, locations));
                }
            } else if (o instanceof FaultSerializationImpl) {
                // Fault code and fault detail are resolved as QNames through prefixes in scope,
                // while fault actor is stored as plain text.
                if (ATTR_NAME.equals(name)) {
                    ((FaultSerializationImpl) o).setName(value);
                } else if (ATTR_SERIALIZATION_CLASS.equals(name)) {
                    ((FaultSerializationImpl) o).setSerializerClass(value);
                } else if (ATTR_DESERIALIZATION_CLASS.equals(name)) {
                    ((FaultSerializationImpl) o).setDeserializerClass(value);
                } else if (ATTR_SERIALIZED_EXCEPTION_CLASS.equals(name)) {
                    ((FaultSerializationImpl) o).setSerializedExceptionClass(value);
                } else if (ATTR_FAULT_CODE.equals(name)) {
                    ((FaultSerializationImpl) o).setFaultCode(valueToQName(dd, e, a, locations));
                } else if (ATTR_FAULT_ACTOR.equals(name)) {
                    ((FaultSerializationImpl) o).setFaultActor(value);
                } else if (ATTR_FAULT_DETAIL.equals(name)) {
                    ((FaultSerializationImpl) o).setFaultDetail(valueToQName(dd, e, a, locations));
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((FaultSerializationImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value, locations));
                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((FaultSerializationImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value, locations));
                }
            } else if (o instanceof ExportImpl) {
                // Only the literal "true" sets push. No branch clears it, so a false value leaves
                // the default.
                if (ATTR_PUSH.equals(name) && "true".equals(value)) {
                    ((ExportImpl) o).setPush(true);
                }
            } else if (o instanceof InterceptorImpl) {
                // Interceptors take only in and out tokens for direction. Any other token,
                // including in-fault, is ignored.
                InterceptorImpl ic = (InterceptorImpl) o;
                if (ATTR_NAME.equals(name)) {
                    ic.setName(value);
                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ic.setImplementationClass(value);
                } else if (ATTR_DIRECTION.equals(name)) {
                    boolean newIn = false;
                    boolean newOut = false;
                    StringTokenizer st = new StringTokenizer(value);
                    while (st.hasMoreTokens()) {
                        String dir = st.nextToken();
                        if (VALUE_IN.equals(dir)) {
                            newIn = true;
                        } else if (VALUE_OUT.equals(dir)) {
                            newOut = true;
                        }
                    }
                    ic.setProcessingInMessages(newIn);
                    ic.setProcessingOutMessages(newOut);
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ic.setPrecedingParts(convertIntoArray(dd, e, a, value, locations));
                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ic.setFollowingParts(convertIntoArray(dd, e, a, value, locations));
                }
            } else if (o instanceof HeaderProcessorImpl) {
                // Header processors accept four direction tokens. For example, "in out-fault" sets
                // the in flag and the out-fault flag and clears the other two.
                HeaderProcessorImpl hp = (HeaderProcessorImpl) o;
                if (ATTR_NAME.equals(name)) {
                    hp.setName(value);
                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    hp.setImplementationClass(value);
                } else if (ATTR_DIRECTION.equals(name)) {
                    boolean newIn = false;
                    boolean newOut = false;
                    boolean newInFault = false;
                    boolean newOutFault = false;
                    StringTokenizer st = new StringTokenizer(value);
                    while (st.hasMoreTokens()) {
                        String dir = st.nextToken();
                        if (VALUE_IN.equals(dir)) {
                            newIn = true;
                        } else if (VALUE_OUT.equals(dir)) {
                            newOut = true;
                        } else if (VALUE_IN_FAULT.equals(dir)) {
                            newInFault = true;
                        } else if (VALUE_OUT_FAULT.equals(dir)) {
                            newOutFault = true;
                        }
                    }
                    hp.setProcessingInMessages(newIn);
                    hp.setProcessingOutMessages(newOut);
                    hp.setProcessingInFaultMessages(newInFault);
                    hp.setProcessingOutFaultMessages(newOutFault);
                } else if (ATTR_NEEDS_BODY.equals(name)) {
                    // Only the exact strings true and false change the needs-body flag. Any other
                    // spelling, such as "yes", leaves it untouched.
                    if (VALUE_TRUE.equals(value)) {
                        hp.setNeedsBody(true);
                    } else if (VALUE_FALSE.equals(value)) {
                        hp.setNeedsBody(false);
                    }
                } else if (ATTR_UNDERSTANDS.equals(name)) {
                    // Each whitespace-separated name is resolved with convertIntoArray, so
                    // unprefixed names get the target namespace, and each result is added in list
                    // order.
                    QName[] understands = convertIntoArray(dd, e, a, value, locations);
                    for (int j = 0; j < understands.length; j++) {
                        hp.addUnderstoodHeader(understands[j]);
                    }
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    hp.setPrecedingParts(convertIntoArray(dd, e, a, value, locations));
                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    hp.setFollowingParts(convertIntoArray(dd, e, a, value, locations));
                }
            } else if (o instanceof HandlerImpl) {
                // Handlers accept in, out and fault as direction tokens. The same all-or-nothing
                // reset applies as for headers: every flag is rewritten whenever the attribute is
                // present.
                HandlerImpl h = (HandlerImpl) o;
                if (ATTR_NAME.equals(name)) {
                    h.setName(value);
                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    h.setImplementationClass(value);
                } else if (ATTR_DIRECTION.equals(name)) {
                    boolean newIn = false;
                    boolean newOut = false;
                    boolean newFault = false;
                    StringTokenizer st = new StringTokenizer(value);
                    while (st.hasMoreTokens()) {
                        String dir = st.nextToken();
                        if (VALUE_IN.equals(dir)) {
                            newIn = true;
                        } else if (VALUE_OUT.equals(dir)) {
                            newOut = true;
                        } else if (VALUE_FAULT.equals(dir)) {
                            newFault = true;
                        }
                    }
                    h.setProcessingInMessages(newIn);
                    h.setProcessingOutMessages(newOut);
                    h.setProcessingFaultMessages(newFault);
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    h.setPrecedingParts(convertIntoArray(dd, e, a, value, locations));
                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    h.setFollowingParts(convertIntoArray(dd, e, a, value, locations));
                }
            } else if (o instanceof DependencyImpl) {
                // The dependency reference must be prefixed or resolvable through valueToQName.
                // The version and location are stored as written, the location as an Endpoint.
                if (ATTR_REF.equals(name)) {
                    ((DependencyImpl) o).setReferredName(valueToQName(dd, e, a, locations));
                } else if (ATTR_VERSION.equals(name)) {
                    ((DependencyImpl) o).setRequiredVersion(value);
                } else if (ATTR_LOCATION.equals(name)) {
                    ((DependencyImpl) o).setLocation(new Endpoint(value));
                }
            } else if (o instanceof ModuleImpl) {
                if (ATTR_NAME.equals(name)) {
                    ((ModuleImpl) o).setName(value);
                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ((ModuleImpl) o).setImplementationClass(value);
                }
            } else if (o instanceof ServiceEndpointImpl) {
                // Service type codes are 0 for java, 1 for xml and 2 for raw. An unrecognized
                // value leaves the code unchanged, and unparseServiceEndpointToDOM maps the same
                // three codes back.
                if (ATTR_NAME.equals(name)) {
                    ((ServiceEndpointImpl) o).setName(value);
                } else if (ATTR_PATH.equals(name)) {
                    ((ServiceEndpointImpl) o).setPath(value);
                } else if (ATTR_SERVICE_TYPE.equals(name) || ATTR_TYPE.equals(name)) {
                    if (VALUE_JAVA.equals(value)) {
                        ((ServiceEndpointImpl) o).setServiceType(0);
                    } else if (VALUE_XML.equals(value)) {
                        ((ServiceEndpointImpl) o).setServiceType(1);
                    } else if (VALUE_RAW.equals(value)) {
                        ((ServiceEndpointImpl) o).setServiceType(2);
                    }
                } else if (ATTR_OTHER_METHODS.equals(name)) {
                    // Only "get" is recognized and stored as code 1. Any other value leaves
                    // other-methods unchanged.
                    if (VALUE_GET.equals(value)) {
                        ((ServiceEndpointImpl) o).setOtherMethods(1);
                    }
                } else if (ATTR_XML_PROTOCOL.equals(name) || ATTR_PROTOCOL.equals(name)) {
                    ((ServiceEndpointImpl) o).setXMLProtocol(value);
                } else if (ATTR_PROCESSING.equals(name)) {
                    // The lookup sees only processings already bound to this descriptor or
                    // exported by its dependencies. A processing declared after the endpoint in
                    // document order is not yet bound, so it takes the unresolved path.
                    QName qName = valueToQName(dd, e, a, locations);
                    // getObjectByGivenQNameFromTree returns null for a null QName, but
                    // valueToQName always builds one, so the lookup result alone decides which
                    // branch runs.
                    Object referenced = getObjectByGivenQNameFromTree(dd, qName);
                    // A processing not defined yet, or one of the wrong kind, is kept as a QName
                    // with UNRESOLVED_PROCESSING. finalizeDescriptor resolves it later.
                    if (referenced instanceof ProcessingImpl) {
                        ((ServiceEndpointImpl) o).setProcessing((Processing) referenced);
                    } else {
                        ((ServiceEndpointImpl) o).setUnresolved(ServiceEndpointImpl.UNRESOLVED_PROCESSING);
                        ((ServiceEndpointImpl) o).setUnresolvedProcessingQName(qName);
                    }
                } else if (ATTR_SERVICE_INSTANCE.equals(name)) {
                    // As with processing, an instance declared later in the document is only found
                    // by finalizeDescriptor. checkRequiredParams accepts either the resolved
                    // instance or this pending QName.
                    QName qName = valueToQName(dd, e, a, locations);
                    Object referenced = getObjectByGivenQNameFromTree(dd, qName);
                    if (referenced instanceof ServiceInstanceImpl) {
                        ((ServiceEndpointImpl) o).setServiceInstance((ServiceInstance) referenced);
                    } else {
                        ((ServiceEndpointImpl) o).setUnresolved(ServiceEndpointImpl.UNRESOLVED_SERVICE_INSTANCE);
                        ((ServiceEndpointImpl) o).setUnresolvedInstanceQName(qName);
                    }
                } else if (ATTR_INITIATING_SECURITY_PROVIDER.equals(name)) {
                    ((ServiceEndpointImpl) o).setInitiatingSecurityProvider(value);
                } else if (ATTR_ACCEPTING_SECURITY_PROVIDERS.equals(name)) {
                    // Providers are split on whitespace and added in order, for example "a b" adds
                    // a, then b. An empty value adds none.
                    StringTokenizer st = new StringTokenizer(value);
                    while (st.hasMoreTokens()) {
                        ((ServiceEndpointImpl) o).addAcceptingSecurityProvider(st.nextToken());
                    }
                } else if (ATTR_INTERFACE.equals(name)) {
                    ((ServiceEndpointImpl) o).setInterface(value);
                } else if (ATTR_URL.equals(name)) {
                    ((ServiceEndpointImpl) o).setURL(value);
                } else if (ATTR_LISTENERS.equals(name)) {
                    // Unprefixed listener names get the target namespace, because convertIntoArray
                    // falls back to it.
                    QName listeners[] = convertIntoArray(dd, e, a, value, locations);
                    for(int j=0; j<listeners.length; j++) {
                        ((ServiceEndpointImpl) o).addListener(listeners[j]);
                    }
                } else if (ATTR_VERSION.equals(name)) {
                    ((ServiceEndpointImpl)o).setVersion(value);
                }
            } else if (o instanceof ServiceClientImpl) {
                // uri and url are both accepted for the service address and parsed as an Endpoint,
                // which can throw MalformedURLException.
                if (ATTR_URI.equals(name) || ATTR_URL.equals(name)) {
                    ((ServiceClientImpl) o).setServiceURL(new Endpoint(value));
                } else if (ATTR_XML_PROTOCOL.equals(name) || ATTR_PROTOCOL.equals(name)) {
                    ((ServiceClientImpl) o).setXMLProtocol(value);
                } else if (ATTR_PORT_TYPE.equals(name)) {
                    ((ServiceClientImpl) o).setServicePortName(valueToQName(dd, e, a, locations));
                } else if (ATTR_PORT_NAME.equals(name)) {
                    ((ServiceClientImpl) o).setServicePortName(valueToQName(dd, e, a, locations));
                } else if (ATTR_PROCESSING.equals(name)) {
                    // Same deferred resolution as for endpoints: a processing not found now is
                    // recorded as a QName for finalizeDescriptor.
                    QName qName = valueToQName(dd, e, a, locations);
                    Object referenced = getObjectByGivenQNameFromTree(dd, qName);
                    if (referenced instanceof ProcessingImpl) {
                        ((ServiceClientImpl) o).setProcessing((Processing) referenced);
                    } else {
                        ((ServiceClientImpl) o).setUnresolved(ServiceClientImpl.UNRESOLVED_PROCESSING);
                        ((ServiceClientImpl) o).setUnresolvedProcessingQName(qName);
                    }
                } else if (ATTR_CLIENT_PROCESSING.equals(name)) {
                    // Only the name is stored. createObject matches it against a 1.0
                    // client-processing element seen earlier, and bindObject matches it against
                    // one already recorded on the descriptor, to copy async transport and timeout.
                    QName qName = valueToQName(dd, e, a, locations);
                    ((ServiceClientImpl) o).setbCClientProcessingName(qName);
                } else if (ATTR_INITIATING_SECURITY_PROVIDER.equals(name)) {
                    ((ServiceClientImpl) o).setInitiatingSecurityProvider(value);
                } else if (ATTR_ASYNC_TIMEOUT.equals(name)) {
                    ((ServiceClientImpl) o).setAsyncTimeout(new Integer(value));
                } else if (ATTR_ASYNC_TRANSPORT.equals(name)) {
                    ((ServiceClientImpl) o).setAsyncTransport(value);
                } else if (ATTR_LISTENERS.equals(name)) {
                    QName listeners[] = convertIntoArray(dd, e, a, value, locations);
                    for(int j=0; j<listeners.length; j++) {
                        ((ServiceClientImpl) o).addListener(listeners[j]);
                    }
                }
            } else if (o instanceof ServiceInstanceImpl) {
                // max-instances, ttl and default-ttl go through new Integer, so non-numeric text
                // throws NumberFormatException, which parseNode does not wrap.
                if (ATTR_NAME.equals(name)) {
                    ((ServiceInstanceImpl) o).setName(value);
                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ((ServiceInstanceImpl) o).setImplementationClass(value);
                } else if (ATTR_MAX_INSTANCES.equals(name)) {
                    ((ServiceInstanceImpl) o).setMaxInstances(new Integer(value));
                } else if (ATTR_TTL.equals(name) || ATTR_DEFAULT_TTL.equals(name)) {
                    ((ServiceInstanceImpl) o).setTTL(new Integer(value));
                } else if (ATTR_PRELOAD.equals(name)) {
                    if (VALUE_TRUE.equals(value)) {
                        ((ServiceInstanceImpl) o).setPreload(true);
                    } else if (VALUE_FALSE.equals(value)) {
                        ((ServiceInstanceImpl) o).setPreload(false);
                    }
                } else if (ATTR_INSTANTIATION_METHOD.equals(name)) {
                    // Only per-client and shared are recognized. Any other value keeps the
                    // existing instantiation method.
                    if (VALUE_INSTANTIATION_PER_CLIENT.equals(value)) {
                        ((ServiceInstanceImpl) o).setInstantiationMethod(ServiceInstance.INSTANTIATION_PER_CLIENT);
                    } else if (VALUE_INSTANTIATION_SHARED.equals(value)) {
                        ((ServiceInstanceImpl) o).setInstantiationMethod(ServiceInstance.INSTANTIATION_SHARED);
                    }
                }
            } else if (o instanceof ProcessingImpl) {
                // ignore-pushed changes only on the exact strings true or false.
                if (ATTR_NAME.equals(name)) {
                    ((ProcessingImpl) o).setName(value);
                } else if (ATTR_IGNORE_PUSHED.equals(name)) {
                    if (VALUE_FALSE.equals(value)) {
                        ((ProcessingImpl) o).setIgnorePushed(false);
                    } else if (VALUE_TRUE.equals(value)) {
                        ((ProcessingImpl) o).setIgnorePushed(true);
                    }
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((ProcessingImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value, locations));
                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((ProcessingImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value, locations));
                }
            } else if (o instanceof SchemaImpl) {
                // The schema file location is read from the location attribute, which is the same
                // name unparseSchemaToDOM writes.
                if (ATTR_NAMESPACE_URI.equals(name)) {
                    ((SchemaImpl) o).setNamespaceURI(value);
                } else if (ATTR_LOCATION.equals(name)) {
                    ((SchemaImpl) o).setSchemaLocation(value);
                }
            } else if (o instanceof TransportImpl) {
                // Preload and default-server each change only on the exact strings true or false.
                // Scheme is kept as written and is required later by checkRequiredParams.
                if (ATTR_NAME.equals(name)) {
                    ((TransportImpl) o).setName(value);
                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ((TransportImpl) o).setImplementationClass(value);
                } else if (ATTR_PRELOAD.equals(name)) {
                    if (VALUE_FALSE.equals(value)) {
                        ((TransportImpl) o).setPreload(false);
                    } else if (VALUE_TRUE.equals(value)) {
                        ((TransportImpl) o).setPreload(true);
                    }
                } else if (ATTR_DEFAULT_SERVER.equals(name)) {
                    if (VALUE_FALSE.equals(value)) {
                        ((TransportImpl) o).setDefaultServer(false);
                    } else if (VALUE_TRUE.equals(value)) {
                        ((TransportImpl) o).setDefaultServer(true);
                    }
                } else if (ATTR_SCHEME.equals(name)) {
                    ((TransportImpl) o).setScheme(value);
                }
            } else if (o instanceof ConfigurationImpl.ConfigImpl) {
                // Config elements take only the override attribute. Their content is captured as
                // raw elements by parseElements.
                if (ATTR_OVERRIDE.equals(name)) {
                    // The override value is stored as OVERRIDE_NEVER or OVERRIDE_ALWAYS. The
                    // "not-modified" value is not mapped and leaves the default.
                    if (VALUE_OVERRIDE_NEVER.equals(value)) {
                        ((ConfigurationImpl.ConfigImpl) o).setOverride(Configuration.Config.OVERRIDE_NEVER);
                    } else if (VALUE_OVERRIDE_ALWAYS.equals(value)) {
                        ((ConfigurationImpl.ConfigImpl) o).setOverride(Configuration.Config.OVERRIDE_ALWAYS);
                    }
                }
            } else if (o instanceof TypeMappingImpl) {
                // Type mappings carry a language string and the preceding and following ordering
                // lists. Their type children are built separately by createObject.
                if (ATTR_NAME.equals(name)) {
                    ((TypeMappingImpl) o).setName(value);
                } else if (ATTR_LANGUAGE.equals(name)) {
                    ((TypeMappingImpl) o).setLanguage(value);
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((TypeMappingImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value, locations));
                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((TypeMappingImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value, locations));
                }
            } else if (o instanceof TypeMappingImpl.TypeMapImpl) {
                // The name of a type element is the schema type and is resolved as a QName, while
                // maps-to stays a plain string.
                if (ATTR_NAME.equals(name)) {
                    ((TypeMappingImpl.TypeMapImpl) o).setSchemaType(valueToQName(dd, e, a, locations));
                } else if (ATTR_MAPS_TO.equals(name)) {
                    ((TypeMappingImpl.TypeMapImpl) o).setMapsTo(value);
                }
            } else if (o instanceof AttributesImpl.ClassImpl) {
                // Class, field and method objects built under an attributes element each take only
                // a name here.
                if (ATTR_NAME.equals(name)) {
                    ((AttributesImpl.ClassImpl) o).setName(value);
                }
            } else if (o instanceof AttributesImpl.AttributeImpl) {
                // Attribute entries are plain key and value strings. An empty key is rejected
                // later by checkRequiredParams.
                if (ATTR_KEY.equals(name)) {
                    ((AttributesImpl.AttributeImpl) o).setKey(value);
                } else if (ATTR_VALUE.equals(name)) {
                    ((AttributesImpl.AttributeImpl) o).setValue(value);
                }
            } else if (o instanceof AttributesImpl.ClassImpl.FieldImpl) {
                if (ATTR_NAME.equals(name)) {
                    ((AttributesImpl.ClassImpl.FieldImpl) o).setName(value);
                }
            } else if (o instanceof AttributesImpl.ClassImpl.MethodImpl) {
                if (ATTR_NAME.equals(name)) {
                    ((AttributesImpl.ClassImpl.MethodImpl) o).setName(value);
                }
            } else if (o instanceof AttributesImpl.ClassImpl.MethodImpl.ParameterImpl) {
                // A parameter's number comes from its value attribute through new Integer, so
                // non-numeric text throws NumberFormatException.
                if (ATTR_VALUE.equals(name)) {
                    ((AttributesImpl.ClassImpl.MethodImpl.ParameterImpl) o).setNumber(new Integer(value));
                }
            } else if (o instanceof ListenerImpl) {
                // Listeners take a name and an implementation class. Both are checked later by
                // checkRequiredParams.
                if (ATTR_NAME.equals(name)) {
                    ((ListenerImpl)o).setName(value);
                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ((ListenerImpl)o).setImplementationClass(value);
                }
            } else if (o instanceof PolicyAssertion) {
                // The name of a policy assertion is resolved as a QName through valueToQName, and
                // class is stored as plain text.
                if (ATTR_NAME.equals(name)) {
                    ((PolicyAssertionImpl)o).setName(valueToQName(dd, e, a, locations));
                } else if (ATTR_CLASS.equals(name)) {
                    ((PolicyAssertionImpl)o).setClazz(value);
                }
            }
        }
    }

    /**
     * Creates child objects of the current object, it means in is not working
     * with current element but creates its children objects. It calls parse
     * functions for creating all of them.
     *
     * @param dd Current deployment descriptor
     * @param el Element which you want to parse
     * @param o Object which will be used as a root object for its children
     * @param locations Used for locating parts in XML document for more
     * friendlier error messages
     * @throws DeploymentException
     * @throws MalformedURLException
     * @throws NoNamespaceDefinedException
     */
    public static void parseElements(DeploymentDescriptor dd, Element el, Object o, Map locations) throws DeploymentException, MalformedURLException, NoNamespaceDefinedException {
        // Only direct children are examined. Grandchildren are handled when parseNode later
        // descends into each child. The DOM must be built namespace-aware, because local names and
        // namespace URIs drive every check below.
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // Text, comment and processing-instruction nodes between children are skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element el1 = (Element) n;
                // For a DOM built without namespace support, getLocalName returns null. No name
                // then matches, and every child would be treated as unknown.
                String name = el1.getLocalName();
                /* if element is known package element then is all right,
                 * it couldn't be in extension namespace
                 */
                boolean knownElement = KNOWN_ELEMENTS.contains(name);
                /*
                 * Check for extension elements,
                 * Do not check configuration elements.
                 */
                if (!(o instanceof Configuration.Config)) {
                    /* check for the namespace */
                    String ns = el1.getNamespaceURI();
                    // The namespace is set by parseNode from the root before any child is visited,
                    // so it is one of the four accepted package namespaces.
                    String correctNs = dd.getNamespace();
                    if (correctNs.equals(ns)) {
                        // A child in the package namespace must carry a known name. For example,
                        // <foo> in the package namespace fails here, while <x:foo> in any other
                        // namespace is allowed as an extension.
                        if (!knownElement) {
                            throw new DeploymentException(
                                    "Deployment descriptor \"" + dd.getLocation() + "\":"
                                    + "element " + getContext(el) + el.getLocalName() + " "
                                    + ErrorMsgHelper.getNodeLocation(el, locations) + "/" + name
                                    + " has not proper namespace. It should have different namespace than \""
                                    + correctNs + "\".");
                        }
                    }
                }
                // The value is read once and shared by all branches. It is null when the child has
                // no direct text node.
                String value = getTextValue(el1);
                if (o instanceof DocumentationImpl) {
                    if (ELEMENT_DISPLAY_NAME.equals(name)) {
                        ((DocumentationImpl) o).setDisplayName(value);
                    } else if (ELEMENT_DESCRIPTION.equals(name)) {
                        ((DocumentationImpl) o).setDescription(value);
                    } else if (ELEMENT_SMALL_ICON.equals(name)) {
                        // An empty or missing icon text leaves any earlier icon value in place,
                        // instead of clearing it.
                        if (value != null && !value.equals("")) {
                            ((DocumentationImpl) o).setSmallIcon(value);
                        }
                    } else if (ELEMENT_LARGE_ICON.equals(name)) {
                        if (value != null && !value.equals("")) {
                            ((DocumentationImpl) o).setLargeIcon(value);
                        }
                    }
                } else if (o instanceof PackagerImpl) {
                    // Packager fields come from child element text, not from attributes. A URL
                    // that Endpoint rejects throws MalformedURLException.
                    if (ELEMENT_NAME.equals(name)) {
                        ((PackagerImpl) o).setName(value);
                    } else if (ELEMENT_EMAIL.equals(name)) {
                        ((PackagerImpl) o).setEmail(value);
                    } else if (ELEMENT_COMPANY.equals(name)) {
                        ((PackagerImpl) o).setCompany(value);
                    } else if (ELEMENT_URL.equals(name)) {
                        ((PackagerImpl) o).setUrl(new Endpoint(value));
                    }
                } else if (o instanceof ServiceEndpointImpl) {
                    // The WSDL service name is resolved against the wsdl element itself, so
                    // prefixes declared on that element or its ancestors apply. The URI is stored
                    // as raw text.
                    if (ELEMENT_WSDL.equals(name)) {
                        Attr attr = el1.getAttributeNode(ATTR_SERVICE);
                        if (attr != null) {
                            ((ServiceEndpointImpl) o).setWsdlServiceQName(valueToQName(dd, el1, attr, locations));
                        }
                        attr = el1.getAttributeNode(ATTR_URI);
                        if (attr != null) {
                            ((ServiceEndpointImpl) o).setWsdlURI(attr.getValue());
                        }
                    }
                }
                /* 
                 * Check namespaces for the configuration block
                 * and add element to the configuration
                 */
                if (o instanceof ConfigurationImpl.ConfigImpl) {
                    // Inside a config block, the child and every element below it must be
                    // unprefixed. The first prefixed element found, depth-first, is named in the
                    // error.
                    Node badNode = checkNodeForNSPrefixes(n);
                    if (badNode != null) {
                        throw new DeploymentException("package " + dd.getTargetNamespace() + ":" + dd.getName() + " -> element \"" + getContext((Element) badNode) + badNode.getPrefix() + ":" + badNode.getLocalName() + " " + ErrorMsgHelper.getNodeLocation(badNode, locations) + "\": subelement of the config element can not have namespace prefix (config has no namespaces)");
                    }
                    ((ConfigurationImpl.ConfigImpl) o).addElement(el1);
                }
                /*
                 * Check namespaces for the extension element and add element
                 * to the ExtensiblePart.
                 */
                if (o instanceof ExtensiblePart) {
                    // Known names are left to createObject through the tree walk. Only foreign
                    // names reach the extension list, after the namespace-consistency check below.
                    if (!knownElement) {
                        // For example, if <a:opt> from one namespace is already stored, a later
                        // <b:opt> with a different namespace fails. A second <a:opt> with the same
                        // namespace is accepted and appended.
                        String namespace = checkNamespaceForExtension(el1, (ExtensiblePart) o);
                        if (namespace != null) {
                            throw new DeploymentException("package " + dd.getTargetNamespace() + ":" + dd.getName() + " -> element \"" + getContext(el1) + el1.getLocalName() + " " + ErrorMsgHelper.getNodeLocation(el, locations) + "\": wrong namespace \"" + el1.getNamespaceURI() + "\" of extension element \"" + el1.getLocalName() + "\". Element aready exists with following namespace \"" + namespace + "\"");
                        }
                        ((ExtensiblePart) o).addElement(el1);
                    }
                }
            }
        }
    }

    /**
     * Returns the first node (the node itself or an element below it) which
     * has a namespace prefix, or null if there is none.
     *
     */
    private static Node checkNodeForNSPrefixes(Node node) throws DeploymentException {
        // The node is checked first, then its element children depth-first in document order, so
        // the shallowest, earliest prefixed element is returned. Attribute prefixes are not
        // examined.
        if (node.getPrefix() != null) {
            return node;
        }
        // Only element children recurse. Text and comments are passed over by moving to the next
        // sibling.
        Node subNode = node.getFirstChild();
        while (subNode != null) {
            if (subNode.getNodeType() == Node.ELEMENT_NODE) {
                Node result = checkNodeForNSPrefixes(subNode);
                if (result != null) {
                    return result;
                }
            }
            subNode = subNode.getNextSibling();
        }
        return null;
    }

    /**
     * Checks subelements of node e for the element config or params.
     *
     * @param el
     * @return true if at least one of subelement is element config or params
     */
    public static boolean checkConfiguration(Element el) {
        // getElementsByTagName searches all descendants, not only direct children, and matches the
        // full tag name. A prefixed tag such as x:config does not match.
        if (el.getElementsByTagName(ELEMENT_PARAMS).getLength() > 0
                || el.getElementsByTagName(ELEMENT_CONFIG).getLength() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks if extensible part has the same element as e but different
     * namespace. Retuens String or null. If returned value is not null, it is
     * the namespace of the saved extension element (element which already
     * exists and it has different namespace than the given one).
     */
    private static String checkNamespaceForExtension(Element e, ExtensiblePart extensiblePart) {
        // Stops at the first stored element with the same local name and a different namespace,
        // and returns that element's namespace. Stored elements with the same name and the same
        // namespace are not a conflict.
        List elements = extensiblePart.getElements();
        for (int i = 0; i < elements.size(); i++) {
            Element ee = (Element) elements.get(i);
            /* if element have same local name but different namespace then
             * the saved namespace is returned
             */
            if (ee.getLocalName().equals(e.getLocalName())) {
                // Calls equals on the stored element's namespace URI, so stored extension elements
                // are expected to have one. Elements in the package namespace never reach the
                // extension list.
                if (!ee.getNamespaceURI().equals(e.getNamespaceURI())) {
                    return ee.getNamespaceURI();
                }
            }
        }
        return null;
    }

    /**
     * This method has its scope limited to one call of parseDescriptor.
     * Otherwise there might come collisions when two descriptors has same
     * sub-document to parse and the first descriptor will mess with the second
     * with its own contents.
     *
     * @param locations
     */
    public static void parseNode(DeploymentDescriptor dd, Node node, Map locations) throws DeploymentException {
        // The walk treats the document element of the node's owner as the root. A Document node
        // itself has no owner document in DOM, so callers pass a node inside the document,
        // normally its root element.
        parseNode(dd, node, node.getOwnerDocument().getDocumentElement(),
                new HashMap(), locations);
    }

    /**
     * recursive tree walk, descend
     */
    private static void parseNode(DeploymentDescriptor dd, Node node,
            Element root, HashMap elementToObjectMap,
            Map locations) throws DeploymentException {
        // The three checked parsing exceptions from the helpers are converted to
        // DeploymentException, so callers see a single exception type.
        try {
            // The root block runs once per walk, when the recursion reaches the document element.
            // Deeper calls only iterate children.
            if (node == root) {
                // The root is mapped to the descriptor first. This lets bindObject attach
                // top-level children to the descriptor, and lets createObject recognize extension
                // elements placed directly under the root.
                elementToObjectMap.put(root, dd);

                // the license is read before the other elements
                NodeList nl = root.getElementsByTagName(ELEMENT_LICENSE);
                // getElementsByTagName searches the whole tree, so the first license element in
                // document order is used, even if it is nested below the root. An empty license
                // element passes null text to the Endpoint constructor.
                if (nl.getLength() > 0) {
                    Element license = (Element) nl.item(0);
                    if (license != null) {
                        dd.setLicense(new Endpoint(getTextValue(license)));
                    }
                }

                // A root without a namespace gives null here, which matches none of the four
                // strings and raises the error.
                String ns = root.getNamespaceURI();
                // Only the four package namespaces for versions 1.0 through 1.3 are accepted. The
                // stored value later decides version-specific parsing, such as configuration
                // support and the 1.0 client-processing handling.
                if (("http://ixretia.com/wasp/package/1.0".equals(ns))
                        || ("http://ixretia.com/wasp/package/1.1".equals(ns))
                        || ("http://ixretia.com/wasp/package/1.2".equals(ns))
                        || ("http://ixretia.com/wasp/package/1.3".equals(ns))) {
                    ((DeploymentDescriptorImpl) dd).setNamespace(ns);
                } else {
                    throw new DeploymentException("The resolved document ("
                            + dd.getLocation() + ") has not proper namespace, should have \""
                            + "http://ixretia.com/wasp/package/1.3"
                            + "\" or similar, but it has \""
                            + ns + "\".");
                }

                // Root attributes are parsed before the required-value check, because that check
                // reads the name, version and target namespace that these attributes set.
                parseAttributes(dd, root, dd, locations);
                checkRequiredParams(dd, root, elementToObjectMap, locations);
            }
            boolean doNotParse;
            // For each child: build and fill its object, walk its subtree unless told not to, then
            // check its required values. The check runs last, so a type mapping's type children
            // are already bound when their count is tested.
            if (node.hasChildNodes()) {
                NodeList nl = node.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node sub_node = nl.item(i);
                    doNotParse = false;
                    if (sub_node.getNodeType() == Node.ELEMENT_NODE) {
                        // createObject returns true only for a config element, whose raw subtree
                        // must not produce model objects of its own.
                        doNotParse = createObject(dd, (Element) sub_node, elementToObjectMap, locations);
                    }
                    if (!doNotParse) {
                        // Text nodes are passed in too, but have no children, so the call returns
                        // without effect.
                        parseNode(dd, sub_node, root, elementToObjectMap, locations);
                    }
                    if (sub_node.getNodeType() == Node.ELEMENT_NODE) {
                        // Ignored, extension and reference-only elements have no object in the
                        // map. A null object matches no branch in checkRequiredParams, so nothing
                        // is checked for them.
                        checkRequiredParams(dd, (Element) sub_node, elementToObjectMap.get(sub_node), locations);
                    }
                }
            }
        } catch (MalformedURLException ex) {
            throw new DeploymentException(ex);
        } catch (NoNamespaceDefinedException ex) {
            throw new DeploymentException(ex);
        } catch (DuplicatedNameException ex) {
            throw new DeploymentException(ex);
        }
    }

    /**
     * Creates the object for the given element, parses its attributes and
     * subelements and binds it to its parent object. Returns true if the
     * subtree of the element must not be parsed further.
     */
    public static boolean createObject(DeploymentDescriptor dd, Element e, HashMap elementToObjectMap, Map locations) throws DuplicatedNameException, MalformedURLException, NoNamespaceDefinedException, DeploymentException {
        // The DOM must be namespace-aware, because the local name and namespace URI decide the
        // outcome. With a non-namespace-aware DOM both are null and the equals call below receives
        // null.
        String name = e.getLocalName();
        String ns = e.getNamespaceURI();
        // The descriptor namespace is already set by parseNode's root block, which always runs
        // before any child reaches this method.
        String correctNs = dd.getNamespace();
        /*
         *  an element in the package namespace must be one of the known elements
         */
        if (correctNs.equals(ns)) {
            // if not known element -> exception
            if (!KNOWN_ELEMENTS.contains(name)) {
                // The same rule as in parseElements, applied here because the root's children are
                // never passed through parseElements.
                throw new DeploymentException("package " + dd.getTargetNamespace() + ":" + dd.getName() + " -> element \"" + getContext(e) + e.getLocalName() + " " + ErrorMsgHelper.getNodeLocation(e, locations) + "\": unknown element for namespace\"" + e.getNamespaceURI());
            }
        }
        // object stays null for ignored elements, use references, 1.0 client-processing, and
        // extensions. Only a non-null object is registered, parsed and bound at the end.
        Object object = null;
        boolean doNotParse = false;
        try {
            // do not create extension objects

            // only create known descriptor elements
            if (KNOWN_ELEMENTS.contains(name) && correctNs.equals(ns)) {
                // Each branch builds one fresh object for the descriptor. Parent-dependent kinds,
                // such as type, config and the attributes subtree, instead ask the parent's
                // object, looked up in the map, to create the child.
                if (ELEMENT_PACKAGER.equals(name)) {
                    PackagerImpl created = new PackagerImpl(dd);
                    object = created;
                } else if (ELEMENT_INTERCEPTOR.equals(name)) {
                    InterceptorImpl created = new InterceptorImpl(dd);
                    object = created;
                } else if (ELEMENT_SERIALIZATION.equals(name)) {
                    SerializationImpl created = new SerializationImpl(dd);
                    object = created;
                } else if (ELEMENT_FAULT_SERIALIZATION.equals(name)) {
                    FaultSerializationImpl created = new FaultSerializationImpl(dd);
                    object = created;
                } else if (ELEMENT_EXPORT.equals(name)) {
                    ExportImpl created = new ExportImpl(dd);
                    object = created;
                } else if (ELEMENT_DEPENDENCY.equals(name)) {
                    DependencyImpl created = new DependencyImpl(dd);
                    object = created;
                } else if (ELEMENT_HEADER_PROCESSOR.equals(name)) {
                    HeaderProcessorImpl created = new HeaderProcessorImpl(dd);
                    object = created;
                } else if (ELEMENT_HANDLER.equals(name)) {
                    HandlerImpl created = new HandlerImpl(dd);
                    object = created;
                } else if (ELEMENT_HEADER.equals(name)) {
                    HeaderImpl created = new HeaderImpl(dd);
                    object = created;
                } else if (ELEMENT_MODULE.equals(name)) {
                    ModuleImpl created = new ModuleImpl(dd);
                    object = created;
                } else if (ELEMENT_SERVICE_ENDPOINT.equals(name)) {
                    ServiceEndpointImpl created = new ServiceEndpointImpl(dd);
                    object = created;
                } else if (ELEMENT_SERVICE_INSTANCE.equals(name)) {
                    ServiceInstanceImpl created = new ServiceInstanceImpl(dd);
                    object = created;
                } else if (ELEMENT_SERVICE_CLIENT.equals(name)) {
                    ServiceClientImpl created = new ServiceClientImpl(dd);
                    object = created;
                } else if (ELEMENT_PROCESSING.equals(name)) {
                    ProcessingImpl created = new ProcessingImpl(dd);
                    object = created;
                } else if (ELEMENT_CLIENT_PROCESSING.equals(name)
                        && "http://ixretia.com/wasp/package/1.0".equals(dd.getNamespace())) {
                    // The descriptor keeps a three-slot array: slot 0 holds the processing QName,
                    // slot 1 the async protocol, slot 2 the timeout. Each client-processing
                    // element with a name overwrites all three slots.
                    Object[] clientProcessingData = ((DeploymentDescriptorImpl) dd).getBCClientProcessingData();
                    Attr attr = e.getAttributeNode(ATTR_NAME);
                    QName clientProcessingName = null;
                    if (attr != null) {
                        // The name is taken in the target namespace directly, without prefix
                        // resolution. This matches the tns-prefixed reference that
                        // unparseServiceClientToDOM writes for 1.0.
                        clientProcessingName = new QName(dd.getTargetNamespace(), attr.getValue());
                    }
                    // Without a name attribute nothing is recorded, and no client can refer to
                    // this element.
                    if (clientProcessingName != null) {
                        clientProcessingData[0] = clientProcessingName;
                        attr = e.getAttributeNode(ATTR_ASYNC_PROTOCOL);
                        clientProcessingData[1] = attr != null ? attr.getValue() : null;
                        attr = e.getAttributeNode(ATTR_ASYNC_TIMEOUT);
                        // The timeout slot is cleared first, so a missing or non-numeric
                        // async-timeout leaves null. The NumberFormatException is swallowed, and
                        // no timeout is applied.
                        clientProcessingData[2] = null;
                        if (attr != null) {
                            try {
                                clientProcessingData[2] = new Integer(attr.getValue());
                            } catch (NumberFormatException nfex) {
                            }
                            ;
                        }
                        // Covers clients declared before this element. Clients declared later pick
                        // up the same data in bindObject, when they are added to the descriptor.
                        Iterator i = dd.getServiceClients().iterator();
                        while (i.hasNext()) {
                            ServiceClientImpl serviceClient = (ServiceClientImpl) i.next();
                            if (clientProcessingName.equals(serviceClient.getbCClientProcessingName())) {
                                if (clientProcessingData[1] != null) {
                                    serviceClient.setAsyncTransport((String) clientProcessingData[1]);
                                }
                                if (clientProcessingData[2] != null) {
                                    serviceClient.setAsyncTimeout((Integer) clientProcessingData[2]);
                                }
                            }
                        }
                    }
                } else if (ELEMENT_TRANSPORT.equals(name)) {
                    TransportImpl created = new TransportImpl(dd);
                    object = created;
                } else if (ELEMENT_SCHEMA.equals(name)) {
                    SchemaImpl created = new SchemaImpl(dd);
                    object = created;
                } else if (ELEMENT_TYPE_MAPPING.equals(name)) {
                    TypeMappingImpl created = new TypeMappingImpl(dd);
                    object = created;
                } else if (ELEMENT_TYPE.equals(name)) {
                    // A type element's object comes from the type mapping built for its parent. If
                    // the parent maps to another kind, the cast throws ClassCastException,
                    // reported below as a schema conflict.
                    Element parent = (Element) e.getParentNode();
                    TypeMappingImpl tm = (TypeMappingImpl) elementToObjectMap.get(parent);
                    TypeMappingImpl.TypeMapImpl o = tm.createTypeMapImpl();
                    object = o;
                } else if (ELEMENT_CONFIGURATION.equals(name) && ("http://ixretia.com/wasp/package/1.0".equals(dd.getNamespace())
                        || "http://ixretia.com/wasp/package/1.1".equals(dd.getNamespace()))) {
                    // Configuration and config are built only for the 1.0 and 1.1 namespaces. For
                    // later namespaces no branch matches, and no object is created for them.
                    ConfigurationImpl created = new ConfigurationImpl(dd);
                    object = created;
                } else if (ELEMENT_CONFIG.equals(name) && ("http://ixretia.com/wasp/package/1.0".equals(dd.getNamespace())
                        || "http://ixretia.com/wasp/package/1.1".equals(dd.getNamespace()))) {
                    // A config must sit directly under a configuration element. Its object is
                    // created by that ConfigurationImpl, so the configuration must already be in
                    // the map.
                    Element parent = (Element) e.getParentNode();
                    ConfigurationImpl tm = (ConfigurationImpl) elementToObjectMap.get(parent);
                    ConfigurationImpl.ConfigImpl created = tm.createConfigImpl();
                    object = created;
                    // Returning true stops parseNode from descending. The config's content is
                    // captured as raw elements by parseElements, and prefixed elements inside it
                    // are rejected.
                    doNotParse = true;
                } else if (ELEMENT_DOCUMENTATION.equals(name)) {
                    // Documentation is built without the descriptor. It is attached to whichever
                    // parent supports it in bindObject.
                    DocumentationImpl created = new DocumentationImpl();
                    object = created;
                } else if (ELEMENT_ATTRIBUTES.equals(name)) {
                    AttributesImpl created = new AttributesImpl(dd);
                    // The raw element is kept so that unparseAttributesToDOM can write it back
                    // with cloneElement.
                    created.setElement(e);
                    object = created;
                } else if (ELEMENT_CLASS.equals(name)) {
                    Element parent = (Element) e.getParentNode();
                    AttributesImpl tm = (AttributesImpl) elementToObjectMap.get(parent);
                    Attributes.Class created = tm.newClass();
                    object = created;
                } else if (ELEMENT_ATTRIBUTE.equals(name)) {
                    Element parent = (Element) e.getParentNode();
                    // An attribute element can sit under a class, field, method or parameter.
                    // Under any other parent, object stays null and the element is skipped
                    // silently.
                    Object o = elementToObjectMap.get(parent);
                    if (o instanceof AttributesImpl.ClassImpl) {
                        Attributes.Class.Attribute created = ((AttributesImpl.ClassImpl) o).newAttribute();
                        object = created;
                    } else if (o instanceof AttributesImpl.ClassImpl.FieldImpl) {
                        Attributes.Class.Attribute created = ((AttributesImpl.ClassImpl.FieldImpl) o).newAttribute();
                        object = created;
                    } else if (o instanceof AttributesImpl.ClassImpl.MethodImpl) {
                        Attributes.Class.Attribute created = ((AttributesImpl.ClassImpl.MethodImpl) o).newAttribute();
                        object = created;
                    } else if (o instanceof AttributesImpl.ClassImpl.MethodImpl.ParameterImpl) {
                        Attributes.Class.Attribute created = ((AttributesImpl.ClassImpl.MethodImpl.ParameterImpl) o).newAttribute();
                        object = created;
                    }
                } else if (ELEMENT_FIELD.equals(name)) {
                    Element parent = (Element) e.getParentNode();
                    AttributesImpl.ClassImpl tm = (AttributesImpl.ClassImpl) elementToObjectMap.get(parent);
                    Attributes.Class.Field created = tm.newField();
                    object = created;
                } else if (ELEMENT_METHOD.equals(name)) {
                    Element parent = (Element) e.getParentNode();
                    AttributesImpl.ClassImpl tm = (AttributesImpl.ClassImpl) elementToObjectMap.get(parent);
                    Attributes.Class.Method created = tm.newMethod();
                    object = created;
                } else if (ELEMENT_PARAMETER.equals(name)) {
                    Element parent = (Element) e.getParentNode();
                    AttributesImpl.ClassImpl.MethodImpl tm = (AttributesImpl.ClassImpl.MethodImpl) elementToObjectMap.get(parent);
                    Attributes.Class.Method.Parameter created = tm.newParameter();
                    object = created;
                } else if (ELEMENT_LISTENER.equals(name)) {
                    ListenerImpl created = new ListenerImpl(dd);
                    object = created;
                } else if (ELEMENT_POLICY_ASSERTION.equals(name)) {
                    PolicyAssertionImpl created = new PolicyAssertionImpl(dd);
                    object = created;
                } else if (ELEMENT_USE.equals(name)) {
                    // A use element creates no object of its own. It adds a reference QName to the
                    // list of its export or processing parent. Under any other parent it has no
                    // effect.
                    Object o = elementToObjectMap.get(e.getParentNode());
                    // The flag defers the error until after the parent kind is known, so one
                    // message covers both export and processing.
                    boolean missingRef = false;
                    // The reference is resolved through valueToQName, so an undeclared prefix
                    // throws NoNamespaceDefinedException. A name that is declared but not yet
                    // defined is left as a QName for finalizeDescriptor.
                    if (o instanceof ExportImpl) {
                        if (ELEMENT_USE.equals(name)) {
                            Attr attr = e.getAttributeNode(ATTR_REF);
                            if (attr == null) {
                                missingRef = true;
                            } else {
                                ((ExportImpl) o).addIntoMess(valueToQName(dd, e, attr, locations));
                            }
                        }
                    } else if (o instanceof ProcessingImpl) {
                        if (ELEMENT_USE.equals(name)) {
                            Attr attr = e.getAttributeNode(ATTR_REF);
                            if (attr == null) {
                                missingRef = true;
                            } else {
                                ((ProcessingImpl) o).addIntoMess(valueToQName(dd, e, attr, locations));
                            }
                        }
                    }
                    // A use element under an export or processing without a ref attribute stops
                    // the parse, because it would add nothing to the parent's list.
                    if (missingRef) {
                        throw new DeploymentException("package " + dd.getTargetNamespace() + ":" + dd.getName() + " -> element \"" + getContext(e) + name + " " + ErrorMsgHelper.getNodeLocation(e, locations) + "\": required attribute \"" + ATTR_REF + "\" missing");
                    }
                } /* just ignore known elements which creates no objects */
                else if (IGNORED_ELEMENTS.contains(name)) {
                }
            } // package namespace but not a known element
            else if (correctNs.equals(ns)) {
                throw new DeploymentException("package " + dd.getTargetNamespace() + ":" + dd.getName() + " -> invalid element \"" + getContext(e) + e.getNodeName() + " " + ErrorMsgHelper.getNodeLocation(e, locations) + "\"");
            } // extension namespace
            else {
                // extension elements directly below the root are added to the descriptor
                if (elementToObjectMap.get(e.getParentNode()) == dd) {
                    // Only extension elements directly under the root reach the descriptor here.
                    // Deeper extension elements are captured by their parent's parseElements,
                    // which is never called for the root.
                    String namespace = checkNamespaceForExtension(e, (ExtensiblePart) dd);
                    if (namespace != null) {
                        throw new DeploymentException("package " + dd.getTargetNamespace() + ":" + dd.getName() + " -> element \"" + getContext(e) + e.getLocalName() + " " + ErrorMsgHelper.getNodeLocation(e, locations) + "\": wrong namespace \"" + e.getNamespaceURI() + "\" of extension element \"" + e.getLocalName() + "\". Element already exists with following namespace \"" + namespace + "\"");
                    }
                    // The element is stored as it is, with its subtree. parseNode still visits its
                    // children afterwards, and those create no objects unless they are in the
                    // package namespace.
                    dd.addElement(e);
                }
            }
        } catch (ClassCastException classCastEx) {
            // Every ClassCastException from a parent lookup becomes this error. An example is a
            // field whose parent element is not a class.
            throw new DeploymentException("package " + dd.getTargetNamespace() + ":" + dd.getName() + " -> document in conflict with schema (element \"" + getContext(e) + e.getNodeName() + " " + ErrorMsgHelper.getNodeLocation(e, locations) + "\")");
        }
        if (object != null) {
            // The element is registered before anything else, because bindObject looks it up
            // again, and its children find it here as their parent object when parseNode descends.
            elementToObjectMap.put(e, object);
            // Attributes are parsed before binding, so containers keyed by name receive the part
            // with its final name.
            parseAttributes(dd, e, object, locations);
            // Direct text children and extension children are read here. Known child elements are
            // created later by parseNode's recursion, after this object is bound.
            parseElements(dd, e, object, locations); /* subtest elemets for particular object */
            // The parent's object was registered earlier in the walk, since parents are processed
            // before their children.
            bindObject(e, elementToObjectMap);
        }
        // Only a config element returns true, and parseNode then skips its subtree.
        return doNotParse;
    }

    /**
     * Checks existence of reqired attributes/elements for parsed descriptor.
     *
     * @param dd current deployment descriptor
     * @param e current element of xml document
     * @param objectB current object
     * @param locations used for locating the element in error messages
     * @throws DeploymentException
     */
    private static void checkRequiredParams(DeploymentDescriptor dd, Element e, Object objectB, Map locations) throws DeploymentException {
        // Only the first missing value found, in branch order, is reported. For example, a
        // transport without both name and scheme reports only name.
        String missing = null;
        boolean missingElement = false;
        // The root needs a non-empty name, a version and a target namespace. Version and target
        // namespace count as missing only when null.
        if (objectB instanceof DeploymentDescriptor) {
            // An empty name counts as missing. The name getter must return a string, not null, for
            // this test to run.
            if (((DeploymentDescriptor) objectB).getName().length() == 0) {
                missing = ATTR_NAME;
            } else if (((DeploymentDescriptor) objectB).getVersion() == null) {
                missing = ATTR_VERSION;
            } else if (((DeploymentDescriptor) objectB).getTargetNamespace() == null) {
                missing = ATTR_TARGET_NAMESPACE;
            }
        } else if (objectB instanceof Documentation) {
            // Documentation is the only kind whose required value is a child element. The error
            // then says element instead of attribute.
            if (((Documentation) objectB).getDisplayName() == null) {
                missing = ELEMENT_DISPLAY_NAME;
                missingElement = true;
            }
        } else if (objectB instanceof Dependency) {
            // A dependency needs both a ref and a version. The ref is reported first when both are
            // absent.
            if (((Dependency) objectB).getReferredName() == null) {
                missing = ATTR_REF;
            } else if (((Dependency) objectB).getRequiredVersion() == null) {
                missing = ATTR_VERSION;
            }
        } else if (objectB instanceof Packager) {
            // A packager's name comes from its name child element, so the error names that element
            // even though it reports it as an attribute.
            if (((Packager) objectB).getName().length() == 0) {
                missing = ELEMENT_NAME;
            }
        } else if (objectB instanceof Interceptor) {
            // Named parts hold their name as a QName. An unnamed part has an empty local part,
            // which is treated as a missing name.
            if (((Interceptor) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if (((Interceptor) objectB).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }
        } else if (objectB instanceof Transport) {
            // A transport needs a name, an implementation class and a scheme, checked in that
            // order.
            if (((Transport) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if (((Transport) objectB).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            } else if (((Transport) objectB).getScheme() == null) {
                missing = ATTR_SCHEME;
            }
        } else if (objectB instanceof Module) {
            if (((Module) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if (((Module) objectB).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }
        } else if (objectB instanceof Serialization) {
            if (((Serialization) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if (((Serialization) objectB).getSerializerClass() == null
                    && ((Serialization) objectB).getDeserializerClass() == null) {
                // A serialization needs at least one of the two classes. Only when both are null
                // is the combined name reported, e.g. serializer-class or deserializer-class.
                missing = ATTR_SERIALIZATION_CLASS + " or " + ATTR_DESERIALIZATION_CLASS;
            }
        } else if (objectB instanceof FaultSerialization) {
            if (((FaultSerialization) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if (((FaultSerialization) objectB).getSerializerClass() == null
                    && ((FaultSerialization) objectB).getDeserializerClass() == null) {
                missing = ATTR_SERIALIZATION_CLASS + " or " + ATTR_DESERIALIZATION_CLASS;
            }
        } else if (objectB instanceof HeaderProcessor) {
            if (((HeaderProcessor) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if (((HeaderProcessor) objectB).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }
        } else if (objectB instanceof Handler) {
            if (((Handler) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if (((Handler) objectB).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }
        } else if (objectB instanceof ServiceInstance) {
            if (((ServiceInstance) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if (((ServiceInstance) objectB).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }
        } else if (objectB instanceof ServiceEndpoint) {
                // An endpoint needs a name and a path. It also needs a resolved service instance
                // or a pending instance QName left for finalizeDescriptor.
                if (((ServiceEndpoint) objectB).getName().getLocalPart().length() == 0) {
                    missing = ATTR_NAME;
                } else if (((ServiceEndpoint) objectB).getPath() == null) {
                    missing = ATTR_PATH;
                } else if (((ServiceEndpoint) objectB).getServiceInstance() == null && ((ServiceEndpointImpl) objectB).getUnresolvedInstanceQName() == null) {
                    // A pending QName satisfies this check, so a forward reference to an instance
                    // declared later in the file is not reported as missing here.
                    missing = ATTR_SERVICE_INSTANCE;
                }
        } else if (objectB instanceof ServiceClient) {
            // A client needs either a service URL or a port. If both are absent, one error names
            // both options.
            if (((ServiceClient) objectB).getServiceURL() == null && ((ServiceClient) objectB).getServicePortType() == null) {
                // The attribute named depends on the parsed namespace. For 1.2 or later the
                // message reads url or port-name; for earlier versions it reads url or port-type.
                final String portAttr = namespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2") ? ATTR_PORT_NAME : ATTR_PORT_TYPE;
                missing = ATTR_URL + " or " + portAttr;
            }
        } else if (objectB instanceof TypeMapping) {
            // The name is checked first, then at least one type child. This works because the
            // check runs after the type children have been bound.
            if (((TypeMapping) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if (((TypeMapping) objectB).getMaps().size() == 0) {
                missing = ELEMENT_TYPE;
                missingElement = true;
            }
        } else if (objectB instanceof Schema) {
            // A schema needs both a namespace URI and a location, checked in that order.
            if (((Schema) objectB).getNamespaceURI() == null) {
                missing = ATTR_NAMESPACE_URI;
            } else if (((Schema) objectB).getSchemaLocation() == null) {
                missing = ATTR_SCHEMA_LOCATION;
            }
        } else if (objectB instanceof ServiceInstance) {
            if (((ServiceInstance) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            }
        } else if (objectB instanceof AttributesImpl.ClassImpl) {
            // Class, attribute, field and method entries under attributes each need a non-empty
            // name or key.
            if (((AttributesImpl.ClassImpl) objectB).getName().length() == 0) {
                missing = ATTR_NAME;
            }
        } else if (objectB instanceof AttributesImpl.AttributeImpl) {
            if (((AttributesImpl.AttributeImpl) objectB).getKey().length() == 0) {
                missing = ATTR_KEY;
            }
        } else if (objectB instanceof AttributesImpl.ClassImpl.FieldImpl) {
            if (((AttributesImpl.ClassImpl.FieldImpl) objectB).getName().length() == 0) {
                missing = ATTR_NAME;
            }
        } else if (objectB instanceof AttributesImpl.ClassImpl.MethodImpl) {
            if (((AttributesImpl.ClassImpl.MethodImpl) objectB).getName().length() == 0) {
                missing = ATTR_NAME;
            }
        } else if (objectB instanceof ListenerImpl) {
            // Listeners are checked for name and implementation class, like other named parts.
            if (((ListenerImpl) objectB).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if (((ListenerImpl) objectB).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }
        } else if (objectB instanceof PolicyAssertionImpl) {
            // A policy assertion's name is a QName that may be null, so it is compared with null
            // instead of testing the local part.
            if (((PolicyAssertionImpl) objectB).getName() == null) {
                missing = ATTR_NAME;
            } else if (((PolicyAssertionImpl) objectB).getClazz() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }
        }
        if (missing != null) {
            // The message gives the package name, the ancestor path from getContext, the element
            // name and its location, then the missing item, for example ...: missing attribute
            // "scheme".
            throw new DeploymentException("package " + dd.getTargetNamespace()
                    + ":" + dd.getName() + " -> element \"" + getContext(e)
                    + e.getLocalName() + " " + ErrorMsgHelper.getNodeLocation(e, locations) + "\": missing "
                    + ((missingElement) ? "element" : "attribute") + " \""
                    + missing + "\"");
        }
    }

    /**
     * this method binds parsed objects into container objects creates object
     * tree using HashMap table. here will be performed container.addObject(
     * object) method
     */
    private static void bindObject(Element e, HashMap elementToObjectMap) {
        // Links the object of element e to the object of its parent element. A parent with no
        // object, such as an ignored element, gives null, which matches no branch, so the child
        // stays unattached.
        try {
            Object objectB = elementToObjectMap.get(e);
            Object objectA = elementToObjectMap.get(e.getParentNode());
            // The parent kind decides which adder is used. Any child kind that is not listed for
            // that parent is dropped without error.
            if (objectA instanceof DeploymentDescriptorImpl) {
                // Each named part is added through the descriptor's own adder. A
                // DuplicatedNameException from any of them is caught at the end of this method,
                // and parsing goes on.
                if (objectB instanceof PackagerImpl) {
                    ((DeploymentDescriptorImpl) objectA).setPackager((Packager) objectB);
                } else if (objectB instanceof InterceptorImpl) {
                    ((DeploymentDescriptorImpl) objectA).addInterceptor((Interceptor) objectB);
                } else if (objectB instanceof SerializationImpl) {
                    ((DeploymentDescriptorImpl) objectA).addSerialization((Serialization) objectB);
                } else if (objectB instanceof FaultSerializationImpl) {
                    ((DeploymentDescriptorImpl) objectA).addFaultSerialization((FaultSerialization) objectB);
                } else if (objectB instanceof ModuleImpl) {
                    ((DeploymentDescriptorImpl) objectA).addModule((Module) objectB);
                } else if (objectB instanceof ServiceEndpointImpl) {
                    ((DeploymentDescriptorImpl) objectA).addServiceEndpoint((ServiceEndpoint) objectB);
                } else if (objectB instanceof ServiceClientImpl) {
                    ((DeploymentDescriptorImpl) objectA).addServiceClient((ServiceClient) objectB);
                    // Applies 1.0 client-processing data recorded before this client was parsed.
                    // The matching for data recorded later is done in createObject.
                    ServiceClientImpl serviceClient = (ServiceClientImpl) objectB;
                    Object[] clientProcessingData = ((DeploymentDescriptorImpl) objectA).getBCClientProcessingData();
                    // Slot 0 is null until a named client-processing element has been seen, so
                    // clients are left unchanged before that.
                    if (clientProcessingData[0] != null
                            && clientProcessingData[0].equals(serviceClient.getbCClientProcessingName())) {
                        if (clientProcessingData[1] != null) {
                            serviceClient.setAsyncTransport((String) clientProcessingData[1]);
                        }
                        if (clientProcessingData[2] != null) {
                            serviceClient.setAsyncTimeout((Integer) clientProcessingData[2]);
                        }
                    }
                } else if (objectB instanceof ServiceInstanceImpl) {
                    ((DeploymentDescriptorImpl) objectA).addServiceInstance((ServiceInstance) objectB);
                } else if (objectB instanceof Processing) {
                    ((DeploymentDescriptorImpl) objectA).addProcessing((Processing) objectB);
                } else if (objectB instanceof HeaderProcessorImpl) {
                    ((DeploymentDescriptorImpl) objectA).addHeaderProcessor((HeaderProcessor) objectB);
                } else if (objectB instanceof HandlerImpl) {
                    ((DeploymentDescriptorImpl) objectA).addHandler((Handler) objectB);
                } else if (objectB instanceof TransportImpl) {
                    ((DeploymentDescriptorImpl) objectA).addTransport((Transport) objectB);
                } else if (objectB instanceof TypeMappingImpl) {
                    ((DeploymentDescriptorImpl) objectA).addTypeMapping((TypeMapping) objectB);
                } else if (objectB instanceof ExportImpl) {
                    ((DeploymentDescriptorImpl) objectA).addExport((Export) objectB);
                } else if (objectB instanceof DependencyImpl) {
                    ((DeploymentDescriptorImpl) objectA).addDependency((Dependency) objectB);
                } else if (objectB instanceof DocumentationImpl) {
                    ((DeploymentDescriptorImpl) objectA).setDocumentation((Documentation) objectB);
                } else if (objectB instanceof ConfigurationImpl) {
                    // Configuration is merged through addConfiguration instead of being set, so
                    // configuration elements already attached to the same part are kept.
                    addConfiguration((DeploymentDescriptorImpl) objectA, (ConfigurationImpl) objectB);
                } else if (objectB instanceof ListenerImpl) {
                    ((DeploymentDescriptorImpl) objectA).addListener((ListenerImpl) objectB);
                } else if (objectB instanceof PolicyAssertionImpl) {
                    ((DeploymentDescriptorImpl) objectA).addPolicyAssertion((PolicyAssertionImpl) objectB);
                }
            } else if (objectA instanceof DependencyImpl) {
                // A dependency accepts only documentation as a child object.
                if (objectB instanceof DocumentationImpl) {
                    ((DependencyImpl) objectA).setDocumentation((Documentation) objectB);
                }
            } else if (objectA instanceof ExportImpl) {
                // Any non-documentation child of an export, such as an inline part definition,
                // goes into the export's list in document order. The part is not registered on the
                // descriptor.
                if (objectB instanceof DocumentationImpl) {
                    ((ExportImpl) objectA).setDocumentation((Documentation) objectB);
                } else {
                    ((ExportImpl) objectA).addIntoMess(objectB);
                }
            } else if (objectA instanceof ProcessingImpl) {
                // Nested processings are registered on the descriptor and on the parent
                // processing. Other non-schema, non-documentation children, such as inline
                // handlers, go into the parent's ordered list.
                if (objectB instanceof SchemaImpl) {
                    ((ProcessingImpl) objectA).addSchema((SchemaImpl) objectB);
                } else if (objectB instanceof DocumentationImpl) {
                    ((ProcessingImpl) objectA).setDocumentation((Documentation) objectB);
                } else if (objectB instanceof ProcessingImpl) {
                    ((DeploymentDescriptorImpl) ((ProcessingImpl) objectA).getDeploymentDescriptor()).addProcessing((Processing) objectB);
                    ((ProcessingImpl) objectA).addProcessing((Processing) objectB);
                } else {
                    ((ProcessingImpl) objectA).addIntoMess(objectB);
                }
            } else if (objectA instanceof ServiceEndpointImpl) {
                // Endpoints and clients take documentation, configuration and an attributes block.
                if (objectB instanceof DocumentationImpl) {
                    ((ServiceEndpointImpl) objectA).setDocumentation((Documentation) objectB);
                } else if (objectB instanceof ConfigurationImpl) {
                    addConfiguration((ServiceEndpointImpl) objectA, (ConfigurationImpl) objectB);
                } else if (objectB instanceof AttributesImpl) {
                    ((ServiceEndpointImpl) objectA).setAttributes((Attributes) objectB);
                }
            } else if (objectA instanceof ServiceClientImpl) {
                if (objectB instanceof DocumentationImpl) {
                    ((ServiceClientImpl) objectA).setDocumentation((Documentation) objectB);
                } else if (objectB instanceof ConfigurationImpl) {
                    addConfiguration((ServiceClientImpl) objectA, (ConfigurationImpl) objectB);
                } else if (objectB instanceof AttributesImpl) {
                    ((ServiceClientImpl) objectA).setAttributes((Attributes) objectB);
                }
            } else if (objectA instanceof TypeMappingImpl) {
                // A type mapping collects its type entries in document order.
                if (objectB instanceof TypeMappingImpl.TypeMapImpl) {
                    ((TypeMappingImpl) objectA).addTypeMap((TypeMappingImpl.TypeMapImpl) objectB);
                }
            } else if (objectA instanceof InterceptorImpl) {
                // Configuration on interceptors and the other part kinds below is also merged
                // through addConfiguration, so repeated configuration elements accumulate.
                if (objectB instanceof ConfigurationImpl) {
                    addConfiguration((InterceptorImpl) objectA, (Configuration) objectB);
                } else if (objectB instanceof DocumentationImpl) {
                    ((InterceptorImpl) objectA).setDocumentation((Documentation) objectB);
                }
            } else if (objectA instanceof FaultSerializationImpl) {
                if (objectB instanceof ConfigurationImpl) {
                    addConfiguration((FaultSerializationImpl) objectA, (Configuration) objectB);
                } else if (objectB instanceof DocumentationImpl) {
                    ((FaultSerializationImpl) objectA).setDocumentation((Documentation) objectB);
                }
            } else if (objectA instanceof HeaderProcessorImpl) {
                if (objectB instanceof ConfigurationImpl) {
                    addConfiguration((HeaderProcessorImpl) objectA, (Configuration) objectB);
                } else if (objectB instanceof DocumentationImpl) {
                    ((HeaderProcessorImpl) objectA).setDocumentation((Documentation) objectB);
                } else if (objectB instanceof HeaderImpl) {
                    ((HeaderProcessorImpl) objectA).addHeader((Header) objectB);
                } else if (objectB instanceof SchemaImpl) {
                    ((HeaderProcessorImpl) objectA).addSchema((Schema) objectB);
                }
            } else if (objectA instanceof HandlerImpl) {
                if (objectB instanceof ConfigurationImpl) {
                    addConfiguration((HandlerImpl) objectA, (Configuration) objectB);
                } else if (objectB instanceof DocumentationImpl) {
                    ((HandlerImpl) objectA).setDocumentation((Documentation) objectB);
                } else if (objectB instanceof HeaderImpl) {
                    ((HandlerImpl) objectA).addHeader((Header) objectB);
                } else if (objectB instanceof SchemaImpl) {
                    ((HandlerImpl) objectA).addSchema((Schema) objectB);
                }
            } else if (objectA instanceof ModuleImpl) {
                if (objectB instanceof ConfigurationImpl) {
                    addConfiguration((ModuleImpl) objectA, (Configuration) objectB);
                }
            } else if (objectA instanceof SerializationImpl) {
                if (objectB instanceof ConfigurationImpl) {
                    addConfiguration((SerializationImpl) objectA, (Configuration) objectB);
                } else if (objectB instanceof DocumentationImpl) {
                    ((SerializationImpl) objectA).setDocumentation((Documentation) objectB);
                }
            } else if (objectA instanceof ServiceInstanceImpl) {
                if (objectB instanceof ConfigurationImpl) {
                    addConfiguration((ServiceInstanceImpl) objectA, (Configuration) objectB);
                } else if (objectB instanceof DocumentationImpl) {
                    ((ServiceInstanceImpl) objectA).setDocumentation((Documentation) objectB);
                } else if (objectB instanceof AttributesImpl) {
                    ((ServiceInstanceImpl) objectA).setAttributes((Attributes) objectB);
                }
            } else if (objectA instanceof TransportImpl) {
                if (objectB instanceof ConfigurationImpl) {
                    addConfiguration((TransportImpl) objectA, (Configuration) objectB);
                }
            } else if (objectA instanceof ConfigurationImpl) {
                // Each config becomes one entry of the configuration, in document order.
                if (objectB instanceof ConfigurationImpl.ConfigImpl) {
                    ((ConfigurationImpl) objectA).addConfig((ConfigurationImpl.ConfigImpl) objectB);
                } else if (objectB instanceof DocumentationImpl) {
                    ((ConfigurationImpl) objectA).setDocumentation((Documentation) objectB);
                }
            } else if (objectA instanceof AttributesImpl) {
                // The attributes subtree is linked level by level: classes to attributes;
                // attributes, fields and methods to classes; attributes and parameters to methods.
                if (objectB instanceof AttributesImpl.ClassImpl) {
                    ((AttributesImpl) objectA).addClass((AttributesImpl.ClassImpl) objectB);
                }
            } else if (objectA instanceof AttributesImpl.ClassImpl) {
                if (objectB instanceof AttributesImpl.AttributeImpl) {
                    ((AttributesImpl.ClassImpl) objectA).addAttribute((AttributesImpl.AttributeImpl) objectB);
                } else if (objectB instanceof AttributesImpl.ClassImpl.FieldImpl) {
                    ((AttributesImpl.ClassImpl) objectA).addField((AttributesImpl.ClassImpl.FieldImpl) objectB);
                } else if (objectB instanceof AttributesImpl.ClassImpl.MethodImpl) {
                    ((AttributesImpl.ClassImpl) objectA).addMethod((AttributesImpl.ClassImpl.MethodImpl) objectB);
                }
            } else if (objectA instanceof AttributesImpl.ClassImpl.FieldImpl) {
                if (objectB instanceof AttributesImpl.AttributeImpl) {
                    ((AttributesImpl.ClassImpl.FieldImpl) objectA).addAttribute((AttributesImpl.AttributeImpl) objectB);
                }
            } else if (objectA instanceof AttributesImpl.ClassImpl.MethodImpl) {
                if (objectB instanceof AttributesImpl.AttributeImpl) {
                    ((AttributesImpl.ClassImpl.MethodImpl) objectA).addAttribute((AttributesImpl.AttributeImpl) objectB);
                } else if (objectB instanceof AttributesImpl.ClassImpl.MethodImpl.ParameterImpl) {
                    ((AttributesImpl.ClassImpl.MethodImpl) objectA).addParameter((AttributesImpl.ClassImpl.MethodImpl.ParameterImpl) objectB);
                }
            } else if (objectA instanceof ListenerImpl) {
                // Listeners take only documentation. Other child objects are dropped.
                if (objectB instanceof DocumentationImpl) {
                    ((ListenerImpl) objectA).setDocumentation((Documentation) objectB);
                }
            }
        } /* duplicated names are ignored here */ catch (DuplicatedNameException ex) {
        }
    }

    /**
     * Converts String to QName. Parameter has form <ns>:<local_name> where
     * the first part is used as namespace URI; without a separator the QName
     * gets an empty namespace.
     *
     * @param s
     * @return QName
     */
    public static QName convertIntoQName(String s) {
        // A null input gives null, so absent attributes can be passed straight through.
        if (s != null) {
            // Collects every token, but only the first two are used. For "a:b:c" the result is
            // namespace a, local part b, and c is dropped.
            List localList = new Vector();
            // StringTokenizer skips empty tokens, so "a::b" gives the same tokens as "a:b". An
            // empty or colon-only string has no tokens, and get(0) below then throws
            // IndexOutOfBoundsException.
            StringTokenizer st = new StringTokenizer(s, ":");
            // if parameter doesn't include namespace prefix, creates qname with
            // empty namespace
            if (st.countTokens() == 1) {
                // For "Foo" the result has namespace "" and local part Foo.
                return new QName("", st.nextToken());
            }
            // creates qname from the first two tokens
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                localList.add(token);
            }
            // The first token is taken as the namespace URI itself, not as a prefix to resolve.
            // For "urn:x" the namespace is "urn" and the local part is "x".
            return new QName((String) localList.get(0), (String) localList.get(1));
        }
        return null;
    }

    private static void unresEx(DeploymentDescriptor dd, String type, NamedPart part, QName qName, boolean ignore) throws DeploymentException {
        // When unresolved references are tolerated, this returns without throwing, and the caller
        // leaves the QName in place.
        if (!ignore) {
            // The part name is added only when a named part is given. Exports pass null, so their
            // message has no name.
            String partName = ((part == null) ? "" : (part.getName().getLocalPart() + " "));
            // For example: a target namespace, the package name, "-> service", the endpoint name,
            // then the QName text of the reference that could not be found.
            throw new DeploymentException(dd.getTargetNamespace() + ":" + dd.getName() + " -> " + type + " " + partName + " has an unaccesible reference " + qName.toString());
        }
    }

    /**
     * Used when a name resolves to an object of the wrong kind, such as a service instance named
     * where a processing is expected. It always throws, whatever the ignore flag.
     */
    private static void dupliEx(DeploymentDescriptor dd, String type, NamedPart part, QName qName) throws DeploymentException {
        String partName = ((part == null) ? "" : (part.getName().getLocalPart() + " "));
        throw new DeploymentException(dd.getTargetNamespace() + ":" + dd.getName() + " -> " + type + " " + partName + " - duplicated name conflict: " + qName.toString());
    }

    /**
     * Resolves the references which were left unresolved during parsing.
     */
    public static void finalizeDescriptor(DeploymentDescriptor dd, boolean ignoreUnresolved) throws DeploymentException {
        /* export message list */
        Iterator it = dd.getExports().iterator();
        // Four passes run in order: export lists, processing chains, service endpoints, then
        // service clients. Each pass replaces a pending QName with the object it names, or reports
        // it.
        ExportImpl e;
        QName qName;
        Object o, found;
        List wholeMess;
        int index;
        // Exports are resolved first. Each export's list can mix objects and QNames from use
        // elements, and only the QNames are looked up.
        while (it.hasNext()) {
            e = (ExportImpl) it.next();
            // The list is updated in place, so the export itself ends up holding the resolved
            // objects.
            wholeMess = e.getWholeMess();
            Iterator subIt = wholeMess.iterator();
            index = 0;
            while (subIt.hasNext()) {
                o = subIt.next();
                if (o instanceof QName) {
                    qName = (QName) o;
                    // The lookup searches this descriptor first, then objects exported by its
                    // dependencies, recursively.
                    found = getObjectByGivenQNameFromTree(dd, qName);
                    if (found == null) {
                        // With ignoreUnresolved set, the QName stays in the list, and
                        // unparseExportToDOM writes it back as a use reference.
                        unresEx(dd, "export", null, qName, ignoreUnresolved);
                    } else {
                        // List.set replaces an element without a structural change, so the open
                        // iterator stays valid during the replacement.
                        wholeMess.set(index, found);
                    }
                }
                // index follows the iterator's position, so set always targets the entry that
                // next() just returned.
                index++;
            }
        }

        /* handlers chain (and/or processing) */
        ProcessingImpl processing;
        // Processings are keyed by name, and each one's list holds both inline parts and
        // references.
        it = dd.getProcessings().values().iterator();
        while (it.hasNext()) {
            processing = (ProcessingImpl) it.next();
            wholeMess = processing.getWholeMess();
            Iterator subIt = wholeMess.iterator();
            // Only header processors and handlers receive positions, in list order, whether they
            // were inline or resolved from a QName. For [interceptor, QName of a handler, header
            // processor], the handler gets 0 and the header processor gets 1.
            int positionInChain = 0;
            index = 0;
            while (subIt.hasNext()) {
                o = subIt.next();
                if (o instanceof QName) {
                    qName = (QName) o;
                    found = getObjectByGivenQNameFromTree(dd, qName);
                    if (found == null) {
                        unresEx(dd, "processing", processing, qName, ignoreUnresolved);
                    } else {
                        // A resolved object that is neither kind still replaces its QName, but
                        // receives no position.
                        if (found instanceof HeaderProcessorImpl) {
                            ((HeaderProcessorImpl) found).setPosition(positionInChain++);
                        } else if (found instanceof HandlerImpl) {
                            ((HandlerImpl) found).setPosition(positionInChain++);
                        }
                        wholeMess.set(index, found);
                    }
                } else {
                    // Entries that were objects from the start are numbered too, so the count
                    // covers the whole chain, not only resolved references.
                    if (o instanceof HeaderProcessorImpl) {
                        ((HeaderProcessorImpl) o).setPosition(positionInChain++);
                    } else if (o instanceof HandlerImpl) {
                        ((HandlerImpl) o).setPosition(positionInChain++);
                    }

                }
                index++;
            }
        }

        /* service endpoints */
        ServiceEndpointImpl endpoint;
        Object referenced;
        // Endpoints may carry a pending processing reference, a pending instance reference, or
        // both. Each is checked by its own flag.
        it = dd.getServiceEndpoints().values().iterator();
        while (it.hasNext()) {
            endpoint = (ServiceEndpointImpl) it.next();
            // The QName is read before the flag test. It is used only when the flag reports the
            // processing as unresolved.
            qName = endpoint.getUnresolvedProcessingQName();
            if (endpoint.isUnresolvedProcessing()) {
                referenced = getObjectByGivenQNameFromTree(dd, qName);
                // Not found goes to unresEx, which honours ignoreUnresolved. Found but of another
                // kind goes to dupliEx, which always throws.
                if (referenced == null) {
                    unresEx(dd, "service", endpoint, qName, ignoreUnresolved);
                } else if (!(referenced instanceof Processing)) {
                    dupliEx(dd, "service", endpoint, qName);
                } else {
                    endpoint.setProcessing((Processing) referenced);
                }
            }
            // The instance reference is resolved separately from the processing reference, because
            // setUnresolved records each kind with its own flag (UNRESOLVED_PROCESSING or
            // UNRESOLVED_SERVICE_INSTANCE).
            qName = endpoint.getUnresolvedInstanceQName();
            // Resolution mirrors the processing case, but the lookup must produce a
            // ServiceInstance.
            if (endpoint.isUnresolvedInstance()) {
                referenced = getObjectByGivenQNameFromTree(dd, qName);
                if (referenced == null) {
                    unresEx(dd, "service", endpoint, qName, ignoreUnresolved);
                } else if (!(referenced instanceof ServiceInstance)) {
                    dupliEx(dd, "service", endpoint, qName);
                } else {
                    endpoint.setServiceInstance((ServiceInstance) referenced);
                }
            }
        }

        /* service clients */
        ServiceClientImpl client;
        // Clients have only a pending processing reference. Their 1.0 async settings were already
        // copied during parsing.
        it = dd.getServiceClients().iterator();
        while (it.hasNext()) {
            client = (ServiceClientImpl) it.next();
            qName = client.getUnresolvedProcessingQName();
            if (client.isUnresolvedProcessing()) {
                referenced = getObjectByGivenQNameFromTree(dd, qName);
                if (referenced == null) {
                    unresEx(dd, "service client", client, qName, ignoreUnresolved);
                } else if (!(referenced instanceof Processing)) {
                    dupliEx(dd, "service client", client, qName);
                } else {
                    client.setProcessing((Processing) referenced);
                }
            }
        }
    }

    /**
     * Converts string from atr of element to QName[] array. It can contain
     * "next" parameters or not.
     *
     * @param dd
     * @param e
     * @param a
     * @param s
     * @return QName[]
     */
    public static QName[] convertIntoArray(DeploymentDescriptor dd, Element e, Attr a, String s, Map locations) throws NoNamespaceDefinedException {
        // if text value is "*" it means "all parts" -> convert global constant to
        // array
        if (VALUE_ALL_PARTS.equals(s)) {
            // Returns the shared constant itself, so later code can test for all parts by
            // identity. Callers must not modify the returned array.
            return OrderedPart.ALL_PARTS;
        }
        // Splitting uses whitespace only, so "a, b" yields the tokens "a," and "b".
        StringTokenizer st = new StringTokenizer(s);
        int count = st.countTokens();
        // The array is sized from the token count, and exactly one QName is filled per token. An
        // empty or blank value gives an empty array.
        QName[] field = new QName[count];
        int index;
        int i = 0;
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            // Unlike valueToQName, an unprefixed name gets the target namespace, not the default
            // one. With xmlns:tns="urn:x" in scope and target "urn:t", "tns:a b" yields {urn:x}a
            // and {urn:t}b.
            index = XMLUtils.getQNameSeparatorIndex(name);
            // With no colon, index is -1, so the substring starts at 0 and covers the whole token.
            String local_name = name.substring(index + 1, name.length());
            String namespace = null;
            // searchXmlns either returns the declared URI or throws, so an undeclared prefix stops
            // the parse instead of falling back.
            if (index >= 0) {
                String alias = name.substring(0, index);
                namespace = searchXmlns(dd, e, alias, a, locations);
            }
            if (namespace == null) {
                namespace = dd.getTargetNamespace();
            }
            // i advances in step with the tokens, so every slot is filled in token order.
            field[i] = new QName(namespace, local_name);
            i++;
        }
        return field;
    }

    /**
     * Retuns index of QName separator in the string.
     *
     * @param s
     * @return
     */
    static public int getQNameSeparatorIndex(String s) {
        // The first colon is used. For "a:b:c" the index is 1, so the prefix is "a" and the local
        // part is "b:c" in the callers that split on it.
        return s.indexOf(':');
    }

    /**
     * Checks if parameter has QName form, if it starts with urn:/http://
     * or file:/ then it can not be taken as QName.
     *
     * @param s
     * @return
     */
    public static boolean hasQNameForm(String s) {
        // Null and empty strings have no colon to split on, so they are rejected first.
        if (s == null || s.length() == 0) {
            return false;
        }
        char ch = ':';
        // The text before the first colon must not be http, urn or file. So "tns:Foo" and
        // "xmlns:tns" qualify, while "urn:a" and "Foo" do not.
        return (s.indexOf(ch) > -1
                && !s.substring(0, s.indexOf(ch)).equals("http")
                && !s.substring(0, s.indexOf(ch)).equals("urn")
                && !s.substring(0, s.indexOf(ch)).equals("file"));
    }

    /**
     * Finds current namespace for the text prefix.
     *
     * @param dd
     * @param element
     * @param xmlns
     * @param forAttribute
     * @return
     * @throws NoNamespaceDefinedException
     */
    private static String searchXmlns(DeploymentDescriptor dd, Element element, String xmlns, Attr forAttribute, Map locations) throws NoNamespaceDefinedException {
        // The search starts at element and moves up through its ancestors. The nearest
        // xmlns:prefix declaration wins, so an inner redeclaration shadows an outer one.
        Element currentElement = element;
        Attr attribute;
        Node parrentNode;
        // The loop ends either by returning a match or by reaching a parent that is not an
        // element, which is the Document or null for a detached subtree.
        while (true) {
            // The attribute is looked up by its qualified name, xmlns: plus the prefix. The DOM
            // stores namespace declarations as ordinary attributes, so this works whether or not
            // the document was built namespace-aware.
            attribute = (Attr) currentElement.getAttributes().getNamedItem("xmlns:" + xmlns);
          
            // A declared value is returned as it is, including an empty one, so the result is
            // never null.
            if (attribute != null) {
                return attribute.getValue();
            }
            parrentNode = currentElement.getParentNode();
            // Walking stops at the Document node, so declarations can only come from elements.
            if (parrentNode != null && parrentNode instanceof Element) {
                currentElement = (Element)currentElement.getParentNode();
            } else {
                break;
            }
        }        
        
        // The prefix "xmlns" comes from valueToQName's unprefixed case. The search then looks for
        // an attribute named xmlns:xmlns, and when none is found this message suggests adding the
        // tns prefix.
        if ("xmlns".equals(xmlns)) {
            throw new NoNamespaceDefinedException(dd.getTargetNamespace() + ":"
                    + dd.getName() + " -> element \""
                    + getContext(element) + element.getTagName() + " "
                    + ErrorMsgHelper.getNodeLocation(element, locations) + "\"" + " attr "
                    + forAttribute.getName() + "=\""
                    + forAttribute.getValue() + "\":" + "\""
                    + forAttribute.getValue() + "\" is not defined in \"" + xmlns 
                    + "\" namespace (you've probably missed namespace prefix, " +
                    "maybe this could be correct: " + forAttribute.getName() + "=\"tns:" + forAttribute.getValue() + "\")");
        } else {
            // Any other undeclared prefix gets this message, which names the prefix, the attribute
            // and its value.
            throw new NoNamespaceDefinedException(dd.getTargetNamespace() + ":"
                    + dd.getName() + " -> element \""
                    + getContext(element) + element.getLocalName() + " "
                    + ErrorMsgHelper.getNodeLocation(element, locations) + "\"" + " attr \""
                    + forAttribute.getName() + "=\""
                    + forAttribute.getValue() + "\": "
                    + "namespace \"" + xmlns + "\" not defined");
        }
    }

    /**
     * Only el's own attributes are searched, not its ancestors'. The first declaration whose value
     * equals the URI supplies the prefix, so the return value is the existing prefix when there is
     * one.
     */
    static public String findOrGenerateNamespaceAlias(Element el, String namespaceURI, String newAlias) {
        NamedNodeMap rnm = el.getAttributes();
        for (int i = 0; i < rnm.getLength(); i++) {
            Attr a = (Attr) rnm.item(i);
            // Any attribute whose value equals the URI is examined, but only a name of the form
            // xmlns:prefix returns a result.
            if (namespaceURI.equals(a.getValue())) {
                String xmlnsAlias = a.getName();
                // check xmlns has proper qName form
                if (hasQNameForm(xmlnsAlias)) {
                    int index = getQNameSeparatorIndex(xmlnsAlias);
                    // an existing xmlns:alias for the namespace is returned
                    if (VALUE_XMLNS.equals(xmlnsAlias.substring(0, index))) {
                        // For xmlns:ab="urn:a" and namespaceURI "urn:a" the result is "ab".
                        return xmlnsAlias.substring(index + 1, xmlnsAlias.length());
                    }
                }
            }
        }
        // A new declaration is added under newAlias. setAttribute replaces an existing attribute
        // of that name, so callers pass a newAlias not already declared on el.
        el.setAttribute("xmlns:" + newAlias, namespaceURI);
        return newAlias;
    }

    /**
     * Converts qualified name of form ns:localName to QName object, and looks
     * for correct namespace in current or above xmlns:prefix definitions.
     *
     * @param dd
     * @param e
     * @param a
     * @return
     * @throws com.ixretia.wasp.dd.NoNamespaceDefinedException
     */
    public static QName valueToQName(DeploymentDescriptor dd, Element e, Attr a, Map locations) throws NoNamespaceDefinedException {
        // Converts an attribute value such as tns:Foo into a QName whose namespace is the URI
        // declared for tns on e or its nearest ancestor that declares it.
        String value = a.getValue();
        // A value with no colon gives -1, so the whole value becomes the local part.
        int index = XMLUtils.getQNameSeparatorIndex(value);
        String localName = value.substring(index + 1, value.length());
        String namespace = null;
        // searchXmlns returns the declared URI or throws, so an undeclared prefix stops the parse
        // here.
        if (index >= 0) {
            String alias = value.substring(0, index);
            namespace = searchXmlns(dd, e, alias, a, locations);
        }
        // Reached only for unprefixed values, since the prefixed path never yields null. The
        // namespace is then looked up under the prefix xmlns.
        if (namespace == null) {
            namespace = searchXmlns(dd, e, VALUE_XMLNS, a, locations);
        }
        return new QName(namespace, localName);
    }

    /**
     * Returns object which is referred by given by QName parameter. First it
     * calls method getObjectByGivenQName(qName) for current document
     * descriptor. If result is null it calls method
     * getObjectByGivenQName(qName) for current document descriptor's
     * dependencies.
     */
    public static Object getObjectByGivenQNameFromTree(DeploymentDescriptor dd, QName qName) {
        // A null QName returns null without searching, so callers can pass values that may be
        // absent.
        Object found = null;
        if (qName != null) {
            // The false flag is used for this descriptor's own lookup, and the true flag for
            // lookups in dependencies, so the two searches can apply different rules to what is
            // visible.
            found = ((DeploymentDescriptorImpl) dd).getObjectByGivenQName(qName, false);
            if (found == null) {
                found = getExportedObjectFromParents(dd, qName);
            }
        }
        return found;
    }

    /**
     * The search is depth-first: each dependency's descriptor is searched, then its own
     * dependencies, before the next dependency of dd. The first hit ends the search.
     */
    private static Object getExportedObjectFromParents(DeploymentDescriptor dd, QName qName) {
        Object found;
        Iterator it = dd.getDependencies().iterator();
        while (it.hasNext()) {
            Dependency dep = (Dependency) it.next();
            // A dependency whose descriptor is null, for example one not yet loaded, is skipped
            // instead of failing the lookup.
            DeploymentDescriptor refDd = dep.getReferredDeploymentDescriptor();
            if (refDd != null) {
                found = ((DeploymentDescriptorImpl) refDd).getObjectByGivenQName(qName, true);
                if (found != null) {
                    return found;
                }
                // Recursion follows dependencies of dependencies, so an object exported two levels
                // down is still found.
                found = getExportedObjectFromParents(refDd, qName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Document unparseToDOM(DeploymentDescriptor dd) throws DeploymentException {
        // Prefix choices are collected in this object during the whole unparse and declared on the
        // root at the end. A new one is created per call, so separate calls share no prefixes.
        UnparsingNamespaces unparsingNamespaces = new UnparsingNamespaces();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            // The root is created without a namespace. Namespace declarations are added as plain
            // xmlns attributes, here and at the end.
            Element root = doc.createElement(ELEMENT_PACKAGE);
            doc.appendChild(root);

            // The required namespace decides the output version. Every requiredNamespaceEquals and
            // requiredNamespaceAtLeast test in the writers compares against it, so the same model
            // can be written in several versions.
            String namespace = ((DeploymentDescriptorImpl) dd).getRequiredNamespace();
            root.setAttribute(ATTR_XMLNS, namespace);
            unparsingNamespaces.putAlias(XMLUtils.NAMESPACE_SCHEMA_INSTANCE, "xsi");

            // The schema location names the namespace twice, as a namespace and a location pair.
            root.setAttribute("xsi:schemaLocation", namespace + " " + namespace);

            // The whole document is built only when a target namespace is set. Otherwise the else
            // branch at the end throws before anything is returned.
            if (dd.getTargetNamespace() != null
                    && dd.getTargetNamespace().length() > 0) {
                root.setAttribute(ATTR_TARGET_NAMESPACE,
                        dd.getTargetNamespace());
                unparsingNamespaces.putAlias(dd.getTargetNamespace(), "tns");

                // A version is required as well. Only then are the name and the two flags written,
                // and these flags are always written, even when false.
                if (dd.getVersion() == null) {
                    throw new DeploymentException("package " + dd.getTargetNamespace()
                            + ":" + dd.getName()
                            + " -> deployment descriptor must have version specified");
                }
                root.setAttribute(ATTR_VERSION, dd.getVersion().getVersionString());
                root.setAttribute(ATTR_NAME, dd.getName());
                root.setAttribute(ATTR_CLIENT_PACKAGE, (dd.isClientPackage() ? "true" : "false"));
                root.setAttribute(ATTR_LIBRARY, (dd.isLibrary() ? "true" : "false"));
                if (dd.getLicense() != null) {
                    Element e = doc.createElement(ELEMENT_LICENSE);
                    e.appendChild(doc.createTextNode(dd.getLicense().toExternalForm()));
                    root.appendChild(e);
                }
                // Root documentation comes before the part lists, because it is appended first.
                unparseDocumentationToDOM(doc, root, dd);
                // Top-level parts are written in a fixed order by kind: interceptors,
                // serializations, fault serializations, dependencies, exports, header processors,
                // handlers, modules, endpoints, clients, transports, type mappings, instances,
                // then processings. The order within each kind follows the model's collections.
                Interceptor i;
                Iterator it = dd.getInterceptors().values().iterator();
                while (it.hasNext()) {
                    i = (Interceptor) it.next();
                    Element e = unparseInterceptorToDOM(doc, dd, i, false, unparsingNamespaces);
                    // The helper skips null children. This matters for writers that return null,
                    // such as unparseHandlerToDOM below version 1.2.
                    appendChild(root, e);
                }
                Serialization s;
                Iterator it1 = dd.getSerializations().values().iterator();
                while (it1.hasNext()) {
                    s = (Serialization) it1.next();
                    Element e = unparseSerializationToDOM(doc, dd, s, false, unparsingNamespaces);
                    appendChild(root, e);
                }
                FaultSerialization f;
                Iterator it2 = dd.getFaultSerializations().values().iterator();
                while (it2.hasNext()) {
                    f = (FaultSerialization) it2.next();
                    Element e = unparseFaultSerializationToDOM(doc, dd, f, false, unparsingNamespaces);
                    appendChild(root, e);
                }
                Iterator it3 = dd.getDependencies().iterator();
                while (it3.hasNext()) {
                    Dependency de = (Dependency) it3.next();
                    Element e = unparseDependencyToDOM(doc, de, unparsingNamespaces);
                    appendChild(root, e);
                }
                Iterator it4 = dd.getExports().iterator();
                while (it4.hasNext()) {
                    Export exp = (Export) it4.next();
                    Element e = unparseExportToDOM(doc, dd, exp, unparsingNamespaces);
                    appendChild(root, e);
                }
                HeaderProcessor he;
                Iterator it5 = dd.getHeaderProcessors().values().iterator();
                while (it5.hasNext()) {
                    he = (HeaderProcessor) it5.next();
                    Element e = unparseHeaderProcessorToDOM(doc, dd, he, false, unparsingNamespaces);
                    appendChild(root, e);
                }
                Handler h;
                Iterator it6 = dd.getHandlers().values().iterator();
                while (it6.hasNext()) {
                    h = (Handler) it6.next();
                    Element e = unparseHandlerToDOM(doc, dd, h, false, unparsingNamespaces);
                    appendChild(root, e);
                }
                Module mo;
                Iterator it7 = dd.getModules().values().iterator();
                while (it7.hasNext()) {
                    mo = (Module) it7.next();
                    Element e = unparseModuleToDOM(doc, mo, unparsingNamespaces);
                    appendChild(root, e);
                }
                ServiceEndpoint register;
                Iterator it8 = dd.getServiceEndpoints().values().iterator();
                while (it8.hasNext()) {
                    register = (ServiceEndpoint) it8.next();
                    Element e = unparseServiceEndpointToDOM(doc, dd, register, unparsingNamespaces);
                    appendChild(root, e);
                }
                ServiceClient sc;
                Iterator it9 = dd.getServiceClients().iterator();
                while (it9.hasNext()) {
                    sc = (ServiceClient) it9.next();
                    // The root is passed in because, for version 1.0, the client writer may add a
                    // client-processing element to the root before the client itself is appended
                    // here.
                    Element e = unparseServiceClientToDOM(doc, dd, sc, unparsingNamespaces, root);
                    appendChild(root, e);
                }
                Transport tr;
                Iterator it10 = dd.getTransports().values().iterator();
                while (it10.hasNext()) {
                    tr = (Transport) it10.next();
                    Element e = unparseTransportToDOM(doc, tr, unparsingNamespaces);
                    appendChild(root, e);
                }
                TypeMapping typemapping;
                Iterator it11 = dd.getTypeMappings().values().iterator();
                while (it11.hasNext()) {
                    typemapping = (TypeMapping) it11.next();
                    Element e = unparseTypeMappingToDOM(doc, dd, typemapping, false, unparsingNamespaces);
                    appendChild(root, e);
                }
                ServiceInstance si;
                Iterator it12 = dd.getServiceInstances().values().iterator();
                while (it12.hasNext()) {
                    si = (ServiceInstance) it12.next();
                    Element e = unparseServiceInstanceToDOM(doc, dd, si, false, unparsingNamespaces);
                    appendChild(root, e);
                }
                Processing processing;
                Iterator it13 = dd.getProcessings().values().iterator();
                while (it13.hasNext()) {
                    processing = (Processing) it13.next();
                    Element e = unparseProcessingToDOM(doc, dd, processing, false, unparsingNamespaces);
                    appendChild(root, e);
                }
                // Listeners and policy assertions exist only from 1.2 and 1.3 on. For older
                // required versions they are left out of the output.
                if (requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2")) {
                    Iterator it14 = dd.getListeners().values().iterator();
                    while (it14.hasNext()) {
                        Listener listener = (Listener) it14.next();
                        Element e = unparseListenerToDOM(doc, listener, unparsingNamespaces);
                        // Listener writers never return null, so the direct appendChild is used.
                        root.appendChild(e);
                    }
                }
                if (requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.3")) {
                    Iterator it14 = dd.getPolicyAssertions().values().iterator();
                    while (it14.hasNext()) {
                        PolicyAssertion assertion = (PolicyAssertion) it14.next();
                        Element e = unparsePolicyAssertionToDOM(doc, assertion, dd, unparsingNamespaces);
                        root.appendChild(e);
                    }
                }
                if (dd.getLocation() != null) {
                    Element e = doc.createElement(ELEMENT_LOCATION);
                    // The location is written as a URL text node after the parts and before the
                    // packager.
                    String locationURL = dd.getLocation();
                    /* encode spaces in the location url to %20 */
                    locationURL = URLEncoder.encodeSpaces(locationURL);
                    /* locations which are not valid URLs get the "file:" protocol */
                    try {
                        // The Endpoint instance is built only to test the URL and then discarded.
                        // If it is rejected, "file:" is prefixed, so "/opt/a b/p.xml" becomes
                        // "/opt/a%20b/p.xml", and then "file:/opt/a%20b/p.xml" if Endpoint rejects
                        // it.
                        new Endpoint(locationURL);
                    } catch (MalformedURLException ex) {
                        locationURL = "file:" + locationURL;
                    }
                    e.appendChild(doc.createTextNode(locationURL));
                    appendChild(root, e);
                }
                // A descriptor without a packager gives null here, and no packager element is
                // written.
                Packager packager = dd.getPackager();
                Element e = unparsePackagerToDOM(doc, packager);
                if (e != null) {
                    root.appendChild(e);
                }
                /* I have unparse extension elements to the document root
                 * each extension element has it's own namespace, so there can occure namespace collisions only
                 * every element has their own namespace but all are "collected" to the root */
                unparseExtensionToDOM(doc, root, dd, dd, unparsingNamespaces);
                /* I have unparse configuration elements to the document root */
                unparseConfigurationToDOM(doc, root, dd, dd);

                // Declarations are written last, because every writer above may have registered
                // new prefixes through findNamespaceAlias while building its part.
                Iterator it14 = unparsingNamespaces.getURIs();
                while (it14.hasNext()) {
                    String uri = (String) it14.next();
                    String alias = unparsingNamespaces.findNamespaceAlias(uri, dd);
                    // An alias equal to xmlns stands for the default namespace, which is already
                    // set by the ATTR_XMLNS attribute, so no prefixed declaration is added for it.
                    if (!VALUE_XMLNS.equals(alias)) {
                        root.setAttribute("xmlns:" + alias, uri);
                    }
                }
                return doc;
            } else {
                throw new DeploymentException("package " + dd.getName()
                        + " -> deployment descriptor must have targetNamespace specified");
            }
        } catch (ParserConfigurationException ex) {
            // A builder configuration failure is the only checked exception from the DOM setup. It
            // is rethrown wrapped as a DeploymentException.
            throw new DeploymentException(ex);
        }
    }

    /**
     * When export is true and the interceptor has a name, only a use reference is written. Unnamed
     * interceptors are always written in full, whatever the flag.
     */
    public static Element unparseInterceptorToDOM(Document doc, DeploymentDescriptor dd,
            Interceptor i, boolean export,
            UnparsingNamespaces uNamespaces) {
        if (export && i.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, i, uNamespaces);
        }
        Element e = doc.createElement(ELEMENT_INTERCEPTOR);
        // An empty local part means the interceptor has no name, and the name attribute is left
        // out.
        if (!i.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, i.getName().getLocalPart());
        }
        if (i.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, i.getImplementationClass());
        }
        // Tokens are joined with single spaces in fixed order: both flags give "in out", only out
        // gives "out", and neither gives "". The attribute is written even when empty, which
        // parsing reads back as both flags false.
        String proc = "";
        if (i.isProcessingInMessages()) {
            proc += VALUE_IN;
        }
        if (i.isProcessingOutMessages()) {
            proc += (proc.length() == 0) ? VALUE_OUT : " " + VALUE_OUT;
        }
        e.setAttribute(ATTR_DIRECTION, proc);
        // The shared tail runs in the same order in each part writer: namespace declarations,
        // documentation, extensions, configuration, then ordering attributes.
        unparseNamespaces(e, (DeploymentPartImpl) i);
        unparseDocumentationToDOM(doc, e, i);
        unparseExtensionToDOM(doc, e, i, dd, uNamespaces);
        unparseConfigurationToDOM(doc, e, i, dd);
        unparsePartsToDOM(e, i, uNamespaces);

        return e;
    }

    public static Element unparseSerializationToDOM(Document doc, DeploymentDescriptor dd,
            Serialization s, boolean export,
            UnparsingNamespaces uNamespaces) {
        // The same rule as for interceptors: a named serialization inside an export or processing
        // becomes a use reference.
        if (export && s.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, s, uNamespaces);
        }
        Element e = doc.createElement(ELEMENT_SERIALIZATION);
        if (!s.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, s.getName().getLocalPart());
        }
        if (s.getSerializerClass() != null) {
            e.setAttribute(ATTR_SERIALIZATION_CLASS, s.getSerializerClass());
        }
        if (s.getDeserializerClass() != null) {
            e.setAttribute(ATTR_DESERIALIZATION_CLASS, s.getDeserializerClass());
        }
        if (s.getSerializedType() != null) {
            // The prefix is looked up for the serialization's own descriptor. Other references in
            // this writer use the dd argument.
            String ns = uNamespaces.findNamespaceAlias(s.getSerializedType().getNamespaceURI(), s.getDeploymentDescriptor());
            e.setAttribute(ATTR_SERIALIZED_TYPE,
                    ns + ":" + s.getSerializedType().getLocalPart());
        }
        if (s.getSerializedClass() != null) {
            e.setAttribute(ATTR_SERIALIZED_CLASS, s.getSerializedClass());
        }
        // The ordering attributes are written last, after the child elements that the calls before
        // it add.
        unparseNamespaces(e, (DeploymentPartImpl) s);
        unparseDocumentationToDOM(doc, e, s);
        unparseExtensionToDOM(doc, e, s, dd, uNamespaces);
        unparseConfigurationToDOM(doc, e, s, dd);
        unparsePartsToDOM(e, s, uNamespaces);

        return e;
    }

    public static Element unparseFaultSerializationToDOM(Document doc, DeploymentDescriptor dd,
            FaultSerialization f, boolean export,
            UnparsingNamespaces uNamespaces) {
        // The same reference rule applies. Fault code and fault detail are written as prefix:local
        // QNames, while the fault actor stays plain text.
        if (export && f.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, f, uNamespaces);
        }
        Element e = doc.createElement(ELEMENT_FAULT_SERIALIZATION);
        if (!f.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, f.getName().getLocalPart());
        }
        if (f.getSerializerClass() != null) {
            e.setAttribute(ATTR_SERIALIZATION_CLASS, f.getSerializerClass());
        }
        if (f.getDeserializerClass() != null) {
            e.setAttribute(ATTR_DESERIALIZATION_CLASS, f.getDeserializerClass());
        }
        if (f.getSerializedExceptionClass() != null) {
            e.setAttribute(ATTR_SERIALIZED_EXCEPTION_CLASS,
                    f.getSerializedExceptionClass());
        }
        // The prefix comes from findNamespaceAlias, which also records the URI so that the root
        // declares it at the end.
        if (f.getFaultCode() != null) {
            String ns = uNamespaces.findNamespaceAlias(f.getFaultCode().getNamespaceURI(), dd);
            e.setAttribute(ATTR_FAULT_CODE,
                    ns + ":" + f.getFaultCode().getLocalPart());
        }
        if (f.getFaultActor() != null) {
            e.setAttribute(ATTR_FAULT_ACTOR, f.getFaultActor());
        }
        if (f.getFaultDetail() != null) {
            String ns = uNamespaces.findNamespaceAlias(f.getFaultDetail().getNamespaceURI(), dd);
            e.setAttribute(ATTR_FAULT_DETAIL,
                    ns + ":" + f.getFaultDetail().getLocalPart());
        }
        unparseNamespaces(e, (DeploymentPartImpl) f);
        unparseDocumentationToDOM(doc, e, f);
        unparseExtensionToDOM(doc, e, f, dd, uNamespaces);
        unparseConfigurationToDOM(doc, e, f, dd);
        unparsePartsToDOM(e, f, uNamespaces);

        return e;
    }

    public static Element unparseDependencyToDOM(Document doc, Dependency de,
            UnparsingNamespaces uNamespaces) {
        // Dependencies are never written as references. Every field present is written as an
        // attribute, and absent fields are left out.
        Element e = doc.createElement(ELEMENT_DEPENDENCY);
        // The prefix is looked up for the dependency's own descriptor.
        if (de.getReferredName() != null) {
            String ns = uNamespaces.findNamespaceAlias(de.getReferredName().getNamespaceURI(),
                    de.getDeploymentDescriptor());
            e.setAttribute(ATTR_REF, ns + ":" + de.getReferredName().getLocalPart());
        }
        if (de.getLocation() != null) {
            e.setAttribute(ATTR_LOCATION, de.getLocation().toExternalForm());
        }
        if (de.getRequiredVersion() != null) {
            // The version is written through getVersionString, the same form used for the root's
            // version attribute.
            e.setAttribute(ATTR_VERSION, de.getRequiredVersion().getVersionString());
        }
        unparseDocumentationToDOM(doc, e, de);

        return e;
    }

    public static Element unparseExportToDOM(Document doc, DeploymentDescriptor dd, Export exp,
            UnparsingNamespaces uNamespaces) {

        // An export writes its list in order. Named parts become use references because export is
        // passed as true, unnamed parts are written inline, and QNames left by finalizeDescriptor
        // become references directly.
        Element r = doc.createElement(ELEMENT_EXPORT);
        // push is always written, as true or false.
        r.setAttribute(ATTR_PUSH, (exp.isPush() ? "true" : "false"));
        Iterator it = ((ExportImpl) exp).getWholeMess().iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof Interceptor) {
                appendChild(r, unparseInterceptorToDOM(doc, dd,
                        (Interceptor) o, true, uNamespaces));
            } else if (o instanceof Serialization) {
                appendChild(r, unparseSerializationToDOM(doc, dd,
                        (Serialization) o, true, uNamespaces));
            } else if (o instanceof FaultSerialization) {
                appendChild(r, unparseFaultSerializationToDOM(doc, dd,
                        (FaultSerialization) o, true, uNamespaces));
            } else if (o instanceof HeaderProcessor) {
                appendChild(r, unparseHeaderProcessorToDOM(doc, dd,
                        (HeaderProcessor) o, true, uNamespaces));
            } else if (o instanceof Handler) {
                appendChild(r, unparseHandlerToDOM(doc, dd,
                        (Handler) o, true, uNamespaces));
            } else if (o instanceof ServiceInstance) {
                appendChild(r, unparseServiceInstanceToDOM(doc, dd,
                        (ServiceInstance) o, true, uNamespaces));
            } else if (o instanceof Processing) {
                appendChild(r, unparseProcessingToDOM(doc, dd,
                        (Processing) o, true, uNamespaces));
            } else if (o instanceof TypeMapping) {
                appendChild(r, unparseTypeMappingToDOM(doc, dd,
                        (TypeMapping) o, true, uNamespaces));
            } else if (o instanceof QName) {
                // An unresolved entry is still written, so the reference survives a round trip
                // through XML.
                appendChild(r, unparseNamedPart(doc, dd, (QName) o, uNamespaces));
            }
        }
        // Documentation is appended after the list entries, so it comes last inside the export
        // element.
        unparseDocumentationToDOM(doc, r, exp);

        return r;
    }

    public static Element unparseHeaderProcessorToDOM(Document doc, DeploymentDescriptor dd,
            HeaderProcessor he, boolean export,
            UnparsingNamespaces uNamespaces) {
        // A named header processor inside an export or processing becomes a use reference.
        if (export && he.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, he, uNamespaces);
        }

        Element e = doc.createElement(ELEMENT_HEADER_PROCESSOR);
        if (!he.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, he.getName().getLocalPart());
        }
        if (he.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, he.getImplementationClass());
        }
        // Tokens are written in fixed order: in, out, in-fault, out-fault. All four flags give "in
        // out in-fault out-fault".
        String proc = "";
        if (he.isProcessingInMessages()) {
            proc += VALUE_IN;
        }
        if (he.isProcessingOutMessages()) {
            proc += (proc.length() == 0) ? VALUE_OUT : " " + VALUE_OUT;
        }
        if (he.isProcessingInFaultMessages()) {
            proc += (proc.length() == 0) ? VALUE_IN_FAULT : " " + VALUE_IN_FAULT;
        }
        if (he.isProcessingOutFaultMessages()) {
            proc += (proc.length() == 0) ? VALUE_OUT_FAULT : " " + VALUE_OUT_FAULT;
        }
        e.setAttribute(ATTR_DIRECTION, proc);
        // needs-body is always written, as true or false.
        e.setAttribute(ATTR_NEEDS_BODY, (he.isNeedsBody() ? "true" : "false"));
        // Understood headers are joined as prefix:local pairs separated by spaces, the form that
        // convertIntoArray reads back.
        if (he.getUnderstoodHeaders() != null && he.getUnderstoodHeaders().size() != 0) {
            String result = "";
            boolean first = true;
            QName qName;
            Iterator it = he.getUnderstoodHeaders().iterator();
            while (it.hasNext()) {
                qName = (QName) it.next();
                String ns = uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd);
                if (first) {
                    result = result + ns + ":" + qName.getLocalPart();
                    first = false;
                } else {
                    result = result + " " + ns + ":" + qName.getLocalPart();
                }
            }
            if (result.length() != 0) {
                e.setAttribute(ATTR_UNDERSTANDS, result);
            }
        }
        // headers
        Iterator i = he.getHeaders().iterator();
        // Header and schema children are written before the shared tail, so they come before
        // documentation and extensions in the output.
        while (i.hasNext()) {
            e.appendChild(unparseHeaderToDOM(doc, dd, (Header) i.next(), uNamespaces));
        }
        // schemas
        i = he.getSchemas().iterator();
        while (i.hasNext()) {
            e.appendChild(unparseSchemaToDOM(doc, (Schema) i.next()));
        }
        // The part's own xmlns declarations are copied onto its element, so prefixes used in its
        // extension content stay declared.
        unparseNamespaces(e, (DeploymentPartImpl) he);
        unparseDocumentationToDOM(doc, e, he);
        unparseExtensionToDOM(doc, e, he, dd, uNamespaces);
        unparseConfigurationToDOM(doc, e, he, dd);
        unparsePartsToDOM(e, he, uNamespaces);

        return e;
    }

    private static Element unparseHandlerToDOM(Document doc, DeploymentDescriptor dd,
            Handler handler, boolean export,
            UnparsingNamespaces uNamespaces) {
        // Handlers are written only for required versions 1.2 and later. For older versions the
        // method returns null, and appendChild drops it.
        if (requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2")) {
            // A named handler inside an export or processing becomes a use reference.
            if (export && handler.getName().getLocalPart().length() > 0) {
                return unparseNamedPart(doc, dd, handler, uNamespaces);
            }

            Element e = doc.createElement(ELEMENT_HANDLER);
            if (!handler.getName().getLocalPart().equals("")) {
                e.setAttribute(ATTR_NAME, handler.getName().getLocalPart());
            }
            if (handler.getImplementationClass() != null) {
                e.setAttribute(ATTR_IMPLEMENTATION_CLASS, handler.getImplementationClass());
            }
            // Direction tokens for handlers are in, out and fault, in that order. For example, in
            // plus fault gives "in fault".
            String proc = "";
            if (handler.isProcessingInMessages()) {
                proc += VALUE_IN;
            }
            if (handler.isProcessingOutMessages()) {
                proc += (proc.length() == 0) ? VALUE_OUT : " " + VALUE_OUT;
            }
            if (handler.isProcessingFaultMessages()) {
                proc += (proc.length() == 0) ? VALUE_FAULT : " " + VALUE_FAULT;
            }
            e.setAttribute(ATTR_DIRECTION, proc);

            // headers
            Iterator i = handler.getHeaders().iterator();
            while (i.hasNext()) {
                e.appendChild(unparseHeaderToDOM(doc, dd, (Header) i.next(), uNamespaces));
            }
            // schemas
            i = handler.getSchemas().iterator();
            while (i.hasNext()) {
                e.appendChild(unparseSchemaToDOM(doc, (Schema) i.next()));
            }

            // The handler tail writes namespaces, documentation, extensions and ordering
            // attributes, but no configuration block.
            unparseNamespaces(e, (DeploymentPartImpl) handler);
            unparseDocumentationToDOM(doc, e, handler);
            unparseExtensionToDOM(doc, e, handler, dd, uNamespaces);
            unparsePartsToDOM(e, handler, uNamespaces);

            return e;
        }
        // Reached only below version 1.2, so handlers are left out of older descriptors.
        return null;

    }

    private static Element unparseHeaderToDOM(Document doc, DeploymentDescriptor dd,
            Header header, UnparsingNamespaces uNamespaces) {
        // Header name and type are written as prefix:local. The prefix comes from
        // findNamespaceAlias, which records the URI for the root.
        Element elHeader = doc.createElement(ELEMENT_HEADER);
        if (header.getName() != null) {
            String namespace = header.getName().getNamespaceURI();
            String ns = uNamespaces.findNamespaceAlias(namespace, dd);
            elHeader.setAttribute(ATTR_NAME,
                    ns + ":" + header.getName().getLocalPart());
        }

        if (header.getClazz() != null) {
            elHeader.setAttribute(ATTR_CLASS, header.getClazz());
        }

        if (header.getType() != null) {
            String namespace = header.getType().getNamespaceURI();
            String ns = uNamespaces.findNamespaceAlias(namespace, dd);
            elHeader.setAttribute(ATTR_TYPE,
                    ns + ":" + header.getType().getLocalPart());
        }

        // The direction is built like the interceptor direction: "in out", "in", "out", or an
        // empty string.
        String dir = "";
        if (header.isIn()) {
            dir += VALUE_IN;
        }
        if (header.isOut()) {
            dir += (dir.length() == 0) ? VALUE_OUT : " " + VALUE_OUT;
        }
        elHeader.setAttribute(ATTR_DIRECTION, dir);

        return elHeader;
    }

    public static Element unparseModuleToDOM(Document doc, Module mo,
            UnparsingNamespaces uNamespaces) {
        // Modules are never written as references. Their extensions and configuration use the
        // module's own descriptor.
        Element e = doc.createElement(ELEMENT_MODULE);
        if (!mo.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, mo.getName().getLocalPart());
        }
        if (mo.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, mo.getImplementationClass());
        }
        unparseNamespaces(e, (DeploymentPartImpl) mo);
        unparseExtensionToDOM(doc, e, mo, mo.getDeploymentDescriptor(), uNamespaces);
        unparseConfigurationToDOM(doc, e, mo, mo.getDeploymentDescriptor());

        return e;
    }

    public static Element unparseServiceEndpointToDOM(Document doc, DeploymentDescriptor dd,
            ServiceEndpoint se, UnparsingNamespaces uNamespaces) {
        // Endpoints are always written in full. References to their instance and processing are
        // written as prefixed names.
        Element elService = doc.createElement(ELEMENT_SERVICE_ENDPOINT);
        if (!se.getName().getLocalPart().equals("")) {
            elService.setAttribute(ATTR_NAME, se.getName().getLocalPart());
        }
        // The path is written whatever its value. Parsing requires it through checkRequiredParams.
        elService.setAttribute(ATTR_PATH, se.getPath());
        String type = null;
        // Codes 0, 1 and 2 map back to java, xml and raw, the inverse of the parse mapping. Any
        // other code writes no type attribute.
        switch (se.getServiceType()) {
            case 0:
                type = VALUE_JAVA;
                break;
            case 1:
                type = VALUE_XML;
                break;
            case 2:
                type = VALUE_RAW;
                break;
        }
        if (type != null) {
            // Version 1.0 uses the attribute name type. Later versions use service-type.
            if (requiredNamespaceEquals(dd, "http://ixretia.com/wasp/package/1.0")) {
                elService.setAttribute(ATTR_TYPE, type);
            } else {
                elService.setAttribute(ATTR_SERVICE_TYPE, type);
            }
        }
        // Bit 1 is tested, matching the code 1 that parsing stores for get. The attribute is
        // written only for required versions below 1.2.
        if ((se.getOtherMethods() & 1) != 0) {
            if (!requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2")) {
                elService.setAttribute(ATTR_OTHER_METHODS, VALUE_GET);
            }
        }
        // The protocol attribute is named protocol for 1.0 and xml-protocol for 1.1. For 1.2 or
        // later it is not written.
        if (se.getXMLProtocol() != null) {
            if (requiredNamespaceEquals(dd, "http://ixretia.com/wasp/package/1.0")) {
                elService.setAttribute(ATTR_PROTOCOL, se.getXMLProtocol());
            } else if (requiredNamespaceEquals(dd, "http://ixretia.com/wasp/package/1.1")) {
                elService.setAttribute(ATTR_XML_PROTOCOL, se.getXMLProtocol());
            }
        }
        // A resolved instance supplies its name. Otherwise the pending QName is written, so
        // unresolved references are kept on output.
        QName qName = (se.getServiceInstance() != null)
                ? se.getServiceInstance().getName()
                : ((ServiceEndpointImpl) se).getUnresolvedInstanceQName();
        if (qName != null) {
            elService.setAttribute(ATTR_SERVICE_INSTANCE,
                    uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd)
                    + ":" + qName.getLocalPart());
        }
        // Processing follows the same rule: the resolved name first, then the pending QName.
        qName = (se.getProcessing() != null)
                ? se.getProcessing().getName()
                : ((ServiceEndpointImpl) se).getUnresolvedProcessingQName();
        if (qName != null) {
            elService.setAttribute(ATTR_PROCESSING,
                    uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd)
                    + ":" + qName.getLocalPart());
        }
        // A wsdl child is written only when a URI is set. The service QName is added to it only
        // when present.
        if (se.getWsdlURI() != null) {
            Element elWsdl = doc.createElement(ELEMENT_WSDL);
            elWsdl.setAttribute(ATTR_URI, se.getWsdlURI());
            if (se.getWsdlServiceQName() != null) {
                String namespace = se.getWsdlServiceQName().getNamespaceURI();
                String ns = uNamespaces.findNamespaceAlias(namespace, dd);
                elWsdl.setAttribute(ATTR_SERVICE,
                        ns + ":" + se.getWsdlServiceQName().getLocalPart());
            }
            elService.appendChild(elWsdl);
        }
        if (se.getInitiatingSecurityProvider() != null) {
            elService.setAttribute(ATTR_INITIATING_SECURITY_PROVIDER, se.getInitiatingSecurityProvider());
        }
        // Accepting providers are joined with single spaces, the form parsing splits back on
        // whitespace.
        List acceptProviders = se.getAcceptingSecurityProviders();
        if (acceptProviders != null && acceptProviders.size() != 0) {
            boolean first = true;
            String result = "";
            Iterator iterator = acceptProviders.iterator();
            while (iterator.hasNext()) {
                String acceptProvider = (String) iterator.next();
                if (first) {
                    result = result + acceptProvider;
                    first = false;
                } else {
                    result = result + " " + acceptProvider;
                }
            }
            if (result.length() != 0) {
                elService.setAttribute(ATTR_ACCEPTING_SECURITY_PROVIDERS, result);
            }
        }
        if (se.getInterface() != null) {
            elService.setAttribute(ATTR_INTERFACE, se.getInterface());
        }
        if (se.getURL() != null) {
            elService.setAttribute(ATTR_URL, se.getURL());
        }
        List listeners = se.getListeners();
        // Listeners are written only for required versions 1.2 and later, as space-separated
        // prefix:local names.
        if (listeners != null && listeners.size() !=0 && requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2")) {
            boolean first = true;
            String result = "";
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                QName listener = (QName) iterator.next();
                if (first) {
                    result = result + uNamespaces.findNamespaceAlias(listener.getNamespaceURI(), dd) +
                            ":" + listener.getLocalPart();
                    first = false;
                } else {
                    result = result + " " + uNamespaces.findNamespaceAlias(listener.getNamespaceURI(), dd)
                            + ":" + listener.getLocalPart();
                }
            }
            if (result.length() != 0) {
                elService.setAttribute(ATTR_LISTENERS, result);
            }
        }
        // The version is written only when set.
        String version = ((ServiceEndpointImpl)se).getVersion();
        if (version != null) {
            elService.setAttribute(ATTR_VERSION, version);
        }
        // Unlike most parts, endpoints also write an attributes block, after configuration.
        unparseNamespaces(elService, (DeploymentPartImpl) se);
        unparseDocumentationToDOM(doc, elService, se);
        unparseExtensionToDOM(doc, elService, se, dd, uNamespaces);
        unparseConfigurationToDOM(doc, elService, se, dd);
        unparseAttributesToDOM(doc, elService, se, dd);
        return elService;
    }

    /**
     * Writes the attributes block that was kept as a raw element during parsing, for required
     * versions 1.2 and later. Older versions leave it out.
     */
    private static void unparseAttributesToDOM(Document doc, Element el, AttributablePart part, DeploymentDescriptor dd) {
        Attributes attributes = part.getAttributes();
        if (attributes != null && requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2")) {
            Element e = ((AttributesImpl)attributes).getElement();
            // cloneElement rebuilds the element in the target document using local names, and
            // leaves out the xmlns attributes.
            el.appendChild(cloneElement(e, doc));
        }
    }

    public static Element unparseServiceClientToDOM(Document doc, DeploymentDescriptor dd,
            ServiceClient sc,
            UnparsingNamespaces uNamespaces, Element root) {

        // Clients are always written in full. For version 1.0 this writer can also add a separate
        // client-processing element to the root.
        Element elServiceClient = doc.createElement(ELEMENT_SERVICE_CLIENT);
        // Version 1.2 and later use url for the address; earlier versions use uri.
        if (sc.getServiceURL() != null) {
            elServiceClient.setAttribute(
                    requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2") ? ATTR_URL : ATTR_URI,
                    sc.getServiceURL().toExternalForm());
        }
        // The port attribute is named port-name for 1.2 and later, and port-type before that.
        if (sc.getServicePortType() != null) {
            String namespace = sc.getServicePortName().getNamespaceURI();
            String ns = uNamespaces.findNamespaceAlias(namespace, dd);
            String attrName = requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2") ? ATTR_PORT_NAME : ATTR_PORT_TYPE;
            elServiceClient.setAttribute(attrName,
                    ns + ":" + sc.getServicePortName().getLocalPart());
        }
        // The protocol naming matches the endpoint writer: protocol for 1.0, xml-protocol for 1.1,
        // nothing for 1.2 or later.
        if (sc.getXMLProtocol() != null) {
            if (requiredNamespaceEquals(dd, "http://ixretia.com/wasp/package/1.0")) {
                elServiceClient.setAttribute(ATTR_PROTOCOL, sc.getXMLProtocol());
            } else if (requiredNamespaceEquals(dd, "http://ixretia.com/wasp/package/1.1")) {
                elServiceClient.setAttribute(ATTR_XML_PROTOCOL, sc.getXMLProtocol());
            }
        }
        // The resolved processing name is used first, then the pending QName.
        QName qName = (sc.getProcessing() != null)
                ? sc.getProcessing().getName()
                : ((ServiceClientImpl) sc).getUnresolvedProcessingQName();
        if (qName != null) {
            elServiceClient.setAttribute(ATTR_PROCESSING,
                    uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd)
                    + ":" + qName.getLocalPart());
        }
        if (sc.getInitiatingSecurityProvider() != null) {
            elServiceClient.setAttribute(ATTR_INITIATING_SECURITY_PROVIDER, sc.getInitiatingSecurityProvider());
        }

        // In 1.0, async settings cannot sit on the client. They go into a separate
        // client-processing element, and the client points to it by name.
        if (requiredNamespaceEquals(dd, "http://ixretia.com/wasp/package/1.0")) {
            if (sc.getAsyncTransport() != null || sc.getAsyncTimeout() != null) {
                // The name is made unique per client element from its hash code. For hash 12345
                // the name is bc_client_processing_12345.
                String processingName = "bc_client_processing_" + elServiceClient.hashCode();
                Element elClientProcessing = doc.createElement(ELEMENT_CLIENT_PROCESSING);
                elClientProcessing.setAttribute(ATTR_NAME, processingName);
                if (sc.getAsyncTransport() != null) {
                    elClientProcessing.setAttribute(ATTR_ASYNC_PROTOCOL, sc.getAsyncTransport());
                }
                if (sc.getAsyncTimeout() != null) {
                    elClientProcessing.setAttribute(ATTR_ASYNC_TIMEOUT, sc.getAsyncTimeout().toString());
                }
                // The client-processing element is appended to the root directly. It therefore
                // precedes the client in the output, which is the order createObject expects when
                // it copies async data to existing clients.
                root.appendChild(elClientProcessing);
                // The reference uses the tns prefix, which unparseToDOM binds to the target
                // namespace. It matches the target-namespace QName that createObject builds from
                // the processing name.
                elServiceClient.setAttribute(ATTR_CLIENT_PROCESSING, "tns:" + processingName);
            }
        } else {
            // From 1.1 on, async transport and timeout are written as client attributes directly.
            if (sc.getAsyncTransport() != null) {
                elServiceClient.setAttribute(ATTR_ASYNC_TRANSPORT, sc.getAsyncTransport());
            }
            if (sc.getAsyncTimeout() != null) {
                elServiceClient.setAttribute(ATTR_ASYNC_TIMEOUT, sc.getAsyncTimeout().toString());
            }
        }

        List listeners = sc.getListeners();
        // Listeners follow the endpoint rule: only for 1.2 and later, as space-separated prefixed
        // names.
        if (listeners != null && listeners.size() != 0 && requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2")) {
            boolean first = true;
            String result = "";
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                QName listener = (QName) iterator.next();
                if (first) {
                    result = result + uNamespaces.findNamespaceAlias(listener.getNamespaceURI(), dd)
                            + ":" + listener.getLocalPart();
                    first = false;
                } else {
                    result = result + " " + uNamespaces.findNamespaceAlias(listener.getNamespaceURI(), dd)
                            + ":" + listener.getLocalPart();
                }
            }
            if (result.length() != 0) {
                elServiceClient.setAttribute(ATTR_LISTENERS, result);
            }
        }

        // The client tail matches the endpoint tail, including the attributes block.
        unparseNamespaces(elServiceClient, (DeploymentPartImpl) sc);
        unparseDocumentationToDOM(doc, elServiceClient, sc);
        unparseExtensionToDOM(doc, elServiceClient, sc, dd, uNamespaces);
        unparseConfigurationToDOM(doc, elServiceClient, sc, dd);
        unparseAttributesToDOM(doc, elServiceClient, sc, dd);
        return elServiceClient;
    }

    public static Element unparseTransportToDOM(Document doc, Transport tr,
            UnparsingNamespaces uNamespaces) {
        // Transports are never written as references. Preload and default-server are always
        // written, even when false.
        Element e = doc.createElement(ELEMENT_TRANSPORT);
        if (!tr.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, tr.getName().getLocalPart());
        }
        if (tr.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, tr.getImplementationClass());
        }
        // Both flags are written as the literal true or false, which parsing reads back exactly.
        e.setAttribute(ATTR_PRELOAD, (tr.isPreload() ? "true" : "false"));
        e.setAttribute(ATTR_DEFAULT_SERVER, (tr.isDefaultServer() ? "true" : "false"));
        if (tr.getScheme() != null) {
            e.setAttribute(ATTR_SCHEME, tr.getScheme());
        }
        // Extensions and configuration use the transport's own descriptor.
        unparseNamespaces(e, (DeploymentPartImpl) tr);
        unparseExtensionToDOM(doc, e, tr, tr.getDeploymentDescriptor(), uNamespaces);
        unparseConfigurationToDOM(doc, e, tr, tr.getDeploymentDescriptor());

        return e;
    }

    public static Element unparseTypeMappingToDOM(Document doc, DeploymentDescriptor dd,
            TypeMapping tm, boolean export,
            UnparsingNamespaces uNamespaces) {
        // A named type mapping inside an export or processing becomes a use reference.
        if (export && tm.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, tm, uNamespaces);
        }
        // Language and name are set without null checks, so both are expected to be set on a type
        // mapping being written.
        Element e = doc.createElement(ELEMENT_TYPE_MAPPING);
        e.setAttribute(ATTR_LANGUAGE, tm.getLanguage());
        e.setAttribute(ATTR_NAME, tm.getName().getLocalPart());
        // Each map entry becomes one type child, holding maps-to and, when present, the schema
        // type as prefix:local.
        Iterator it = tm.getMaps().iterator();
        while (it.hasNext()) {
            TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap) it.next();
            Element ee = doc.createElement(ELEMENT_TYPE);
            // maps-to is written before the name, but attribute order is not significant in XML.
            ee.setAttribute(ATTR_MAPS_TO, typeMap.getMapsTo());
            if (typeMap.getSchemaType() != null) {
                String namespace = typeMap.getSchemaType().getNamespaceURI();
                String ns = uNamespaces.findNamespaceAlias(namespace, dd);
                ee.setAttribute(ATTR_NAME,
                        ns + ":" + typeMap.getSchemaType().getLocalPart());
            }
            e.appendChild(ee);
        }
        // Type mappings write only ordering attributes after their maps. No documentation,
        // extensions or configuration are written for them.
        unparsePartsToDOM(e, tm, uNamespaces);

        return e;
    }

    public static Element unparseServiceInstanceToDOM(Document doc, DeploymentDescriptor dd,
            ServiceInstance si, boolean export,
            UnparsingNamespaces uNamespaces) {
        // A named instance inside an export or processing becomes a use reference.
        if (export && si.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, si, uNamespaces);
        }
        Element e = doc.createElement(ELEMENT_SERVICE_INSTANCE);
        if (!si.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, si.getName().getLocalPart());
        }
        if (si.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, si.getImplementationClass());
        }
        if (si.getMaxInstances() != null) {
            e.setAttribute(ATTR_MAX_INSTANCES, si.getMaxInstances().toString());
        }
        // Preload is always written, as true or false.
        if (si.isPreload()) {
            e.setAttribute(ATTR_PRELOAD, "true");
        } else {
            e.setAttribute(ATTR_PRELOAD, "false");
        }
        // TTL is written as default-ttl for 1.0 and as ttl for later versions. Parsing accepts
        // both.
        if (si.getTTL() != null) {
            if (requiredNamespaceEquals(dd, "http://ixretia.com/wasp/package/1.0")) {
                e.setAttribute(ATTR_DEFAULT_TTL, si.getTTL().toString());
            } else {
                e.setAttribute(ATTR_TTL, si.getTTL().toString());
            }
        }
        // Only the two known instantiation codes are written. Any other value leaves the attribute
        // out.
        if (si.getInstantiationMethod() == ServiceInstance.INSTANTIATION_SHARED) {
            e.setAttribute(ATTR_INSTANTIATION_METHOD, VALUE_INSTANTIATION_SHARED);
        } else if (si.getInstantiationMethod() == ServiceInstance.INSTANTIATION_PER_CLIENT) {
            e.setAttribute(ATTR_INSTANTIATION_METHOD, VALUE_INSTANTIATION_PER_CLIENT);
        }
        unparseNamespaces(e, (DeploymentPartImpl) si);
        unparseDocumentationToDOM(doc, e, si);
        unparseExtensionToDOM(doc, e, si, dd, uNamespaces);
        unparseConfigurationToDOM(doc, e, si, dd);
        unparseAttributesToDOM(doc, e, si, dd);

        return e;
    }

    /**
     * Decides whether a part inside a processing is written as a use reference (true) or inline
     * (false). It is false only for a part of dd that is missing from dd's top-level map of its
     * kind, that is, one defined inside the processing.
     */
    private static boolean refOnly(NamedPart part, DeploymentDescriptor dd) {
        QName qName = part.getName();
        // A part belonging to another descriptor is always referenced, because its definition is
        // not written in this document.
        if (dd == part.getDeploymentDescriptor()) {
            if (part instanceof Interceptor) {
                // Top-level parts are already written under the root, so inside a processing they
                // are only referenced. For example, an interceptor named auth that is in
                // getInterceptors returns true.
                return dd.getInterceptors().containsKey(qName.getLocalPart());
            } else if (part instanceof Serialization) {
                return dd.getSerializations().containsKey(qName.getLocalPart());
            } else if (part instanceof FaultSerialization) {
                return dd.getFaultSerializations().containsKey(qName.getLocalPart());
            } else if (part instanceof HeaderProcessor) {
                return dd.getHeaderProcessors().containsKey(qName.getLocalPart());
            } else if (part instanceof Handler) {
                return dd.getHandlers().containsKey(qName.getLocalPart());
            } else if (part instanceof Processing) {
                return dd.getProcessings().containsKey(qName.getLocalPart());
            } else if (part instanceof TypeMapping) {
                return dd.getTypeMappings().containsKey(qName.getLocalPart());
            }
        }
        // Kinds not listed, and parts from other descriptors, default to a reference.
        return true;
    }

    public static Element unparseProcessingToDOM(Document doc, DeploymentDescriptor dd,
            Processing p, boolean export,
            UnparsingNamespaces uNamespaces) {
        // A named processing inside an export, or a processing that refOnly marks for reference,
        // becomes a use reference.
        if (export && p.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, p, uNamespaces);
        }
        Element elProcessing = doc.createElement(ELEMENT_PROCESSING);
        if (!p.getName().getLocalPart().equals("")) {
            elProcessing.setAttribute(ATTR_NAME, p.getName().getLocalPart());
        }
        // ignore-pushed is always written, as true or false.
        elProcessing.setAttribute(ATTR_IGNORE_PUSHED,
                (p.isIgnorePushed() ? "true" : "false"));

        /* order list messages of the part*/
        Iterator it = ((ProcessingImpl) p).getWholeMess().iterator();
        // List order is kept, so the output reproduces the chain order that finalizeDescriptor
        // numbers.
        while (it.hasNext()) {
            Object o = it.next();
            // refOnly decides, entry by entry, whether to reference the part or write it inline,
            // so inline definitions are written inline again.
            if (o instanceof Interceptor) {
                appendChild(elProcessing, unparseInterceptorToDOM(doc, dd,
                        (Interceptor) o, refOnly((Interceptor) o, dd), uNamespaces));
            } else if (o instanceof Serialization) {
                appendChild(elProcessing, unparseSerializationToDOM(doc, dd,
                        (Serialization) o, refOnly((Serialization) o, dd), uNamespaces));
            } else if (o instanceof FaultSerialization) {
                appendChild(elProcessing, unparseFaultSerializationToDOM(doc, dd,
                        (FaultSerialization) o, refOnly((FaultSerialization) o, dd), uNamespaces));
            } else if (o instanceof HeaderProcessor) {
                appendChild(elProcessing, unparseHeaderProcessorToDOM(doc, dd,
                        (HeaderProcessor) o, refOnly((HeaderProcessor) o, dd), uNamespaces));
            } else if (o instanceof Handler) {
                appendChild(elProcessing, unparseHandlerToDOM(doc, dd,
                        (Handler) o, refOnly((Handler) o, dd), uNamespaces));
            } else if (o instanceof Processing) {
                appendChild(elProcessing, unparseProcessingToDOM(doc, dd,
                        (Processing) o, refOnly((Processing) o, dd), uNamespaces));
            } else if (o instanceof TypeMapping) {
                appendChild(elProcessing, unparseTypeMappingToDOM(doc, dd,
                        (TypeMapping) o, refOnly((TypeMapping) o, dd), uNamespaces));
            } else if (o instanceof Schema) {
                // Schemas are always written inline.
                appendChild(elProcessing, unparseSchemaToDOM(doc, (Schema) o));
            } else if (o instanceof QName) {
                // A QName still pending after finalizeDescriptor is written as a use reference.
                appendChild(elProcessing, unparseNamedPart(doc, dd, (QName) o, uNamespaces));
            }
        }
        // Documentation and ordering attributes come after the chain entries.
        unparseDocumentationToDOM(doc, elProcessing, p);
        unparsePartsToDOM(elProcessing, p, uNamespaces);
        return elProcessing;
    }

    /**
     * Returns null when there is no packager, and unparseToDOM then adds nothing.
     */
    public static Element unparsePackagerToDOM(Document doc, Packager pa) {
        Element e = null;
        Element ee;

        if (pa != null) {
            e = doc.createElement(ELEMENT_PACKAGER);
            ee = doc.createElement(ELEMENT_NAME);
            // The name child is always written, while email, company and url appear only when set.
            ee.appendChild(doc.createTextNode(pa.getName()));
            e.appendChild(ee);
            if (pa.getEmail() != null) {
                ee = doc.createElement(ELEMENT_EMAIL);
                ee.appendChild(doc.createTextNode(pa.getEmail()));
                e.appendChild(ee);
            }
            if (pa.getCompany() != null) {
                ee = doc.createElement(ELEMENT_COMPANY);
                ee.appendChild(doc.createTextNode(pa.getCompany()));
                e.appendChild(ee);
            }
            if (pa.getUrl() != null) {
                ee = doc.createElement(ELEMENT_URL);
                ee.appendChild(doc.createTextNode(pa.getUrl().toExternalForm()));
                e.appendChild(ee);
            }
        }

        return e;
    }

    /**
     * Writes location and namespaceURI, the same attribute names parseAttributes reads for a
     * schema.
     */
    public static Element unparseSchemaToDOM(Document doc, Schema schema) {
        Element e = doc.createElement(ELEMENT_SCHEMA);
        e.setAttribute(ATTR_LOCATION, schema.getSchemaLocation());
        e.setAttribute(ATTR_NAMESPACE_URI, schema.getNamespaceURI());

        return e;
    }

    /**
     * Nothing is written when the part has no documentation.
     */
    public static void unparseDocumentationToDOM(Document doc, Element r, DocumentablePart dp) {
        Documentation docu = dp.getDocumentation();
        if (docu != null) {
            Element e = doc.createElement(ELEMENT_DOCUMENTATION);
            // The element is attached to r before it is filled, so it is placed after any children
            // r already has.
            r.appendChild(e);
            if (docu.getURL() != null) {
                e.setAttribute(ATTR_URL, docu.getURL().toExternalForm());
            }
            // Children are written in the order description, display-name, small-icon, large-icon.
            // Each is written only when set.
            if (docu.getDescription() != null) {
                Element ee = doc.createElement(ELEMENT_DESCRIPTION);
                ee.appendChild(doc.createTextNode(docu.getDescription()));
                e.appendChild(ee);
            }
            if (docu.getDisplayName() != null) {
                Element ee = doc.createElement(ELEMENT_DISPLAY_NAME);
                ee.appendChild(doc.createTextNode(docu.getDisplayName()));
                e.appendChild(ee);
            }
            if (docu.getSmallIcon() != null) {
                Element ee = doc.createElement(ELEMENT_SMALL_ICON);
                ee.appendChild(doc.createTextNode(docu.getSmallIcon()));
                e.appendChild(ee);
            }
            if (docu.getLargeIcon() != null) {
                Element ee = doc.createElement(ELEMENT_LARGE_ICON);
                ee.appendChild(doc.createTextNode(docu.getLargeIcon()));
                e.appendChild(ee);
            }
        }
    }

    /**
     * Writes following-parts and preceding-parts as space-separated prefix:local lists. Each
     * attribute is left out when its result is empty.
     */
    public static void unparsePartsToDOM(Element e, OrderedPart o, UnparsingNamespaces uNamespaces) {
        int i;
        String result = "";
        // The prefixes are looked up for the part's own descriptor, and that descriptor's required
        // namespace decides whether "*" may be written.
        DeploymentDescriptor dd = ((DeploymentPart) o).getDeploymentDescriptor();
        if (o.getFollowingParts() != null) {
            // The comparison is by identity with the shared ALL_PARTS array, the same object
            // convertIntoArray returns for "*".
            if (o.getFollowingParts() == OrderedPart.ALL_PARTS) {
                // "*" is written only for 1.1 or later. For 1.0 the all-parts setting writes no
                // attribute.
                if (requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.1")) {
                    result = "*";
                }
            } else {
                // Explicit lists are joined like other QName lists. Names {urn:x}a and {urn:x}b
                // with alias x give "x:a x:b".
                if (o.getFollowingParts().length > 0) {
                    for (i = 0; i < o.getFollowingParts().length; i++) {
                        QName qName = o.getFollowingParts()[i];
                        String ns = uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd);
                        if (i == 0) {
                            result = result + ns + ":" + qName.getLocalPart();
                        } else {
                            result = result + " " + ns + ":" + qName.getLocalPart();
                        }
                    }
                }
            }
        }
        if (result.length() != 0) {
            e.setAttribute(ATTR_FOLLOWING_PARTS, result);
        }

        // The result is reset, so the preceding list is built independently of the following list.
        result = "";
        if (o.getPrecedingParts() != null) {
            if (o.getPrecedingParts() == OrderedPart.ALL_PARTS) {
                if (requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.1")) {
                    result = "*";
                }
            } else {
                if (o.getPrecedingParts().length > 0) {
                    for (i = 0; i < o.getPrecedingParts().length; i++) {
                        QName qName = o.getPrecedingParts()[i];
                        String ns = uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd);
                        if (i == 0) {
                            result = result + ns + ":" + qName.getLocalPart();
                        } else {
                            result = result + " " + ns + ":" + qName.getLocalPart();
                        }
                    }
                }
            }
        }
        if (result.length() != 0) {
            e.setAttribute(ATTR_PRECEDING_PARTS, result);
        }
    }

    /**
     * Below 1.2, a configuration element wraps one config element per entry, with copies of the
     * stored elements. From 1.2 on, the stored elements are written straight into r, without a
     * wrapper.
     */
    public static void unparseConfigurationToDOM(Document doc, Element r, ConfigurablePart c, DeploymentDescriptor dd) {
        if (!requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2")) {
            Configuration configuration = c.getConfiguration();
            if (configuration != null) {
                Documentation documentation = configuration.getDocumentation();
                Configuration.Config config;
                Iterator it = configuration.getConfigs().iterator();
                // The configuration element is written only when there are configs or
                // documentation, so an empty configuration writes nothing.
                if (it.hasNext() || documentation != null) {
                    Element elConfiguration = doc.createElement(ELEMENT_CONFIGURATION);
                    if (documentation != null) {
                        unparseDocumentationToDOM(doc, elConfiguration, (DocumentablePart) configuration);
                    }
                    while (it.hasNext()) {
                        config = (Configuration.Config) it.next();
                        Element elConfig = doc.createElement(ELEMENT_CONFIG);
                        // The override codes mirror parsing: OVERRIDE_ALWAYS, OVERRIDE_NEVER, and any
                        // other value writes no attribute.
                        if (config.getOverride() == Configuration.Config.OVERRIDE_ALWAYS) {
                            elConfig.setAttribute(ATTR_OVERRIDE, VALUE_OVERRIDE_ALWAYS);
                        } else if (config.getOverride() == Configuration.Config.OVERRIDE_NEVER) {
                            elConfig.setAttribute(ATTR_OVERRIDE, VALUE_OVERRIDE_NEVER);
                        }
                        Iterator it1 = config.getElements().iterator();
                        while (it1.hasNext()) {
                            Element elInner = (Element) it1.next();
                            if (elInner != null) {
                                // importNode with deep set to true copies each stored element and
                                // its subtree into doc, so the model's elements are not moved.
                                elConfig.appendChild(doc.importNode(elInner, true));
                            }
                        }
                        elConfiguration.appendChild(elConfig);
                    }
                    r.appendChild(elConfiguration);
                }
            }
        } else {
            // For 1.2 and later, each config's stored elements become direct children of r, with
            // no override attribute kept.
            Element elInner;
            Configuration configuration = c.getConfiguration();
            if (configuration != null) {
                Iterator it = configuration.getConfigs().iterator();
                while (it.hasNext()) {
                    Configuration.Config config = (Configuration.Config) it.next();
                    Iterator it1 = config.getElements().iterator();
                    while (it1.hasNext()) {
                        elInner = (Element) it1.next();
                        // The default extension namespace is set on the stored element itself
                        // before it is copied, so the model's element keeps this attribute after
                        // unparsing.
                        elInner.setAttribute(XMLUtils.ATTR_XMLNS, XMLUtils.DEFAULT_NAMESPACE_EXTENSION);
                        if (elInner != null) {
                            r.appendChild(doc.importNode(elInner, true));
                        }
                    }
                }
            }
        }
    }

    /**
     * From 1.2 on, extension elements are copied into r as they are, and the part's declared
     * namespaces are registered. Below 1.2 they are wrapped in configuration and config elements,
     * with namespace declarations left out.
     */
    public static void unparseExtensionToDOM(Document doc, Element r, ExtensiblePart e, DeploymentDescriptor dd, UnparsingNamespaces uNamespaces) {
        // unparse extension elements
        if (requiredNamespaceAtLeast(dd, "http://ixretia.com/wasp/package/1.2")) {
            // Copies keep their original namespaces, because importNode preserves them.
            Iterator it1 = e.getElements().iterator();

            while (it1.hasNext()) {
                Element elInner = (Element) it1.next();
                if (elInner != null) {
                    r.appendChild(doc.importNode(elInner, true));
                }
            }

            // get all the namespaces from the element and find or create aliases for them
            // so they are not lost in the unparse. the alias is added in uNamespaces object
            // internally, we do not need the result here, only the aliases.
            if (e instanceof DeploymentPartImpl) {
                // Registering each URI makes unparseToDOM declare a prefix for it on the root, so
                // prefixes used inside copied extension content stay bound.
                Iterator iterator = ((DeploymentPartImpl)e).getNamespaces().keySet().iterator();
                while (iterator.hasNext()) {
                    String s = (String)iterator.next();
                    uNamespaces.findNamespaceAlias(s, dd);
                }
            }
        } else {
            /* put extension to config and unparse as config */
            if (!e.getElements().isEmpty()) {
                // Older versions have no extension elements, so extensions are written as the
                // content of a single config element.
                Element elConfiguration = doc.createElement(ELEMENT_CONFIGURATION);
                Element elConfig = doc.createElement(ELEMENT_CONFIG);
                Iterator it1 = e.getElements().iterator();
                while (it1.hasNext()) {
                    Element elInner = (Element) it1.next();
                    if (elInner != null) {
                        // cloneElement uses local names and leaves out xmlns attributes, so the
                        // wrapped copies carry no namespace information.
                        elConfig.appendChild(cloneElement(elInner, doc));
                    }
                }
                elConfiguration.appendChild(doc.importNode(elConfig, true));
                r.appendChild(doc.importNode(elConfiguration, true));
            }
        }
    }

    /**
     * Listeners write a name, an implementation class, namespaces and extensions. They have no
     * documentation or configuration output.
     */
    public static Element unparseListenerToDOM(Document doc, Listener listener, UnparsingNamespaces uNamespaces) {
        Element e = doc.createElement(ELEMENT_LISTENER);
        if (!listener.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, listener.getName().getLocalPart());
        }
        if (listener.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, listener.getImplementationClass());
        }
        unparseNamespaces(e, (DeploymentPartImpl) listener);
        unparseExtensionToDOM(doc, e, listener, listener.getDeploymentDescriptor(), uNamespaces);
        return e;
    }

    /**
     * The policy assertion name is written as prefix:local, and the class as plain text.
     */
    public static Element unparsePolicyAssertionToDOM(Document doc, PolicyAssertion assertion, DeploymentDescriptor dd, UnparsingNamespaces uNamespaces) {
        Element e = doc.createElement(ELEMENT_POLICY_ASSERTION);
        if (assertion.getName() != null) {
            String namespace = assertion.getName().getNamespaceURI();
            String ns = uNamespaces.findNamespaceAlias(namespace, dd);
            e.setAttribute(ATTR_NAME,
                    ns + ":" + assertion.getName().getLocalPart());
        }
        if (assertion.getClazz() != null) {
            e.setAttribute(ATTR_CLASS, assertion.getClazz());
        }
        return e;
    }

    private static Element unparseNamedPart(Document doc, DeploymentDescriptor dd, NamedPart part, UnparsingNamespaces uNamespaces) {
        // Shortcut that writes a use reference to a named part by its QName.
        return unparseNamedPart(doc, dd, part.getName(), uNamespaces);
    }

    private static Element unparseNamedPart(Document doc, DeploymentDescriptor dd, QName qName, UnparsingNamespaces uNamespaces) {
        Element e = doc.createElement(ELEMENT_USE);
        // The output has the form <use ref="prefix:local"/>, the form createObject reads back into
        // a QName.
        e.setAttribute(ATTR_REF, uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd) + ":" + qName.getLocalPart());
        return e;
    }

    /**
     * Visits every descendant element depth-first. Each visit only recurses further, so the call
     * returns nothing and changes nothing.
     */
    public static void testElement(Element e) {
        if (e != null) {
            Node n;
            Element el;
            NodeList nl = e.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                n = nl.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    el = (Element) n;
                    testElement(el);
                }
            }
        }
    }

    /**
     * A null element gives "<unknown>", so error messages always contain some context text.
     */
    public static String getContext(Element e) {
        if (e == null) {
            return "<unknown>";
        }
        String context = "";
        // Collects the names of ancestors up to the document element, excluding e itself, each
        // followed by "/". An interceptor directly under the root gives "package/", and callers
        // then append its own name.
        while (e.getParentNode() != null && e.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
            e = (Element) e.getParentNode();
            context = e.getNodeName() + "/" + context;
        }
        return context;
    }

    /**
     *
     * @param dd
     * @param namespace
     * @return true if namespace in the required namespace of the dd is equal to
     * given namespace.
     */
    private static boolean requiredNamespaceEquals(DeploymentDescriptor dd, String namespace) {
        // Compares against the required namespace, the output version used by the writers, not the
        // namespace the descriptor was parsed from.
        return namespace.equals(((DeploymentDescriptorImpl) dd).getRequiredNamespace());
    }

    /**
     *
     * @param dd
     * @param namespace
     * @return true if namespace in the required namespace of the dd is at least
     * given namespace.
     */
    private static boolean requiredNamespaceAtLeast(DeploymentDescriptor dd, String namespace) {
        // Uses lexicographic String order. The package namespace strings differ only in their
        // final digit, so "…/1.2" against a required "…/1.3" gives a negative value and true,
        // while against "…/1.1" it gives a positive value and false.
        return namespace.compareTo(((DeploymentDescriptorImpl) dd).getRequiredNamespace()) <= 0;
    }

    /**
     *
     * @param dd
     * @param namespace
     * @return true if the namespace of the dd is at least given namespace.
     */
    private static boolean namespaceAtLeast(DeploymentDescriptor dd, String namespace) {
        // Same comparison, but against the namespace the descriptor was parsed from.
        // checkRequiredParams uses it to name the client port attribute.
        return namespace.compareTo(dd.getNamespace()) <= 0;
    }

    /**
     * DeploymentPartDCImpl
     *
     */
    private static void addConfiguration(DeploymentPartDCImpl part, Configuration configuration) {
        // The three overloads cover the part families that each have their own setConfiguration.
        // The existing configuration's configs are copied into the new one, which then replaces it
        // on the part.
        part.setConfiguration(mergeConfigurations(configuration, part.getConfiguration()));
    }

    /**
     * DeploymentPartNICImpl
     *
     */
    private static void addConfiguration(DeploymentPartNICImpl part, Configuration configuration) {
        part.setConfiguration(mergeConfigurations(configuration, part.getConfiguration()));
    }

    /**
     * DeploymentPartDNCImpl
     *
     */
    private static void addConfiguration(DeploymentPartDNCImpl part, Configuration configuration) {
        part.setConfiguration(mergeConfigurations(configuration, part.getConfiguration()));
    }

    /**
     * merge src config into dst config (both set of "config" subelement)
     *
     */
    private static Configuration mergeConfigurations(Configuration dstConfiguration, Configuration srcConfiguration) {
        // Every source config becomes a new config in the destination, with the same override code
        // and the same element references. The elements themselves are not copied.
        Iterator configs = srcConfiguration.getConfigs().iterator();
        while (configs.hasNext()) {
            Configuration.Config srcConfig = (Configuration.Config) configs.next();
            // The destination creates each new config through addConfig, so the source configs
            // follow the destination's existing ones in whatever order addConfig keeps.
            Configuration.Config newConfig = dstConfiguration.addConfig();
            newConfig.setOverride(srcConfig.getOverride());
            Iterator elements = srcConfig.getElements().iterator();
            while (elements.hasNext()) {
                newConfig.addElement((Element) elements.next());
            }
        }
        // The destination object itself is returned, changed in place, which is why callers pass
        // the newly parsed configuration as destination.
        return dstConfiguration;
    }

    public static Element cloneElement(Element element, Document document) {
        // The copy is created by local name in the target document, so prefixes and namespaces are
        // dropped. For <x:a xmlns:x="urn:x" k="v">t<!--c--></x:a> the result is <a k="v">t</a>.
        Element clone = document.createElement(element.getLocalName());
        // set attributes
        NamedNodeMap attrs = element.getAttributes();
        Attr attr;
        for (int i = 0; i < attrs.getLength(); ++i) {
            attr = (Attr) attrs.item(i);
            // Every attribute whose name starts with xmlns is skipped, including the default
            // declaration and each prefixed one.
            if (!attr.getNodeName().startsWith("xmlns")) {
                clone.setAttribute(attr.getName(), attr.getValue());
            }
        }
        // clone children
        Node child = element.getFirstChild();
        while (child != null) {
            // Only element and text children are copied. Comments, CDATA sections and processing
            // instructions are left out.
            switch (child.getNodeType()) {
                case Node.ELEMENT_NODE:
                    clone.appendChild(cloneElement((Element) child, document));
                    break;
                case Node.TEXT_NODE:
                    clone.appendChild(document.createTextNode(child.getNodeValue()));
                    break;
            }
            child = child.getNextSibling();
        }
        return clone;
    }

    /**
     * Writes one declaration per map entry. The key is the URI and the value the prefix, so
     * ("urn:x", "x") becomes xmlns:x="urn:x".
     */
    private static void unparseNamespaces(Element e, DeploymentPartImpl part) {
        Map.Entry entry;
        HashMap map = part.getNamespaces();
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            entry = (Map.Entry) iterator.next();
            e.setAttribute("xmlns:" + ((String) entry.getValue()), (String) entry.getKey());
        }
    }

    private static void appendChild(Element parrent, Element child) {
        // A null parent or child is ignored, which lets callers pass writers' results, such as a
        // null handler below 1.2, without checking them.
        if (parrent != null && child != null) {
            parrent.appendChild(child);
        }
    }

}
