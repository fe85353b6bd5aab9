/*
 * Runs the Java-to-XML-Schema mapping for one set of tool options. doMain checks the
 * descriptor/processing pairing and loads each named class and extra type through the given
 * loader. It then configures a Java2Schema from the options, maps the classes in order, and writes
 * the resulting schemas through CarefulFileCompilerIO. loadClass resolves primitive and array
 * names. writeDefinition and writeSchema are the two output forms, chosen by schema count and the
 * generate-wsdl flag. Checked WSDL, transform and IO failures are rethrown as
 * RuntimeWrappedException, except FileExistsException.
 */
package com.garnetor.wasp.tools.java2schema;

import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.common.util.SignatureHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.common.FileExistsException;
import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.garnetor.wasp.tools.java2schema.Java2SchemaFactory;
import org.ixretia.wasp.dd.DeploymentException;
import org.w3c.dom.Element;

/**
 * Java2Schema tool: maps the given Java classes to XML Schema and writes the schemas to one file.
 * A single schema is written as an XSD document; with generate-wsdl, or when the classes give
 * schemas of several namespaces (they import each other without locations), the schemas are
 * written in the types of a WSDL document.
 */
public class Java2SchemaTool {
    private Java2SchemaOptions options;

    public Java2SchemaTool(Java2SchemaOptions options) {
        this.options = options;
    }

    /**
     * Loads the classes and extra types through the class loader, maps them and writes the result.
     */
    public void doMain(ClassLoader classLoader) throws DeploymentException, FileExistsException {
        // load config to static context
        Context.getInstance("org.garnetor.config.Configurator");

        // The != between the two null tests is true only when exactly one option is set. Both
        // absent or both present pass.
        if ((options.getDeploymentDescriptor() == null) != (options.getProcessing() == null)) {
            throw new IllegalArgumentException("Both, deployment-descriptor and processing, must be set at once.");
        }

        // Extra types are appended after the named classes, so they are mapped last. A class that
        // fails to load throws from loadClass before any mapping starts.
        List classes = new ArrayList();
        String[] classNames = options.getClassNames();
        for (int i = 0; i < classNames.length; i++) {
            classes.add(loadClass(classNames[i], classLoader));
        }
        for (Iterator i = options.getExtraTypes().iterator(); i.hasNext();) {
            classes.add(loadClass((String) i.next(), classLoader));
        }

        Java2Schema java2Schema = Java2SchemaFactory.newJava2Schema();
        java2Schema.setPackageMapping(options.getPackageNamespaceMap());
        if (options.getInheritanceMap().size() > 0) {
            java2Schema.setInheritanceMapping(options.getInheritanceMap());
        }
        java2Schema.setJavaMappingExtension(options.isJavaMappingExtension());
        java2Schema.getIncludedClasses().addAll(options.getIncludedClasses());
        java2Schema.getExcludedClasses().addAll(options.getExcludedClasses());
        java2Schema.setMappingSchemas(options.getReferencedSchemas(), options.getInsertedSchemas());
        java2Schema.setSOAPEncoding(options.getSoapEncodingStyle());
        java2Schema.setMultidimArrays(options.isMultidimArrays());
        // By the check above, processing is set whenever the descriptor is, so parseDDFile gets
        // both values.
        if (options.getDeploymentDescriptor() != null) {
            java2Schema.setDDProcessing(DDUtil.parseDDFile(options.getDeploymentDescriptor(),
                    options.getProcessing(), "by --processing option"));
        }
        // A negative verbose level and a null useNillable both mean "not given" and leave
        // Java2Schema's setting untouched. Using a Boolean lets "not given" be told apart from
        // false.
        if (options.getVerbose() >= 0) {
            java2Schema.setVerbose(options.getVerbose());
        }
        if (options.getUseNillable() != null) {
            java2Schema.setUseNillable(options.getUseNillable().booleanValue());
        }

        for (Iterator i = classes.iterator(); i.hasNext();) {
            java2Schema.mapJavaType((Class) i.next());
        }

        // Below, the keys are used as namespace strings and the values as schema DOM elements.
        Map schemas = java2Schema.getAllSchemas();
        CarefulFileCompilerIO compilerIO = new CarefulFileCompilerIO(new File(options.getDestinationDir()), options.isForce());
        try {
            PrintWriter writer = compilerIO.getWriter(options.getOutputFileName());
            try {
                // Example: classes in one namespace without generate-wsdl give one schema, written
                // as plain XSD. Two namespaces give a WSDL. An empty map also takes the WSDL path
                // and writes a definition with empty types.
                if (options.isGenerateWSDL() || schemas.size() != 1) {
                    writeDefinition(schemas, writer);
                } else {
                    // With exactly one entry, its value is the schema element to write.
                    writeSchema((Element) schemas.values().iterator().next(), writer);
                }
            } finally {
                // Closes the writer in finally, so the output file is closed even when writing
                // throws.
                writer.close();
            }
        } catch (FileExistsException e) {
            // Rethrown unwrapped to match doMain's throws clause. Any other IOException is wrapped
            // below.
            throw e;
        } catch (IOException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Loads a class, a primitive type or an array of them ("int[][]").
     */
    private static Class loadClass(String className, ClassLoader classLoader) {
        try {
            // Example: "java.lang.String[]" strips to dims 1 and "java.lang.String". The loader
            // loads that class, and the loop below turns it into String[].
            int dims = 0;
            while (className.endsWith("[]")) {
                dims++;
                className = className.substring(0, className.length() - 2);
            }
            Class cls = SignatureHelper.getPrimitiveClass(className);
            if (cls == null) {
                cls = classLoader.loadClass(className);
            }
            while (dims-- > 0) {
                // Creating a zero-length array and taking its class yields the array Class for the
                // current component type.
                cls = Array.newInstance(cls, 0).getClass();
            }
            return cls;
        } catch (ClassNotFoundException e) {
            // className has already lost its "[]" suffixes here. Only the cause's text is kept,
            // not the exception itself.
            throw new RuntimeException("ERROR: Loading class '" + className + "': " + e.toString());
        }
    }

    private static void writeDefinition(Map schemas, PrintWriter writer) {
        try {
            WSDLFactory factory = WSDLFactory.newInstance();
            Definition definition = factory.newDefinition();
            // Only the first key the iterator yields becomes the target namespace. An empty map
            // leaves it unset.
            Iterator ns = schemas.keySet().iterator();
            if (ns.hasNext()) {
                definition.setTargetNamespace((String) ns.next());
            }
            definition.addNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
            Types types = definition.createTypes();
            for (Iterator i = schemas.values().iterator(); i.hasNext();) {
                // Each schema element is wrapped as an UnknownExtensibilityElement, which the WSDL
                // writer serializes as the element itself inside types.
                UnknownExtensibilityElement schema = new UnknownExtensibilityElement();
                schema.setElement((Element) i.next());
                types.addExtensibilityElement(schema);
            }
            definition.setTypes(types);
            factory.newWSDLWriter().writeWSDL(definition, writer);
        } catch (WSDLException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    private static void writeSchema(Element schema, PrintWriter writer) {
        try {
            // A transformer created without a stylesheet is the identity transform, so the schema
            // DOM is serialized unchanged apart from indentation.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(schema), new StreamResult(writer));
        } catch (TransformerException e) {
            throw new RuntimeWrappedException(e);
        }
    }
}
