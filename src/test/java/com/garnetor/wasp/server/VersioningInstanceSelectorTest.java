/*
 * Resolves the operation of a document-style request through VersioningInstanceSelector, using an
 * endpoint whose WSDL, held as a string, binds one operation under two services. The selector
 * works from the request's SOAP action and the body tokenizer of a SAAJ message. While the
 * endpoint has no service name chosen, selection throws XMLAdaptorException; once
 * setWSDLServiceName names one service, the same request resolves to the pair operation.
 */
package com.garnetor.wasp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.garnetor.wasp.server.adaptor.XMLAdaptorException;
import com.ixretia.wasp.client.TestServer;
import com.ixretia.wasp.rpc.handler.SOAPMessageContextFactory;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.VersionCollection;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.junit.Test;
import org.xml.sax.InputSource;

/** Operations of an endpoint resolved from the SOAP action or first body element of a request. */
public class VersioningInstanceSelectorTest {

    /** One document operation "pair" offered by two services of the same WSDL. */
    private static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
        + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
        + " xmlns:p='urn:pair' targetNamespace='urn:pair'>"
        + "<types><xsd:schema targetNamespace='urn:pair' elementFormDefault='qualified'>"
        + "<xsd:element name='x' type='xsd:string'/></xsd:schema></types>"
        + "<message name='in'><part name='x' element='p:x'/></message><message name='out'/>"
        + "<portType name='Pair'><operation name='pair'><input message='p:in'/><output message='p:out'/></operation></portType>"
        + "<binding name='PairBinding' type='p:Pair'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
        + "<operation name='pair'><soap:operation soapAction='urn:pair'/><input><soap:body use='literal'/></input>"
        + "<output><soap:body use='literal'/></output></operation></binding>"
        + "<service name='A'><port name='PA' binding='p:PairBinding'><soap:address location='http://localhost/a'/></port></service>"
        + "<service name='B'><port name='PB' binding='p:PairBinding'><soap:address location='http://localhost/b'/></port></service>"
        + "</definitions>";

    /**
     * Builds the request anew on every call, because its body tokenizer is consumed by selection;
     * the casts require the SAAJ factory to return the runtime's own message class.
     */
    private static VersioningInstanceSelector.OperationInfo select(ServiceEndpointImpl endpoint) throws Exception {
        SOAPMessage message = MessageFactory.newInstance().createMessage(new MimeHeaders(), new ByteArrayInputStream(
            ("<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body>"
                + "<p:x xmlns:p='urn:pair'>1</p:x></e:Body></e:Envelope>").getBytes("UTF-8")));
        ((WaspSOAPMessage) message).setSOAPAction("urn:pair");
        SOAPMessageContext ctx = SOAPMessageContextFactory.newInstance();
        ctx.setMessage(message);
        // Selection gets an empty version collection, the message context and the endpoint, along
        // with the tokenizer positioned on the body.
        return VersioningInstanceSelector.selectServiceImplementation(new VersionCollection(), ctx, endpoint,
            ((WaspInternalSOAPMessage) message).getBodyTokenzier());
    }

    @Test
    public void operationIsFoundOnceTheFailedServiceChoiceIsMade() throws Exception {
        TestServer.start();
        // The reader comes from the named WSDL4J factory implementation, with verbose output
        // turned off.
        WSDLReader reader = WSDLFactory.newInstance("com.ibm.wsdl.factory.WSDLFactoryImpl").newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        // The endpoint's implementation is a plain Object, since only operation lookup is
        // exercised and no method is invoked.
        ServiceEndpointImpl endpoint = new ServiceEndpointImpl("/pair/", new Object());
        endpoint.setServiceBindingConfig(endpoint.createServiceBindingConfig("pair"));
        endpoint.setWSDL(reader.readWSDL(null, new InputSource(new StringReader(WSDL))));
        // With both services A and B in the WSDL and neither chosen, the first selection must fail
        // before the service name is set.
        try {
            select(endpoint);
            fail();
        } catch (XMLAdaptorException e) {
            // two services and none chosen
        }
        // Naming service B lets the selector pick one port and find the operation that the SOAP
        // action urn:pair leads to.
        endpoint.setWSDLServiceName(new QName("urn:pair", "B"));
        VersioningInstanceSelector.OperationInfo info = select(endpoint);
        assertNotNull(info);
        assertEquals("pair", info.methodInfo.operationName);
    }
}
