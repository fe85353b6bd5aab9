/*
 * Handles the java-argument-decl phase by building Java parameter declarations from schema types
 * and elements. Each non-void argument appends three entries to the List held in
 * java-argument-decl: the type name, a null placeholder and the argument name. The type name comes
 * from running the compiler's java-type phase and reading java-type-name back, except for
 * attachment types, which map directly. When java-should-flatten-arguments is true and
 * Helper.shouldFlatten accepts the construct, Helper.flattenType takes over and re-enters this
 * phase for each member. All work happens inside a variable scope that is entered and then left in
 * finally.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.util.List;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class JavaArgumentBackend extends AbstractWSDL2JavaBackend {
    WSDL2Java compiler;
    JavaBackendData data;

    SerializationRepository serializationRepository;

    {
        serializationRepository = (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
    }

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData data) throws WSDL2JavaException {
        this.compiler = compiler;
    }

    /**
     * The parameter data is the shared WSDL2JavaData, while this.data is the JavaBackendData
     * options object fetched lazily on the first call.
     */
    public ProcessingState processType(String phase, Type type, WSDL2JavaData data) throws WSDL2JavaException {
        if (this.data == null) {
            this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals("java-argument-decl")) {
            data.variables.enter();
            try {
                // The flag must be visible from an enclosing scope as a Boolean; a missing value
                // fails on unboxing. Helper.shouldFlatten is evaluated before the flag is checked.
                boolean shouldFlatten = ((Boolean) data.variables.getVariable("java-should-flatten-arguments")).booleanValue();
                if (Helper.shouldFlatten(data, type) && shouldFlatten) {
                    return Helper.flattenType(compiler, phase, type, data);
                } else {
                    List decl = (List) data.variables.getVariable("java-argument-decl");
                    String typeName;

                    // The three fixed attachment names map to their class names. Any other name in
                    // the attachment namespace uses its local part as the Java type, so the local
                    // part "my.pkg.Blob" gives the type "my.pkg.Blob".
                    if (Helper.ATTACHMENT_TYPE.equals(((SchemaConstruct) type).getName())) {
                        typeName = "org.garnetor.wasp.types.MessageAttachment";
                    } else if (Helper.REQUEST_ATTACHMENT_TYPE.equals(((SchemaConstruct) type).getName())) {
                        typeName = "org.garnetor.wasp.types.RequestMessageAttachment";
                    } else if (Helper.RESPONSE_ATTACHMENT_TYPE.equals(((SchemaConstruct) type).getName())) {
                        typeName = "org.garnetor.wasp.types.ResponseMessageAttachment";
                    } else if (((SchemaConstruct) type).getName().getNamespaceURI().equals(Helper.ATTACHMENT_NS)) {
                        typeName = ((SchemaConstruct) type).getName().getLocalPart();
                    } else {
                        // Defining java-type-name as null in this scope first keeps a value from
                        // an outer scope from being read as the result. If it is still null
                        // afterwards, no backend mapped the type and an exception follows.
                        data.variables.defineVariable("java-type-name", null);
                        compiler.processType("java-type", type, data);

                        typeName = (String) data.variables.getVariable("java-type-name");
                    }

                    if (typeName == null) {
                        throw new WSDL2JavaException("No mapping for " + type);
                    }

                    // A void mapping adds nothing to the list but still returns OK. Otherwise the
                    // list grows by exactly three entries.
                    if (!"void".equals(typeName)) {
                        // Declared argument type
                        decl.add(typeName);
                        // Place holder entry
                        decl.add(null);
                        // Declared argument name
                        String argName = (String) data.variables.getVariable("java-argument-name");
                        // An explicit java-argument-name wins; otherwise the name is derived from
                        // the schema name through getJavaName.
                        if (argName != null) {
                            decl.add(argName);
                        } else {
                            decl.add(this.data.getJavaName(((SchemaConstruct) type).getName()));
                        }
                    }
                    return ProcessingState.OK;
                }
            } finally {
                // Leaving the scope in finally pairs it with the enter above on normal return, on
                // the flattening return and on exceptions.
                data.variables.leave();
            }
        }

        return ProcessingState.CALL_NEXT;
    }

    /**
     * Works like processType, but for elements: it has no attachment shortcut, maps the type
     * through compiler.processElement, flattens through flattenElement, and falls back to the
     * element's own name.
     */
    public ProcessingState processElement(String phase, Member member, WSDL2JavaData data) throws WSDL2JavaException {
        if (this.data == null) {
            this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals("java-argument-decl")) {
            data.variables.enter();
            try {
                boolean shouldFlatten = ((Boolean) data.variables.getVariable("java-should-flatten-arguments")).booleanValue();
                if (Helper.shouldFlatten(data, member) && shouldFlatten) {
                    return Helper.flattenElement(compiler, phase, member, data);
                } else {
                    data.variables.defineVariable("java-type-name", null);
                    // A null type name after this call means no backend mapped the element, and an
                    // exception follows.
                    compiler.processElement("java-type", member, data);
                    String typeName = (String) data.variables.getVariable("java-type-name");

                    if (typeName == null) {
                        throw new WSDL2JavaException("No mapping for " + member);
                    }

                    if (!"void".equals(typeName)) {
                        List decl = (List) data.variables.getVariable("java-argument-decl");
                        // Declared argument type
                        decl.add(typeName);
                        // Place holder entry
                        decl.add(null);

                        // Declared argument name
                        String argName = (String) data.variables.getVariable("java-argument-name");
                        if (argName != null) {
                            decl.add(argName);
                        } else {
                            decl.add(this.data.getJavaName(((SchemaConstruct) member).getName()));
                        }
                    }

                    return ProcessingState.OK;
                }
            } finally {
                data.variables.leave();
            }
        }

        return ProcessingState.CALL_NEXT;
    }

    /**
     * Only this phase is claimed; processType and processElement return CALL_NEXT for any other
     * phase.
     */
    public String[] getRecognizedPhases() {
        return new String[]{"java-argument-decl"};
    }
}
