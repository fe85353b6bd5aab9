/*
 * Generates JAX-RPC style holder classes for schema types and elements, and records holder-aware
 * argument declarations for generated method signatures. In the "java-holder-argument-decl" phase
 * it asks the compiler for a holder name (phase "java-type-holder") and for the plain Java type
 * (phase "java-type"), then appends type, holder and argument name as a triple to the
 * "java-argument-decl" list. In the "java-type-holder" phase it reuses a library holder name when
 * JaxRPC knows one; otherwise it derives a name and writes the holder source the first time a
 * schema type name is seen. The sets and the processed map live until the next init, so duplicate
 * holder names are detected across every call in between. Any other phase is passed on with
 * CALL_NEXT.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.IdentityHashMap;
import com.garnetor.wasp.serialization.JaxRPC;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class JavaHolderGeneratorBackend extends AbstractWSDL2JavaBackend {
    private WSDL2Java compiler;
    /**
     * Fully qualified holder class names already written; a second schema type that maps to one of
     * these names aborts generation.
     */
    private HashSet generatedJavaTypes = new HashSet();
    /**
     * Names of dereferenced schema constructs whose holders were already written, so later
     * references to them only set the holder name.
     */
    private HashSet generatedWrappers = new HashSet();
    /**
     * Options object, loaded lazily from the "wsdl2java-options" variable on the first process
     * call because init leaves it null.
     */
    private JavaBackendData data;
    /**
     * Types for which generateHolder has already run, checked before any file is opened so one
     * type never gets its holder written twice.
     */
    private Map alreadyProcessed;

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData cdata)
             throws WSDL2JavaException {
        this.compiler = compiler;
        // Cleared here so the next process call reads the options from the variables of the data
        // passed to that call.
        this.data = null;
        alreadyProcessed = new IdentityHashMap();
    }

    public ProcessingState processType(String phase, Type type, WSDL2JavaData cdata)
                        throws WSDL2JavaException {
        if(data == null)
            data = (JavaBackendData) cdata.variables
                          .getVariable("wsdl2java-options");

        // The dereferenced type supplies the name used as the dedup key, so a reference and its
        // target share one holder.
        final Type refType = XMLSchemaUtil.dereferenceType(type);

        if(phase.equals("java-holder-argument-decl")) {
            // Opens a variable scope that the finally block closes, so java-type-name defined
            // below disappears on every exit, including the early flatten return and exceptions.
            cdata.variables.enter();
            try {
                boolean generateHolder = ((Boolean)cdata.variables
                                        .getVariable("java-generate-holder")).booleanValue();
                boolean shouldFlatten = ((Boolean)cdata.variables
                                        .getVariable("java-should-flatten-arguments")).booleanValue();
                                        
                // Flattening needs both the helper's verdict on this type and the caller's
                // "java-should-flatten-arguments" flag; the helper then handles the parts instead
                // of this type.
                if(Helper.shouldFlatten(cdata, type) && shouldFlatten) {
                    return Helper.flattenType(compiler, phase, type, cdata);
                }

                // Defined in the new scope so the nested phases write their result here rather
                // than into a java-type-name of an outer scope.
                cdata.variables.defineVariable("java-type-name", null);

                String type_holder = null;
                // With holders disabled type_holder stays null, and that null is still added as
                // the middle entry of the triple.
                if(generateHolder) {
                    compiler.processType("java-type-holder", type, cdata);
                    type_holder=(String) cdata.variables.
                                getVariable("java-type-name");
                }

                // Reset between the two queries so a holder name left by the first call cannot be
                // read back as the value type if no "java-type" handler sets the variable.
                cdata.variables.setVariable("java-type-name", null);
                compiler.processType("java-type", type, cdata);
                String javaType = (String) cdata.
                                variables.getVariable("java-type-name");

                // Void and unmapped types add nothing; otherwise the list grows by exactly three
                // entries in the order Java type, holder name or null, argument name.
                if(!"void".equals(javaType) && (javaType != null)) {
                    List l = (List) cdata.variables.getVariable("java-argument-decl");
                    l.add(javaType);
                    l.add(type_holder);
                    String fieldName = (String) cdata.variables.getVariable("java-argument-name");
                    l.add(fieldName);
                }

                return ProcessingState.OK;
            } finally {
                cdata.variables.leave();
            }
        } else if(phase.equals("java-type-holder")) {
            // Resolved first because both the library lookup and a generated holder are based on
            // the Java value type; an empty mapping throws there.
            String javaValueType = getValueTypeName(type, cdata);
            // A non-null result is a predefined holder name that is used as is, and no class is
            // written for it.
            String className = JaxRPC.getJAXRPCHolderType(javaValueType);
            // Void types get no holder, and java-type-name is left as the caller defined it.
            if(!javaValueType.equals("void")) {
                if(className == null) {
                    className = data.getFullClassName(type, "Holder");

                    // Do not generate holder classes for already written beans, just
                    // construct their names
                    if(!generatedWrappers.contains(((SchemaConstruct)refType).getName())) {
                        // A different schema type name reaching an already used class name is
                        // fatal, and the message points the user to the --map option to rename it.
                        if(generatedJavaTypes.contains(className))
                            throw new RuntimeException("Java holder with name " + className +
                                                   " has already beed generated.\n" +
                                                   "Please specify another name using --map option.");

                        // Add to generated classes map
                        generatedJavaTypes.add(className);
                        // Recorded before writing, so a recursive reference to the same type met
                        // during generation only gets the name.
                        generatedWrappers.add(((SchemaConstruct)refType).getName());
                        // generate new holder class
                        generateHolder(className, javaValueType, type, cdata);
                    }
                }
                // The result goes back through java-type-name, which the caller defined in its own
                // scope before starting this phase.
                cdata.variables.setVariable("java-type-name", className);
            }
            return ProcessingState.OK;
        } else {
            return ProcessingState.CALL_NEXT;
        }
    }

    public ProcessingState processElement(String phase, Member member,
                                          WSDL2JavaData data)
                                throws WSDL2JavaException {
        if(this.data == null)
            this.data = (JavaBackendData) data
                           .variables.getVariable("wsdl2java-options");

        // Element references are resolved so the holder comes from the referenced element's type.
        final Member refMember = XMLSchemaUtil.dereferenceMember(member);

        if(phase.equals("java-holder-argument-decl")) {
            data.variables.enter();
            try {
                boolean generateHolder = ((Boolean)data.variables
                                        .getVariable("java-generate-holder")).booleanValue();
                boolean shouldFlatten = ((Boolean)data.variables
                                        .getVariable("java-should-flatten-arguments")).booleanValue();
                                        
                if(Helper.shouldFlatten(data, member) && shouldFlatten) {
                    return Helper.flattenElement(compiler, phase, member, data);
                }

                data.variables.defineVariable("java-type-name", null);

                String type_holder = null;

                // Same two-query sequence as in processType, but through the element so
                // element-level mappings take part.
                if(generateHolder) {
                    compiler.processElement("java-type-holder", member, data);
                    type_holder=(String) data.variables.
                                getVariable("java-type-name");

                }

                data.variables.setVariable("java-type-name", null);

                compiler.processElement("java-type", member, data);
                String javaType = (String) data.
                                variables.getVariable("java-type-name");

                // Void and unmapped elements add nothing; otherwise the same triple of type,
                // holder or null, and argument name is appended.
                if(!"void".equals(javaType)  && (javaType != null) && (javaType != null)) {
                    List l = (List) data.variables.getVariable("java-argument-decl");
                    l.add(javaType);
                    l.add(type_holder);
                    String fieldName = (String) data.variables.getVariable("java-argument-name");
                    l.add(fieldName);
                }

                return ProcessingState.OK;
            } finally {
                data.variables.leave();
            }
        } else if(phase.equals("java-type-holder")) {
            // An element's holder is that of its type; a false result from
            // processReferencedConstruct lets the next backend try.
            return this.data.processReferencedConstruct(refMember.getType(), phase, data) ?
                   ProcessingState.OK : ProcessingState.CALL_NEXT;
        } else {
            return ProcessingState.CALL_NEXT;
        }
    }

    /**
     * Runs the "java-type" phase in a private scope and returns the resulting Java type name, so
     * the caller's java-type-name is left untouched.
     */
    private String getValueTypeName(Type type, WSDL2JavaData data) throws WSDL2JavaException {
        data.variables.enter();
        try {
            data.variables.defineVariable("java-type-name", null);
            compiler.processType("java-type", type, data);

            String name = (String) data.variables.getVariable("java-type-name");
            // An empty name means no backend mapped the type and is reported as a
            // WSDL2JavaException.
            if(name.length() == 0)
                throw new WSDL2JavaException("No mapping for " + type);

            return name;
        } finally {
            data.variables.leave();
        }
    }

    /**
     * Only these two phases are routed to this backend; processType and processElement hand
     * anything else to the next one.
     */
    public String[] getRecognizedPhases() {
        return new String[] {
                  "java-holder-argument-decl",
                  "java-type-holder" };
    }

    private void generateHolder(String className, String valueType, Type type, 
                                WSDL2JavaData data ) throws WSDL2JavaException {
        try {
            // Second guard keyed on the type itself, separate from the name-based set checked by
            // the caller.
            if(alreadyProcessed.containsKey(type))
                return;
            alreadyProcessed.put(type, Boolean.TRUE);

            // generate
            compiler.verbosePrint(5, "Generating holder for type " + type);

            // Duplicate the class name if there is already class with that name
            int classNumber = 0;
            // put returns the previous value, so the loop runs while the name is taken, trying
            // getClassName with suffix "1", then "2", until a name is free; the last number tried
            // is kept in classNumber.
            while(data.writtenClasses.put(className, Boolean.TRUE) != null)
                className = this.data.getClassName(type, Integer.toString(++classNumber));

            // Empty postfix when the first name was free; for example after one clash it is "1".
            String postfix = (classNumber == 0)?"":Integer.toString(classNumber);

            // File name and short class name are both built from the possibly suffixed name and
            // the same postfix.
            PrintWriter wrt = data.compilerIO.getWriter(this.data.getFName(className, postfix));
            String prefix = this.data.getPackage(data.type);
            String shortClassName = this.data.getClassName(className, postfix);

            // Mode 1 writes the holder from the "wrapper.iface" template; other modes use the
            // struct top and bottom templates. The first template argument is 1 when a package
            // prefix exists and 0 when it is null.
            if(compiler.getTypesGeneratingMode() == 1) {
                wrt.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.wrapper.iface"),
                    new Object[] { prefix != null ? new Integer(1):new Integer(0), prefix, 
                                   shortClassName, valueType}));
            } else {
                // Defaults for reference types: the value is passed through unchanged and its
                // class is given as a class literal such as "Foo.class".
                String getClassstr = "value";
                String setClasstr = "value";
                String valueTypeStr = valueType + ".class";
                // For each of the eight primitives the getter expression boxes the value, the
                // setter unboxes it with null becoming zero or false, and the type becomes the
                // wrapper's TYPE constant; for example "int" gives "new Integer(value)" and
                // "Integer.TYPE".
                if(valueType.equals("boolean")){
                    valueTypeStr = "Boolean.TYPE";
                    getClassstr = "new Boolean(value)";
                    setClasstr = "(value==null?false:((Boolean)value).booleanValue())";
                } else if(valueType.equals("byte")){
                    valueTypeStr = "Byte.TYPE";
                    getClassstr = "new Byte(value)";
                    setClasstr = "(value==null?((byte)0):((Byte)value).byteValue())";
                } else if(valueType.equals("char")) {
                    valueTypeStr = "Character.TYPE";
                    getClassstr = "new Character(value)";
                    setClasstr = "(value==null?'\\0':((Character)value).charValue())";
                } else if(valueType.equals("double")){
                    valueTypeStr = "Double.TYPE";
                    getClassstr = "new Double(value)";
                    setClasstr = "(value==null?((double)0.0):((Double)value).doubleValue())";
                } else if(valueType.equals("float")){
                    valueTypeStr = "Float.TYPE";
                    getClassstr = "new Float(value)";
                    setClasstr = "(value==null?((float)0.0):((Float)value).floatValue())";
                } else if(valueType.equals("int")){
                    valueTypeStr = "Integer.TYPE";
                    getClassstr = "new Integer(value)";
                    setClasstr = "(value==null?((int)0):((Integer)value).intValue())";
                } else if(valueType.equals("long")){
                    valueTypeStr = "Long.TYPE";                    
                    getClassstr = "new Long(value)";
                    setClasstr = "(value==null?((long)0):((Long)value).longValue())";
                } else if(valueType.equals("short")){
                    valueTypeStr = "Short.TYPE";
                    getClassstr = "new Short(value)";
                    setClasstr = "(value==null?((short)0):((Short)value).shortValue())";
                }

                // Top and bottom templates receive the same seven arguments, so either may use any
                // of them.
                wrt.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.wrapper.struct.top"),
                    new Object[] { prefix != null ? new Integer(1):new Integer(0), prefix,
                                   shortClassName, valueType, getClassstr, setClasstr, valueTypeStr}));

                wrt.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.wrapper.struct.bottom"),
                                new Object[] { prefix != null ? new Integer(1):new Integer(0), prefix,
                                               shortClassName, valueType, getClassstr, setClasstr, valueTypeStr}));
            }
            wrt.close();
        } catch(IOException e) {
            // Writer failures are rethrown as the tool's own exception type.
            throw new WSDL2JavaException(e);
        }
    }

    /**
     * Templates for the generated holder code, loaded once per class for the default locale.
     */
    static ResourceBundle _messages = ResourceBundle.getBundle(
            "com/idoox/wasp/tools/wsdl2java/java/MessagesBundle",
            Locale.getDefault()
    );
}
