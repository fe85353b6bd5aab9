/*
 * Turns XML Schema sequence and all types into generated Java structure or exception classes
 * during the "java-type" phase, and maps primitive and simple-content types to Java type names.
 * processType unwraps group references and then decides whether a type needs a structure class, an
 * exception class or both. It bases that choice on the maps of types already written and on
 * whether an ancestor was written as either kind, and reports the resulting class name through the
 * "java-type-name" variable. generateStructure reserves a unique class name, records it in the
 * matching map and calls writeType, which emits the header, constructors, members and footer from
 * bundle templates. Base types and members are resolved by calling back into the compiler, which
 * can re-enter processType, so a type's name is recorded before its class is written.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.IdentityHashMap;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

public class JavaSequenceAllGeneratorBackend extends AbstractWSDL2JavaBackend {

    /**
     * Passed to the message templates as 0 or 1 flags, telling them whether a package, a parent
     * class and an abstract modifier are present.
     */
    private static final Integer ZERO_INTEGER = new Integer(0);

    private static final Integer ONE_INTEGER = new Integer(1);

    private static final String JAVA_TYPE_PHASE = "java-type";

    private static final String GENERATING_CLASS = "generating-class";

    /**
     * Holds the templates for class tops, bottoms and constructors, keyed by the formatter names
     * used in writeType and generateExceptionMembers.
     */
    private static ResourceBundle _messages =
            ResourceBundle.getBundle("com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle");

    /**
     * Reference to the main compiler.
     */
    private WSDL2Java compiler;

    /**
     * Data holder.
     */
    private JavaBackendData data;

    /**
     * Contains types map, which had been already processed as structures.
     */
    private Map alreadyProcessedAsStructure;

    /**
     * Contains types already processed as exceptions.
     */
    private Map alreadyProcessedAsException;

    /**
     * Contains types which has simple content.
     */
    private Map simpleContentTypes;

    // =================================================
    // Implementation of WSDL2JavaBackend interface.
    // =================================================

    /*
    * @see WSDL2JavaBackend#init(Map, WSDL2Java, WSDL2JavaData)
    */
    public void init(Map options, WSDL2Java compiler, WSDL2JavaData cdata)
            throws WSDL2JavaException {
        this.compiler = compiler;
        // The backend data is not available from init; processType reads it from the
        // "wsdl2java-options" variable on its first call.
        this.data = null; // Will be set later
        // Each map is keyed by Type objects and lives for the whole run, so a type seen again
        // later reuses the class name already written for it.
        alreadyProcessedAsStructure = new IdentityHashMap();
        alreadyProcessedAsException = new IdentityHashMap();
        simpleContentTypes = new IdentityHashMap();
    }

    /**
     * @see WSDL2JavaBackend#getRecognizedPhases()
     */
    public String[] getRecognizedPhases() {
        return new String[]{JAVA_TYPE_PHASE};
    }

    /**
     * @see WSDL2JavaBackend#processType(String, Type, WSDL2JavaData)
     */
    public WSDL2JavaBackend.ProcessingState processType(String phase, Type type, WSDL2JavaData cdata)
            throws WSDL2JavaException {
        // Assumes the "wsdl2java-options" variable holds a JavaBackendData by the time the first
        // type is processed.
        if (data == null) {
            data = (JavaBackendData) cdata.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals(JAVA_TYPE_PHASE)) {
            // If dereferencing returns the same object, no group reference was involved; otherwise
            // the reference is kept so generateStructure can apply its min and max occurs.
            Type groupRef = type;
            type = XMLSchemaUtil.dereferenceType(type);
            if (groupRef == type) {
                // no group happened
                groupRef = null;
            }

            // Primitive kinds, including complex types with simple content, are handled before the
            // complex-kind check.
            if (((type.getKind() & Type.KIND_PRIMITIVE_MASK) != 0)) {
                return processPrimitiveType(type, cdata);
            }

            if ((type.getKind() & Type.KIND_COMPLEX_MASK) != 0) {
                // Only KIND_SEQUENCE and KIND_ALL are handled here; any other kind falls through to CALL_NEXT
                // so another backend can take it.
                if (type.getKind() == Type.KIND_SEQUENCE ||
                        type.getKind() == Type.KIND_ALL) {
                    // The original is kept so that copyTypeInfo can copy the results back to it at
                    // the end. From here on, the maps are queried with the clone.
                    Type origType = type;
                    type = data.cloneType(type);
                    // type is now also safe to modifiy

                    // Already processed - generate as structure or exception?
                    boolean isException = cdata.variables.contains("java-type-as-exception")
                            && Boolean.TRUE.equals(cdata.variables.getVariable("java-type-as-exception"));
                    boolean createStruct = !isException;
                    boolean createException = isException;

                    // While an operation or a class body is being generated, the flag decides
                    // directly; only at top level does the code below look at excluded types and
                    // at what already exists.
                    if (cdata.operation != null || cdata.variables.contains(GENERATING_CLASS)) {
                        // Pefectly OK, generate a structure or exception
                    } else {
                        // Generate structure or exception?
                        if (cdata.excludedTypes.contains(type.getName()))
                            return WSDL2JavaBackend.ProcessingState.OK;  // don't bother generating excluded types

                        // Example: the base of T was written only as an exception, T was not
                        // requested as one, and neither map has T. shouldExistsAsException is then
                        // true through the ancestor, and shouldExistsAsStruct is false because no
                        // ancestor is a structure. willExistsAsStruct is false, isException
                        // becomes true, and only the exception is created. A T with no recorded
                        // ancestors gets a structure only.
                        boolean existsAsException = alreadyProcessedAsException.containsKey(type);
                        boolean existsAsStruct = alreadyProcessedAsStructure.containsKey(type);
                        boolean shouldExistsAsException = exceptionAncestor(type) || isException;
                        boolean willExistsAsException = shouldExistsAsException || existsAsException;
                        boolean shouldExistsAsStruct = willExistsAsException ? structAncestor(type) : true;
                        boolean willExistsAsStruct = shouldExistsAsStruct || existsAsStruct;

                        if (!willExistsAsStruct)
                            isException = true;

                        createStruct = shouldExistsAsStruct && !existsAsStruct;
                        createException = shouldExistsAsException && !existsAsException;

                        // Both needed classes already exist, so the caller receives the name of
                        // the kind selected by isException and nothing is written.
                        if (!createStruct && !createException) {
                            // Use an existing class
                            Object nameToSet = isException ? alreadyProcessedAsException.get(type) : alreadyProcessedAsStructure.get(type);
                            cdata.variables.setVariable("java-type-name", nameToSet);
                            return WSDL2JavaBackend.ProcessingState.OK;
                        }
                    }

                    // A structure that is already written is reused; when an exception is also
                    // required, only the exception is generated below.
                    if (createStruct && alreadyProcessedAsStructure.containsKey(type)) {
                        if (!createException) {
                            // Type already processed as structure
                            cdata.variables.setVariable("java-type-name", alreadyProcessedAsStructure.get(type));
                            return WSDL2JavaBackend.ProcessingState.OK;
                        }

                        // Requires structure to be created, but also created as exception
                        createStruct = false;
                    }

                    // Mirrors the structure check above: an existing exception is reused, and when
                    // a structure is still needed only the structure is generated.
                    if (createException && alreadyProcessedAsException.containsKey(type)) {
                        if (!createStruct) {
                            // Type already processed as exception
                            cdata.variables.setVariable("java-type-name", alreadyProcessedAsException.get(type));
                            return WSDL2JavaBackend.ProcessingState.OK;
                        }

                        // Requires exception to be created, but also created as structure
                        createException = false;
                    }

                    String structName = null;
                    if (createStruct) {
                        // Each generation runs in its own variable scope, so variables defined
                        // while writing one class do not leak into the other or to the caller.
                        cdata.variables.enter();
                        structName = generateStructure(type, groupRef, cdata, false);
                        cdata.variables.leave();
                    }

                    String exceptionName = null;
                    if (createException) {
                        cdata.variables.enter();
                        exceptionName = generateStructure(type, groupRef, cdata, true);
                        cdata.variables.leave();
                    }

                    // Define corrent java type name for caller, depending on <code>isException</code>
                    cdata.variables.setVariable("java-type-name", isException ? exceptionName : structName);

                    if (isException) {
                        // Override the javaTypeName for the generated exception
                        // - but only if the structural class has not be already specified, because the
                        // structural class is specified by an earlier type
                        if (!alreadyProcessedAsStructure.containsKey(type))
                            type.setJavaTypeName(Helper.convertToSignaturedArray(structName));
                    } else
                        type.setJavaTypeName(Helper.convertToSignaturedArray(structName));

                    // Moves the Java type name and related info from the working clone onto the
                    // type the caller passed in.
                    data.copyTypeInfo(type, origType);
                    return WSDL2JavaBackend.ProcessingState.OK;
                }
            }
            // kind
        }
        // phase
        return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    /**
     * Resolves a primitive type to an existing Java type name, or to a generated class when it is
     * a complex type with simple content. The result is cached in alreadyProcessedAsStructure, so
     * each type is resolved once.
     */
    private WSDL2JavaBackend.ProcessingState processPrimitiveType(Type type,
                                                                  WSDL2JavaData cdata) throws WSDL2JavaException {
        if (alreadyProcessedAsStructure.containsKey(type)) {
            cdata.variables.setVariable("java-type-name", alreadyProcessedAsStructure.get(type));
            return WSDL2JavaBackend.ProcessingState.OK;
        }

        String structName = null;
        try {
            // First try to lookup built-in type
            structName = cdata.typeContext.getType(type);

            // If not found, try the base type
            if (type.getKind() == Type.KIND_PRIMITIVE) {
                Type namedType = type.getBaseType();
                // Example: a restriction R of token, which restricts string, with no mapping for
                // R. The loop tries token, then string, and stops at the first type the context
                // knows.
                while (structName == null && namedType != null) {
                    structName = cdata.typeContext.getType(namedType);
                    namedType = namedType.getBaseType();
                }
            }
        } catch (SchemaException e) {
            throw new WSDL2JavaException(e);
        }

        // A type with no mapping anywhere in its base chain falls back to a plain Object.
        if (structName == null) {
            structName = "java.lang.Object";
        }

        // is there a type? then type is complexType with simple content
        if (type.getKind() == Type.KIND_PRIMITIVE_COMPLEX) {

            // The base is processed first, so when it is itself simple content it is already in
            // simpleContentTypes by the time of the check below.
            if (type.getBaseType() != null)
                // process the base type
                compiler.processType("java-type", type.getBaseType(), cdata);

            // The type is marked before its sequence clone is processed, so types derived from it
            // take the other branch.
            simpleContentTypes.put(type, Boolean.TRUE);

            // If the base type is already an SimpleContent type, then we need some other java type
            // - which we do by turning the simple content type into a sequence type.
            boolean processed = false;
            if (!simpleContentTypes.containsKey(type.getBaseType())) {
                Type simpleContentType = (Type) type.clone();
                simpleContentType.setKind(Type.KIND_SEQUENCE);

                // The simple content becomes an attribute with no namespace named "value" of the
                // base type. The base is then dropped, so the generated class gets no parent class
                // from it.
                Attribute simpleContentAttribute = new Attribute(new QName(null, "value"));
                simpleContentAttribute.setType(simpleContentType.getBaseType());
                simpleContentType.addAttribute(simpleContentAttribute);
                simpleContentType.setBaseType(null);

                // Process the sequence type
                processed = compiler.processType(JAVA_TYPE_PHASE, simpleContentType, cdata);

                // Copy java type name of simple content type to the simple type
                type.setJavaTypeName(simpleContentType.getJavaTypeName());
            } else {

                // Here the clone keeps its simple-content base, so writeType resolves that base's
                // generated class as the parent; no "value" attribute is added again.
                Type simpleContentType = (Type) type.clone();
                simpleContentType.setKind(Type.KIND_SEQUENCE);

                // Process the sequence type
                processed = compiler.processType(JAVA_TYPE_PHASE, simpleContentType, cdata);
            }
            // When some backend handled the sequence clone, its class name is read from the
            // variable and cached for this type.
            if (processed) {
                structName = (String) cdata.variables.getVariable("java-type-name");
                alreadyProcessedAsStructure.put(type, structName);
                return WSDL2JavaBackend.ProcessingState.OK;
            }

            // else, continue, e.g. base type is a Java primitive - just return the base type
        }

        // Reached for plain primitive types, or when no backend generated a class for the
        // simple-content clone.
        cdata.variables.setVariable("java-type-name", structName);
        type.setJavaTypeName(structName);
        alreadyProcessedAsStructure.put(type, structName);
        return WSDL2JavaBackend.ProcessingState.OK;
    }

    /**
     * Returns the class name finally used, or null when the backend data yields no name; in that
     * case nothing is recorded or written.
     */
    private String generateStructure(Type type, Type groupRef, WSDL2JavaData cdata,
                                     boolean isException) throws WSDL2JavaException {
        String structName = getFullClassName(type, isException);

        // store type for mapping between element and type which can
        // have the same name but different structure.
        cdata.variables.defineVariable("java-structure-type", type);

        if (structName != null) {
            String uniquetTypeMapping = structName;
            int disambiguationIndex = 1;

            // Example: if "a.b.Foo" is already written, the name tried next is "a.b.Foo1", then
            // "a.b.Foo2", until one is free.
            while (cdata.writtenClasses.containsKey(uniquetTypeMapping))
                uniquetTypeMapping = new StringBuffer(structName).append(disambiguationIndex++).toString();
            cdata.writtenClasses.put(uniquetTypeMapping, Boolean.TRUE);

            // The name is recorded before writing, so a recursive reference met while writing this
            // class finds it and does not generate the type again.
            if (isException)
                alreadyProcessedAsException.put(type, uniquetTypeMapping);
            else
                alreadyProcessedAsStructure.put(type, uniquetTypeMapping);

            // take min/max from group-ref if not default
            if (groupRef != null) {
                // A clone is used so that occurrence limits taken from the group reference do not
                // change the type recorded in the maps. Only limits other than 1 override: a
                // reference with min 0 and max 1 changes only minOccurs.
                type = (Type) type.clone();
                if (groupRef.getMinOccurs() != 1)
                    type.setMinOccurs(groupRef.getMinOccurs());
                if (groupRef.getMaxOccurs() != 1)
                    type.setMaxOccurs(groupRef.getMaxOccurs());
            }

            writeType(type, cdata, uniquetTypeMapping, isException);
            return uniquetTypeMapping;
        }

        return null;
    }

    /**
     * Matches constructs by qualified name only; a null name or a null array gives false.
     */
    private boolean contains(SchemaConstruct[] constructs, SchemaConstruct searched) {
        QName name = searched.getName();
        if (name != null && constructs != null) {
            for (int i = 0; i < constructs.length; i++) {
                if (name.equals(constructs[i].getName()))
                    return true;
            }
        }
        return false;
    }

    // IMPLEMENTAION OF METHODS FOR GENERATING TYPES
    private void writeType(Type type,
                           WSDL2JavaData cdata,
                           String typeMapping,
                           boolean isException) throws WSDL2JavaException {

        String parentClass = null;

        // Clears any inherited request, so types resolved while writing this exception are not
        // turned into exceptions unless set again below.
        if (isException && cdata.variables.contains("java-type-as-exception"))
            cdata.variables.setVariable("java-type-as-exception", Boolean.FALSE);

        if (type.getBaseType() != null) {
            Type baseType = type.getBaseType();
            // The base type is resolved in its own scope with "java-type-name" set to null, so a
            // stale name from an outer scope cannot be taken for the parent class.
            cdata.variables.enter();
            cdata.variables.defineVariable("java-type-name", null);

            // Only while the base of an exception is processed is the flag true, so that parent is
            // also generated as an exception class; it is reset to false right after.
            if (isException) {
                if (!cdata.variables.contains("java-type-as-exception"))
                    cdata.variables.defineVariable("java-type-as-exception", Boolean.TRUE);
                else
                    cdata.variables.setVariable("java-type-as-exception", Boolean.TRUE);
            }

            // With output beautifying on, the name of a base type in an array form is added to the
            // backend data's set of strictly processed types.
            if (compiler.isBeautifyingOutputStructures()
                    && (XMLSchemaUtil.isArray(baseType) || XMLSchemaUtil.isMSArray(baseType))) {
                QName name = null;
                if ((name = baseType.getName()) != null)
                    data.getStrictlyProcessedTypes().add(name);
            }
            // Tells the handler of the base type that it is being resolved as the parent class.
            cdata.variables.defineVariable("java-type-is-base-class", baseType);
            compiler.processType(JAVA_TYPE_PHASE, baseType, cdata);
            if (isException && cdata.variables.contains("java-type-as-exception"))
                cdata.variables.setVariable("java-type-as-exception", Boolean.FALSE);

            parentClass = (String) cdata.variables.getVariable("java-type-name");
            cdata.variables.leave();
        }

        // Example: "a.b.Foo1" gives the class name "Foo1" and the package "a.b"; a name without a
        // dot has a null package, so the package flag passed is 0.
        String className = getClassName(typeMapping, "");
        // Prepare writer and package
        try {
            // Write top
            PrintWriter writer = cdata.compilerIO.getWriter(data.getFName(typeMapping));
            String structurePackage = getPackage(typeMapping);
            String formatter;
            if (isException) {
                formatter = "wsdlcompiler.java.exception.top";
                // An exception class always has a parent class; with no base type it extends
                // Exception.
                if (parentClass == null)
                    parentClass = "java.lang.Exception";
            } else if (compiler.getTypesGeneratingMode() == 1)
                formatter = "wsdlcompiler.java.struct.iface.top";
            else
                formatter = "wsdlcompiler.java.struct.top";

            // Template arguments in order: package flag, package, class name, the " * " prefix,
            // parent flag, parent class, and abstract flag.
            writer.println(MessageFormat.format(_messages.getString(formatter),
                    structurePackage != null ? ONE_INTEGER : ZERO_INTEGER,
                    structurePackage,
                    className,
                    " * ",
                    parentClass != null ? ONE_INTEGER : ZERO_INTEGER,
                    parentClass,
                    type.isAbstract() ? ONE_INTEGER : ZERO_INTEGER)
            );

            // Unless the generating mode is 1, a no-argument constructor and a constructor with
            // parameters are written, and only when the backend data finds at least one parameter.
            if (compiler.getTypesGeneratingMode() != 1) {
                StringBuffer constructorParams = new StringBuffer();
                StringBuffer superParams = new StringBuffer();

                //Create a default ctor and ctors for derived types
                if (data.getChoicableConstructorParameters(type, constructorParams, superParams) > 0) {
                    writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.struct.constructor"),
                            className, "", ""));
                    writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.struct.constructor"),
                            className, constructorParams.toString(), superParams.toString()));
                }
            }

            //Write fields, methods and other
            StringBuffer body = new StringBuffer();
            // The body is built in full before printing, because generateExceptionMembers inserts
            // its constructor at the front once all members are known.
            if (isException)
                generateExceptionMembers(body, type, cdata, className);
            else
                generateStructureMembers(body, type, cdata);
            writer.println(body);

            //Write bottom
            if (isException)
                formatter = "wsdlcompiler.java.exception.bottom";
            else if (compiler.getTypesGeneratingMode() == 1)
                formatter = "wsdlcompiler.java.struct.iface.bottom";
            else
                formatter = "wsdlcompiler.java.struct.bottom";
            writer.println(MessageFormat.format(_messages.getString(formatter), new Object[0]));

            // Each class goes to its own writer, which is closed once the bottom template is
            // printed.
            writer.close();
        } catch (IOException e) {
            throw new WSDL2JavaException(e);
        }
    }

    private void generateStructureMembers(StringBuffer body,
                                          Type type,
                                          WSDL2JavaData cdata) throws WSDL2JavaException {
        // Inside this scope, "create-subconstruct-field" handlers append to the body buffer.
        // GENERATING_CLASS makes any nested processType call skip the top-level logic for what
        // already exists.
        cdata.variables.enter();
        cdata.variables.defineVariable("construct-body-buffer", body);
        cdata.variables.defineVariable(GENERATING_CLASS, Boolean.TRUE);

        // Only the type's own subconstructs get fields here, followed by its attributes.
        SchemaConstruct[] subconstructs = type.getSubconstructs();
        if (subconstructs != null) {
            for (int i = 0; i < subconstructs.length; i++) {
                compiler.processConstruct("create-subconstruct-field", subconstructs[i], cdata);
            }
        }
        Helper.processAttributes(compiler, "create-subconstruct-field", type, cdata, null);
        cdata.variables.leave();
    }

    private void generateExceptionMembers(StringBuffer body,
                                          Type type,
                                          WSDL2JavaData cdata,
                                          String className) throws WSDL2JavaException {
        cdata.variables.enter();
        cdata.variables.defineVariable("construct-body-buffer", body);
        cdata.variables.defineVariable(GENERATING_CLASS, Boolean.TRUE);

        StringBuffer constructorParameters = new StringBuffer("");
        StringBuffer superParameters = new StringBuffer("");
        StringBuffer constructorBody = new StringBuffer("");

        Type baseType = type.getBaseType();

        // Takes all subconstructs, including inherited ones. A Member that is not among the type's
        // own subconstructs, when there is a base type, counts as coming from the base.
        SchemaConstruct[] subconstructs = XMLSchemaUtil.getAllSubconstructs(type);
        if (subconstructs != null) {
            for (int i = 0; i < subconstructs.length; i++) {
                // Members from the base type get no field: their Java type is only resolved so
                // they can appear as constructor parameters that are passed on to super.
                if (baseType != null && subconstructs[i] instanceof Member
                        && !contains(type.getSubconstructs(), subconstructs[i])) {

                    // Get the java name of the member and its type in the BASE type
                    cdata.variables.enter();
                    cdata.variables.defineVariable("java-type-name", null);
                    // A member whose Java type no backend can resolve stops generation, because
                    // the constructor signature cannot be written without it.
                    if (!compiler.processConstruct(JAVA_TYPE_PHASE, subconstructs[i], cdata))
                        throw new WSDL2JavaException("No handler found for " + subconstructs[i].toString());
                    String memberTypeName = (String) cdata.variables.getVariable("java-type-name");
                    cdata.variables.leave();
                    String memberName = data.getJavaName(subconstructs[i].getName());

                    // Add constructor parameter named memberName of java type memberTypeName
                    if (constructorParameters.length() > 0)
                        constructorParameters.append(", ");
                    constructorParameters.append(memberTypeName).append(" ").append(memberName);

                    // Supply memberName as parameter to super constructor
                    if (superParameters.length() > 0)
                        superParameters.append(", ");
                    superParameters.append(memberName);
                } else {
                    // Every other construct gets a field through the handler, which reports the
                    // field's Java type and name back through the construct-java-type variables.
                    cdata.variables.enter();
                    cdata.variables.defineVariable("construct-java-type", null);
                    cdata.variables.defineVariable("construct-java-type-name", null);
                    cdata.variables.defineVariable("create-subconstruct-field-as-exception", Boolean.TRUE);
                    compiler.processConstruct("create-subconstruct-field", subconstructs[i], cdata);
                    cdata.variables.defineVariable("create-subconstruct-field-as-exception", Boolean.FALSE);
                    String memberType = (String) cdata.variables.getVariable("construct-java-type");
                    String memberName = (String) cdata.variables.getVariable("construct-java-type-name");
                    cdata.variables.leave();

                    // Add constructor parameter named memberName of java type memberType
                    if (constructorParameters.length() > 0)
                        constructorParameters.append(", ");
                    constructorParameters.append(memberType).append(" ").append(memberName);

                    // Supply message as parameter to super constructor
                    if ("message".equals(memberName) && "java.lang.String".equals(memberType)) {
                        if (superParameters.length() > 0)
                            superParameters.append(", ");
                        superParameters.append(memberName);
                    } else
                        constructorBody.append("        this.").append(memberName).append(" = ").append(memberName).append(";\n");
                }
            }
        }

        String formatter = "wsdlcompiler.java.exception.constructor";
        // Inserted at index 0 so the constructor comes before the fields already appended to the
        // body.
        body.insert(0, MessageFormat.format(_messages.getString(formatter),
                        className, constructorParameters.toString(), superParameters.toString(), constructorBody.toString()));
        // Attributes are added after the constructor is built, so they become fields but not
        // constructor parameters.
        Helper.processAttributes(compiler, "create-subconstruct-field", type, cdata, null);
        cdata.variables.leave();
    }

    /**
     * The name is derived from a clone annotated for the exception or structure case, so the type
     * passed in is not changed.
     */
    private String getFullClassName(Type type, boolean isException) {
        // Make a clone of the type that holds all subtype annotated with extra information.
        type = data.cloneType(type, isException);

        return isException ? data.getFullExceptionName(type) : data.getFullClassName(type);
    }

    private String getClassName(String fullName, String suffix) {
        return new StringBuffer(fullName.substring(fullName.lastIndexOf('.') + 1)).append(suffix).toString();
    }

    private String getPackage(String fullName) {
        int index = fullName.lastIndexOf('.');
        if (index < 0)
            return null;
        return fullName.substring(0, index);
    }

    private boolean structAncestor(Type type) {
        return ancestorInMap(type, alreadyProcessedAsStructure);
    }

    private boolean exceptionAncestor(Type type) {
        return ancestorInMap(type, alreadyProcessedAsException);
    }

    /**
     * Walks the base-type chain, excluding the type itself, and stops at the first ancestor found
     * in the map.
     */
    private boolean ancestorInMap(Type type, Map map) {
        Type ancestor = type.getBaseType();
        while (ancestor != null) {
            if (map.containsKey(ancestor))
                return true;
            ancestor = ancestor.getBaseType();
        }
        return false;
    }
}
