/*
 * Turns a deployment descriptor into a DOM document rooted at a "config" element and writes it,
 * UTF-8 encoded, to the caller's stream. ddToConfig is the only entry point that builds a
 * document. It writes the class space first, because every later element carries that class space
 * name. It then appends elements for interceptors, listeners, policy assertions, serializations,
 * service instances, endpoints, clients, fault serializations, modules, transports and leftover
 * local processings. Element names come from the bracketed encodeName scheme, which decodeName
 * reverses, and anonymous parts get numbered names from one static counter shared by all calls.
 * Most definitions are skipped when the document already holds an element of that tag and name, so
 * the emission order decides which call writes each element.
 */
package com.ixretia.wasp.dd;

import com.garnetor.debug.Category;
import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.Constants;
import com.ixretia.wasp.admin.PackageHelper;
import com.ixretia.wasp.dd.xml.XMLUtils;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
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

import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.ExtensiblePart;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.Handler;
import org.ixretia.wasp.dd.Header;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Listener;
import org.ixretia.wasp.dd.Module;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Schema;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.ServiceClient;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;
import org.ixretia.wasp.dd.Transport;
import org.ixretia.wasp.dd.TypeMapping;
import org.ixretia.wasp.webservice.PublishException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * DescriptorConverter - helper class for conversion from descriptor to config.xml
 */
public class DescriptorConverter {

    private static final Category cat = Category.getCategory("com.ixretia.wasp.dd.DescriptorConverter");

    /**
     * One factory shared by all calls; each ddToConfig call asks it for a fresh DocumentBuilder
     * and an empty Document.
     */
    private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    // Attribute names
    public static final String ATTR_CLASS = "class";
    public static final String ATTR_FILE = "file";
    public static final String ATTR_SERVICE = "service";
    public static final String ATTR_ADAPTOR = "adaptor";
    public static final String ATTR_CLASSREF = "classRef";
    public static final String ATTR_PROTOCOL = "protocol";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_FAULT_CODE = "faultCode";
    public static final String ATTR_FAULT_ACTOR = "faultActor";
    public static final String ATTR_FIRST_DETAIL_ELEMENT = "firstDetailElement";
    public static final String ATTR_IMPORT = "import";
    public static final String ATTR_FAULT_SERIALIZATION = "faultSerialization";
    public static final String ATTR_SERIALIZATION = "serialization";
    public static final String ATTR_INSTANCE = "instance";
    public static final String ATTR_IN = "in";
    public static final String ATTR_OUT = "out";
    public static final String ATTR_TRANSPORT_INTERCEPTORS = "transportInterceptors";
    public static final String ATTR_TRANSPORT_FAULT_SERIALIZATIONS = "transportFaultSerializations";
    public static final String ATTR_LOADER = "loader";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_SIGNATURE = "signature";
    public static final String ATTR_OPERATION_NAME = "operationName";
    public static final String ATTR_INPUT_NAME = "inputName";
    public static final String ATTR_OUTPUT_NAME = "outputName";
    public static final String ATTR_XMLNS = "xmlns";
    public static final String ATTR_CLASS_SPACE = "classSpace";
    public static final String ATTR_PARENT_CLASS_SPACE = "parentClassSpace";
    public static final String ATTR_HEADERS = "headers";
    public static final String ATTR_HANDLERS = "handlers";
    public static final String ATTR_NEEDS_BODY = "needsBody";
    /**
     * Written by headerProcessorToChain with the processor's index counted among header processors
     * only, not among handlers.
     */
    public static final String ATTR_DD_ORDER = "ddOrder";
    public static final String ATTR_PORT = "port";
    public static final String ATTR_VERSION = "version";
    public static final String ATTR_AUTHOR = "author";
    public static final String ATTR_LIBRARY = "library";
    public static final String ATTR_HAS_CLIENT_PACKAGE = "hasClientPackage";
    public static final String ATTR_DEFAULT_TTL = "defaultTTL";
    public static final String ATTR_PRELOAD = "preload";
    public static final String ATTR_DEFAULT_SERVER = "defaultServer";
    public static final String ATTR_MAX_INSTANCES = "maxInstances";
    public static final String ATTR_AUTOMATICALLY_INSTANTIATED = "automaticallyInstantiated";
    public static final String ATTR_NAMESPACE_URI = "namespaceURI";
    public static final String ATTR_LOCATION_URL = "locationURL";
    /**
     * headerSchemaToDOM writes schema locations under this "schemaLocation" name, while
     * schemaToDOM uses ATTR_LOCATION_URL ("locationURL") for the same value.
     */
    public static final String ATTR_SCHEMA_LOCATION_URL = "schemaLocation";
    public static final String ATTR_LANGUAGE = "language";
    public static final String ATTR_MAPS_TO = "mapsTo";
    public static final String ATTR_ASYNC_PROTOCOL = "asyncProtocol";
    public static final String ATTR_ASYNC_TIMEOUT = "asyncTimeout";
    public static final String ATTR_REF = "ref";
    public static final String ATTR_DISABLED = "disabled";
    public static final String ATTR_ENCODING = "encoding";
    public static final String ATTR_USE = "use";
    public static final String ATTR_ENCODING_STYLE = "encodingStyle";
    public static final String ATTR_ELEMENT = "element";
    public static final String ATTR_LOCATION = "location";
    public static final String ATTR_DIRECTION = "direction";
    public static final String ATTR_NAMESPACE = "namespace";
    public static final String ATTR_INTERFACE = "interface";
    public static final String ATTR_SCHEME = "scheme";
    public static final String ATTR_SERVICE_URL = "serviceURL";
    public static final String ATTR_QNAME = "qname";

    // Elements
    public static final String ELEMENT_CLASS_SPACE = "classSpace";
    public static final String ELEMENT_PARENT_CLASS_SPACE = "parentClassSpace";
    public static final String ELEMENT_SERVICE_INSTANCE = "ServiceInstance";
    public static final String ELEMENT_SERVICE_BINDING = "ServiceBinding";
    public static final String ELEMENT_GET_SERVICE_BINDING = "GetServiceBinding";
    public static final String ELEMENT_SERIALIZER = "serializer";
    public static final String ELEMENT_DESERIALIZER = "deserializer";
    public static final String ELEMENT_FAULT_SERIALIZATION = "faultSerialization";
    public static final String ELEMENT_SERIALIZATION = "serialization";
    public static final String ELEMENT_FAULT_SERIALIZATION_INSTANCE = "faultSerializationInstance";
    public static final String ELEMENT_SERIALIZATION_INSTANCE = "serializationInstance";
    public static final String ELEMENT_SERIALIZED_CLASS = "serializedClass";
    public static final String ELEMENT_EXCEPTION = "exception";
    public static final String ELEMENT_FAULT = "fault";
    public static final String ELEMENT_IMPORT = "import";
    /**
     * Tag of the document's root element, whose name attribute is the encoded context, namespace
     * and descriptor name.
     */
    public static final String ELEMENT_WASP_CONFIG = "config";
    public static final String ELEMENT_INTERCEPTOR = "interceptor";
    /**
     * Tag of the transport interceptor chain built in processingToDOM; its element gets a fixed
     * chain implementation class.
     */
    public static final String ELEMENT_INTERCEPTOR_CHAIN = "InterceptorChain";
    public static final String ELEMENT_MODULE = "module";
    public static final String ELEMENT_TRANSPORT = "transport";
    public static final String ELEMENT_HEADERS = "Headers";
    public static final String ELEMENT_HANDLERS = "Handlers";
    public static final String ELEMENT_HEADER_INSTANCE = "HeaderInstance";
    public static final String ELEMENT_HANDLER_INSTANCE = "HandlerInstance";
    public static final String ELEMENT_HEADER = "header";
    public static final String ELEMENT_HANDLER = "handler";
    public static final String ELEMENT_IN = "in";
    public static final String ELEMENT_OUT = "out";
    public static final String ELEMENT_IN_FAULT = "inFault";
    public static final String ELEMENT_OUT_FAULT = "outFault";
    public static final String ELEMENT_INSTANCE = "instance";
    public static final String ELEMENT_UNDERSTANDS = "understandHeaders";
    public static final String ELEMENT_MESSAGE_HEADER = "messageHeader";
    public static final String ELEMENT_SERVICE_CONFIG = "ServiceConfig";
    public static final String ELEMENT_SERVICE_TYPE_CONFIG = "ServiceTypeConfig";
    public static final String ELEMENT_SCHEMA_PATH = "schemaPath";
    public static final String ELEMENT_ELEMENT = "element";
    public static final String ELEMENT_WSDL = "wsdl";
    public static final String ELEMENT_PACKAGE = "package";
    public static final String ELEMENT_DESCRIPTION = "description";
    public static final String ELEMENT_DEPENDENCY = "dependency";
    public static final String ELEMENT_SCHEMA = "schema";
    public static final String ELEMENT_MAPPING = "mapping";
    public static final String ELEMENT_TYPE = "type";
    public static final String ELEMENT_SCHEMA_REPOSITORY = "schemaRepository";
    public static final String ELEMENT_INITIATING_SECURITY_PROVIDER = "initiatingSecurityProvider";
    public static final String ELEMENT_ACCEPTING_SECURITY_PROVIDER = "acceptingSecurityProvider";
    public static final String ELEMENT_SECURITY_PROVIDER = "securityProvider";
    public static final String ELEMENT_LISTENER = "listener";
    public static final String ELEMENT_POLICY_ELEMENT = "policyAssertion";

    // Values
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";
    public static final String VALUE_IN = "in";
    public static final String VALUE_OUT = "out";
    public static final String VALUE_FAULT = "fault";
    public static final String VALUE_INOUT = "inout";
    /**
     * Protocol value that makes addSoap12Defaults give a binding the SOAP 1.2 fault serialization
     * when none was set.
     */
    public static final String VALUE_SOAP12 = "soap12";

    /**
     * Fault serialization name written into the faultSerialization attribute of SOAP 1.2 bindings
     * and service configs that have none.
     */
    public static final String VALUE_SOAP12_DEFAULT_FAULT_SERIALIZATION = "SOAP12SpecFaultsSerialization";
    /**
     * Appended to a processing's local name to name the serialization element that holds its
     * schemata, e.g. "P" becomes "PSchemata".
     */
    public static final String VALUE_SCHEMATA_SUFFIX = "Schemata";
    /**
     * Appended to the descriptor name when an endpoint or client has no processing, e.g.
     * descriptor "Pkg" yields the local name "PkgDefaultProcessing".
     */
    public static final String VALUE_DEFAULT_PROCESSING_SUFFIX = "DefaultProcessing";
    /**
     * Already in the three-part bracket form that encodeName produces, so decodeName splits it
     * into context, namespace and name.
     */
    public static final String DEFAULT_SERIALIZATION = "[system][http://ixretia.com/wasp/app/builtin_serialization][ApacheSerialization]";
    public static final String DEFAULT_FAULT_SERIALIZATION = "defaultFaultSerialization";
    public static final String DEFAULT_SOAP12SPEC_FAULTS_SERIALIZATION = "SOAP12SpecFaultsSerialization";
    public static final String SERVER_TRANSPORT_INTERCEPTORS = "serverTransportInterceptors";
    public static final String CLIENT_TRANSPORT_INTERCEPTORS = "clientTransportInterceptors";
    /**
     * Parent class space written when the descriptor depends on no library package.
     */
    public static final String CLASS_SPACE = "root.services";

    // adaptor types
    public static final String ADAPTOR_JAVA = "JavaAdaptor";
    public static final String ADAPTOR_XML = "XmlAdaptor";
    public static final String ADAPTOR_RAW = "RawAdaptor";


    /**
     * Suffix counter for generated names, shared by every call; ddToConfig resets it to 0 and
     * generateName pre-increments it, so the first generated name in a document ends in "1".
     */
    private static int counter = 0;

    /**
     * Writes the whole config document for one descriptor. disabled marks every service instance
     * as disabled. When context equals systemContext, endpoint paths get no context prefix.
     * classLoader, which may be null, is used only to resolve the adaptor for endpoints of an
     * unrecognised service type. The stream is written only after the whole tree has been built.
     */
    public static void ddToConfig(DeploymentDescriptor dd, OutputStream configXml,
                                  String context, String systemContext,
                                  ClassLoader classLoader, boolean disabled)
            throws IOException, DeploymentException, PublishException {
        try {
            // Restarting the counter makes generated names depend only on this descriptor's
            // content, numbering from 1 again.
            counter = 0;
            String namespace = dd.getTargetNamespace();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Element root = doc.createElement(ELEMENT_WASP_CONFIG);
            // Uses the same encoding as resolveClassSpaceName, so the root's name equals the class
            // space name returned just below.
            root.setAttribute(ATTR_NAME, encodeName(context, namespace, dd.getName()));
            doc.appendChild(root);
            // Must run before any other part is emitted, because its returned name becomes the
            // classSpace attribute of almost every generated element.
            String classSpaceName = classSpaceToDOM(context, dd, root, doc);

            // The descriptor's own prefix declarations go on the root as xmlns attributes.
            addNamespaces(dd, root);

            // Interceptors are defined at top level first; when a processing chain later refers to
            // the same name, interceptorToDOM finds the existing element and writes no second
            // copy.
            Iterator it = dd.getInterceptors().values().iterator();
            while (it.hasNext()) {
                interceptorToDOM((Interceptor) it.next(), context, namespace, doc, dd, classSpaceName);
            }

            it = dd.getListeners().values().iterator();
            while (it.hasNext()) {
                listenerToDOM((Listener) it.next(), context, namespace, doc, dd, classSpaceName);
            }

            it = dd.getPolicyAssertions().values().iterator();
            while (it.hasNext()) {
                // Each policy assertion value must be a PolicyAssertionImpl, or this cast throws
                // ClassCastException.
                policyAssertionToDOM((PolicyAssertionImpl) it.next(), doc, classSpaceName);
            }

            it = dd.getSerializations().values().iterator();
            while (it.hasNext()) {
                // Top-level serializations pass localProcessing true, so each one owned by this
                // descriptor gets a named element; one owned by another descriptor only yields a
                // name and writes nothing.
                serializationToDOM((Serialization) it.next(), context, doc, dd, classSpaceName, true);
            }

            it = dd.getServiceInstances().values().iterator();
            while (it.hasNext()) {
                // Instances come before endpoints; an endpoint's classRef uses the same
                // encodeName(context, instanceName) and so points at these elements.
                serviceInstanceToDOM((ServiceInstance) it.next(), context, disabled, doc, classSpaceName);
            }

            it = dd.getServiceEndpoints().values().iterator();
            while (it.hasNext()) {
                // Each endpoint that has a service instance writes a ServiceBinding plus any
                // processing chains it needs.
                serviceEndpointToDOM((ServiceEndpoint) it.next(), context, systemContext, namespace, doc, dd, classSpaceName, classLoader);
            }

            // Clients come as a collection rather than a map, so they are iterated directly.
            it = dd.getServiceClients().iterator();
            while (it.hasNext()) {
                serviceClientToDOM((ServiceClient)it.next(), context, namespace, doc, dd, classSpaceName);
            }

            it = dd.getFaultSerializations().values().iterator();
            while (it.hasNext()) {
                faultSerializationToDOM((FaultSerialization) it.next(), context, namespace, doc, dd, classSpaceName);
            }

            // Only modules whose descriptor has this target namespace are written.
            modulesToDOM(dd.getModules(), context, namespace, doc, classSpaceName);

            // Same namespace filter as for modules.
            transportsToDOM(dd.getTransports(), context, namespace, doc, classSpaceName);

            // Collects processings declared in this namespace, then removes those already written
            // through an endpoint or client. Example: local processings A and B with one endpoint
            // using A leave only B, which is written below. A null processing from an endpoint or
            // client removes nothing from the set.
            HashSet localUnusedProcessings = new HashSet();
            it = dd.getProcessings().values().iterator();
            while (it.hasNext()) {
                Processing processing = (Processing) it.next();
                if (isLocal(processing, namespace)) {
                    localUnusedProcessings.add(processing);
                }
            }
            // Endpoints handled processingToDOM for their own processing already, so it must not
            // be written again here.
            it = dd.getServiceEndpoints().values().iterator();
            while (it.hasNext()) {
                localUnusedProcessings.remove(((ServiceEndpoint) it.next()).getProcessing());
            }
            it = dd.getServiceClients().iterator();
            while (it.hasNext()) {
                localUnusedProcessings.remove(((ServiceClient) it.next()).getProcessing());
            }
            // Walks the processing map again instead of the set, so leftovers keep the map's
            // iteration order rather than HashSet order.
            it = dd.getProcessings().values().iterator();
            while (it.hasNext()) {
                Processing processing = (Processing) it.next();
                if (localUnusedProcessings.contains(processing)) {
                    // A null binding element means the chains are appended to the root but no
                    // binding attribute points at them.
                    processingToDOM(processing, null, context, namespace, doc, dd, classSpaceName, true);
                }
            }
            // Descriptor extensions and configuration are imported last, so they come after all
            // generated children of the root.
            addExtension(dd, root, doc);
            addConfiguration(dd, root, doc);
            // DOMWriter writes the finished tree using the UTF-8 constant from Constants.
            DOMWriter.serialize(doc, configXml, com.garnetor.wasp.Constants.UTF_8, true);
        } catch (ParserConfigurationException e) {
            // Only newDocumentBuilder throws this checked exception; it is reported as a
            // DeploymentException.
            throw new DeploymentException(e);
        }
    }

    /**
     * Builds a prefixed name with the next counter value. Example: prefix "interceptor", context
     * "ctx", namespace "urn:x" and counter 0 give "[interceptor](ctx][urn:x][1]". If context and
     * namespace are both null, the result is just the number, e.g. "1".
     */
    private static String generateName(String context, String namespace, String prefix) {
        return encodeName(prefix, context, namespace, Integer.toString(++counter));
    }

    /**
     * QName never returns a null namespace URI, so a QName without one encodes its namespace as
     * "]{" (empty) rather than "]I" (null).
     */
    public static String encodeName(String context, QName qname) {
        return encodeName(null, context, qname.getNamespaceURI(), qname.getLocalPart());
    }

    /**
     * Escapes one part so decodeName can split on ']' and still recover it: null becomes "]I", the
     * empty string becomes "]{", and every ']' inside the text becomes "]|", e.g. "a]b" becomes
     * "a]|b".
     */
    private static String encodeNameQuote(String name) {
        // Null and empty get distinct markers so that decoding can restore null and "" as
        // different values.
        if (name == null) {
            return "]I";
        } else if (name.equals("")) {
            return "]{";
        } else {
            // Every character except ']' is copied unchanged, including '[', '(' and '|'.
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (c == ']') {
                    result.append("]|");
                } else {
                    result.append(c);
                }
            }

            return result.toString();
        }
    }

    public static String encodeName(String context, String targetNamespace, String name) {
        return encodeName(null, context, targetNamespace, name);
    }

    /**
     * Core encoder behind the public overloads and generateName; the prefix is null unless
     * generateName supplies one.
     */
    private static String encodeName(String prefix, String context, String targetNamespace, String name) {
        // With neither context nor namespace, the name is returned unbracketed; decodeName then
        // treats it as a plain name with null context and namespace.
        if (context == null && targetNamespace == null)
            return name;

        // Example: context "ctx", namespace "urn:a", name "Svc" give "[ctx][urn:a][Svc]"; a null
        // context gives "[]I][urn:a][Svc]". A prefix goes first and is closed by "](", as in
        // "[p](ctx][urn:a][Svc]".
        return new StringBuffer().append("[")
            .append((prefix == null) ? "" : encodeNameQuote(prefix) + "](")
            .append(encodeNameQuote(context))
            .append("][")
            .append(encodeNameQuote(targetNamespace))
            .append("][")
            .append(encodeNameQuote(name))
            .append("]")
            .toString();
    }

    /**
     * Reverses encodeName into holder. Example: "[ctx][urn:a][Svc]" is unwrapped to
     * "ctx][urn:a][Svc" and split on ']' into "ctx", "[urn:a", "[Svc". The first token fills the
     * buffer, and each '[' token stores the buffer as context and then as namespace. Afterwards
     * type is 3 and name becomes "Svc". Any prefix is dropped, and a string that does not split
     * into exactly three parts clears all fields.
     */
    public static void decodeName(String name, NameHolder holder) {
        // A null holder makes the call a no-op.
        if (holder == null)
            return;

        // Fields are cleared first so that values from an earlier decode never leak into this
        // result.
        holder.targetNamespace = null;
        holder.name = null;
        holder.context = null;
        // Null or empty input becomes the name itself, with context and namespace left null.
        if (name == null || name.equals("")) {
            holder.name = name;
            return;
        }


        boolean unwraped = false;
        // Only a string wrapped in '[' and ']' is decoded; anything else is a plain name.
        if ((name.charAt(0) == '[') && (name.charAt(name.length()-1) == ']')) {
            name = name.substring(1, name.length()-1);
            unwraped = true;
        } else {
            holder.name = name;
            return;
        }

        // Delimiters are not returned, so the marker character after each ']' starts the next
        // token: 'I' for null, '{' for empty, '|' for a quoted bracket, '(' for the end of a
        // prefix, and '[' for the next part.
        StringTokenizer stringTokenizer = new StringTokenizer(name, "]", false);
        StringBuffer sb = new StringBuffer();
        // Counts the part being collected: 1 while reading the context, 2 for the namespace and 3
        // for the name; it advances at each '[' token.
        int type = 1;
        String token = null;
        // Marker state of the part in progress; only 0 and 1 cause a stored value, so a part
        // marked null (2) leaves its holder field null.
        int tokenType = 0; // 0 = string, 1 = empty string, 2 = null

        while (stringTokenizer.hasMoreElements()) {
            // The first token is appended as literal text unless the unwrapped string starts with
            // ']', in which case its leading marker such as 'I' or '{' must go through the switch.
            if (token == null) {
                token = stringTokenizer.nextToken();
                if (name.charAt(0) != ']') {
                    sb.append(token);
                    continue;
                }
            } else {
                token = stringTokenizer.nextToken();
            }

            // Guards the charAt below against an empty token.
            if (token.length() == 0) {
                continue;
            }

            // Dispatches on the character that followed the ']' delimiter in the encoded text.
            switch(token.charAt(0)) {
            case ']':
                break;
            // "]{" marks an empty part; the buffer stays empty and the part later stores as "".
            case '{':
                tokenType = 1;
                continue;
            // "]I" marks a null part; breaking instead of continuing keeps tokenType 2, so the
            // next '[' stores nothing for this part.
            case 'I':
                tokenType = 2;
                break;
            // "]|" restores a literal ']' inside the part, e.g. tokens "a" and "|b" rebuild "a]b".
            case '|':
                sb.append("]" + token.substring(1));
                continue;
            // "](" ends a prefix: the prefix collected so far is discarded and the context starts
            // fresh from the rest of the token.
            case '(':
                tokenType = 0;
                sb = new StringBuffer();
                sb.append(token.substring(1));
                continue;
            // A '[' token closes the current part: context when type is 1, namespace when type is
            // 2, each stored only for tokenType 0 (text) or 1 (empty).
            case '[':
                switch (type) {
                case 1:
                    switch(tokenType) {
                    case 0:
                        holder.context = sb.toString();
                        break;
                    case 1:
                        holder.context = "";
                        break;
                    }
                    break;
                case 2:
                    switch(tokenType) {
                    case 0:
                        holder.targetNamespace = sb.toString();
                        break;
                    case 1:
                        holder.targetNamespace = "";
                        break;
                    }
                    break;
                }

                // The text after '[' starts the next part, and the marker state resets to plain
                // text.
                sb = new StringBuffer();
                sb.append(token.substring(1));
                type++;
                tokenType = 0;
                break;
            default:
                sb.append(token);
            }
        }

        // Exactly three parts (type 3) is a full encoded name; type 1 means no separator was
        // found; any other count clears the holder entirely.
        if (!((type == 1) || (type == 3))) {
            holder.context = null;
            holder.targetNamespace = null;
            holder.name = null;
        } else if (tokenType != 2) {
            // With type 1 the brackets removed earlier are put back, so "[abc]" decodes to name
            // "[abc]"; a final null marker leaves name null.
            holder.name = (unwraped && (type == 1)) ? "["+sb.toString()+"]" : sb.toString();
        }
    }

    /**
     * Joins an endpoint path onto a context with exactly one '/' between them and a leading '/'.
     * Examples: ("", "svc") gives "svc", ("", "/svc") gives "/svc", ("app", "svc") gives
     * "/app/svc" and ("app/", "/svc") gives "/app/svc". context must be non-null and path
     * non-empty, since path.charAt(0) is read.
     */
    public static String ddEndpointToConfigEndpoint(String context, String path) {
        // Only an empty context with a relative path keeps the result relative.
        if ((context.length() == 0) && (path.charAt(0) != '/')) {
            return context + path;
        }

        // The context is made absolute, so an empty context becomes "/".
        if ((context.length() == 0) || (context.charAt(0) != '/')) {
            context = "/" + context;
        }

        // Removes the doubled slash when the context ends with '/' and the path starts with one.
        if (context.charAt(context.length() - 1) == '/') {
            if (path.charAt(0) == '/') {
                return context + path.substring(1);
            } else {
                return context + path;
            }
        } else {
            if (path.charAt(0) == '/') {
                return context + path;
            } else {
                return context + "/" + path;
            }
        }
    }

    /**
     * Writes one ServiceInstance element, named by context and instance QName, into the root;
     * serviceEndpointToDOM refers to the same name through classRef.
     */
    private static void serviceInstanceToDOM(ServiceInstance sI, String context,
                                      boolean disabled, Document doc, String classSpaceName) {
        Element root = doc.getDocumentElement();
        // Must match the classRef encoding in serviceEndpointToDOM, or endpoints would point at a
        // missing instance.
        String name = encodeName(context, sI.getName());
        Element el = doc.createElement(ELEMENT_SERVICE_INSTANCE);
        el.setAttribute(ATTR_NAME, name);
        String implClassName = sI.getImplementationClass();
        el.setAttribute(ATTR_CLASS, implClassName);
        el.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
        // The disabled attribute is written only when true and is left absent otherwise.
        if (disabled)
            el.setAttribute(ATTR_DISABLED, VALUE_TRUE);
        root.appendChild(el);

        // Attributes must be an AttributesImpl; their backing element is copied into this document
        // through XMLUtils.cloneElement.
        if (sI.getAttributes() != null) {
            Element e = ((AttributesImpl) sI.getAttributes()).getElement();
            el.appendChild(XMLUtils.cloneElement(e, doc));
        }

        addNamespaces(sI, el);
        addExtension(sI, el, doc);
        addConfiguration(sI, el, doc);
    }

    /**
     * Writes a ServiceBinding for an endpoint that has a service instance; an endpoint without one
     * produces nothing. It picks the adaptor, builds the config path from context, path and
     * version, and adds instance tuning attributes, a wsdl child, security providers, processing
     * chains and listener references. RAW endpoints also get a GetServiceBinding copy.
     */
    private static void serviceEndpointToDOM(ServiceEndpoint s, String context, String systemContext,
                                             String namespace, Document doc, DeploymentDescriptor localDD,
                                             String classSpaceName, ClassLoader classLoader)
            throws DeploymentException, PublishException {
        String adaptor = null;
        // Every element written below depends on the service instance, so an endpoint without one
        // writes no binding.
        if (s.getServiceInstance() != null) {
            Element root = doc.getDocumentElement();
            ServiceInstance serviceInstance = s.getServiceInstance();

            boolean endpointListenerAutoPreload = false; // automatically enable preload = true for service endpoint
                                                         // listeners.

            // get adaptor name
            switch (s.getServiceType()) {
            // Known service types 0, 1 and 2 map straight to the Java, XML and RAW adaptors
            // without loading any class.
            case 0:
                adaptor = ADAPTOR_JAVA;
                break;
            case 1:
                adaptor = ADAPTOR_XML;
                break;
            case 2:
                adaptor = ADAPTOR_RAW;
                break;
            // Any other type starts as Java and is refined from the loaded interface class when a
            // class loader was given.
            default:
                adaptor = ADAPTOR_JAVA;

                // Resolve proper adaptor & also test whether the class is not subclass of
                // ServiceEndpointListener interface which requires 'preload="true"'.
                if (classLoader != null) {
                    // The declared interface takes priority; the implementation class is the
                    // fallback.
                    String ifaceName = s.getInterface();
                    if (ifaceName == null) {
                        ifaceName = s.getServiceInstance().getImplementationClass();
                    }

                    if (ifaceName != null) {
                        try {
                            // A missing or unloadable class is swallowed by the catches below,
                            // which keep the Java adaptor and no automatic preload.
                            Class iface = classLoader.loadClass(ifaceName);
                            // TYPE_JAVA keeps the default; XML and RAW override it.
                            switch(ServiceEndpointImpl.resolveServiceType(iface)) {
                            case ServiceEndpointImpl.TYPE_JAVA:
                                break;
                            case ServiceEndpointImpl.TYPE_XML:
                                adaptor = ADAPTOR_XML;
                                break;
                            case ServiceEndpointImpl.TYPE_RAW:
                                adaptor = ADAPTOR_RAW;
                                break;
                            }

                            // Loaded with Class.forName rather than the given class loader; if it
                            // is absent, classForName throws NoClassDefFoundError, which the catch
                            // below ignores.
                            Class c = classForName("org.ixretia.wasp.webservice.ServiceEndpointListener");
                            if (c.isAssignableFrom(iface)) {
                                endpointListenerAutoPreload = true;
                            }
                        } catch (ClassNotFoundException ignore) {
                            // ignore exception
                        } catch (NoClassDefFoundError ignore) {
                            // ignore exception
                        }
                    }
                }
                break;
            }

            Element el = doc.createElement(ELEMENT_SERVICE_BINDING);
            String path = s.getPath();
            // '#' in the path is rejected before anything is appended for this endpoint.
            if (path.indexOf('#') != -1)
                throw new DeploymentException("Service-endpoint path can not contain '#' character (error in path \"" + path + "\").");

            String tmpContext = context;
            // Endpoints deployed in the system context get no context prefix, so
            // ddEndpointToConfigEndpoint sees an empty context.
            if (context.equals(systemContext))
                tmpContext = "";

            String version = s.getVersion();
            String name;
            // A version becomes a trailing path segment: "/svc" with "1.0" gives "/svc/1.0", and
            // "/svc/" gives "/svc/1.0/".
            if (version == null) {
                name = path;
            } else {
                name = (path.charAt(path.length() - 1) == '/')
                    ? path + version + '/' : path + '/' + version;
            }

            // Example: context "app" with name "svc/1.0" gives "/app/svc/1.0".
            el.setAttribute(ATTR_NAME, ddEndpointToConfigEndpoint(tmpContext, name));
            if (version != null)
                el.setAttribute(ATTR_VERSION, version);

            if ((s.getXMLProtocol() != null) && (s.getXMLProtocol().length() != 0)) {
                el.setAttribute(ATTR_PROTOCOL, s.getXMLProtocol());
            }

            // Points at the ServiceInstance element written by serviceInstanceToDOM through the
            // same encoding.
            el.setAttribute(ATTR_CLASSREF, encodeName(context, serviceInstance.getName()));
            el.setAttribute(ATTR_ADAPTOR, adaptor);
            // TTL and maxInstances are written only when set; preload only when true, either from
            // the instance or from the listener check above.
            Integer defaultTTL = serviceInstance.getTTL();
            if (defaultTTL != null)
                el.setAttribute(ATTR_DEFAULT_TTL, defaultTTL.toString());

            // set preload property for service instance
            if (serviceInstance.isPreload() || endpointListenerAutoPreload)
                el.setAttribute(ATTR_PRELOAD, VALUE_TRUE);

            Integer maxInstances = serviceInstance.getMaxInstances();
            if (maxInstances != null)
                el.setAttribute(ATTR_MAX_INSTANCES, maxInstances.toString());

            // Only INSTANTIATION_PER_CLIENT counts as automatic. Every other value writes "false".
            boolean autoInstantiated = serviceInstance.getInstantiationMethod() == ServiceInstance.INSTANTIATION_PER_CLIENT;
            el.setAttribute(ATTR_AUTOMATICALLY_INSTANTIATED, autoInstantiated ? VALUE_TRUE : VALUE_FALSE);

            // The wsdl child is always appended, even with neither attribute set. A URI under
            // "WASP-INF/" keeps only its last segment, so "WASP-INF/wsdl/sub/a.wsdl" becomes
            // "WASP-INF/wsdl/a.wsdl"; any other URI is prefixed, so "x/a.wsdl" becomes
            // "WASP-INF/wsdl/x/a.wsdl".
            Element wsdl = doc.createElement(ELEMENT_WSDL);
            String piece = "";
            if (s.getWsdlURI() != null) {
                // The loop below leaves piece holding the last '/'-separated token.
                if (s.getWsdlURI().startsWith("WASP-INF/")
                    || s.getWsdlURI().startsWith("WASP-INF/wsdl/")) {
                    StringTokenizer st = new StringTokenizer(s.getWsdlURI(), "/");
                    while (st.hasMoreTokens())
                        piece = st.nextToken();
                    piece = "WASP-INF/wsdl/" + piece;
                } else
                    piece = "WASP-INF/wsdl/" + s.getWsdlURI();
                wsdl.setAttribute(ATTR_FILE, piece);
            }
            if (s.getWsdlServiceQName() != null) {
                // The returned alias, requested with the hint "wsdlns", becomes the prefix of the
                // "prefix:local" service value.
                String ns = XMLUtils.findOrGenerateNamespaceAlias(wsdl, s.getWsdlServiceQName().getNamespaceURI(), "wsdlns");
                wsdl.setAttribute(ATTR_SERVICE, ns + ":" + s.getWsdlServiceQName().getLocalPart());
            }
            el.appendChild(wsdl);

            if (s.getAttributes() != null) {
                Element e = ((AttributesImpl) s.getAttributes()).getElement();
                el.appendChild(XMLUtils.cloneElement(e, doc));
            }

            if (s.getInterface() != null) {
                el.setAttribute(ATTR_INTERFACE, s.getInterface());
            }

            if (s.getURL() != null) {
                el.setAttribute(ATTR_SERVICE_URL, s.getURL());
            }

            if (s.getInitiatingSecurityProvider() != null &&
                s.getInitiatingSecurityProvider().length() != 0) {
                Element initProvider = doc.createElement(ELEMENT_INITIATING_SECURITY_PROVIDER);
                initProvider.appendChild(doc.createTextNode(s.getInitiatingSecurityProvider()));
                el.appendChild(initProvider);
            }

            // Each non-empty accepting provider becomes its own child element, in list order.
            List acceptProviders = s.getAcceptingSecurityProviders();
            if (acceptProviders != null) {
                Iterator iterator = acceptProviders.iterator();
                while (iterator.hasNext()) {
                    String acceptProvider = (String) iterator.next();
                    // Null or empty entries in the list are skipped without producing an element.
                    if (acceptProvider == null || acceptProvider.length() == 0) {
                        continue;
                    }

                    Element elAcceptProvider = doc.createElement(ELEMENT_ACCEPTING_SECURITY_PROVIDER);
                    elAcceptProvider.appendChild(doc.createTextNode(acceptProvider));
                    el.appendChild(elAcceptProvider);
                }
            }

            // The processing's chains are written to the root only when the processing is absent
            // or declared in this namespace; otherwise the binding just refers to them by name.
            Processing p = s.getProcessing();
            processingToDOM(p, el, context, namespace, doc, localDD, classSpaceName, (p == null) || isLocal(p, namespace));
            // References go only to listeners from this descriptor's namespace, looked up by local
            // name.
            listenersToDOM(localDD.getListeners(), s.getListeners(), context, namespace, el, doc);
            // Runs after processingToDOM, so a fault serialization set by the processing is kept
            // and the SOAP 1.2 default only fills an empty attribute.
            addSoap12Defaults(s.getXMLProtocol(), el);
            addNamespaces(s, el);
            addExtension(s, el, doc);
            addConfiguration(s, el, doc);
            // The binding is attached only after all of its attributes and children are in place.
            root.appendChild(el);
            // Reference comparison works because adaptor is only ever assigned one of the
            // constants. The copy gets every attribute and child of the binding, under another
            // tag.
            if (adaptor == ADAPTOR_RAW) {
                root.appendChild(cloneAndRename(doc, el, ELEMENT_GET_SERVICE_BINDING));
            }
        }
    }

    /**
     * DOM getAttribute returns "" for a missing attribute, so length 0 covers both missing and
     * empty.
     */
    private static void addSoap12Defaults(String protocol, Element bindingElement) {
        if (VALUE_SOAP12.equals(protocol) &&
            (bindingElement.getAttribute(ATTR_FAULT_SERIALIZATION).length() == 0)) {
            bindingElement.setAttribute(ATTR_FAULT_SERIALIZATION, VALUE_SOAP12_DEFAULT_FAULT_SERIALIZATION);
        }
    }

    /**
     * Builds a deep copy of src under a new tag; src itself is left in place and unchanged.
     */
    private static Element cloneAndRename(Document doc, Element src, String newName) {
        Element dst = doc.createElement(newName);

        NamedNodeMap attributes = src.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            // Attributes are cloned before being set, since an Attr that still belongs to src
            // cannot be added to another element.
            dst.setAttributeNode((Attr) attributes.item(i).cloneNode(true));
        }

        NodeList childNodes = src.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            dst.appendChild(childNodes.item(i).cloneNode(true));
        }

        return dst;
    }

    /**
     * Writes a client config element to the root. With a port type it becomes a ServiceTypeConfig
     * named "namespaceURI:local", using the raw URI rather than an alias; otherwise a
     * ServiceConfig named by the service URL, which must be non-null then. Processing, listeners,
     * SOAP 1.2 defaults, namespaces, extensions and configuration follow the endpoint pattern.
     */
    private static void serviceClientToDOM(ServiceClient cs, String context, String namespace, Document doc, DeploymentDescriptor deploymentDescriptor, String classSpaceName) throws PublishException {
        Element root = doc.getDocumentElement();
        Element el;
        // A port type takes priority over the service URL for naming the element.
        if(cs.getServicePortType() == null) {
            el = doc.createElement(ELEMENT_SERVICE_CONFIG);
            el.setAttribute(ATTR_NAME, cs.getServiceURL().toExternalForm());
        } else {
            el = doc.createElement(ELEMENT_SERVICE_TYPE_CONFIG);
            QName name = cs.getServicePortType();
            el.setAttribute(ATTR_NAME, name.getNamespaceURI() + ":" + name.getLocalPart());
        }
        root.appendChild(el);

        // Protocol, async protocol and timeout are written only when present; an empty protocol
        // string is skipped too.
        if ((cs.getXMLProtocol() != null) && (cs.getXMLProtocol().length() != 0))
            el.setAttribute(ATTR_PROTOCOL, cs.getXMLProtocol());

        // Clients write their initiating provider under the securityProvider tag, unlike
        // endpoints, which use initiatingSecurityProvider.
        if(cs.getInitiatingSecurityProvider() != null && cs.getInitiatingSecurityProvider().length() != 0) {
            Element initProvider = doc.createElement(ELEMENT_SECURITY_PROVIDER);
            initProvider.appendChild(doc.createTextNode(cs.getInitiatingSecurityProvider()));
            el.appendChild(initProvider);
        }

        if (cs.getAsyncTransport() != null) {
            el.setAttribute(ATTR_ASYNC_PROTOCOL, cs.getAsyncTransport());
        }

        if (cs.getAsyncTimeout() != null) {
            el.setAttribute(ATTR_ASYNC_TIMEOUT, cs.getAsyncTimeout().toString());
        }

        // Same locality rule as for endpoints: chains go to the root only for a missing or local
        // processing.
        Processing p = cs.getProcessing();
        processingToDOM(p, el, context, namespace, doc, deploymentDescriptor, classSpaceName, (p == null) || isLocal(p, namespace));
        listenersToDOM(deploymentDescriptor.getListeners(), cs.getListeners(), context, namespace, el, doc);
        addSoap12Defaults(cs.getXMLProtocol(), el);
        addNamespaces(cs, el);
        addExtension(cs, el, doc);
        addConfiguration(cs, el, doc);
        // Client attributes are copied after configuration, so they end up as the last child.
        if (cs.getAttributes() != null) {
            Element e = ((AttributesImpl) cs.getAttributes()).getElement();
            el.appendChild(XMLUtils.cloneElement(e, doc));
        }
    }

    /**
     * An anonymous fault serialization, with an empty local name, is inlined into the chain; a
     * named one is defined at top level and referenced by an import element carrying its encoded
     * name.
     */
    private static void faultSerializationToChain(FaultSerialization fs, String context,
                                                  String namespace, Document doc,
                                                  Element chain, DeploymentDescriptor localDD,
                                                  String classSpaceName) {
        // An empty local name marks the part as anonymous.
        if ("".equals(fs.getName().getLocalPart())) {
            chain.appendChild(faultSerializationInstanceToDOM(fs, doc, classSpaceName));
        } else {
            String name = faultSerializationToDOM(fs, context, namespace, doc, localDD, classSpaceName);
            Element elRef = doc.createElement(ELEMENT_IMPORT);
            elRef.setAttribute(ATTR_REF, name);
            chain.appendChild(elRef);
        }
    }

    /**
     * Returns the config name of a fault serialization and writes its top-level element when this
     * descriptor owns it. A part from another descriptor only gets its name encoded in that
     * descriptor's context, and nothing is written.
     */
    private static String faultSerializationToDOM(FaultSerialization fs, String context,
                                                  String namespace, Document doc,
                                                  DeploymentDescriptor localDD, String classSpaceName) {
        // A non-null imported context means another descriptor owns the part.
        String iContext = importedContext(fs, context, localDD);
        if (iContext != null) {
            return encodeName(iContext, fs.getName());
        }

        Element root = doc.getDocumentElement();

        String name;
        // Anonymous parts get a generated name with the prefix "serialization", e.g.
        // "[serialization](ctx][urn:x][3]".
        if (fs.getName().getLocalPart().length() != 0) {
            name = encodeName(context, fs.getName());
        } else {
            name = generateName(context, namespace, ELEMENT_SERIALIZATION);
        }

        // The name lookup keeps a fault serialization referenced from several places to a single
        // element.
        if (!givenNameExists(doc, ELEMENT_FAULT_SERIALIZATION, name)) {
            Element elFaultSerialization = doc.createElement(ELEMENT_FAULT_SERIALIZATION);
            elFaultSerialization.setAttribute(ATTR_NAME, name);
            elFaultSerialization.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            elFaultSerialization.appendChild(faultSerializationInstanceToDOM(fs, doc, classSpaceName));
            root.appendChild(elFaultSerialization);
        }

        return name;
    }

    /**
     * Builds a faultSerializationInstance with an optional deserializer part, present when a fault
     * code, actor or detail is set, and an optional serializer part, present when a serializer or
     * exception class is set. Fault code and first detail element are written as "prefix:local";
     * they share one alias when their namespaces match.
     */
    private static Element faultSerializationInstanceToDOM(FaultSerialization fs, Document doc, String classSpaceName) {
        String name;
        Element el = doc.createElement(ELEMENT_FAULT_SERIALIZATION_INSTANCE);

        Element el1;
        Element el2;
        // The fault element, with code, detail and actor, always sits inside the deserializer
        // element.
        if ((fs.getFaultCode() != null) || (fs.getFaultActor() != null) || (fs.getFaultDetail() != null)) {
            el1 = doc.createElement(ELEMENT_DESERIALIZER);
            if (fs.getDeserializerClass() != null)
                el1.setAttribute(ATTR_CLASS,fs.getDeserializerClass());
            el.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            el.appendChild(el1);

            el2 = doc.createElement(ELEMENT_FAULT);
            QName qName1 = fs.getFaultCode();
            QName qName2 = fs.getFaultDetail();
            String ns1;
            String ns2;

            // Same namespace: one alias requested with the hint "typens" serves both values;
            // otherwise code and detail use the hints "typensC" and "typensD".
            if ((qName1 != null) && (qName2 != null) && (qName1.getNamespaceURI().equals(qName2.getNamespaceURI()))) {
                ns1 = ns2 = XMLUtils.findOrGenerateNamespaceAlias(el2, qName1.getNamespaceURI(), "typens");
                el2.setAttribute(ATTR_FAULT_CODE, ns1+":"+qName1.getLocalPart());
                el2.setAttribute(ATTR_FIRST_DETAIL_ELEMENT, ns2+":"+qName2.getLocalPart());
            } else {
                if (qName1 != null) {
                    ns1 = XMLUtils.findOrGenerateNamespaceAlias(el2, qName1.getNamespaceURI(), "typensC");
                    el2.setAttribute(ATTR_FAULT_CODE, ns1+":"+qName1.getLocalPart());
                }
                if (qName2 != null) {
                    ns2 = XMLUtils.findOrGenerateNamespaceAlias(el2, qName2.getNamespaceURI(), "typensD");
                    el2.setAttribute(ATTR_FIRST_DETAIL_ELEMENT, ns2+":"+qName2.getLocalPart());
                }
            }
            if (fs.getFaultActor() != null) {
                el2.setAttribute(ATTR_FAULT_ACTOR, fs.getFaultActor());
            }
            el1.appendChild(el2);
        }

        // The exception class, when present, becomes a nested exception element of the serializer,
        // with its own class space.
        if ((fs.getSerializerClass() != null) || (fs.getSerializedExceptionClass() != null)) {
            el1 = doc.createElement(ELEMENT_SERIALIZER);
            name = fs.getSerializerClass();
            if (name != null) {
                el1.setAttribute(ATTR_CLASS, name);
            }

            el1.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            name = fs.getSerializedExceptionClass();
            if (name != null) {
                el2 = doc.createElement(ELEMENT_EXCEPTION);
                el2.setAttribute(ATTR_CLASS, name);
                el2.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
                el1.appendChild(el2);
            }
            el.appendChild(el1);
        }

        addNamespaces(fs, el);
        addExtension(fs, el, doc);
        addConfiguration(fs, el, doc);
        return el;
    }

    /**
     * Searches every element of this tag in the document tree, nested ones included, and returns
     * the first whose name attribute equals name; name must be non-null. Elements created but not
     * yet appended are not found.
     */
    private static Element getExistingElement(Document doc, String elementType, String name) {
        NodeList nl = doc.getElementsByTagName(elementType);
        for (int i = 0; i < nl.getLength(); i++) {
            Element subEl = (Element) nl.item(i);
            String attr = subEl.getAttribute(ATTR_NAME);
            // getAttribute returns "" rather than null, so elements without a name never match a
            // non-empty name.
            if (name.equals(attr))
                return subEl;
        }
        return null;
    }

    /**
     * Used before writing a top-level definition, so a part reached through several processings is
     * written once.
     */
    private static boolean givenNameExists(Document doc, String elementType, String name) {
        return getExistingElement(doc, elementType, name) != null;
    }

    /**
     * Defines the interceptor at top level if needed, then adds an interceptor reference to chain,
     * flagged in and out as the interceptor processes them.
     */
    private static void interceptorToChain(Interceptor interceptor, String context,
                                    String namespace, Document doc, Element chain,
                                    DeploymentDescriptor localDD, String classSpaceName) {
        String name = interceptorToDOM(interceptor, context, namespace, doc, localDD, classSpaceName);
        // With a null chain only the top-level definition is written.
        if (chain != null) {
            Element elInterceptor = doc.createElement(ELEMENT_INTERCEPTOR);
            if (interceptor.isProcessingInMessages())
                elInterceptor.setAttribute(ATTR_IN, VALUE_TRUE);
            if (interceptor.isProcessingOutMessages())
                elInterceptor.setAttribute(ATTR_OUT, VALUE_TRUE);
            elInterceptor.setAttribute(ATTR_INSTANCE, name);
            chain.appendChild(elInterceptor);
        }
    }


    /**
     * Returns the interceptor's config name: generated when it has no local name, otherwise
     * encoded in the local context or in the owning descriptor's context. Only an interceptor from
     * this descriptor gets an element, once per name.
     */
    private static String interceptorToDOM(Interceptor interceptor, String context,
                                    String namespace, Document doc, DeploymentDescriptor localDD, String classSpaceName) {
        Element root = doc.getDocumentElement();
        String iContext = importedContext(interceptor, context, localDD);
        String name;

        // Anonymous interceptors use the counter, so each call yields a new name and therefore a
        // new element.
        if (interceptor.getName().getLocalPart().length() == 0) {
            name = generateName(context, namespace, ELEMENT_INTERCEPTOR);
        } else {
            if (iContext == null) {
                name = encodeName(context, interceptor.getName());
            } else {
                name = encodeName(iContext, interceptor.getName());
            }
        }

        // Imported interceptors are defined by their own descriptor's config; here they are only
        // referenced.
        if ((iContext == null) && !givenNameExists(doc, ELEMENT_INTERCEPTOR, name)) {
            Element elInterceptor = doc.createElement(ELEMENT_INTERCEPTOR);
            elInterceptor.setAttribute(ATTR_NAME, name);
            elInterceptor.setAttribute(ATTR_CLASS, interceptor.getImplementationClass());
            elInterceptor.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            addNamespaces(interceptor, elInterceptor);
            addExtension(interceptor, elInterceptor, doc);
            addConfiguration(interceptor, elInterceptor, doc);
            root.appendChild(elInterceptor);
        }

        return name;
    }

    /**
     * Writes one module element per local module in the map, with its implementation class as the
     * loader attribute.
     */
    private static void modulesToDOM(Map map, String context, String namespace, Document doc, String classSpaceName) {
        final Element root = doc.getDocumentElement();
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            Module module = (Module) it.next();
            // Modules from other namespaces are skipped.
            if (isLocal(module, namespace)) {
                Element elModule = doc.createElement(ELEMENT_MODULE);
                elModule.setAttribute(ATTR_NAME, encodeName(context, module.getName()));
                elModule.setAttribute(ATTR_LOADER, module.getImplementationClass());
                elModule.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
                addNamespaces(module, elModule);
                addExtension(module, elModule, doc);
                addConfiguration(module, elModule, doc);
                root.appendChild(elModule);
            }
        }
    }

    /**
     * Writes one transport element per local transport in the map, with scheme, class and class
     * space.
     */
    private static void transportsToDOM(Map map, String context, String namespace, Document doc, String classSpaceName) {
        final Element root = doc.getDocumentElement();
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            Transport transport = (Transport) it.next();
            if (isLocal(transport, namespace)) {
                Element elTransport = doc.createElement(ELEMENT_TRANSPORT);
                elTransport.setAttribute(ATTR_NAME, encodeName(context, transport.getName()));
                elTransport.setAttribute(ATTR_SCHEME, transport.getScheme());
                elTransport.setAttribute(ATTR_CLASS, transport.getImplementationClass());
                elTransport.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
                // Unlike binding preload, both flags are always written, as "true" or "false".
                elTransport.setAttribute(ATTR_PRELOAD, transport.isPreload() ? VALUE_TRUE : VALUE_FALSE);
                elTransport.setAttribute(ATTR_DEFAULT_SERVER, transport.isDefaultServer() ? VALUE_TRUE : VALUE_FALSE);
                addNamespaces(transport, elTransport);
                addExtension(transport, elTransport, doc);
                addConfiguration(transport, elTransport, doc);
                root.appendChild(elTransport);
            }
        }
    }

    /**
     * Copies every element of every config of the part into topElement, in the configuration's
     * order; a part without a configuration adds nothing.
     */
    private static void addConfiguration(ConfigurablePart configurablePart, Element topElement, Document doc) {
        Configuration configuration = configurablePart.getConfiguration();
        if (configuration != null) {
            Iterator it = configuration.getConfigs().iterator();
            while (it.hasNext()) {
                Configuration.Config config = (Configuration.Config) it.next();
                Iterator itElement = config.getElements().iterator();
                while (itElement.hasNext()) {
                    Element element = (Element) itElement.next();
                    // importNode makes a deep copy owned by doc, so the source elements are not
                    // moved.
                    topElement.appendChild(doc.importNode(element, true));
                }
            }
        }
    }

    /**
     * Appends deep copies of the part's extension elements to topElement, in order.
     */
    private static void addExtension(ExtensiblePart extenisiblePart, Element topElement, Document doc) {
        Iterator itElement = extenisiblePart.getElements().iterator();
        while (itElement.hasNext()) {
            Element element = (Element) itElement.next();
            topElement.appendChild(doc.importNode(element, true));
        }
    }

    /**
     * Defines a header processor once per name as a HeaderInstance, with its headers, schemas,
     * needsBody flag and ddOrder index. It then adds its name to the chain's in, out and fault
     * lists as the processor's flags say.
     */
    private static void headerProcessorToChain(HeaderProcessor header, String context,
                                                    String namespace, Document doc, Element chain,
                                                    DeploymentDescriptor localDD, String classSpaceName, int orderInDD) {
        Element root = doc.getDocumentElement();
        String iContext = importedContext(header, context, localDD);
        String name;

        // Same naming rule as for interceptors: generated when anonymous, otherwise encoded in the
        // owning context.
        if (header.getName().getLocalPart().length() == 0) {
            name = generateName(context, namespace, ELEMENT_HEADER_INSTANCE);
        } else {
            if (iContext == null) {
                name = encodeName(context, header.getName());
            } else {
                name = encodeName(iContext, header.getName());
            }
        }

        // Only processors owned by this descriptor are defined, and only when no HeaderInstance of
        // that name exists yet.
        if ((iContext == null) && !givenNameExists(doc, ELEMENT_HEADER_INSTANCE, name)) {
            Element elHeader = doc.createElement(ELEMENT_HEADER_INSTANCE);
            elHeader.setAttribute(ATTR_NAME, name);
            elHeader.setAttribute(ATTR_CLASS, header.getImplementationClass());
            elHeader.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            elHeader.setAttribute(ATTR_NEEDS_BODY, header.isNeedsBody() ? VALUE_TRUE : VALUE_FALSE);
            elHeader.setAttribute(ATTR_DD_ORDER, String.valueOf(orderInDD));

            Iterator i = header.getHeaders().iterator();
            while (i.hasNext()) {
                Header h = (Header)i.next();
                Element hEl = headerToDOM(doc, h);
                elHeader.appendChild(hEl);
            }
            Iterator i1 = header.getSchemas().iterator();
            while (i1.hasNext()) {
                Schema s = (Schema) i1.next();
                Element sEl = headerSchemaToDOM(doc, s);
                elHeader.appendChild(sEl);
            }
            // The element is attached to the root before namespaces, extensions and configuration
            // are added; DOM allows filling it in after it is attached.
            root.appendChild(elHeader);
            addNamespaces(header, elHeader);
            addExtension(header, elHeader, doc);
            addConfiguration(header, elHeader, doc);
        }

        // Chain entries are added even for imported processors, which are defined elsewhere.
        if (header.isProcessingInMessages())
            putHandlerToChain(chain, name, VALUE_IN, doc);
        if (header.isProcessingOutMessages())
            putHandlerToChain(chain, name, VALUE_OUT, doc);
        if (header.isProcessingInFaultMessages() || header.isProcessingOutFaultMessages()) {
            // in-fault and out-fault header processors share one fault chain
            putHandlerToChain(chain, name, VALUE_FAULT, doc);
        }
    }

    /**
     * Like headerProcessorToChain but for handlers: defines a HandlerInstance with a
     * space-separated direction list, its headers and schemas, then lists the name in each
     * matching chain group.
     */
    private static void handlerToChain(Handler handler, String context,
                                                    String namespace, Document doc, Element chain,
                                                    DeploymentDescriptor localDD, String classSpaceName, int orderInDD) {
        Element root = doc.getDocumentElement();
        String iContext = importedContext(handler, context, localDD);
        String name;

        if (handler.getName().getLocalPart().length() == 0) {
            name = generateName(context, namespace, ELEMENT_HANDLER_INSTANCE);
        } else {
            if (iContext == null) {
                name = encodeName(context, handler.getName());
            } else {
                name = encodeName(iContext, handler.getName());
            }
        }

        if ((iContext == null) && !givenNameExists(doc, ELEMENT_HANDLER_INSTANCE, name)) {
            Element elHandler = doc.createElement(ELEMENT_HANDLER_INSTANCE);
            elHandler.setAttribute(ATTR_NAME, name);
            elHandler.setAttribute(ATTR_CLASS, handler.getImplementationClass());
            elHandler.setAttribute(ATTR_CLASS_SPACE, classSpaceName);

            // Builds the direction value, e.g. in and fault give "in fault"; with no flags it
            // stays "".
            String proc = "";
            if (handler.isProcessingInMessages())
                proc += VALUE_IN;
            if (handler.isProcessingOutMessages()) {
                proc += (proc.length() == 0 ? VALUE_OUT : " " + VALUE_OUT);
            }
            if (handler.isProcessingFaultMessages()) {
                proc += (proc.length() == 0 ? VALUE_FAULT : " " + VALUE_FAULT);
            }
            // The direction is written even when it is "".
            elHandler.setAttribute(ATTR_DIRECTION, proc);

            Iterator i = handler.getHeaders().iterator();
            while (i.hasNext()) {
                Header h = (Header)i.next();
                Element hEl = headerToDOM(doc, h);
                elHandler.appendChild(hEl);
            }
            Iterator i1 = handler.getSchemas().iterator();
            while (i1.hasNext()) {
                Schema s = (Schema) i1.next();
                Element sEl = headerSchemaToDOM(doc, s);
                elHandler.appendChild(sEl);
            }
            root.appendChild(elHandler);
            addNamespaces(handler, elHandler);
            addExtension(handler, elHandler, doc);
        }

        // Unlike header processors, handlers have a single fault flag.
        if (handler.isProcessingInMessages())
            putHandlerToChain(chain, name, VALUE_IN, doc);
        if (handler.isProcessingOutMessages())
            putHandlerToChain(chain, name, VALUE_OUT, doc);
        if (handler.isProcessingFaultMessages())
            putHandlerToChain(chain, name, VALUE_FAULT, doc);
    }

    /**
     * Builds a header element carrying the header's class, direction, qname and type.
     */
    private static Element headerToDOM(Document doc, Header header) {
        Element h = doc.createElement(ELEMENT_HEADER);

        // Header.getClazz() might be null
        if (header.getClazz() != null)
            h.setAttribute(ATTR_CLASS, header.getClazz());
        // in and out together give "inout"; neither gives "".
        String dir;
        if (header.isIn()) {
            if (header.isOut())
                dir = VALUE_INOUT;
            else
                dir = VALUE_IN;
        } else {
            if (header.isOut())
                dir = VALUE_OUT;
            else
                dir = "";
        }
        h.setAttribute(ATTR_DIRECTION, dir);

        if (header.getName() != null) {
            // Each value is written as "prefix:local" with the alias requested under the hint
            // "ns".
            String ns = XMLUtils.findOrGenerateNamespaceAlias(h, header.getName().getNamespaceURI(), "ns");
            h.setAttribute(ATTR_QNAME, ns+":"+header.getName().getLocalPart());
        }

        if (header.getType() != null) {
            String ns = XMLUtils.findOrGenerateNamespaceAlias(h, header.getType().getNamespaceURI(), "ns");
            h.setAttribute(ATTR_TYPE, ns+":"+header.getType().getLocalPart());
        }

        return h;
    }

    /**
     * Finds the first descendant of chain tagged chainType ("in", "out" or "fault"), creating and
     * appending it if none exists, and adds an instance child holding name. Example: handler "H"
     * on in and out yields in/instance "H" and out/instance "H".
     */
    private static void putHandlerToChain(Element chain, String name, String chainType, Document doc) {
        NodeList nl = chain.getElementsByTagName(chainType);
        Element el;
        if (nl.getLength() == 0) {
            el = doc.createElement(chainType);
            chain.appendChild(el);
        } else {
            el = (Element) nl.item(0);
        }
        Element instance = doc.createElement(ELEMENT_INSTANCE);
        instance.appendChild(doc.createTextNode(name));
        el.appendChild(instance);
    }

    /**
     * Returns null for a part defined by localDD itself (identity comparison); otherwise
     * PackageHelper derives the owning descriptor's context from the two locations and the local
     * context.
     */
    private static String importedContext(DeploymentPart part, String localContext, DeploymentDescriptor localDD) {
        DeploymentDescriptor partDD = part.getDeploymentDescriptor();
        // partDD must be non-null here, since its location is read.
        return partDD == localDD ? null : PackageHelper.getContextFromLocation(localDD.getLocation(), localContext, partDD.getLocation());
    }

    /**
     * Compares target namespaces; namespace must be non-null because equals is called on it.
     */
    private static boolean isLocal(DeploymentPart part, String namespace) {
        return namespace.equals(part.getDeploymentDescriptor().getTargetNamespace());
    }

    /**
     * Writes up to four chains for a processing, all named pName: a serialization chain, a fault
     * serialization chain, a handlers chain mixing handlers and header processors, and an
     * interceptor chain. Chain elements already in the document are reused. A chain is appended to
     * the root only when localProcessing is true, while a non-null binding gets an attribute
     * naming every chain that has content.
     */
    private static void processingToDOM(Processing p, Element elServiceBinding,
                                        String context, String namespace, Document doc,
                                        DeploymentDescriptor localDD, String classSpaceName,
                                        boolean localProcessing) throws PublishException {
        Element root = doc.getDocumentElement();
        String pName = null;
        // A missing processing becomes an empty ProcessingImpl for the local descriptor, named
        // "<ddName>DefaultProcessing" in its target namespace.
        if (p == null) {
            p = new ProcessingImpl(localDD);
            pName = encodeName(context, new QName(localDD.getTargetNamespace(), (localDD.getName() + VALUE_DEFAULT_PROCESSING_SUFFIX)));
        } else {
            pName = encodeName(context, p.getName());
        }

        // Each iterator yields the processing's entries as computed by DescriptorHelper; they are
        // consumed once below.
        Iterator allSchemaProcessings = DescriptorHelper.getProcessedSchemaProcessings(p);
        Iterator allTypeMappings = DescriptorHelper.getProcessedTypeMappings(p);
        Iterator allSerializations = DescriptorHelper.getProcessedSerializations(p);

        // The serialization section runs only when there is at least one serialization, schema
        // processing or type mapping.
        if (allSerializations.hasNext() || allSchemaProcessings.hasNext() || allTypeMappings.hasNext()) {
            Serialization serialization = null;
            if (allSerializations.hasNext()) {
                serialization = (Serialization) allSerializations.next();
            }

            // A single serialization with no schemas, schema processings or type mappings needs no
            // wrapper; the binding names the serialization's own element directly.
            if (!allSerializations.hasNext() && (p.getSchemas().size() == 0) && !allSchemaProcessings.hasNext() && !allTypeMappings.hasNext()) {
                String serializationName = serializationToDOM(serialization, context, doc, localDD, classSpaceName, localProcessing);
                if ((serializationName != null) && (elServiceBinding != null))
                    elServiceBinding.setAttribute(ATTR_SERIALIZATION, serializationName);
            } else {
                // Otherwise a wrapper serialization element named pName is used; one already in
                // the document is reused without adding children.
                Element elSerialization = getExistingElement(doc, ELEMENT_SERIALIZATION, pName);
                if (elSerialization == null) {
                    elSerialization = doc.createElement(ELEMENT_SERIALIZATION);
                    elSerialization.setAttribute(ATTR_NAME, pName);
                    if (serialization != null) {
                        // The first serialization was already taken from the iterator above, so it
                        // is passed before the loop drains the rest.
                        serializationToChain(serialization, context, doc, elSerialization, localDD, classSpaceName);
                        while(allSerializations.hasNext()) {
                            serializationToChain((Serialization) allSerializations.next(), context, doc, elSerialization, localDD, classSpaceName);
                        }
                    }
                    // Schema imports come before type mappings inside the wrapper.
                    schemataToChain(p, allSchemaProcessings, context, doc, elSerialization, localDD);
                    while (allTypeMappings.hasNext()) {
                        typeMappingToDOM((TypeMapping) allTypeMappings.next(), elSerialization, doc);
                    }
                }
                // Counts only descendant serialization or import elements, so a wrapper without
                // either is neither appended nor referenced. appendChild on an element already in
                // the tree moves it to the end of the root.
                if ((elSerialization.getElementsByTagName(ELEMENT_SERIALIZATION).getLength() != 0) || (elSerialization.getElementsByTagName(ELEMENT_IMPORT).getLength() != 0)) {
                    // add serialization into config.xml only if it can't be imported from other DD
                    if (localProcessing) {
                        // do not export included or inherited serializations into config.xml (that are not shared between other libraries)
                        root.appendChild(elSerialization);
                    }

                    if (elServiceBinding != null)
                        elServiceBinding.setAttribute(ATTR_SERIALIZATION, pName);
                }
            }
        }

        // Mirrors the serialization section: a wrapper named pName, built once, holding inlined or
        // imported fault serializations.
        Iterator allFaultSerializations = DescriptorHelper.getProcessedFaultSerializations(p);
        if (allFaultSerializations.hasNext()) {
            FaultSerialization faultSerialization = (FaultSerialization) allFaultSerializations.next();
            // Reusing the existing element keeps repeated calls for the same processing from
            // duplicating the chain.
            Element elFaultSerialization = getExistingElement(doc, ELEMENT_FAULT_SERIALIZATION, pName);
            if (elFaultSerialization == null) {
                elFaultSerialization = doc.createElement(ELEMENT_FAULT_SERIALIZATION);
                elFaultSerialization.setAttribute(ATTR_NAME, pName);
                elFaultSerialization.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
                faultSerializationToChain(faultSerialization, context, namespace, doc, elFaultSerialization, localDD, classSpaceName);
                while (allFaultSerializations.hasNext()) {
                    faultSerializationToChain((FaultSerialization) allFaultSerializations.next(), context, namespace, doc, elFaultSerialization, localDD, classSpaceName);
                }
            }

            // The wrapper counts as having content when it holds a nested faultSerialization or
            // import element.
            if ((elFaultSerialization.getElementsByTagName(ELEMENT_FAULT_SERIALIZATION).getLength() != 0) || (elFaultSerialization.getElementsByTagName(ELEMENT_IMPORT).getLength() != 0)) {
                if (localProcessing)
                    root.appendChild(elFaultSerialization);
                if (elServiceBinding != null)
                    elServiceBinding.setAttribute(ATTR_FAULT_SERIALIZATION, pName);
            }
        }

        // Handlers and header processors are merged into one array, indexed by their position
        // values. Positions must be unique and lie in 0..n-1, where n is the combined count, or
        // the store throws ArrayIndexOutOfBoundsException. Unfilled slots stay null and are
        // skipped below.
        List handlers = DescriptorHelper.getProcessedHandlersAsList(p);
        List headers = DescriptorHelper.getProcessedHeaderProcessorsAsList(p);
        // The array length is the combined count of both lists.
        Object [] mixedArr = new Object[handlers.size() + headers.size()];
        HandlerImpl handler;
        HeaderProcessorImpl hp;
        // Elements must be HandlerImpl and HeaderProcessorImpl respectively, or the casts throw
        // ClassCastException.
        Iterator it = handlers.iterator();
        while (it.hasNext()) {
            handler = (HandlerImpl) it.next();
            int position = handler.getPosition();
            mixedArr[position] = handler;
        }
        it = headers.iterator();
        while (it.hasNext()) {
            hp = (HeaderProcessorImpl) it.next();
            int position = hp.getPosition();
            mixedArr[position] = hp;
        }
        // The fixed-size list view keeps array order, which is the position order.
        List mixedList = Arrays.asList(mixedArr);
        Iterator allHandlers = mixedList.iterator();

        // True for any non-empty array, even one holding only null slots.
        if (allHandlers.hasNext()) {
            Element elHandlerChain = getExistingElement(doc, ELEMENT_HANDLERS, pName);
            if (elHandlerChain == null) {
                elHandlerChain = doc.createElement(ELEMENT_HANDLERS);
                elHandlerChain.setAttribute(ATTR_NAME, pName);
            }
            // handlerOrder counts every slot while headerProcessorOrder counts header processors
            // only. Example: handler at 0, processor at 1 and handler at 2 give the processor
            // ddOrder 0.
            int handlerOrder = 0;
            int headerProcessorOrder = 0;
            while (allHandlers.hasNext()) {
                Object handlerObject = allHandlers.next();
                if (handlerObject instanceof HandlerImpl) {
                    // A null slot fails both instanceof checks and only advances handlerOrder.
                    handlerToChain((HandlerImpl)handlerObject, context, namespace, doc, elHandlerChain, localDD, classSpaceName, handlerOrder);
                } else if (handlerObject instanceof HeaderProcessor) {
                    headerProcessorToChain((HeaderProcessor)handlerObject, context, namespace, doc, elHandlerChain, localDD, classSpaceName, headerProcessorOrder);
                    headerProcessorOrder++;
                }
                handlerOrder++;
            }

            // The chain is kept only when at least one instance entry was added to it.
            if (elHandlerChain.getElementsByTagName(ELEMENT_INSTANCE).getLength() != 0) {
                if (localProcessing)
                    root.appendChild(elHandlerChain);
                if (elServiceBinding != null)
                    elServiceBinding.setAttribute(ATTR_HANDLERS, pName);
            }
        }

        // Interceptor chain: references are added only when the chain is first built; an existing
        // chain of that name is reused as is.
        Iterator allInterceptors = DescriptorHelper.getProcessedInterceptors(p);
        if (allInterceptors.hasNext()) {
            Element elInterceptorChain = getExistingElement(doc, ELEMENT_INTERCEPTOR_CHAIN, pName);
            if (elInterceptorChain == null) {
                elInterceptorChain = doc.createElement(ELEMENT_INTERCEPTOR_CHAIN);
                elInterceptorChain.setAttribute(ATTR_NAME, pName);
                // The chain implementation class is fixed.
                elInterceptorChain.setAttribute(ATTR_CLASS, "com.garnetor.wasp.interceptor.TransportInterceptorChainImpl");
                while (allInterceptors.hasNext()) {
                    interceptorToChain((Interceptor) allInterceptors.next(), context, namespace, doc, elInterceptorChain, localDD, classSpaceName);
                }
            }
            // The chain is written and referenced only when it holds at least one interceptor
            // reference.
            if (elInterceptorChain.getElementsByTagName(ELEMENT_INTERCEPTOR).getLength() != 0) {
                if (localProcessing)
                    root.appendChild(elInterceptorChain);
                if (elServiceBinding != null)
                    elServiceBinding.setAttribute(ATTR_TRANSPORT_INTERCEPTORS, pName);
            }
        }
    }

    /**
     * Schema element for processing schemata, with the location under "locationURL".
     */
    private static Element schemaToDOM(Document doc, Schema schema) {
        Element elSchema = doc.createElement(ELEMENT_SCHEMA);
        elSchema.setAttribute(ATTR_NAMESPACE_URI, schema.getNamespaceURI());
        elSchema.setAttribute(ATTR_LOCATION_URL, schema.getSchemaLocation());
        return elSchema;
    }

    /**
     * Same as schemaToDOM except that the location goes under "schemaLocation", the name used
     * inside handler and header definitions.
     */
    private static Element headerSchemaToDOM(Document doc, Schema schema) {
        Element elSchema = doc.createElement(ELEMENT_SCHEMA);
        elSchema.setAttribute(ATTR_NAMESPACE_URI, schema.getNamespaceURI());
        elSchema.setAttribute(ATTR_SCHEMA_LOCATION_URL, schema.getSchemaLocation());
        return elSchema;
    }

    /**
     * Groups the mapping's type maps by schema-type namespace and appends one schema element per
     * namespace to elSerialization. Each holds a mapping element with the mapping language and one
     * type element per map, giving local name and mapsTo. Example: maps for urn:a:X, urn:b:Y and
     * urn:a:Z give two schema elements, one for urn:a with X then Z and one for urn:b with Y.
     */
    private static void typeMappingToDOM(TypeMapping typeMapping, Element elSerialization, Document doc) {
        HashMap nsURIMap = new HashMap();
        Iterator maps = typeMapping.getMaps().iterator();
        while (maps.hasNext()) {
            TypeMapping.TypeMap map = (TypeMapping.TypeMap) maps.next();
            String namespaceURI = map.getSchemaType().getNamespaceURI();
            // Maps keep their original order within a namespace group.
            if (nsURIMap.containsKey(namespaceURI)) {
                ((Vector) nsURIMap.get(namespaceURI)).add(map);
            } else {
                Vector newList = new Vector();
                newList.add(map);
                nsURIMap.put(namespaceURI, newList);
            }
        }
        // HashMap iteration sets the order of namespace groups, so it is not tied to the input
        // order.
        Iterator groups = nsURIMap.values().iterator();
        while (groups.hasNext()) {
            List group = (Vector) groups.next();
            Element elSchema = doc.createElement(ELEMENT_SCHEMA);
            elSerialization.appendChild(elSchema);
            elSchema.setAttribute(ATTR_NAMESPACE_URI, ((TypeMapping.TypeMap)group.get(0)).getSchemaType().getNamespaceURI());
            Element elMapping = doc.createElement(ELEMENT_MAPPING);
            elSchema.appendChild(elMapping);

            // The same language value is written on every group's mapping element.
            String language = typeMapping.getLanguage();
            if (language != null)
                elMapping.setAttribute(ATTR_LANGUAGE, language);

            for (int i = 0; i < group.size(); i++) {
                TypeMapping.TypeMap map = (TypeMapping.TypeMap) group.get(i);
                Element elType = doc.createElement(ELEMENT_TYPE);
                elMapping.appendChild(elType);
                elType.setAttribute(ATTR_NAME, map.getSchemaType().getLocalPart());
                elType.setAttribute(ATTR_MAPS_TO, map.getMapsTo());
            }
        }
    }

    /**
     * Anonymous serializations are inlined as serializationInstance children; named ones are
     * defined at top level, with localProcessing true, and imported by reference.
     */
    private static void serializationToChain(Serialization serialization, String context,
                                             Document doc, Element chain, DeploymentDescriptor localDD,
                                             String classSpaceName) {
        if ("".equals(serialization.getName().getLocalPart())) {
            chain.appendChild(serializationInstanceToDOM(serialization, doc, classSpaceName));
        } else {
            String name = serializationToDOM(serialization, context, doc, localDD, classSpaceName, true);
            Element elRef = doc.createElement(ELEMENT_IMPORT);
            elRef.setAttribute(ATTR_REF, name);
            chain.appendChild(elRef);
        }
    }

    /**
     * Writes the processing's own schemas as a top-level serialization element named
     * "<local>Schemata" in the processing's namespace, appended to the root, not to chain. It then
     * adds to chain an import for every schema processing, named in its owning descriptor's
     * context. Example: context "ctx" and processing "P" in "urn:a" give
     * "[ctx][urn:a][PSchemata]".
     */
    private static void schemataToChain(Processing p, Iterator allSchemaProcessings,
                                        String context, Document doc, Element chain,
                                        DeploymentDescriptor localDD) {
        // Nothing is written for the processing itself when it declares no schemas.
        if (p.getSchemas().size() != 0) {
            Element elSerialization = doc.createElement(ELEMENT_SERIALIZATION);
            QName pQName = p.getName();
            // The processing QName's own namespace is used, not the descriptor's.
            String pName = encodeName(context, pQName.getNamespaceURI(),pQName.getLocalPart()  + VALUE_SCHEMATA_SUFFIX);
            elSerialization.setAttribute(ATTR_NAME, pName);
            Iterator schemata = p.getSchemas().iterator();
            while(schemata.hasNext()) {
                elSerialization.appendChild(schemaToDOM(doc, (Schema) schemata.next()));
            }
            // Appended without a name lookup.
            doc.getDocumentElement().appendChild(elSerialization);
        }

        // Drains the iterator passed in by processingToDOM, so it is empty afterwards.
        while (allSchemaProcessings.hasNext()) {
            Processing sp = (Processing) allSchemaProcessings.next();
            String iContext = importedContext(sp, context, localDD);
            String pName;

            // The name must match what the owning descriptor's config defines, so imported schema
            // processings use that descriptor's context.
            if (iContext != null) {
                pName = encodeName(iContext, sp.getName().getNamespaceURI(), sp.getName().getLocalPart() + VALUE_SCHEMATA_SUFFIX);
            } else {
                pName = encodeName(context, sp.getName().getNamespaceURI(), sp.getName().getLocalPart() + VALUE_SCHEMATA_SUFFIX);
            }

            Element elRef = doc.createElement(ELEMENT_IMPORT);
            elRef.setAttribute(ATTR_REF, pName);
            chain.appendChild(elRef);
        }
    }

    /**
     * Returns a serialization's config name, and writes its element when it is owned locally and
     * localProcessing is set. For a part from another descriptor only the name, in that
     * descriptor's context, is returned.
     */
    private static String serializationToDOM(Serialization serialization, String context,
                                                         Document doc, DeploymentDescriptor localDD, String classSpaceName,
                                                         boolean localProcessing) {
        Element root = doc.getDocumentElement();
        String iContext = importedContext(serialization, context, localDD);

        // Imported serializations are never written here, whatever localProcessing says.
        if (iContext != null) {
            return encodeName(iContext, serialization.getName());
        }

        String name;

        // Named and anonymous serializations get the same encoding; an empty local name encodes as
        // "]{", e.g. "[ctx][urn:a][]{]".
        if (serialization.getName().getLocalPart().length() != 0) {
            name = encodeName(context, serialization.getName());
        } else {
            name = encodeName(context, serialization.getName());
        }
        // A non-local processing still gets the name back for reference, but no element is
        // written.
        if (localProcessing & !givenNameExists(doc, ELEMENT_SERIALIZATION, name)) {
            Element elSerialization = doc.createElement(ELEMENT_SERIALIZATION);
            elSerialization.setAttribute(ATTR_NAME, name);
            elSerialization.appendChild(serializationInstanceToDOM(serialization, doc, classSpaceName));
            root.appendChild(elSerialization);
        }

        return name;
    }

    /**
     * Builds a serializationInstance holding whichever of schema path, serializer, deserializer
     * and serialized class are set, followed by namespaces, extensions and configuration.
     */
    private static Element serializationInstanceToDOM(Serialization serialization, Document doc, String classSpaceName) {
        Element elSerializationInstance = doc.createElement(ELEMENT_SERIALIZATION_INSTANCE);
        // A serialized type with an empty local name writes no schemaPath.
        if (serialization.getSerializedType() != null && serialization.getSerializedType().getLocalPart().length() != 0) {
            Element elSchemaPath = doc.createElement(ELEMENT_SCHEMA_PATH);
            Element elElement = doc.createElement(ELEMENT_ELEMENT);

            QName qName = serialization.getSerializedType();
            // The serialized type becomes "prefix:local", with the alias requested under the hint
            // "typens".
            String ns = XMLUtils.findOrGenerateNamespaceAlias(elElement, qName.getNamespaceURI(), "typens");
            elElement.setAttribute(ATTR_TYPE, ns + ":" + qName.getLocalPart());
            elSchemaPath.appendChild(elElement);
            elSerializationInstance.appendChild(elSchemaPath);
        }

        String className = serialization.getSerializerClass();
        if (className != null) {
            Element elSerializer = doc.createElement(ELEMENT_SERIALIZER);
            elSerializer.setAttribute(ATTR_CLASS, className);
            elSerializer.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            elSerializationInstance.appendChild(elSerializer);
        }

        className = serialization.getDeserializerClass();
        if (className != null) {
            Element elDeserializer = doc.createElement(ELEMENT_DESERIALIZER);
            elDeserializer.setAttribute(ATTR_CLASS, className);
            elDeserializer.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            elSerializationInstance.appendChild(elDeserializer);
        }

        className = serialization.getSerializedClass();
        if (className != null) {
            Element elSerializedClass = doc.createElement(ELEMENT_SERIALIZED_CLASS);
            elSerializedClass.setAttribute(ATTR_CLASS, className);
            elSerializedClass.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            elSerializationInstance.appendChild(elSerializedClass);
        }

        addNamespaces(serialization, elSerializationInstance);
        addExtension(serialization, elSerializationInstance, doc);
        addConfiguration(serialization, elSerializationInstance, doc);
        return elSerializationInstance;
    }

    /**
     * Writes the classSpace element and returns its name. Every library dependency adds a
     * parentClassSpace holding that library's class space name, resolved in the context derived
     * from the two descriptor locations. Non-library and unresolved dependencies are skipped, and
     * with no library the fixed root class space is the sole parent.
     */
    private static String classSpaceToDOM(String context, DeploymentDescriptor dd, Element topElement, Document doc) throws DeploymentException {
        final String classSpaceName = resolveClassSpaceName(context, dd);
        final Element classSpace = doc.createElement(ELEMENT_CLASS_SPACE);
        classSpace.setAttribute(ATTR_NAME, classSpaceName);
        // Dependencies keep their order as parent entries.
        final Iterator it = dd.getDependencies().iterator();
        int library = 0;
        while (it.hasNext()) {
            final Dependency dep = (Dependency)it.next();
            final DeploymentDescriptor dependant = dep.getReferredDeploymentDescriptor();
            // Only library packages contribute a parent class space.
            if (dependant != null && dependant.isLibrary()) {
                library++;
                final String location = dependant.getLocation();
                if (location != null) {
                    final String dependantContext =  PackageHelper.getContextFromLocation(dd.getLocation(), context, dependant.getLocation());
                    final String parentClassSpaceName = resolveClassSpaceName(dependantContext, dependant);
                    final Element parentClassSpace = doc.createElement(ELEMENT_PARENT_CLASS_SPACE);
                    parentClassSpace.appendChild(doc.createTextNode(parentClassSpaceName));
                    classSpace.appendChild(parentClassSpace);
                } else {
                    // A library without a location has no resolvable class space, so the whole
                    // conversion fails before anything is written.
                    throw new DeploymentException("Package "+dd.getTargetNamespace()+":"+dd.getName()
                                                  +" depends on library package "
                                                  +dependant.getTargetNamespace()+":"+dependant.getName()
                                                  +" for which cannot be resolved class space");
                }
            }
        }

        // Without any library dependency, the root services class space is the sole parent.
        if (library == 0) {
            final Element parentClassSpace = doc.createElement(ELEMENT_PARENT_CLASS_SPACE);
            parentClassSpace.appendChild(doc.createTextNode(CLASS_SPACE));
            classSpace.appendChild(parentClassSpace);
        }

        topElement.appendChild(classSpace);

        return classSpaceName;
    }

    /**
     * Generates class space name with given context.
     *
     * @param context deploment descriptor context.
     * @param dd deployment descriptor
     */
    public static String resolveClassSpaceName(String context, DeploymentDescriptor dd) {
        // Same encoding as the root element's name, e.g. context "ctx", namespace "urn:a" and name
        // "Pkg" give "[ctx][urn:a][Pkg]".
        return encodeName(context, dd.getTargetNamespace(), dd.getName());
    }

    /**
     * Adds a listener reference for each QName in listeners that names a local listener in map, in
     * list order. Names that are missing or belong to another namespace are skipped silently.
     */
    public static void listenersToDOM(Map map, List listeners, String context, String namespace, Element topElement, Document doc) {
        for (int i = 0; i < listeners.size(); i++) {
            QName qname = (QName) listeners.get(i);
            // The map is keyed by local name, so the QName's namespace is ignored in the lookup.
            Listener listener = (Listener) map.get(qname.getLocalPart());
            if (listener != null && isLocal(listener, namespace)) {
                Element elListener = doc.createElement(ELEMENT_LISTENER);
                elListener.setAttribute(ATTR_REF, encodeName(context, listener.getName()));
                topElement.appendChild(elListener);
            }
        }
    }

    /**
     * Same naming and definition rule as interceptorToDOM, except that no configuration is
     * imported into the listener element.
     */
    private static String listenerToDOM(Listener listener, String context,
                                    String namespace, Document doc, DeploymentDescriptor localDD, String classSpaceName) {
        Element root = doc.getDocumentElement();
        String iContext = importedContext(listener, context, localDD);
        String name;

        if (listener.getName().getLocalPart().length() == 0) {
            name = generateName(context, namespace, ELEMENT_LISTENER);
        } else {
            if (iContext == null) {
                name = encodeName(context, listener.getName());
            } else {
                name = encodeName(iContext, listener.getName());
            }
        }

        if ((iContext == null) && !givenNameExists(doc, ELEMENT_LISTENER, name)) {
            Element elListener = doc.createElement(ELEMENT_LISTENER);
            elListener.setAttribute(ATTR_NAME, name);
            elListener.setAttribute(ATTR_CLASS, listener.getImplementationClass());
            elListener.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            addNamespaces(listener, elListener);
            addExtension(listener, elListener, doc);
            root.appendChild(elListener);
        }

        return name;
    }

    /**
     * Writes one policyAssertion element per assertion, with a "prefix:local" name, class and
     * class space.
     */
    private static void policyAssertionToDOM(PolicyAssertionImpl assertion, Document doc, String classSpaceName) {
        final Element root = doc.getDocumentElement();
        final Element elAssertion = doc.createElement(ELEMENT_POLICY_ELEMENT);
        if (assertion.getName() != null) {
            // The alias is requested on the root element, not on the assertion element, so the
            // prefix is resolved against the root's declarations.
            final String ns = XMLUtils.findOrGenerateNamespaceAlias(root, assertion.getName().getNamespaceURI(), "ns");
            elAssertion.setAttribute(ATTR_NAME, ns +":"+ assertion.getName().getLocalPart());
        }
        elAssertion.setAttribute(ATTR_CLASS, assertion.getClazz());
        elAssertion.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
        root.appendChild(elAssertion);
    }

    /**
     * Each entry maps a namespace URI (key) to a prefix (value); the part must be a
     * DeploymentPartImpl.
     */
    private static void addNamespaces(DeploymentPart deploymentPart, Element e) {
        for (Iterator iterator = ((DeploymentPartImpl) deploymentPart).getNamespaces().entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Example: the entry "urn:a" to "a" becomes xmlns:a="urn:a"; a prefix used twice
            // leaves the last URI.
            e.setAttribute("xmlns:" + entry.getValue(), (String) entry.getKey());
        }
    }

    /**
     * LookUp for the class for given name.
     *
     * @param className name of class to lookup.
     * @return class if found otherwise <code>NoClassDefFoundError</code> is thrown.
     */
    static Class classForName(String className) {
        // Uses the loader that loaded DescriptorConverter, not any loader passed to ddToConfig.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turning the checked exception into an Error lets callers catch both missing-class
            // cases as NoClassDefFoundError.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Output of decodeName: all three fields are null for a malformed encoded name, and only name
     * is set for a plain name.
     */
    public static class NameHolder {
        public String context;
        public String targetNamespace;
        public String name;
    }
}
