/*
 * Generates, for each SOAP port of a WSDL service, a Java implementation class source file and an
 * XML mapping file that lists schemas and operation-to-method bindings. init stores the compiler
 * and publishes the shared JavaBackendData under the variable "wsdl2java-options", where other
 * backends read it, so init must run before any processing call. processService hands each port
 * with an endpoint URI back to the compiler, which in turn reaches processPort. processPort opens
 * a variable scope and lets the "java-impl" operation pass fill a body buffer and a mapping list.
 * It then writes the class from resource-bundle templates around that body, generates the port's
 * types and writes the mapping file.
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

public class JavaImplementationBackend extends AbstractWSDL2JavaBackend {
    /**
     * Null until init runs; every processing method calls through it.
     */
    WSDL2Java compiler;
    JavaBackendData data = new JavaBackendData();
    /**
     * Consulted by processPort before generating; a name found here aborts that port with a
     * RuntimeException.
     */
    HashSet generatedImplementations = new HashSet();

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData sdata) throws WSDL2JavaException {
        this.compiler = compiler;
        data.init(compiler, options);
        sdata.variables.defineVariable("wsdl2java-options", data);
    }

    /**
     * Ports without an endpoint URI are skipped and do not change the result. The &= keeps the
     * loop going after a failure, so every SOAP port is still attempted, and the result is
     * OK_CALL_NEXT only if each compiler.processPort call returned true. With zero ports the
     * result is OK_CALL_NEXT.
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
        // Set as soon as a port is reached, before any step that can throw.
        compiler.setNothingGenerated(false);

        // Per-port scope: the signature and exception sets start empty for each port, and the
        // leave() in finally pops them even when generation throws.
        sdata.variables.enter();
        try {
            sdata.variables.defineVariable("already-defined-method-signatures", new HashSet());
            sdata.variables.defineVariable("already-defined-method-signatures-wo-return", new HashSet());
            sdata.variables.defineVariable("already-generated-exceptions", new HashSet());

            QName portTypeQName = port.getPortTypeQName();
            String className;
            String fullClassName;
            String fname;
            String mappingfname;

            int classNum = 0;
            fullClassName = data.getFullClassName(portTypeQName, "Impl");
            // put registers the name in sdata.writtenClasses and returns the previous value, so
            // non-null means the name was already taken. Example: if FooImpl is taken, FooImpl1 is
            // tried, then FooImpl2, until put returns null.
            while (sdata.writtenClasses.put(fullClassName, Boolean.TRUE) != null) {
                fullClassName = data.getFullClassName(portTypeQName, "Impl" + (++classNum));
            }
            // Rebuilds the suffix the loop settled on so that the simple class name, source file
            // and mapping file all match the registered full name; classNum 0 gives plain "Impl".
            String classSuffix = classNum == 0 ? "Impl" : "Impl" + classNum;
            className = data.getClassName(portTypeQName, classSuffix);
            fname = data.getFName(portTypeQName, classSuffix);
            mappingfname = data.getFName(portTypeQName, classSuffix, Constants.MAPPING_FILE_SUFFIX);

            compiler.verbosePrint("Generating " + fullClassName + " into " + fname);

            // The RuntimeException is not one of the caught types below, so it propagates
            // unwrapped; the finally block still leaves the scope.
            if (generatedImplementations.contains(fullClassName)) {
                throw new RuntimeException("Java implementation with name " + className +
                    " has already beed generated.\n" +
                    "Please specify another name using --map option.");
            }

            StringBuffer implementationBody = new StringBuffer();
            List mappingList = new ArrayList();

            SOAPMethodInfo[] methodInfos = port.getMethodInfos(compiler.getSerializationId(), compiler.isUnwrap());

            // Both objects are read back after the operation loop, so whatever the operation pass
            // appends through these variables becomes the class body and the operation-mapping
            // entries.
            sdata.variables.defineVariable("implementation-body", implementationBody);
            sdata.variables.defineVariable("operation-mapping", mappingList);

            sdata.variables.defineVariable("current-full-class-name", fullClassName);

            for (int i = 0; i < methodInfos.length; ++i) {
                // A failed operation is only reported in verbose output; the loop goes on and the
                // class is still written without it.
                if (!compiler.processOperation("java-impl", methodInfos[i], sdata)) {
                    compiler.verbosePrint("Error processing operation " + methodInfos[i] + ". Won't be generated.");
                }
                // Wrapper element types go into sdata.excludedTypes before generateAllTypes is
                // called below; the output wrapper is recorded only when an input wrapper exists.
                if (methodInfos[i].inWrapperQName != null) {
                    sdata.excludedTypes.add(methodInfos[i].inWrapperQName);
                    if (methodInfos[i].outWrapperQName != null) {
                        sdata.excludedTypes.add(methodInfos[i].outWrapperQName);
                    }
                }
            }
            PrintWriter writer = sdata.compilerIO.getWriter(fname);
            String localServicePackage = data.getPackage(portTypeQName);
            // Template arguments: {0} is 1 when the port type maps to a package and 0 otherwise,
            // {1} is the package, {2} is the class name and {3} is an empty string.
            writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.implementation.top"),
                localServicePackage != null ? new Integer(1) : new Integer(0),
                localServicePackage, className, ""
            ));
            writer.println(implementationBody.toString());
            writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.implementation.bottom"), new Object[0]));

            // The source file is closed before type generation and before the mapping writer is
            // opened.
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
                    // Schemas keyed by a namespace in Namespaces.ignoredNamespaces are left out;
                    // each other schema element is serialized in place, passing an indent of 8.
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
                // The input and output attributes appear only when non-null, and unwrapped only
                // when true.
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
                // An operation with faults gets one fault child per entry and an explicit closing
                // tag; null or empty faults give a self-closing element. Example: one fault yields
                // "<operation name='op' method='m' signature='s' >", then "<fault name='f'
                // java-type='T'/>", then "</operation>".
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

        // Reached only when every step succeeded; failures surface as exceptions, not as another
        // state.
        return ProcessingState.OK_CALL_NEXT;
    }

    /**
     * Loaded once at class initialization with the default locale; it supplies the top and bottom
     * templates for the generated class.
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
