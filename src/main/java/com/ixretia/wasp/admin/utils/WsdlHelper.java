/*
 * Reads a WSDL document from a URL and lists its binding operations as QNames built from each
 * operation's soap:body namespace and its name. getWsdlOperations parses the document into a DOM
 * through fetchWsdl, passes the resulting Definition to extractWsdlOperationsQNames, and turns any
 * failure into an empty array.
 */
package com.ixretia.wasp.admin.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.mime.MIMEMultipartRelated;
import javax.wsdl.extensions.mime.MIMEPart;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Naive WSDL operations QNames retrieval.
 */
public class WsdlHelper {

    /**
     * Choose how fetchWsdl reads the document: directly through the WSDL reader, or by first
     * building a DOM; getWsdlOperations always uses the DOM path.
     */
    private static final int FETCH_WSDL_WSDLAPI = 0;
    private static final int FETCH_WSDL_DOM = 1;

    
    public static QName[] getWsdlOperations(String serviceAddress, String wsdlUrl) {
        try {
            Definition definition = fetchWsdl(FETCH_WSDL_DOM, wsdlUrl);
            return extractWsdlOperationsQNames(definition, serviceAddress);
        } catch (Exception e) {
            return new QName[0];
        }
    }
    
    /**
     * Every soap:body on an operation's input, directly or inside a part of a
     * mime:multipartRelated input, adds one QName. An operation named getQuote whose soap:body
     * declares namespace urn:quotes yields {urn:quotes}getQuote; an operation shared by several
     * bindings or with several bodies appears more than once. A null definition gives null, unlike
     * getWsdlOperations.
     */
    public static QName[] extractWsdlOperationsQNames(Definition definition, String serviceAddress) {
        if (definition == null) {
            return null;
        }

        ArrayList result = new ArrayList();
        
        try {
            
            Binding[] bindings = (Binding [])definition.getBindings().values().toArray(new Binding [] {});
            if (bindings!= null) {
                for (int i = 0; i < bindings.length; i++) {
                    BindingOperation[] bindingOperations = (BindingOperation [])bindings[i].getBindingOperations().toArray(new BindingOperation [] {});
                    for (int j = 0; j < bindingOperations.length; j++) {
    
                        bindingOperations[j].getName();
                        // TBD soap 1.2
                        BindingInput bindingInput;
                        // Operations with no input binding or no extensibility elements contribute
                        // nothing.
                        if ((bindingInput = bindingOperations[j].getBindingInput()) != null) {
                            List extensibilityElementsList;
                            if ((extensibilityElementsList = bindingInput.getExtensibilityElements()) != null && !extensibilityElementsList.isEmpty()) {
                                Iterator extensibilityElements = extensibilityElementsList.iterator();
                                while (extensibilityElements.hasNext()) {
                                    ExtensibilityElement extensibilityElement = (ExtensibilityElement)extensibilityElements.next();
                                    if (extensibilityElement instanceof SOAPBody) {
                                        // A soap:body without a namespace attribute gives a null
                                        // namespace, which QName stores as the empty namespace.
                                        QName operationQName = new QName(((SOAPBody)extensibilityElement).getNamespaceURI(), bindingOperations[j].getName());
                                        result.add(operationQName);
                                    }
                                    if (extensibilityElement instanceof MIMEMultipartRelated) {
                                        MIMEPart[] mimeParts = (MIMEPart [])((MIMEMultipartRelated)extensibilityElement).getMIMEParts().toArray(new MIMEPart[] {});
                                        for (int k = 0; k < mimeParts.length; k++) {
                                            List extElementsList;
                                            if ((extElementsList = mimeParts[k].getExtensibilityElements()) != null && !extElementsList.isEmpty()) {
                                                Iterator extElements = extElementsList.iterator();
                                                while (extElements.hasNext()) {
                                                    ExtensibilityElement extElement = (ExtensibilityElement)extElements.next();
                                                    if (extElement instanceof SOAPBody) {
                                                        QName operationQName = new QName(((SOAPBody)extElement).getNamespaceURI(), bindingOperations[j].getName());
                                                        result.add(operationQName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                  
                    }
                }
            }
        } catch (NullPointerException e) {
        }
        // A NullPointerException anywhere in the walk stops it, and the QNames gathered up to that
        // point are still returned.
        return (QName [])result.toArray(new QName[] {});
    }
    
    
    private WsdlHelper() {
        // no instances allowed
    }

    /**
     * Builds a WSDLReader from the named factory class with verbose output off, then reads the
     * document directly or from a DOM parsed first. A null URL throws FileNotFoundException and an
     * unknown method value returns null.
     */
    private static Definition fetchWsdl(int method, String wsdlUrl) throws WSDLException, ParserConfigurationException, SAXException, IOException, FileNotFoundException {
        Definition definition = null;
        if (wsdlUrl != null) {
            WSDLFactory wsdlFactory = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");
            
            WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
            wsdlReader.setFeature("javax.wsdl.verbose", false);
    
            switch (method) {
                case FETCH_WSDL_WSDLAPI:
                    // The null context URI means the URL is resolved on its own rather than
                    // against a base.
                    definition = wsdlReader.readWSDL(null, wsdlUrl);
                    break;
                case FETCH_WSDL_DOM:    
                    DocumentBuilderFactory docBuildFact = DocumentBuilderFactory.newInstance();
                    // The WSDL reader identifies elements by namespace, so the DOM must keep
                    // namespace information.
                    docBuildFact.setNamespaceAware(true);
                    docBuildFact.setValidating(false);
                    // do not resolve external entities of the fetched document
                    try {
                        // A parser lacking either feature throws ParserConfigurationException,
                        // which is ignored so the fetch goes ahead with parser defaults; if the
                        // first call throws, the second is skipped.
                        docBuildFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        docBuildFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {
                    }
                    docBuildFact.setExpandEntityReferences(false);
                    
                    DocumentBuilder docBuild = docBuildFact.newDocumentBuilder();
   
                    // parse(String) takes the string as a URI and fetches the document from it.
                    Document doc1 = docBuild.parse(wsdlUrl);
                    // Passing wsdlUrl as the document base URI lets relative imports in the WSDL
                    // resolve against the document's own location.
                    definition = wsdlReader.readWSDL(wsdlUrl, doc1);
                    break;
                default:
                    return null;
            }
        }
        else {
            throw new FileNotFoundException("WSDL file "+wsdlUrl+" not found.");
        }
        return definition;
    }    
    
}
