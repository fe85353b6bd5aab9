package com.garnetor.wsdl.util;

import com.garnetor.debug.Category;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class WSDLUtil {
    /** The XML Schema type base64Binary. */
    public static final QName BASE64_BINARY_TYPE = new QName("http://www.w3.org/2001/XMLSchema", "base64Binary");

    private static WSDLFactory wsdlFactory;
    private static final Category cat =
        Category.getCategory("com.garnetor.wsdl.util.WSDLUtil");

    static {
        // The factory implementation is named by class; if it cannot be created, class
        // initialization fails and WSDLUtil cannot be used.
        try {
            wsdlFactory =
                WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");
        } catch (WSDLException e) {
            throw new RuntimeException(
                "Cannot instantiate WSDLFactory:" + e.getMessage());
        }
    }

    public static String writeWSDL(Definition definition)
        throws WSDLException {
        WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();
        StringWriter str = new StringWriter();
        wsdlWriter.writeWSDL(definition, str);
        return str.toString();
    }

    public static void writeWSDL(Definition definition, Writer wr)
        throws WSDLException {
        WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();
        wsdlWriter.writeWSDL(definition, wr);
    }

    public static Definition readWSDL(String context, String wsdlURL)
        throws WSDLException {
        WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
        // Verbose mode is turned off on every new reader, because readers are not shared between
        // calls.
        wsdlReader.setFeature("javax.wsdl.verbose", false);
        return wsdlReader.readWSDL(context, wsdlURL);
    }

    public static Definition readWSDL(Element element, String wsdlURL)
        throws WSDLException {
        WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
        wsdlReader.setFeature("javax.wsdl.verbose", false);
        // This overload passes the URL first and the element second, following the reader's
        // signature.
        return wsdlReader.readWSDL(wsdlURL, element);
    }


    public static Definition newDefinition() {
        return wsdlFactory.newDefinition();
    }


    //
    // some helper methods to extract flat maps.
    //

    /** Extracts a flat Map of Definitions.
     * 
     * @param def The definition to extract the definitions from
     * @return a Map which keys are the absolute URIs of all definitions
     * {@link javax.wsdl.Definition#getDocumentBaseURI} and the values are
     * the {@link javax.wsdl.Definition} objects themselves.
     */
    public static Map flatGetDefinitions(Definition def) {
        // Performs a depth-first walk over the import graph, keyed by document base URI. The
        // containsKey check stops repeat visits, so cyclic imports terminate. Two definitions with
        // the same base URI collapse into one entry.
        Map flatMap = new HashMap(7);
        Stack defStack = new Stack();

        defStack.push(def);
        while (!defStack.empty()) {
            Definition localDef = (Definition)defStack.pop();

            flatMap.put(localDef.getDocumentBaseURI(), localDef);

            for (Iterator importIter = localDef.getImports().values()
                                               .iterator();
                 importIter.hasNext();) {
                for (Iterator listIter = ((List)importIter.next()).iterator();
                     listIter.hasNext();) {
                    Import localImport = (Import)listIter.next();

                    // Imports that did not resolve to a Definition are skipped here.
                    // flatGetSchemas reports them as external schema locations instead.
                    if ((localImport.getDefinition() != null) &&
                            !flatMap.containsKey(
                                localImport.getDefinition()
                                               .getDocumentBaseURI())) {
                        defStack.push(localImport.getDefinition());
                    }
                }
            }
        }

        return flatMap;
    }


    /** Extract global map of Bindings in this WSDL document.
     * @param def The {@link javax.wsdl.Definition} to get the bindings from.
     * @return a Map of <qname, Binding> pairs.
     * Entries are given with respect to imports (in flat map structure).
     *
     * @see javax.wsdl.Binding
     * @see javax.xml.namespace.QName
     */
    public static Map flatGetBindings(Definition def) {
        Map flatMap = new HashMap(30);

        for (Iterator defIter = flatGetDefinitions(def).values().iterator();
             defIter.hasNext();) {
            Definition localDef = (Definition)defIter.next();

            // Across definitions putAll is last-writer-wins, so a QName defined in two documents
            // keeps whichever definition HashMap iteration yields last. The same holds for the
            // other flatGet maps built with putAll.
            flatMap.putAll(localDef.getBindings());
        }

        return flatMap;
    }

    /** Extract a flat map of imports.
     * 
     * @param def to extract the imports from
     * @return a Map which keys are the absolute URI of the definitions
     * {@link javax.wsdl.Definition#getDocumentBaseURI} and the target
     * values are  the {@link java.util.Map}'s of {@link javax.wsdl.Import}.
     */
    public static Map flatGetImports(Definition def) {
        Map flatMap = new HashMap(30);

        for (Iterator defIter = flatGetDefinitions(def).values().iterator();
             defIter.hasNext();) {
            Definition localDef = (Definition)defIter.next();

            flatMap.put(localDef.getDocumentBaseURI(), localDef.getImports());
        }

        return flatMap;
    }

    /**
     * Extract a flat map of messages.
     *
     * @param def Definition to extract the messages from.
     * @return a Map which keys are the {@link javax.xml.namespace.QName}'s of messages
     * {@link javax.wsdl.Message#getQName} and the target values are the {@link javax.wsdl.Message}
     * objects themselves.
     */
    public static Map flatGetMessages(Definition def) {
        Map flatMap = new HashMap(30);

        for (Iterator defIter = flatGetDefinitions(def).values().iterator();
             defIter.hasNext();) {
            Definition localDef = (Definition)defIter.next();

            flatMap.putAll(localDef.getMessages());
        }

        return flatMap;
    }


    /** Extract a flat map of PortTypes.
     *
     * @param def to extract the PortTypes from.
     * @return a Map which keys are {@link javax.xml.namespace.QName}'s of PortTypes
     * {@link javax.wsdl.PortType#getQName()}, and the values are the {@link javax.wsdl.PortType}
     * objects themselves.
     */
    public static Map flatGetPortTypes(Definition def) {
        Map flatMap = new HashMap(30);

        for (Iterator defIter = flatGetDefinitions(def).values().iterator();
             defIter.hasNext();) {
            Definition localDef = (Definition)defIter.next();

            flatMap.putAll(localDef.getPortTypes());
        }

        return flatMap;
    }

    /** Extract a global map of services for a given definition.
     * 
     * @param def in the document
     * @return a Map which keys are {@link javax.xml.namespace.QName}'s of Services
     * {@link javax.wsdl.Service#getQName()}, and the values are the {@link javax.wsdl.Service}
     * objects themselves.
     */
    public static Map flatGetServices(Definition def) {
        Map flatMap = new HashMap(30);

        for (Iterator defIter = flatGetDefinitions(def).values().iterator();
             defIter.hasNext();) {
            Definition localDef = (Definition)defIter.next();

            flatMap.putAll(localDef.getServices());
        }

        return flatMap;
    }

    /** Extract a flat map of Types.
     * @param def to extract the Types from.
     * @return a Map which keys are the absolute URI of the definitions
     * {@link javax.wsdl.Definition#getDocumentBaseURI()},
     * and the values are the {@link javax.wsdl.Types} elements
     * objects themselves.
     */
    public static Map flatGetTypes(Definition def) {
        Map flatMap = new HashMap(30);

        for (Iterator defIter = flatGetDefinitions(def).values().iterator();
             defIter.hasNext();) {
            Definition localDef = (Definition)defIter.next();

            flatMap.put(localDef.getDocumentBaseURI(), localDef.getTypes());
        }

        return flatMap;
    }

    /** Extract the xml schemas for a given definition.
     * 
     * @param def to extract the schemas from.
     * @return a List of pairs which are interpreted in following way:
     * [xml schema base URL,Element]. The first node in pair is the base URL
     * of the WSDL file from which it came, and the second is the schema
     * itself which can either come inline in types section of WSDL file, or,
     * if the URL has been specified, only URL is extracted, and {@link Element}
     * is <b>null</b>. In later case the client should download the schema
     * from the given URL.
     * @throws MalformedURLException if <code>xs:schema</code> location
     * attribute is an URL that cannot be recognized by system.
     */
    public static List flatGetSchemas(Definition def)
        throws MalformedURLException {
        // The result is a flat list of alternating pairs, so its size is always even. Even indexes
        // hold a base URI string, odd indexes hold a schema Element, or null when only a location
        // was found.
        List    schemaDefinitions = new ArrayList();
        Element possibleSchema;

        for (Iterator defIter = flatGetDefinitions(def).values().iterator();
             defIter.hasNext();) {
            Definition localDef = (Definition)defIter.next();
            Types      types = localDef.getTypes();

            if (types != null) {
                for (Iterator eeIter =
                        types.getExtensibilityElements().iterator();
                     eeIter.hasNext();) {
                    ExtensibilityElement ext =
                        (ExtensibilityElement)eeIter.next();

                    /*
                     * every non-WSDL extension element is of type
                     * UnknownExtensibilityElement
                     */
                    if (ext instanceof UnknownExtensibilityElement
                        || ext instanceof javax.wsdl.extensions.schema.Schema) {
                        // a Definition read by wsdl4j's own factory holds xs:schema as a Schema
                        possibleSchema = ext instanceof UnknownExtensibilityElement
                            ? ((UnknownExtensibilityElement)ext).getElement()
                            : ((javax.wsdl.extensions.schema.Schema)ext).getElement();

                        // Only the local name is checked, so any extension element named "schema"
                        // matches whatever its namespace.
                        if (possibleSchema.getLocalName().equals("schema")) {
                            schemaDefinitions.add(localDef
                                                  .getDocumentBaseURI());
                            schemaDefinitions.add(possibleSchema);
                        }
                    }
                }
            }

            // extract the location URI of every import that did not
            // resolve to a WSDL definition
            Map imports = localDef.getImports();

            if (imports != null) {
                for (Iterator importIter = imports.values().iterator();
                     importIter.hasNext();) {
                    List importL = (List)importIter.next();

                    for (Iterator oneImportIter = importL.iterator();
                         oneImportIter.hasNext();) {
                        Import oneImport = (Import)oneImportIter.next();

                        if ((oneImport.getDefinition() == null) &&
                                (oneImport.getLocationURI() != null)) {
                            // the location is resolved against the base URI
                            // of the importing definition
                            Endpoint endp =
                                XmlUtil.createEndpoint(localDef
                                                       .getDocumentBaseURI(),
                                                       oneImport
                                                       .getLocationURI());
                            schemaDefinitions.add(endp.toExternalForm());
                            // A null element tells the caller that the schema must be fetched from
                            // the URI just added.
                            schemaDefinitions.add(null);
                        }
                    }
                }
            }
        }

        return schemaDefinitions;
    }

    // collects the required unknown extensibility elements of this definition
    public static List flatGetRequiredUnknownExtElems(Definition def) {
        List unknownList = new ArrayList();

        for (Iterator defIter = flatGetDefinitions(def).values().iterator();
             defIter.hasNext();) {
            Definition localDef = (Definition)defIter.next();

            // definition-level extension elements
            localGetRequiredUnknownExtElems(unknownList,
                                            localDef
                                            .getExtensibilityElements());

            // types element
            if (localDef.getTypes() != null) {
                localGetRequiredUnknownExtElems(unknownList,
                                                localDef.getTypes()
                                                .getExtensibilityElements());
            }

            // bindings and its subelements;
            Object[] bindings = localDef.getBindings().values().toArray();

            for (int i = 0; i < bindings.length; i++) {
                Binding binding = (Binding)bindings[i];

                localGetRequiredUnknownExtElems(unknownList,
                                                binding
                                                .getExtensibilityElements());

                Object[] operations =
                    binding.getBindingOperations().toArray();

                for (int j = 0; j < operations.length; j++) {
                    BindingOperation operation =
                        (BindingOperation)operations[j];

                    localGetRequiredUnknownExtElems(unknownList,
                                                    operation
                                                    .getExtensibilityElements());

                    if (operation.getBindingInput() != null) {
                        localGetRequiredUnknownExtElems(unknownList,
                                                        operation
                                                        .getBindingInput()
                                                        .getExtensibilityElements());
                    }

                    if (operation.getBindingOutput() != null) {
                        localGetRequiredUnknownExtElems(unknownList,
                                                        operation
                                                        .getBindingOutput()
                                                        .getExtensibilityElements());
                    }

                    Object[] faults =
                        operation.getBindingFaults().values().toArray();

                    for (int k = 0; k < faults.length; k++) {
                        BindingFault fault = (BindingFault)faults[k];

                        localGetRequiredUnknownExtElems(unknownList,
                                                        fault
                                                        .getExtensibilityElements());
                    }
                }
            }

            // services and its subelements
            Object[] services = localDef.getServices().values().toArray();

            for (int i = 0; i < services.length; i++) {
                Service service = (Service)services[i];

                localGetRequiredUnknownExtElems(unknownList,
                                                service
                                                .getExtensibilityElements());

                Object[] ports = service.getPorts().values().toArray();

                for (int j = 0; j < ports.length; j++) {
                    localGetRequiredUnknownExtElems(unknownList,
                                                    ((Port)ports[j])
                                                    .getExtensibilityElements());
                }
            }
        }

        return unknownList;
    }


    private static final void localGetRequiredUnknownExtElems(
        List unknownList, List extElems) {
        for (Iterator extIter = extElems.iterator(); extIter.hasNext();) {
            ExtensibilityElement extEl = (ExtensibilityElement)extIter.next();

            // A missing required flag counts as not required.
            if ((extEl instanceof UnknownExtensibilityElement) &&
                    (extEl.getRequired() != null) &&
                    extEl.getRequired().booleanValue()) {
                unknownList.add(extEl);
            }
        }
    }

    /*
     * checks that no referenced message, portType or binding is left
     * unresolved, and that every operation is defined.
     */
    public static void checkWSDLSyntax(Map globalMap)
        throws WSDLException {
        // All four keys must be present in globalMap, or this throws NullPointerException. The
        // message, portType and binding maps must hold only the references that were left
        // unresolved, because any entry at all is reported as an error.
        Map  definitions = (Map)globalMap.get("definitions");
        Map  messages = (Map)globalMap.get("message");
        Map  portTypes = (Map)globalMap.get("portType");
        Map  bindings = (Map)globalMap.get("binding");
        
        // Only the first unresolved item found is reported, and messages are checked before
        // portTypes and portTypes before bindings.
        if (!messages.isEmpty()) {
            Message message = (Message)messages.values().iterator().next();

            throw new WSDLException("INVALID_WSDL", 
                                    "Referenced message not found: '" + 
                                    message.getQName() + "'");
        }
        else if (!portTypes.isEmpty()) {
            PortType portType = (PortType)portTypes.values().iterator().next();

            throw new WSDLException("INVALID_WSDL", 
                                    "Referenced portType not found: '" + 
                                    portType.getQName() + "'");
        }
        else if (!bindings.isEmpty()) {
            Binding binding = (Binding)bindings.values().iterator().next();

            throw new WSDLException("INVALID_WSDL", 
                                    "Referenced binding not found: '" + 
                                    binding.getQName() + "'");
        }

        // ensure that input and output names of all operations are unique
        for (Iterator defIter = definitions.values().iterator();
             defIter.hasNext();) {
            Definition def = (Definition)defIter.next();
            for (Iterator pTypeIter = def.getPortTypes().values().iterator();
                 pTypeIter.hasNext();) {
                PortType portType = (PortType)pTypeIter.next();
                // Names must be unique within one portType only; a new pair of maps is made for
                // each portType.
                Map inputMap = new HashMap();
                Map outputMap = new HashMap();
                for (Iterator opIter = portType.getOperations().iterator();
                     opIter.hasNext(); ) {
                    Operation operation = (Operation)opIter.next();
                    if (operation.isUndefined()) {
                        throw new WSDLException("INVALID_WSDL", 
                                                "Referenced operation not " +
                                                "found: '" +
                                                operation.getName() + 
                                                "' in PortType: '" +
                                                portType.getQName() + "'");
                    }
                    OperationType operationType = operation.getStyle();

                    Input input = operation.getInput();
                    Output output = operation.getOutput();
                    if (input != null) {
                        String inputName = input.getName();
                        // An empty or missing name takes a default from the operation style. For
                        // operation "add", request-response gives "addRequest"/"addResponse" and
                        // solicit-response gives "addResponse"/"addSolicit". Other styles use the
                        // bare operation name.
                        if ((inputName == null) || (inputName.length() == 0)) {
                            if (operationType.equals(OperationType.REQUEST_RESPONSE)) {
                                inputName = operation.getName() + "Request";
                            }
                            else if (operationType.equals(OperationType.SOLICIT_RESPONSE)) {
                                inputName = operation.getName() + "Response";
                            }
                            else {
                                inputName = operation.getName();
                            }
                        }
                        if (inputMap.put(inputName, input) != null) {
                            throw new WSDLException("INVALID_WSDL",
                                                    "Duplicated input: '" +
                                                    inputName +
                                                    "' in operation: '" +
                                                    operation.getName() +
                                                    "' in portType: '" +
                                                    portType.getQName() + "'");
                        }
                    }
                    if (output != null) {
                        String outputName = output.getName();
                        if ((outputName == null) || (outputName.length() == 0)) {
                            if (operationType.equals(OperationType.REQUEST_RESPONSE)) {
                                outputName = operation.getName() + "Response";
                            }
                            else if (operationType.equals(OperationType.SOLICIT_RESPONSE)) {
                                outputName = operation.getName() + "Solicit";
                            }
                            else {
                                outputName = operation.getName();
                            }
                        }
                        if (outputMap.put(outputName, output) != null) {
                            throw new WSDLException("INVALID_WSDL",
                                                    "Duplicated output: '" +
                                                    outputName +
                                                    "' in operation: '" +
                                                    operation.getName() +
                                                    "' in portType: '" +
                                                    portType.getQName() + "'");
                        }
                    }
                }
            }
        }
    }

    public static String getAddressLocationURI(Port port) {
        String                ret = null;
        ExtensibilityElement  extE;

        // The first SOAP or HTTP address in element order wins. The result is null when the port
        // has neither.
        for (Iterator extEL = port.getExtensibilityElements().iterator();
             extEL.hasNext();) {
            extE = (ExtensibilityElement)extEL.next();
            if (extE instanceof SOAPAddress) {
                SOAPAddress soapAddr;
                soapAddr = (SOAPAddress)extE;
                ret = soapAddr.getLocationURI();
                break;
            } else if (extE instanceof HTTPAddress) {
                HTTPAddress httpAddr;
                httpAddr = (HTTPAddress)extE;
                ret = httpAddr.getLocationURI();
                break;
            }
        }
        return ret;
    }

    /**
     * Appends the input part names and then the output part names (except the
     * first output part) to the ordering, skipping names already present.
     * @param inputMessage operation's input message to get the ordering from
     * @param outputMessage operation's output message to get the ordering from
     * @param ordering keeps the list of parameter names in operation signature
     */
    public static void getOrdering(Message inputMessage, Message outputMessage, List ordering) {
        // A null message counts as having no parts. getOrderedParts(null) gives the parts in
        // message order.
        List inputParts, outputParts;
        if (inputMessage != null)
            inputParts= inputMessage.getOrderedParts(null);
        else
            inputParts = new ArrayList();
        if ( outputMessage != null )
            outputParts= outputMessage.getOrderedParts(null);
        else
            outputParts = new ArrayList();

        // filling list of processed names: for them we make sure there are no duplicates
        HashSet processedNames = new HashSet();

        // if the ordering is already set we leave it and add only "new" names
        // in order of their occurrence
        for (int i = 0; i < ordering.size(); i++) {
            processedNames.add(ordering.get(i));
        }
        // first input parameters and then output ones
        for (Iterator i = inputParts.iterator(); i.hasNext();) {
            Part p = (Part)i.next();
            String name = p.getName();
            if (!processedNames.contains(name)) {
                ordering.add(name);
                processedNames.add(name);
            }
        }

        // skipping the first parameter (which is operation's return)
        Iterator outIter = outputParts.iterator();
        if (outIter.hasNext())
            outIter.next();
        for (; outIter.hasNext();) {
            Part p = (Part)outIter.next();
            String name = p.getName();
            // for out parameters we consider only "pure" out parameters
            if (!processedNames.contains(name)) {
                ordering.add(name);
                processedNames.add(name);
            }
        }
    }

    public static boolean isPartInOut(QName inElementName, QName inputTypeName, QName outElementName, QName outputTypeName, Schema schema) throws SchemaException {
        boolean inout= false;

        // Two equal non-null type names mean inout. Otherwise the element names are compared, and
        // then the named schema types behind the two elements, which must both be non-null and
        // equal.
        if (inputTypeName != null && inputTypeName.equals(outputTypeName)) {
            inout= true;
        }
        else {
            if ( inElementName != null) {
                if (inElementName.equals(outElementName)) {
                    inout= true;
                }
                else if (outElementName != null) {
                    // getSchemaElement results are dereferenced without a null check, so both
                    // elements must exist in the schema.
                    org.garnetor.xml.schema.Member inSchemaElement = XMLSchemaUtil.getSchemaElement(schema, inElementName);
                    org.garnetor.xml.schema.Member outSchemaElement = XMLSchemaUtil.getSchemaElement(schema, outElementName);

                    org.garnetor.xml.schema.Type inSchemaType = inSchemaElement.getType();
                    org.garnetor.xml.schema.Type outSchemaType = outSchemaElement.getType();

                    if ((inSchemaType != null) && (outSchemaType != null)) {
                        if ((inSchemaType.getName() != null) && inSchemaType.getName().equals(outSchemaType.getName()))
                            inout= true;
                    }
                }
            }
            else {
                if (inputTypeName != null && outElementName != null) {
                    org.garnetor.xml.schema.Member outSchemaElement = XMLSchemaUtil.getSchemaElement(schema, outElementName);

                    org.garnetor.xml.schema.Type outSchemaType = outSchemaElement.getType();
                    if ((outSchemaType != null) && inputTypeName.equals(outSchemaType.getName()))
                        inout= true;
                }
            }
        }

        return inout;
    }
    
    
    /**
     * Returns the wrapped operation parameter for a method from wsdl
     *
     * @param oper the operation that should have input defined
     * @return the wrapped input parameter {@link javax.wsdl.Part}
     */
    public static Part getInputWrappedPart(Operation oper, Schema schema) 
        throws SchemaException {
        if (oper.getInput() != null)
            return getWrappedPart(oper,
                                  oper.getInput().getMessage(),
                                  schema, true);
        else
            return null;
    }

    /**
     * Returns the wrapped operation parameter for a method from wsdl
     *
     * @param oper the operation that must have output defined
     * @return the wrapped output parameter {@link javax.wsdl.Part}
     */
    public static Part getOutputWrappedPart(Operation oper, Schema schema) 
        throws SchemaException {
        if (oper.getOutput() != null)
            return getWrappedPart(oper,
                                  oper.getOutput().getMessage(),
                                  schema, false);
        else
            return null;
    }

    private static Part getWrappedPart(Operation oper,
                                       Message message,
                                       Schema schema,
                                       boolean isInput)
        throws SchemaException {

        /* 
         * if operations parameters are ordered in which case the message
         * contains several unbounded parts, then the message
         * just can't be wrapped.
         */
        if (oper.getParameterOrdering() != null)
            return null;

        if (message == null)
            return null;

        // The part is chosen in this order: "parameters", then "body", then the only part if the
        // message has exactly one.
        Part parametersPart = message.getPart("parameters");

        if (parametersPart == null)
            parametersPart = message.getPart("body");

        if ((parametersPart == null) && (message.getParts().size() == 1))
            parametersPart = (Part)message.getParts().values().iterator().next();

        if (parametersPart != null) {
            // The part must reference an element; for input its name
            // must start with the operation name. The schema type
            // referenced by the element must be complex, with no
            // attributes.
            QName elementName = parametersPart.getElementName();
            if (elementName != null) {
                // The starts-with test applies only to input, so for operation "get" an input
                // element "getItem" passes and "item" fails. Output elements are not checked by
                // name.
                if (!isInput || elementName.getLocalPart().startsWith(oper.getName())) {
                    org.garnetor.xml.schema.Member schemaElement = XMLSchemaUtil.getSchemaElement(schema, elementName);
                    org.garnetor.xml.schema.Type schemaType = schemaElement.getType();
                    if ((schemaType != null) && canBeWrapper(schemaType))
                        return parametersPart;
                }
            }
        }
        return null;

    }

    public static List fetchWrapperMembers(org.garnetor.xml.schema.Type t) {
        ArrayList ret= new ArrayList();

        if (canBeWrapper(t)) {
            SchemaConstruct[] members = t.getSubconstructs();
            if (members != null ) {
                for (int i=0;i<members.length;i++) {
                    // Only member subconstructs are kept, each one dereferenced. A type that
                    // cannot be a wrapper, or has no subconstructs, gives an empty list.
                    if (members[i].getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
                        org.garnetor.xml.schema.Member m = XMLSchemaUtil.dereferenceMember((org.garnetor.xml.schema.Member)members[i]);
                        ret.add(m);
                    }
                }
                return ret;
            }
        }
        return ret;
    }

    // only type kinds 35 and 37 without attributes can be wrappers
    private static boolean canBeWrapper(org.garnetor.xml.schema.Type t) {
        // A type with a null attribute array counts the same as one with an empty array.
        if ( (t.getKind() == Type.KIND_SEQUENCE || 
             t.getKind() == Type.KIND_ALL) &&
            (t.getAttributes() == null || t.getAttributes().length == 0)) {
            return true;
        }
        return false;
    }

    private static final SOAPMethodInfo.PartInfo[] EMPTY_PARTINFOS = new SOAPMethodInfo.PartInfo[0];
    /**
     * Builds one PartInfo per distinct parameter from doc/literal wrapper members. partType 1
     * marks input only, 2 output only and 3 inout. mimeAttachmentsPart maps a member local name to
     * its MIME type, and every argument must be non-null.
     */
    public static SOAPMethodInfo.PartInfo[] mergePartInfos(List inWrapperMembers, List outWrapperMembers, Schema schema, List ordering, Map mimeAttachmentsPart)
        throws SchemaException
    {
        Set processedNames= new HashSet();
        List newPartInfos= new ArrayList();

        // input parts
        for (Iterator it=inWrapperMembers.iterator();it.hasNext();) {
            org.garnetor.xml.schema.Member m= (org.garnetor.xml.schema.Member)it.next();
            String memberName = m.getName().getLocalPart();

            // if there is a duplicated name - do not create PartInfo for it  
            if (!processedNames.contains(memberName)) {
                SOAPMethodInfo.PartInfo newPartInfo = new SOAPMethodInfo.PartInfo();
                newPartInfo.partName= memberName;
                newPartInfo.partType= SOAPMethodInfo.DIR_IN;
                newPartInfo.inSchemaElement= m;
                newPartInfo.inSchemaType= m.getType();
                // MIME Attachments (outgoing)
                if (mimeAttachmentsPart.containsKey(memberName)) {
                    newPartInfo.isAttachment = true;
                    newPartInfo.mimeType = (String)mimeAttachmentsPart.get(memberName);
                }
                newPartInfos.add(newPartInfo);
                processedNames.add(memberName);
            }
        }

        // output parts
        Iterator it= outWrapperMembers.iterator();
        // ignore the first one - it is operation's result
        int order= 0;
        while (it.hasNext()) {
            order++;
            org.garnetor.xml.schema.Member m= (org.garnetor.xml.schema.Member)it.next();
            String memberName= m.getName().getLocalPart();
            // A name already seen may come from an input member or from an earlier output member.
            // Only a match in newPartInfos changes a PartInfo; a repeated pure output name is
            // dropped.
            if ( processedNames.contains(memberName) ) {
                // it can be "<in,out>" or "<in,in>" - wasn't added in above loop
                // 1. check if this parts exists in in new Parts
                SOAPMethodInfo.PartInfo desired = null;
                // The loop does not break, so if several PartInfos share the name, the last match
                // wins. Input names are de-duplicated, so at most one input PartInfo can match
                // here.
                for (Iterator newPartInfosIt= newPartInfos.iterator(); newPartInfosIt.hasNext();) {
                    SOAPMethodInfo.PartInfo current= (SOAPMethodInfo.PartInfo)newPartInfosIt.next();
                    if ( memberName.equals(current.partName) && current.inSchemaElement != null ) {
                        desired= current;
                    }
                }
                if (desired != null) {
                    // the case <in,out> in doc/literal wrapped
                    desired.outSchemaElement= m;
                    desired.outSchemaType= m.getType();

                    // the part must be inout only if the in and out parts have the same type
                    boolean inout= isPartInOut(desired.inSchemaElement.getName(), null, desired.outSchemaElement.getName(), null, schema);

                    if ( inout )
                        desired.partType= SOAPMethodInfo.DIR_INOUT;
                    else {                        
                        // Add additional output parameter of the form 'paramName_out'.
                        SOAPMethodInfo.PartInfo newPartInfo = new SOAPMethodInfo.PartInfo();
                        // The input PartInfo keeps the plain name. The output gets a distinct
                        // name, so for example member "count" in both wrappers with different
                        // types yields "count" (in) and "count_out" (out).
                        newPartInfo.partName= memberName + "_out";
                        newPartInfo.outSchemaElement= m;
                        newPartInfo.outSchemaType= m.getType();
                        newPartInfo.partType= SOAPMethodInfo.DIR_OUT;
                        // MIME Attachments (incoming)
                        if (mimeAttachmentsPart.containsKey(memberName)) {
                            newPartInfo.isAttachment = true;
                            newPartInfo.mimeType = (String)mimeAttachmentsPart.get(memberName);
                        }
                        newPartInfos.add(newPartInfo);
                    }
                }

            }
            else if (order != 1) {
                // if not existing parameter from in, and if its index is different than first one
                // add as out argument
                SOAPMethodInfo.PartInfo newPartInfo = new SOAPMethodInfo.PartInfo();
                newPartInfo.partName= memberName;
                newPartInfo.outSchemaElement= m;
                newPartInfo.outSchemaType= m.getType();
                newPartInfo.partType= SOAPMethodInfo.DIR_OUT;
                // MIME Attachments (incoming)
                if (mimeAttachmentsPart.containsKey(memberName)) {
                    newPartInfo.isAttachment = true;
                    newPartInfo.mimeType = (String)mimeAttachmentsPart.get(memberName);
                }
                newPartInfos.add(newPartInfo);
            }
            // The name is recorded even for the skipped first output member. A later output member
            // with the same name is then handled as already seen rather than as a new out part.
            processedNames.add(memberName);
        }

        // Every processed name that is a MIME attachment is removed from the caller's ordering
        // list. Attachment parts therefore never appear in the parameter order, and the list is
        // changed in place.
        for (Iterator processedNamesIt= processedNames.iterator(); processedNamesIt.hasNext();) {
            String name= (String)processedNamesIt.next();
            if (mimeAttachmentsPart.containsKey(name) && ordering.contains(name)) {
                ordering.remove(name);
            }
        }

        return (SOAPMethodInfo.PartInfo[])newPartInfos.toArray(EMPTY_PARTINFOS);
    }
}
