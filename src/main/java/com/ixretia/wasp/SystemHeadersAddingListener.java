/*
 * Adds the SOAP headers that the endpoint's handler chains declare to a WSDL definition while it
 * is generated, and turns the instance-ID header processor on or off when a service endpoint is
 * published. onGenerateWSDL drives the work in a fixed order: init resets the per-event fields,
 * the handler chains supply the needed headers and schemas, headers already bound in the bindings
 * are indexed, SOAPHeader elements are built for SOAP 1.1 and 1.2, and adjustWSDL merges them into
 * bindings and rewrites the types section. All intermediate state lives in instance fields that
 * each onGenerateWSDL call rebuilds. HeaderInfo pairs a message name with a part name so headers
 * can be matched by content.
 */
package com.ixretia.wasp;

import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.tools.common.Java2TypeConfig;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wasp.tools.java2schema.Java2SchemaImpl;
import com.garnetor.wsdl.util.XmlUtil;
import com.ixretia.wasp.admin.PackageRepositoryImpl;
import com.ixretia.wasp.rpc.handler.HandlerRepositoryImpl;
import com.ixretia.wasp.rpc.handler.WaspHandlerInfoImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.garnetor.wasp.tools.java2schema.Java2SchemaFactory;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.Schema;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.ServiceManagerListener;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointListener;
import org.w3c.dom.Element;

/**
 * Implements both listener interfaces, but only onGenerateWSDL and onPublish do work; the
 * remaining callbacks are empty or return null.
 */
public class SystemHeadersAddingListener implements ServiceManagerListener, ServiceEndpointListener
{
    /**
     * Definition taken from the current WSDL generation event; every later step reads and changes
     * it in place, and it is handed back through event.setWSDL.
     */
    private Definition def;
    private String serializationID;
    private String encodingURI;
    /**
     * Schema elements already in the definition's types section, keyed by targetNamespace; they
     * are given to java2Schema and merged back by adjustSchemas.
     */
    private Map schemasFromDef;

    private Java2Schema java2Schema;

    /**
     * Headers declared by handlers, keyed by header name and split by direction; a header whose
     * direction has both bits set appears in both maps.
     */
    private Map neededHeadersIn;
    private Map neededHeadersOut;

    /**
     * Handler-declared Schema objects keyed by namespace, later given to java2Schema as
     * namespace-to-schema-location data.
     */
    private Map schemas;

    private ServiceEndpoint endpoint;

    /**
     * SOAPHeader elements built by generateHeaders: the plain sets serve SOAP 1.1 bindings and the
     * 12 sets serve SOAP 1.2; adjustBinding picks a pair by the binding's protocol.
     */
    private Set inHeaders;
    private Set inHeaders12;
    private Set outHeaders;
    private Set outHeaders12;

    /**
     * Headers already bound in the WSDL, filled by getHeadersInWSDL, mapping an element or type
     * name to the message and part that carry it.
     */
    private Map headers;

    /**
     * Both repositories are looked up from the Context when the listener is constructed, not on
     * each event.
     */
    private PackageRepositoryImpl packageRepositoryImpl =
            (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
    private HandlerRepositoryImpl handlerRepository =
            (HandlerRepositoryImpl)Context.getInstance("wasp.core.jaxrpc_handler_repository");

    /**
     * Class lists shared by all instances, filled once by the static block and added to each new
     * Java2Schema.
     */
    private static Set excludedClassesDefault = UtilFactory.getSet();
    private static Set includedClassesDefault = UtilFactory.getSet();

    /**
     * Overwritten by init from the endpoint's style; it decides whether parts are matched and
     * described by element name or by type name.
     */
    private int bindingStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;

    private IWasp iWasp = null;

    /**
     * Unions the excluded and included class names of every java2Type configuration entry at class
     * load; null arrays are skipped, and duplicates collapse because the targets are sets.
     */
    static
    {
        Configurator configurator = (Configurator) Context.getInstance(Configurator.class);
        Configurable[] configurables = configurator.getTopEntries("java2Type");
        for(int i = 0; i < configurables.length; i++)
        {
            Configurable cfg = configurables[i];
            Java2TypeConfig j2tCfg = (Java2TypeConfig)cfg.narrow(Java2TypeConfig.class);
            String[] classes = j2tCfg.getExcludedClasses();
            if (classes != null)
            {
                for(int j = 0; j < classes.length; j++)
                {
                    excludedClassesDefault.add(classes[j]);
                }
            }
            classes = j2tCfg.getIncludedClasses();
            if (classes != null)
            {
                for(int j = 0; j < classes.length; j++)
                {
                    includedClassesDefault.add(classes[j]);
                }
            }
        }
    }

    public void onGenerateWSDL(ServiceManagerListener.WSDLGenerationEvent event) throws PublishException
    {
        // A null WSDL in the event means there is nothing to augment, so the event is left
        // unchanged.
        def = event.getWSDL();
        if (def == null)
        {
            return;
        }

        endpoint = event.getServiceEndpointContext().getServiceEndpoint();

        // init must run first: it creates the maps and sets that the following steps fill and
        // read.
        init();

        // Fills neededHeadersIn, neededHeadersOut and schemas from the handler chains; the schemas
        // map is complete only after this, so the namespace-to-location call must follow it.
        getNeededHeaders();

        ((Java2SchemaImpl)java2Schema).setNamespaceToSchemaLocation(schemas);

        // Indexes headers already present in bindings so generateHeaders can reuse their message
        // and part instead of creating new ones.
        getHeadersInWSDL();

        generateHeaders();

        // Reads the header sets from generateHeaders and the schemas java2Schema produced, so it
        // has to come after both.
        adjustWSDL();

        event.setWSDL(def);
    }

    public void onPublish(ServiceEndpoint serviceEndpoint) throws PublishException
    {
        ServiceEndpointImpl endpoint = (ServiceEndpointImpl) serviceEndpoint;
        ServiceBindingConfig config = endpoint.getServiceBindingConfig();
        // A null isAutomaticallyInstantiated setting counts as false, which removes the
        // instance-ID header processor.
        boolean isAutomaticallyInstantiated = false;
        Boolean instantiation = config.isAutomaticallyInstantiated();
        if (instantiation != null)
        {
            isAutomaticallyInstantiated = instantiation.booleanValue();
        }

        if (isAutomaticallyInstantiated)
        {
            endpoint.addInstanceIDHeaderProcessor();
        }
        else
        {
            endpoint.removeInstanceIDHeaderProcessor();
        }
    }

    /**
     * Nothing is undone when the endpoint is unpublished.
     */
    public void onUnpublish(ServiceEndpoint serviceEndpoint) throws PublishException
    {
    }

    /**
     * Returns null for every class name, supplying no implementation.
     */
    public Object onObtainImplamentation(String className, ClassLoader classLoader) throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        return null;
    }

    private void init()
    {
        serializationID = packageRepositoryImpl.getDefaultSerializationID();

        ServiceEndpointImpl serviceEndpoint = (ServiceEndpointImpl) endpoint;
        // The style read here fixes how getHeadersInWSDL, getNames and generateHeaders name parts
        // for the whole event.
        bindingStyle = serviceEndpoint.getStyle();

        encodingURI = serviceEndpoint.getEncodingURI();
        // When the endpoint has no encoding URI the Wasp default encoding style is used; if that
        // is also null, generated headers become literal.
        if (encodingURI == null)
        {
            encodingURI = getIWasp().getDefaultEncodingStyle();
        }

        schemasFromDef = getSchemasInDefinition(def);

        // Created after encodingURI and schemasFromDef are set, because createJava2Schema reads
        // both.
        java2Schema = createJava2Schema();

        // Fresh collections on each event, so nothing carries over from one WSDL generation to the
        // next.
        neededHeadersIn = UtilFactory.getMap();
        neededHeadersOut = UtilFactory.getMap();

        inHeaders = UtilFactory.getSet();
        outHeaders = UtilFactory.getSet();

        inHeaders12 = UtilFactory.getSet();
        outHeaders12 = UtilFactory.getSet();

        headers = UtilFactory.getMap();
        schemas = UtilFactory.getMap();
    }

    private Map getSchemasInDefinition(Definition def)
    {
        Map ret = UtilFactory.getMap();

        Types types = def.getTypes();
        // A definition without a types section yields an empty map.
        if (types == null)
        {
            return ret;
        }
        // Only unknown extensibility elements whose local name is schema are kept; a later schema
        // with the same targetNamespace replaces an earlier one.
        Iterator i = types.getExtensibilityElements().iterator();
        while(i.hasNext())
        {
            ExtensibilityElement eElement = (ExtensibilityElement) i.next();
            if (eElement instanceof UnknownExtensibilityElement)
            {
                UnknownExtensibilityElement uElement = (UnknownExtensibilityElement) eElement;
                Element element = uElement.getElement();
                if (element.getLocalName().equals("schema"))
                {
                    ret.put(element.getAttribute("targetNamespace"), element);
                }
            }
        }

        return ret;
    }


    private Java2Schema createJava2Schema()
    {
        Java2Schema java2Schema = Java2SchemaFactory.newJava2Schema();
        java2Schema.setSortingFields(true);

        java2Schema.setInterfaceMappingMode(Java2Schema.MODE_INTERFACE_TO_STRUCTURE);
        java2Schema.setJavaMappingExtension(true);

        // The default class lists are added to the generator's own sets rather than replacing
        // them.
        Set excl = java2Schema.getExcludedClasses();
        excl.addAll(excludedClassesDefault);

        Set incl = java2Schema.getIncludedClasses();
        incl.addAll(includedClassesDefault);

        // The SOAP encoding setting is chosen by whether an encoding URI is present, so init must
        // set encodingURI before this runs.
        java2Schema.setSOAPEncoding(encodingURI != null ? 0 : 1);
        java2Schema.setMultidimArrays(true);
        java2Schema.setSerializationID(serializationID);
        ((Java2SchemaImpl)java2Schema).setNamespaceToDefinitionSchema(schemasFromDef);

        java2Schema.setVerbose(false);

        return java2Schema;
    }

    private void getNeededHeaders()
    {
        // The endpoint's own chain is read before DefaultServerHandlers; because addHeaders and
        // addSchemas overwrite by key, a header name or schema namespace found in both chains ends
        // up with the default chain's entry.
        String processingID = ((ServiceEndpointImpl) endpoint).getHandlersID();
        addChain(processingID);

        addChain("DefaultServerHandlers");
    }

    private void addChain(String handlersID)
    {
        // Each handler contributes its headers and then its schemas in list order, and later
        // handlers overwrite earlier ones with the same key.
        HandlerRepository.HandlerChainRepresentation repre = handlerRepository.getHandlerChain(handlersID);
        List handlerInfos = repre.getHandlers();
        Iterator it = handlerInfos.iterator();
        while(it.hasNext())
        {
            WaspHandlerInfoImpl handlerInfo = (WaspHandlerInfoImpl)it.next();
            addHeaders(handlerInfo);
            addSchemas(handlerInfo);
        }
    }

    private void addHeaders(WaspHandlerInfoImpl handlerInfo)
    {
        // Direction is a bit mask and the IN and OUT bits are tested independently, so a header
        // with both bits set is registered for requests and for responses.
        Header []headers = handlerInfo.getWASPHeaders();
        for(int i = 0; i < headers.length; i++)
        {
            // incoming header
            if ( (headers[i].getDirection() & Header.DIRECTION_IN) == Header.DIRECTION_IN)
            {
                neededHeadersIn.put(headers[i].getName(), headers[i]);
            }
            // outgoing header
            if ( (headers[i].getDirection() & Header.DIRECTION_OUT) == Header.DIRECTION_OUT)
            {
                neededHeadersOut.put(headers[i].getName(), headers[i]);
            }
        }
    }

    private void addSchemas(WaspHandlerInfoImpl handlerInfo)
    {
        // Keyed by namespace, so a second schema for the same namespace replaces the first.
        Schema []schems = handlerInfo.getSchemas();
        for(int i = 0; i < schems.length; i++)
        {
            schemas.put(schems[i].getNamespace(), schems[i]);
        }
    }

    /**
     * Records every header already bound in any binding, keyed by its type name when the style is
     * rpc and by its element name otherwise. The first message and part found for a name win.
     * Parts without the relevant name are skipped.
     */
    private void getHeadersInWSDL()
    {
        // Bindings of the whole definition are scanned, not only the endpoint's, so a header bound
        // anywhere can be reused.
        Map bindings = def.getBindings();
        ExtensibilityElement eElement = null;
        List eElements = null;
        Iterator i = bindings.values().iterator();
        while(i.hasNext())
        {
            Binding binding = (Binding) i.next();
            List operations = binding.getBindingOperations();
            Iterator j = operations.iterator();
            while(j.hasNext())
            {
                BindingOperation operation =(BindingOperation) j.next();
                BindingInput bindingInput = operation.getBindingInput();
                if (bindingInput != null)
                {
                    eElements = bindingInput.getExtensibilityElements();
                    if (eElements != null)
                    {
                        Iterator k = eElements.iterator();
                        while(k.hasNext())
                        {
                            eElement = (ExtensibilityElement) k.next();
                            if (eElement instanceof SOAPHeader)
                            {
                                SOAPHeader header = (SOAPHeader)eElement;
                                Message message = def.getMessage(header.getMessage());
                                Part part = message.getPart(header.getPart());
                                QName name = (bindingStyle == Java2WSDL.BINDING_STYLE_RPC)
                                        ? part.getTypeName() : part.getElementName();
                                if (name == null)
                                {
                                    continue;
                                }
                                HeaderInfo info = (HeaderInfo)headers.get(name);
                                if (info == null)
                                {
                                    info = new HeaderInfo(message.getQName(), part.getName());
                                    headers.put(name, info);
                                }
                            }
                        }
                    }
                }

                // Outputs are scanned the same way, so a header bound only in responses is also
                // found.
                BindingOutput bindingOutput = operation.getBindingOutput();
                if (bindingOutput != null)
                {
                    eElements = bindingOutput.getExtensibilityElements();
                    if (eElements != null)
                    {
                        Iterator k = eElements.iterator();
                        while(k.hasNext())
                        {
                            eElement = (ExtensibilityElement) k.next();
                            if (eElement instanceof SOAPHeader)
                            {
                                SOAPHeader header = (SOAPHeader)eElement;
                                Message message = def.getMessage(header.getMessage());
                                Part part = message.getPart(header.getPart());
                                QName name = (bindingStyle == Java2WSDL.BINDING_STYLE_RPC)
                                        ? part.getTypeName() : part.getElementName();
                                if (name == null)
                                {
                                    continue;
                                }
                                HeaderInfo info = (HeaderInfo)headers.get(name);
                                if (info == null)
                                {
                                    info = new HeaderInfo(message.getQName(), part.getName());
                                    headers.put(name, info);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void generateHeaders()
    {
        // Runs twice over the same needed headers, once per protocol; getNames is rebuilt for each
        // pass, so parts that the SOAP 1.1 pass added to the definition can be found by name and
        // reused by the SOAP 1.2 pass.
        generateHeaders(inHeaders, outHeaders, Java2WSDL.PROTOCOL_SOAP11);
        generateHeaders(inHeaders12, outHeaders12, Java2WSDL.PROTOCOL_SOAP12);
    }

    private void generateHeaders(Set inHeaders, Set outHeaders, int protocol)
    {
        ExtensionRegistry er = def.getExtensionRegistry();
        // message and headerPart are shared by both directions of one pass, so all new parts of
        // that pass go into one runtimeHeaders message.
        Message message = null;
        Set messageNames = getMessageNames();
        int headerPart = 0;
        Map names = getNames();
        Map neededHeadersX = null;
        Set xHeaders = null;
        // Three rounds: the first handles neededHeadersIn into the in set, the second
        // neededHeadersOut into the out set, and the third breaks.
        while(true)
        {
            if (neededHeadersX == null)
            {
                neededHeadersX = neededHeadersIn;
                xHeaders = inHeaders;
            }
            else if (neededHeadersX == neededHeadersIn)
            {
                neededHeadersX = neededHeadersOut;
                xHeaders = outHeaders;
            }
            else
            {
                break;
            }

            Iterator i = neededHeadersX.keySet().iterator();
            while(i.hasNext())
            {
                QName name = (QName) i.next();
                SOAPHeader soapHeader =null;
                try
                {
                    // Each needed header gets its own SOAPHeader element, created for SOAP 1.1 or
                    // 1.2 according to protocol.
                    soapHeader = (SOAPHeader)
                            er.createExtension(BindingInput.class, protocol == Java2WSDL.PROTOCOL_SOAP11 ? XmlUtil.SOAPHEADER_QNAME
                                    : XmlUtil.SOAP12_HEADER_QNAME);
                }
                catch(WSDLException e)
                {
                    // A failed creation ends this protocol's pass; headers already added to the
                    // sets stay there.
                    return;
                }
                // Lookup order: a header already bound in a binding, then any existing part with
                // that name, and only then a new part.
                HeaderInfo info = (HeaderInfo)headers.get(name);
                if (info != null)
                {
                    soapHeader.setMessage(info.message);
                    soapHeader.setPart(info.part);
                }
                else
                {
                    HeaderInfo nfo = (HeaderInfo)names.get(name);
                    if (nfo != null)
                    {
                        soapHeader.setMessage(nfo.message);
                        soapHeader.setPart(nfo.part);
                    }
                    else
                    {
                        // The runtimeHeaders message is created lazily, for the first header that
                        // needs a new part, and at most once per pass.
                        if (message == null)
                        {
                            int suffix = 0;
                            QName messageName;
                            // Picks the lowest unused suffix in the target namespace: if
                            // runtimeHeaders_0 and runtimeHeaders_1 exist, the loop stops at
                            // runtimeHeaders_2.
                            while(true)
                            {
                                messageName = new QName(def.getTargetNamespace(), "runtimeHeaders_" + suffix);
                                if (!messageNames.contains(messageName))
                                {
                                    break;
                                }
                                suffix++;
                            }
                            message = def.createMessage();
                            message.setQName(messageName);
                            def.addMessage(message);
                        }
                        Part part = def.createPart();
                        // headerPart counts across both directions, so two new in headers and one
                        // new out header get parts header_0, header_1 and header_2.
                        part.setName("header_" + headerPart++);
                        soapHeader.setMessage(message.getQName());
                        soapHeader.setPart(part.getName());

                        Header header = (Header) neededHeadersX.get(name);
                        Class cls = header.getClazz();
                        // document and wrapped styles describe parts by element, the others by type
                        if (bindingStyle == Java2WSDL.BINDING_STYLE_DOCUMENT
                                || bindingStyle == Java2WSDL.BINDING_STYLE_WRAPPED)
                        {
                            QName qName = null;
                            if (header.getName() == null)
                            {
                                continue;
                            }
                            // With a Java class, the element is the class's mapped schema type
                            // adjusted for the header name; without one the header name is used
                            // directly, falling back to the mapping of Object when defineSchema
                            // returns false for its namespace.
                            if (cls != null)
                            {
                                qName = java2Schema.mapJavaType(cls);
                                qName = ((Java2SchemaImpl)java2Schema).mapSchemaTypeRight(cls, header.getName(), qName);
                            }
                            else
                            {
                                qName = header.getName();
                                if (! ((Java2SchemaImpl) java2Schema).defineSchema(header.getName().getNamespaceURI()))
                                {
                                    qName = java2Schema.mapJavaType(Object.class);
                                    qName = ((Java2SchemaImpl)java2Schema)
                                        .mapSchemaTypeRight(Object.class, header.getName(), qName);
                                }
                            }
                            part.setElementName(qName);
                            // Recording the new part under the header name means a header needed
                            // in both directions gets one part: the out round finds it in names
                            // and reuses it.
                            names.put(header.getName(), new HeaderInfo(message.getQName(), part.getName()));
                        }
                        else
                        {
                            QName qName = null;
                            if (header.getType() == null)
                            {
                                continue;
                            }
                            // Same choice as the document branch but by type: the class's mapped
                            // type, else the header's own type, else the type mapped for Object.
                            if (cls != null)
                            {
                                qName = java2Schema.mapJavaType(cls);
                            }
                            else
                            {
                                qName = header.getType();
                                if (! ((Java2SchemaImpl) java2Schema).defineSchema(header.getType().getNamespaceURI()))
                                {
                                    qName = java2Schema.mapJavaType(Object.class);
                                }
                            }
                            part.setTypeName(qName);
                            names.put(header.getType(), new HeaderInfo(message.getQName(), part.getName()));
                        }

                        message.addPart(part);
                    }
                }
                // Without an encoding URI the header is literal; otherwise it is encoded with that
                // single encoding style.
                if (encodingURI == null)
                {
                    soapHeader.setUse("literal");
                }
                else
                {
                    soapHeader.setUse("encoded");

                    List es = new Vector();
                    es.add(encodingURI);
                    soapHeader.setEncodingStyles(es);
                }

                // The same SOAPHeader objects are later added to every adjusted binding of the
                // matching protocol.
                xHeaders.add(soapHeader);
            }
        }
    }

    private Set getMessageNames()
    {
        // Used only to keep the generated runtimeHeaders message name from clashing with an
        // existing message.
        return def.getMessages().keySet();
    }

    /**
     * Maps each existing part's element name (document and wrapped styles) or type name (other styles) to
     * its message and part. A part that lacks that name is stored under a null key, and later
     * parts with the same name replace earlier ones.
     */
    private Map getNames()
    {
        Map ret = UtilFactory.getMap();
        Iterator i = def.getMessages().values().iterator();
        while(i.hasNext())
        {
            Message message = (Message) i.next();
            Iterator j = message.getParts().values().iterator();
            while(j.hasNext())
            {
                Part part = (Part) j.next();
                if (bindingStyle == Java2WSDL.BINDING_STYLE_DOCUMENT
                        || bindingStyle == Java2WSDL.BINDING_STYLE_WRAPPED)
                {
                    ret.put(part.getElementName(), new HeaderInfo(message.getQName(), part.getName()));
                }
                else
                {
                    ret.put(part.getTypeName(), new HeaderInfo(message.getQName(), part.getName()));
                }
            }
        }
        return ret;
    }

    private void adjustWSDL()
    {
        Service service = null;
        // With a named service found, only one binding is adjusted: the named port's, or, when no
        // port name is given or that port has no binding, the first port with a binding in the
        // service's port order.
        if (endpoint.getWSDLServiceName() != null)
        {
            service = def.getService(endpoint.getWSDLServiceName());
            if (service != null)
            {
                Port port = null;
                if (endpoint.getWSDLPortName() != null)
                {
                    port = service.getPort(endpoint.getWSDLPortName());
                    Binding binding = port.getBinding();
                    if (binding == null)
                    {
                        port = null;
                    }
                    else
                    {
                        adjustBinding(binding);
                    }
                }
                if (port == null)
                {
                    Map ports = service.getPorts();
                    Iterator i = ports.values().iterator();
                    while(i.hasNext())
                    {
                        port = (Port) i.next();
                        Binding binding = port.getBinding();
                        if (binding == null)
                        {
                            port = null;
                        }
                        else
                        {
                            adjustBinding(binding);
                            break;
                        }
                    }
                }
            }
        }
        // With no service name, or a name absent from the definition, every binding is adjusted.
        if (service == null)
        {
            Iterator i = def.getBindings().values().iterator();
            while(i.hasNext())
            {
                Binding binding = (Binding) i.next();
                adjustBinding(binding);
            }
        }
        // Types are rewritten after the bindings, from all schemas java2Schema holds once headers
        // have been generated.
        adjustSchemas(java2Schema.getAllSchemas());
    }

    private void adjustBinding(Binding binding)
    {
        if (binding == null)
        {
            return;
        }

        // Holds the message and part of each header the original input or output already carries,
        // so a generated header with the same pair is not added a second time.
        List contains = new ArrayList();
        Iterator i = binding.getBindingOperations().iterator();
        while(i.hasNext())
        {
            BindingOperation operation = (BindingOperation)i.next();

            BindingInput input = operation.getBindingInput();
            // A new input replaces the old one; it copies the old name and every extensibility
            // element in order, then appends the generated headers.
            BindingInput  newInput = def.createBindingInput();
            if (input != null)
            {
                contains.clear();
                newInput.setName(input.getName());

                List eEleemnts = input.getExtensibilityElements();
                if (eEleemnts != null)
                {
                    Iterator j = eEleemnts.iterator();
                    while(j.hasNext())
                    {
                        ExtensibilityElement eEleemnt = (ExtensibilityElement) j.next();
                        if (eEleemnt instanceof SOAPHeader)
                        {
                            contains.add(new HeaderInfo( ((SOAPHeader) eEleemnt).getMessage(),
                                    ((SOAPHeader) eEleemnt).getPart()));
                        }
                        newInput.addExtensibilityElement(eEleemnt);
                    }
                }
            }
            // The protocol comes from the first SOAP 1.1 or SOAP 1.2 binding element; if neither
            // is present it stays -1 and no headers are appended.
            int protocol = -1;
            Iterator j = binding.getExtensibilityElements().iterator();
            while (j.hasNext())
            {
                ExtensibilityElement ee = (ExtensibilityElement)j.next();
                if (ee.getElementType().equals(XmlUtil.SOAPBINDING_QNAME))
                {
                    protocol = Java2WSDL.PROTOCOL_SOAP11;
                    break;
                }
                else if (ee.getElementType().equals(XmlUtil.SOAP12_BINDING_QNAME))
                {
                    protocol = Java2WSDL.PROTOCOL_SOAP12;
                    break;
                }
            }
            if (protocol == Java2WSDL.PROTOCOL_SOAP11)
            {
                Iterator j1 = inHeaders.iterator();
                while(j1.hasNext())
                {
                    ExtensibilityElement ee = (ExtensibilityElement) j1.next();
                    // The check works because HeaderInfo compares by content, since a new
                    // HeaderInfo is built for each test.
                    if (! contains.contains(new HeaderInfo(((SOAPHeader) ee).getMessage(),
                            ((SOAPHeader) ee).getPart())))
                    {
                        newInput.addExtensibilityElement(ee);
                    }
                }
            }
            else if (protocol == Java2WSDL.PROTOCOL_SOAP12)
            {
                Iterator j1 = inHeaders12.iterator();
                while(j1.hasNext())
                {
                    ExtensibilityElement ee = (ExtensibilityElement) j1.next();
                    if (! contains.contains(new HeaderInfo(((SOAPHeader) ee).getMessage(),
                            ((SOAPHeader) ee).getPart())))
                    {
                        newInput.addExtensibilityElement(ee);
                    }
                }
            }
            operation.setBindingInput(newInput);

            // Unlike the input, the output is replaced only when the operation already has one.
            BindingOutput output = operation.getBindingOutput();
            BindingOutput newOutput = def.createBindingOutput();
            if (output != null)
            {
                contains.clear();
                newOutput.setName(output.getName());
                List eElements = output.getExtensibilityElements();
                if (eElements != null)
                {
                    Iterator j1 = output.getExtensibilityElements().iterator();
                    while(j1.hasNext())
                    {
                        ExtensibilityElement eEleemnt = (ExtensibilityElement) j1.next();
                        if (eEleemnt instanceof SOAPHeader)
                        {
                            contains.add(new HeaderInfo( ((SOAPHeader) eEleemnt).getMessage(),
                                    ((SOAPHeader) eEleemnt).getPart()));
                        }
                        newOutput.addExtensibilityElement(eEleemnt);
                    }
                }
                if (protocol == Java2WSDL.PROTOCOL_SOAP11)
                {
                    Iterator j1 = outHeaders.iterator();
                    while(j1.hasNext())
                    {
                        ExtensibilityElement ee = (ExtensibilityElement) j1.next();
                        if (! contains.contains(new HeaderInfo(((SOAPHeader) ee).getMessage(),
                                ((SOAPHeader) ee).getPart())))
                        {
                            newOutput.addExtensibilityElement(ee);
                        }
                    }
                }
                else if (protocol == Java2WSDL.PROTOCOL_SOAP12)
                {
                    Iterator j1 = outHeaders12.iterator();
                    while(j1.hasNext())
                    {
                        ExtensibilityElement ee = (ExtensibilityElement) j1.next();
                        if (! contains.contains(new HeaderInfo(((SOAPHeader) ee).getMessage(),
                                ((SOAPHeader) ee).getPart())))
                        {
                            newOutput.addExtensibilityElement(ee);
                        }
                    }
                }
                operation.setBindingOutput(newOutput);
            }
        }
    }

    private void adjustSchemas(Map schemas)
    {
        // If the generator produced no schemas, the existing types section is left as it is.
        if (schemas.isEmpty())
        {
            return;
        }

        Types newTypes = def.createTypes();
        Iterator i = schemas.values().iterator();
        while(i.hasNext())
        {
            UnknownExtensibilityElement unknwExtEl = new UnknownExtensibilityElement();
            unknwExtEl.setElement((Element)i.next());
            newTypes.addExtensibilityElement(unknwExtEl);
        }

        // Existing schemas are re-added only for namespaces the generator did not produce, so for
        // a shared namespace the generated schema wins.
        Iterator i1 = schemasFromDef.keySet().iterator();
        while(i1.hasNext())
        {
            String namespace = (String) i1.next();
            if (!schemas.containsKey(namespace))
            {
                UnknownExtensibilityElement unknwExtEl = new UnknownExtensibilityElement();
                unknwExtEl.setElement((Element) schemasFromDef.get(namespace));
                newTypes.addExtensibilityElement(unknwExtEl);
            }
        }

        def.setTypes(newTypes);
    }

    private IWasp getIWasp()
    {
        // Looked up once on first use and cached for later calls.
        if (iWasp == null)
        {
            iWasp = (IWasp)Context.getInstance("org.ixretia.wasp.Wasp");
        }
        return iWasp;
    }

    /**
     * Value pair of message name and part name, used as map values and as list elements compared
     * by content.
     */
    private static class HeaderInfo
    {
        QName message;
        String part;

        public HeaderInfo(QName message, String part)
        {
            this.message = message;
            this.part = part;
        }

        /**
         * Returns <code>true</code> if this HeaderInfo ojbect
         * is equal to another.
         *
         * @param o HeaderInfo object to compare with.
         * @return  TRUE if both are equal, or FALSE otherwise.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof HeaderInfo)) return false;

            final HeaderInfo headerInfo = (HeaderInfo) o;

            // Each field matches when both are equal, or when both are null.
            if (message != null ? !message.equals(headerInfo.message) : headerInfo.message != null) return false;
            if (part != null ? !part.equals(headerInfo.part) : headerInfo.part != null) return false;

            return true;
        }

        /**
         * Get the hash code value for this object.
         * @return  hash code value for this object.
         */
        public int hashCode() {
            int result;
            result = (message != null ? message.hashCode() : 0);
            // Combines both fields with multiplier 29: message hash 10 and part hash 3 give 29 *
            // 10 + 3 = 293, and equal pairs always give equal hashes.
            result = 29 * result + (part != null ? part.hashCode() : 0);
            return result;
        }
    }
}
