/*
 * Generates a WSDL definition for the Calc interface once per class and keeps it as a string,
 * which each test then parses back with a different WSDLFactory. The stock WSDL4J reader checks
 * the standard parts: port type operations, messages, types and the SOAP address. The second
 * factory must additionally return the Java binding extension as JavaOperation objects. Both tests
 * read the same static string, so generate must run before them, as @BeforeClass ensures.
 */
package com.garnetor.wasp.tools.java2wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garnetor.wsdl.util.WSDLUtil;
import com.ixretia.wasp.client.Calc;
import com.ixretia.wasp.client.TestServer;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;
import org.ixretia.wsdl.extensions.java.JavaOperation;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/** WSDL generated from a Java interface, written out and read back. */
public class Java2WSDLTest {

    /**
     * Serialised WSDL shared by every test; it is also used as the assertion message, so a failure
     * prints the whole document.
     */
    private static String wsdl;

    @BeforeClass
    public static void generate() throws Exception {
        TestServer.start();
        Java2WSDL java2WSDL = Java2WSDLFactory.newJava2WSDL();
        Java2WSDL.ServiceDefinition service = new Java2WSDL.ServiceDefinition();
        // Compared verbatim with the SOAP address location read back in the first test.
        service.endpointURI = "http://localhost:1/calc";
        // Raw map from the interface's class name to its service definition; it is how the
        // generator finds the endpoint URI for Calc.
        Map mapping = new HashMap();
        mapping.put(Calc.class.getName(), service);
        java2WSDL.setServiceMapping(mapping);
        // The definition goes through writeWSDL so that the tests check the written XML rather
        // than the in-memory object.
        Definition definition = java2WSDL.generateDefinition(Calc.class);
        wsdl = WSDLUtil.writeWSDL(definition);
    }

    private static Definition read(WSDLFactory factory) throws Exception {
        WSDLReader reader = factory.newWSDLReader();
        // Turns off WSDL4J's progress messages on standard output while reading.
        reader.setFeature("javax.wsdl.verbose", false);
        // The context URI is null because the document comes from a string and has no base
        // location.
        return reader.readWSDL(null, new InputSource(new StringReader(wsdl)));
    }

    @Test
    public void wsdl4jReadsBackOperationsMessagesTypesAndAddress() throws Exception {
        Definition def = read(WSDLFactory.newInstance("com.ibm.wsdl.factory.WSDLFactoryImpl"));
        // Takes the first port type of the definition's map, so the test relies on the generated
        // WSDL holding a single one.
        PortType portType = (PortType) def.getPortTypes().values().iterator().next();
        assertEquals(4, portType.getOperations().size());
        assertTrue(portType.getOperation("move", null, null).getInput().getMessage().getParts().size() > 0);
        assertTrue(def.getMessages().size() >= 6);
        assertTrue(wsdl, wsdl.indexOf("Point") > 0);
        assertNotNull(def.getTypes());
        Service service = (Service) def.getServices().values().iterator().next();
        Port port = (Port) service.getPorts().values().iterator().next();
        // Relies on the SOAP address being the first extensibility element on the port.
        SOAPAddress address = (SOAPAddress) port.getExtensibilityElements().get(0);
        assertEquals("http://localhost:1/calc", address.getLocationURI());
    }

    @Test
    public void javaOperationMappingIsReadBackAsJavaOperation() throws Exception {
        // The factory named here is the one expected to map the Java binding elements to
        // JavaOperation; the stock reader is not used for this test.
        Definition def = read(WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl"));
        BindingOperation op = ((javax.wsdl.Binding) def.getBindings().values().iterator().next())
                .getBindingOperation("add", null, null);
        JavaOperation javaOp = null;
        // Keeps the last JavaOperation among the binding operation's extensions; if there is none,
        // javaOp stays null and the assertion below fails with the WSDL as its message.
        for (Iterator i = ((List) op.getExtensibilityElements()).iterator(); i.hasNext();) {
            Object e = i.next();
            if (e instanceof JavaOperation) {
                javaOp = (JavaOperation) e;
            }
        }
        assertNotNull(wsdl, javaOp);
        assertEquals("add", javaOp.getJavaName());
        // "(II)I" is a JVM method descriptor: two int parameters and an int result.
        assertEquals("(II)I", javaOp.getJavaSignature());
    }
}
