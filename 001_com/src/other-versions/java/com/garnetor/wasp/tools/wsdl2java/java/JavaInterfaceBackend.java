/*
 * Generates, for each SOAP port of a WSDL service, a Java interface source file and an XML mapping
 * file that lists schemas and operation-to-method bindings. init keeps the compiler and publishes
 * the shared JavaBackendData as "wsdl2java-options" for other backends, so it must precede any
 * processing call. processService passes every port that has an endpoint URI to the compiler,
 * which leads to processPort. processPort scopes per-port variables, lets the "java-iface"
 * operation pass fill a body buffer and a mapping list, wraps that body in resource-bundle
 * templates, generates the port's types, and then writes the mapping file.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.Namespaces;
import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

public class JavaInterfaceBackend extends AbstractWSDL2JavaBackend {
    /**
     * Null until init assigns it; all processing goes through it.
     */
    WSDL2Java compiler;
    JavaBackendData data = new JavaBackendData();
    /**
     * Checked in processPort; a full class name found here stops that port with a
     * RuntimeException.
     */
    HashSet generatedInterfaces = new HashSet();
    public void init(Map options, WSDL2Java compiler, WSDL2JavaData sdata) throws WSDL2JavaException {
        this.compiler = compiler;
        data.init(compiler, options);
        sdata.variables.defineVariable("wsdl2java-options", data);
    }

    /**
     * A port with a null endpoint URI is only reported and leaves the result unchanged. The &=
     * lets later ports run after a failure, and the result is OK_CALL_NEXT only when
     * compiler.processPort returned true for each processed port, including the case of no ports
     * at all.
     */
    public ProcessingState processService(String phase, SOAPServiceInfo service, WSDL2JavaData sdata) throws WSDL2JavaException {
        SOAPPortInfo[] pinfos = service.getPortInfos();
        boolean ok = true;
        for (int i = 0; i < pinfos.length; ++i) {
            if (pinfos[i].getEndpointURI() != null) {
                ok &= compiler.processPort(phase, pinfos[i], sdata);
            } else {
                compiler.verbosePrint("Skipping " + pinfos[i].getPortName() + " since not a SOAP port");
            }
        }
        return ok ? ProcessingState.OK_CALL_NEXT : ProcessingState.CALL_NEXT;
    }

    public WSDL2JavaBackend.ProcessingState processPort(String phase, SOAPPortInfo port, WSDL2JavaData sdata) throws WSDL2JavaException {
        // Marked before anything that can throw, as soon as a port is processed.
        compiler.setNothingGenerated(false);

        // The three sets below are fresh for each port and are discarded by leave() in finally,
        // including on exceptions.
        sdata.variables.enter();
        try {
            sdata.variables.defineVariable("already-defined-method-signatures", new HashSet());
            sdata.variables.defineVariable("already-defined-method-signatures-wo-return", new HashSet());
            sdata.variables.defineVariable("already-generated-exceptions", new HashSet());

            QName portTypeQName = port.getPortTypeQName();
            // Provisional; reassigned below once the suffix is settled.
            String className = data.getClassName(portTypeQName);
            String fullClassName;
            String fname;
            String mappingfname;

            int classNum = 0;
            fullClassName = data.getFullClassName(portTypeQName);
            // A non-null return from put means the name was already in sdata.writtenClasses; put
            // also claims the new one. Example: if Foo is taken, Foo1 is tried next, then Foo2.
            while (sdata.writtenClasses.put(fullClassName, Boolean.TRUE) != null) {
                fullClassName = data.getFullClassName(portTypeQName, Integer.toString(++classNum));
            }
            // classNum 0 means no suffix; otherwise the number becomes the suffix, so class name,
            // file name and mapping file stay consistent with the claimed full name.
            String classSuffix = classNum == 0 ? "" : Integer.toString(classNum);
            className = data.getClassName(portTypeQName, classSuffix);
            fname = data.getFName(portTypeQName, classSuffix);
            mappingfname = data.getFName(portTypeQName, classSuffix, Constants.MAPPING_FILE_SUFFIX);

            compiler.verbosePrint("Generating " + fullClassName + " into " + fname);

            // This RuntimeException is not caught below and escapes as is, while the variable
            // scope is still left in finally.
            if (generatedInterfaces.contains(fullClassName)) {
                throw new RuntimeException("Java interface with name " + className +
                    " has already beed generated.\n" +
                    "Please specify another name using --map option.");
            }

            StringBuffer interfaceBody = new StringBuffer();
            List mappingList = new ArrayList();

            SOAPMethodInfo[] methodInfos = port.getMethodInfos(compiler.getSerializationId(), compiler.isUnwrap());

            // Read back after the loop: whatever the operation pass adds through these variables
            // becomes the interface body and the mapping entries.
            sdata.variables.defineVariable("interface-body", interfaceBody);
            sdata.variables.defineVariable("operation-mapping", mappingList);

            sdata.variables.defineVariable("current-full-class-name", fullClassName);

            for (int i = 0; i < methodInfos.length; ++i) {
                // Failures are only reported verbosely; the interface is still written without
                // that operation.
                if (!compiler.processOperation("java-iface", methodInfos[i], sdata)) {
                    compiler.verbosePrint("Error processing operation " + methodInfos[i] + ". Won't be generated.");
                }
                // Wrapper element types are added to sdata.excludedTypes ahead of the
                // generateAllTypes call; an output wrapper is added only alongside an input
                // wrapper.
                if (methodInfos[i].inWrapperQName != null) {
                    sdata.excludedTypes.add(methodInfos[i].inWrapperQName);
                    if (methodInfos[i].outWrapperQName != null) {
                        sdata.excludedTypes.add(methodInfos[i].outWrapperQName);
                    }
                }
            }
            PrintWriter writer = sdata.compilerIO.getWriter(fname);
            String localServicePackage = data.getPackage(portTypeQName);
            // Arguments: {0} is 1 if the port type has a package, else 0; {1} is the package, {2}
            // is the interface name and {3} is an empty string.
            writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.interface.top"),
                localServicePackage != null ? new Integer(1) : new Integer(0),
                localServicePackage, className, ""
            ));
            writer.println(interfaceBody.toString());
            writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.interface.bottom"), new Object[0]));

            // The interface file is closed before types are generated and the mapping writer
            // opens.
            writer.close();
            compiler.generateAllTypes(port, sdata);

            writer = sdata.compilerIO.getWriter(mappingfname);
            writer.println("<mapping>");
            writer.println("    <schema-mapping>");
            {
                Map allSchemas = compiler.getParsedSchemas().getAllSchemasAsElements();
                Iterator it = allSchemas.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Schemas under a namespace in Namespaces.ignoredNamespaces are omitted; the
                    // rest are serialized whole, passing an indent of 8.
                    if (!Namespaces.ignoredNamespaces.contains(entry.getKey())) {
                        Element e = (Element) entry.getValue();
                        writer.println(DOMWriter.serialize(e, true, true, 8));
                    }
                }
            }
            writer.println("    </schema-mapping>");
            writer.println("    <operation-mapping>");
            for (int i = 0; i < mappingList.size(); ++i) {
                OperationMapping map = (OperationMapping) mappingList.get(i);
                writer.print("        <operation name='" + map.wsdlOperationName + "' ");
                // Optional attributes: input and output appear only when set, unwrapped only when
                // true.
                if (map.wsdlInputName != null) {
                    writer.print("input='" + map.wsdlInputName + "' ");
                }
                if (map.wsdlOutputName != null) {
                    writer.print("output='" + map.wsdlOutputName + "' ");
                }
                writer.print("method='" + map.javaMethodName + "' ");
                writer.print("signature='" + map.javaMethodSignature + "' ");
                if (map.unwrapped) {
                    writer.print("unwrapped='" + String.valueOf(map.unwrapped) + "' ");
                }
                // Faults turn the operation into an open element with one fault child each and a
                // closing tag; with no faults it is self-closed. Example: two faults give the
                // opening line, two fault lines, then "</operation>".
                if ( ( map.faults != null ) && ( map.faults.length != 0 ) ) {
                    writer.println( ">" );
                    for ( int j = 0; j < map.faults.length; j++ ) {
                        writer.print( "            <fault name='" );
                        writer.print( map.faults[ j ].name );
                        writer.print( "' java-type='" );
                        writer.print( map.faults[ j ].javaType );
                        writer.println( "'/>" );
                    }
                    writer.println( "        </operation>" );
                } else {
                    writer.println( "/>" );
                }
            }
            writer.println("    </operation-mapping>");
            writer.println("</mapping>");

            writer.close();
        } catch (WSDLException e) {
            throw new WSDL2JavaException(e);
        } catch (SchemaException e) {
            throw new WSDL2JavaException(e);
        } catch (IOException e) {
            throw new WSDL2JavaException(e);
        } finally {
            sdata.variables.leave();
        }

        // Returned only after both files are written; errors end the method by exception instead.
        return ProcessingState.OK_CALL_NEXT;
    }

    /**
     * Loaded once with the default locale; holds the interface top and bottom templates.
     */
    static ResourceBundle _messages =
        ResourceBundle.getBundle("com/idoox/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());


    public void getOpt(List options) {
    }

    public String[] getRecognizedPhases() {
        return new String[]{"init"};
    }

    protected String getDocumentation(Element element) {
        return "";
    }

}
