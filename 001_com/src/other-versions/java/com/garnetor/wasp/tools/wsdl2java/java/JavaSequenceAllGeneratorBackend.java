/*
 * Maps XML Schema types to Java class names in the "java-type" phase, and writes a class file for
 * the struct-like and exception-like kinds. Types whose kind has bit 0x10 set only get a name: a
 * type-context mapping, one found on the base chain, or java.lang.Object. Kinds 35 and 37 are
 * handed to generateStructure, which reserves a unique name, and to writeType, which emits the
 * header from bundle templates and then the members. Each field handler is reached through the
 * compiler with the "create-subconstruct-field" phase. Two identity caches keep the name for each
 * Type, so a type that comes up again reuses its class instead of writing a new one. The data
 * field is filled only on the first processType call, so the private helpers assume processType
 * has already run.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.IdentityHashMap;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * WSDL2JavaBackend implementation for generating structs from sequence+all components 
 * found in complex types.
 */
public class JavaSequenceAllGeneratorBackend
    extends AbstractWSDL2JavaBackend 
{
    /**
     * Dispatcher set in init and used for every nested processType and processConstruct call,
     * which may re-enter this backend.
     */
    private WSDL2Java compiler;
    /**
     * Stays null until the first processType call, which reads it from the "wsdl2java-options"
     * variable; cloneType, getFullClassName and getJavaName all go through it.
     */
    private JavaBackendData data;
    
    /**
     * Identity-keyed, so two distinct but equal Type objects get separate entries. Holds the
     * resolved name for bit-0x10 kinds and the unique class name chosen by generateStructure for
     * structs.
     */
    private Map alreadyProcessedAsStructure; //type -> java type name
    /**
     * Same as alreadyProcessedAsStructure but for exception classes; one Type can appear in both
     * maps, once as a struct and once as an exception.
     */
    private Map alreadyProcessedAsException; //type -> java type name
    
    /**
     * Used for mapping simpleContent types, we need to preserve Attributes content here.
     */
    private Map simpleContentTypes;
    
    /**
     * Called by {@link WSDL2Java} to initialize the backend.
     *
     * @param options the compilation options for WSDL2Java
     */
    public void init(Map options, WSDL2Java compiler, WSDL2JavaData data)
	throws WSDL2JavaException {
        this.compiler = compiler;
        // Cleared here so that processType reloads it from the compilation variables on its next
        // call.
        this.data     = null;
        
        // IdentityHashMap makes lookups depend on object identity rather than on Type.equals.
        this.alreadyProcessedAsStructure = new IdentityHashMap();
        this.alreadyProcessedAsException = new IdentityHashMap();
        this.simpleContentTypes = new IdentityHashMap();
    }

    /**
     * Processes the specified complex type. If this handler can process the
     * given type, it will process it and return ProcessingSTate.OK. Otherwise
     * it should return ProcessingState.CALL_NEXT.
     */
    public ProcessingState processType(String phase,
                                       Type type,
                                       WSDL2JavaData cdata) throws WSDL2JavaException {
        
        // Lazy load: the options object lives in the compilation variables, not in the init
        // arguments.
        if (data == null)
            data = (JavaBackendData)cdata.variables.getVariable("wsdl2java-options");
        
        // Any other phase falls through to CALL_NEXT so the next backend can handle it.
        if (phase.equals("java-type")) {
            // The flag counts only when the variable exists and holds exactly Boolean.TRUE.
            boolean isException = cdata.variables.contains("java-type-as-exception") &&
                Boolean.TRUE.equals(cdata.variables.getVariable("java-type-as-exception"));
            Type groupRef = type;
            type = XMLSchemaUtil.dereferenceType(type);
            // groupRef keeps the referring construct only when dereferencing returned a different
            // object, so generateStructure copies occurrence bounds only for real references.
            if(groupRef == type) { groupRef = null; }
                
            // This branch resolves a name only and never writes a class file.
            if ((type.getKind() & 0x10) != 0) {
                if(alreadyProcessedAsStructure.containsKey(type)) {
                    cdata.variables.setVariable("java-type-name", alreadyProcessedAsStructure.get(type));
                    return ProcessingState.OK;
                }
                
                String structName = null;
                
                // check if there is Java mapping for the name
                // from WSDL2JavaData
                try {
                    structName = cdata.typeContext.getType(type);
                    // Only kind 16 walks the base chain. For example, with no mapping for the type
                    // or its base B, but "x.Y" mapped for B's base C, structName becomes "x.Y".
                    if (type.getKind()==16) {
                        Type tBase = type.getBaseType();
                        while (structName==null && tBase!=null) {
                            structName = cdata.typeContext.getType(tBase);
                            tBase = tBase.getBaseType();
                        }
                    }
                } catch (SchemaException e) {
                    throw new WSDL2JavaException(e);
                }
                
                // Fallback when neither the type nor any base has a mapping.
                if (structName==null) structName = "java.lang.Object";
                
                if (type.getKind()==19) {
                    // preserve Attributes
                    if (type.getBaseType()!=null) {
                        // The base is processed first so that, if it is itself handled here as
                        // kind 19, it is already in simpleContentTypes when the check below runs.
                        compiler.processType(phase, type.getBaseType(), cdata);
                    }
                    // Marks this type so that types derived from it take the "derived" branch.
                    simpleContentTypes.put(type, Boolean.TRUE);
                    
                    boolean processed = false;
                    // For an unmarked base, the clone gets a "value" attribute of the base type
                    // and loses its base, so the generated class holds the base value as a field
                    // next to the attributes.
                    if (!simpleContentTypes.containsKey(type.getBaseType())) {
                        // handle XMLSchema simpleType or JDKType
                        Type simpleContentType = (Type)type.clone();
                        // Kind 35 is one of the kinds the second branch below accepts, so the
                        // clone is generated as a class if the dispatch reaches this backend.
                        simpleContentType.setKind((short) 35);
                        Attribute a = new Attribute(new QName(null, "value"));
                        a.setType(simpleContentType.getBaseType());
                        simpleContentType.addAttribute(a);
                        simpleContentType.setBaseType(null);
                        processed = compiler.processType(phase, simpleContentType, cdata);
                        // The generated name is copied back onto the original type, because the
                        // work was done on a clone.
                        type.setJavaTypeName(simpleContentType.getJavaTypeName());
                    }
                    else {
                        // derived simpleType, need to preserve attributes
                        Type simpleContentType = (Type)type.clone();
                        simpleContentType.setKind((short) 35);
                        processed = compiler.processType(phase, simpleContentType, cdata);
                    }
                    // The name comes from the variable set by the nested call. If nothing
                    // processed the clone, control falls through and publishes the default
                    // structName.
                    if (processed) {
                        structName = (String)cdata.variables.getVariable("java-type-name");
                        alreadyProcessedAsStructure.put(type, structName);
                        return ProcessingState.OK;
                    }
                }
                
                // Publishes the name for the caller and stores it on the type and in the cache.
                cdata.variables.setVariable("java-type-name", structName);
                type.setJavaTypeName(structName);
                alreadyProcessedAsStructure.put(type, structName);
                return ProcessingState.OK;
            } else if ((type.getKind() & 0x20) != 0 &&
		       (type.getKind() == 35 || type.getKind() == 37)) {
                // Kept so that copyTypeInfo can push what was set on the clone back to the
                // caller's type.
                Type origType = type;
                
                type = data.cloneType(type);
                
                // Outside an operation, a type whose base was generated as an exception becomes an
                // exception too, and either cache answers whatever the flag is.
                if (cdata.operation == null) {
                    isException = isException || alreadyProcessedAsException.containsKey(type.getBaseType());
                    // Check if type is excluded
                    if (cdata.excludedTypes.contains(((SchemaConstruct)type).getName()))
                        return ProcessingState.OK;
                    
                    if (alreadyProcessedAsStructure.containsKey(type)) {
                        cdata.variables.setVariable("java-type-name", alreadyProcessedAsStructure.get(type));
                        return ProcessingState.OK;
                    }
                    if (alreadyProcessedAsException.containsKey(type)) {
                        cdata.variables.setVariable("java-type-name", alreadyProcessedAsException.get(type));
                        return ProcessingState.OK;
                    }
                }
                
                // Inside an operation, only the cache matching the exception flag is used, so one
                // type can get both a struct and an exception class.
                if (!isException && alreadyProcessedAsStructure.containsKey(type)) {
                    cdata.variables.setVariable("java-type-name", alreadyProcessedAsStructure.get(type));
                    return ProcessingState.OK;
                }
                if (isException && alreadyProcessedAsException.containsKey(type)) {
                    cdata.variables.setVariable("java-type-name", alreadyProcessedAsException.get(type));
                    return ProcessingState.OK;
                }
               
                // The scope keeps variables defined during generation, such as
                // java-structure-type, from leaking into the caller.
                cdata.variables.enter();
                String structName = generateStructure(type, groupRef, cdata, isException);
                cdata.variables.leave();
                // This may be null when getFullClassName gives no name and nothing was written.
                cdata.variables.setVariable("java-type-name", structName);
                
                if (isException) {
                    // When a struct class already exists for this type, the type's Java name stays
                    // the struct name.
                    if (!alreadyProcessedAsStructure.containsKey(type))
                        type.setJavaTypeName(Helper.convertToSignaturedArray(structName));
                } else {
                    type.setJavaTypeName(Helper.convertToSignaturedArray(structName));
                }

                // Copies the information set on the clone back to the original type.
                data.copyTypeInfo(type, origType);
                
                return ProcessingState.OK;
            }
        }
        
        return ProcessingState.CALL_NEXT;
    }

    /**
     * Returns the list of phases this backends will generate.
     * Only requests come with one of these phases will be processed by this backend.
     */
    public String[] getRecognizedPhases() {
        return new String[] {
            "java-type"
        };
    }
    
    
    // ***************************** Private Methods *****************************
    
    private void generateStructureMembers(StringBuffer body, Type type, WSDL2JavaData cdata)
        throws WSDL2JavaException {
        // The scope holds the body buffer that the field handlers append to; leave drops it once
        // all members are done.
        cdata.variables.enter();
        
        cdata.variables.defineVariable("construct-body-buffer", body);

        // Only direct subconstructs are used here, unlike the exception path, which also takes
        // inherited ones.
        SchemaConstruct[] subconstructs = type.getSubconstructs();
        if (subconstructs != null)
            for (int i = 0; i < subconstructs.length; i++)
                compiler.processConstruct("create-subconstruct-field", subconstructs[i], cdata);
        
        // Attribute fields are appended after the element fields.
        Helper.processAttributes(compiler, "create-subconstruct-field", type, cdata, null);
        
        cdata.variables.leave();
    }
    
    /**
     * Writes the Java class for the given type and returns its unique class name.
     */
    private String generateStructure(Type type, Type groupRef, WSDL2JavaData cdata, boolean isException)
	throws WSDL2JavaException {
        String structName = getFullClassName(type);
        
        // Defined in the scope that processType entered, so nested handlers can see which
        // structure they are filling.
        cdata.variables.defineVariable("java-structure-type", type);
        
	// A null name writes nothing and returns null.
	if (structName != null) {
            // disambiguate if already written
            String uniqueTypeMapping = structName;
            int disambiguationIndex = 1;
            // Adds a counter until the name is free. For example, with "a.Foo" already written, it
            // tries "a.Foo1", then "a.Foo2".
            while (cdata.writtenClasses.containsKey(uniqueTypeMapping)) {
                uniqueTypeMapping = new StringBuffer()
                    .append(structName)
                    .append(disambiguationIndex++)
                    .toString();
            }
            // The name is reserved and cached before writeType, so a recursive reference to the
            // same type during writing finds the cache instead of generating again.
            cdata.writtenClasses.put(uniqueTypeMapping, Boolean.TRUE);
            
            if (isException)
                alreadyProcessedAsException.put(type, uniqueTypeMapping);
            else
                alreadyProcessedAsStructure.put(type, uniqueTypeMapping);
            
            if(groupRef != null) {
                // A clone is used so the shared type keeps its bounds; only bounds that differ
                // from 1 are copied from the reference.
                type = (Type)type.clone();
                if(((RepeatableSchemaConstruct)groupRef).getMinOccurs() != 1)
                    ((RepeatableSchemaConstruct)type).setMinOccurs(((RepeatableSchemaConstruct)groupRef).getMinOccurs());
                if(((RepeatableSchemaConstruct)groupRef).getMaxOccurs() != 1)
                    ((RepeatableSchemaConstruct)type).setMaxOccurs(((RepeatableSchemaConstruct)groupRef).getMaxOccurs());
            }
            
	    writeType(type, cdata, uniqueTypeMapping, isException);
	    return uniqueTypeMapping;
	}
        
	return null;
    }
    
    /**
     * Builds the exception constructor. Inherited members become parameters passed to super, and
     * own members become parameters assigned in the body, except a String named "message", which
     * also goes to super.
     */
    private void generateExceptionMembers(StringBuffer body, Type type, WSDL2JavaData cdata, String className)
            throws WSDL2JavaException
    {
        cdata.variables.enter();
        cdata.variables.defineVariable("construct-body-buffer", body);

        StringBuffer constructorParameters = new StringBuffer("");
        StringBuffer superParameters = new StringBuffer("");
        StringBuffer constructorBody = new StringBuffer("");
        
        Type baseType = type.getBaseType();
        SchemaConstruct[] subconstructs = XMLSchemaUtil.getAllSubconstructs(type);
        if (subconstructs != null) {
            for (int i=0; i < subconstructs.length; i++) {
                // A member counts as inherited when a base exists and no direct subconstruct has
                // the same QName.
                if (baseType!=null && subconstructs[i] instanceof Member &&
                        !contains(type.getSubconstructs(), subconstructs[i])) {
                    // member inherited from the base type,
                    // passed on to the super constructor
                    
                    cdata.variables.enter();
                    // Set to null so that a value from an outer scope is not read if the handler
                    // sets nothing.
                    cdata.variables.defineVariable("java-type-name", null);
                    if (!compiler.processConstruct("java-type", subconstructs[i], cdata))
                        throw new WSDL2JavaException("No handler found for "+subconstructs[i].toString());
                    
                    String memberTypeName = (String)cdata.variables.getVariable("java-type-name");
                    cdata.variables.leave();
                    
                    // The parameter name is taken from the member's schema name and must match the
                    // field's name.
                    String memberName = data.getJavaName(subconstructs[i].getName());
                    
                    // Joins with commas. For example, inherited int a and String b give "int a,
                    // String b" and "a, b".
                    if (constructorParameters.length()>0) constructorParameters.append(", ");
                    constructorParameters
                        .append(memberTypeName)
                        .append(" ")
                        .append(memberName);
                    
                    if (superParameters.length()>0) superParameters.append(", ");
                    superParameters.append(memberName);
                }
                else {
                    cdata.variables.enter();
                    cdata.variables.defineVariable("construct-java-type", null);
                    cdata.variables.defineVariable("construct-java-type-name", null);
                    // The flag makes the field handler report the member's type and name through
                    // the two variables defined just above.
                    cdata.variables.defineVariable("create-subconstruct-field-as-exception", Boolean.TRUE);
                    compiler.processConstruct("create-subconstruct-field", subconstructs[i], cdata);
                    // Reset inside the same scope, before the values are read and the scope is
                    // left.
                    cdata.variables.defineVariable("create-subconstruct-field-as-exception", Boolean.FALSE);
                    String memberType = (String)cdata.variables.getVariable("construct-java-type");
                    String memberName = (String)cdata.variables.getVariable("construct-java-type-name");
                    cdata.variables.leave();

                    if (constructorParameters.length()>0) constructorParameters.append(", ");
                    constructorParameters.append(memberType).append(" ").append(memberName);
                    
                    // This member is passed to the parent constructor instead of being assigned to
                    // a field.
                    if ("message".equals(memberName) && "java.lang.String".equals(memberType)) {
                        // specialcase
                        if (superParameters.length()>0) superParameters.append(", ");
                        superParameters.append(memberName);
                    }
                    else {
                        // Produces a line such as "        this.code = code;" for each own member.
                        constructorBody.append("        this.").append(memberName).append(" = ").append(memberName).append(";\n");
                    }
                }
            }
        }
        
        String formatter = "wsdlcompiler.java.exception.constructor";
        // The constructor is inserted at position 0, so it comes before the fields the handlers
        // have already appended to body.
        body.insert(0, MessageFormat.format(_messages.getString(formatter),
                new Object[] { className,
                               constructorParameters.toString(),
                               superParameters.toString(),
                               constructorBody.toString() }));
        
        Helper.processAttributes(compiler, "create-subconstruct-field", type, cdata, null);
        
        cdata.variables.leave();
    }
    
    /**
     * Matches by QName only; a null searched name or a null array yields false.
     */
    private boolean contains(SchemaConstruct[] constructs, SchemaConstruct searched) {
        QName name = searched.getName();
        if(name == null || constructs == null) return false;
        for(int i=0; i<constructs.length; i++) {
            if(name.equals(constructs[i].getName())) return true;
        }
        return false;
    }
    
    private void writeType(Type type, WSDL2JavaData cdata, String typeMapping, boolean isException)
	throws WSDL2JavaException {
	String parentClass = null;
        
        // The flag is cleared so that member types are not generated as exceptions. It is set to
        // TRUE only around the base processing below.
        if (isException && cdata.variables.contains("java-type-as-exception"))
            cdata.variables.setVariable("java-type-as-exception", Boolean.FALSE);
        
	if (type.getBaseType() != null) {
            Type baseType = type.getBaseType();

            cdata.variables.enter();
            cdata.variables.defineVariable("java-type-name", null);
            if (isException && cdata.variables.contains("java-type-as-exception"))
                cdata.variables.setVariable("java-type-as-exception", Boolean.TRUE);
            
            // When the base is an array type and output beautifying is on, its name is recorded as
            // strictly processed.
            if (compiler.isBeautifyingOutputStructures() &&
                    (XMLSchemaUtil.isArray(baseType)||
                    XMLSchemaUtil.isMSArray(baseType))) {
                // some classes may not be generated if this type is
                // not processed explicitly from the top level
                QName name = null;
                if ((name=((SchemaConstruct)baseType).getName())!=null) {
                    data.getStrictlyProcessedTypes().add(name);
                }
            }
            // Tells the nested handlers that baseType is being resolved as a parent class.
            cdata.variables.defineVariable("java-type-is-base-class", baseType);
            compiler.processType("java-type", baseType, cdata);
            if (isException && cdata.variables.contains("java-type-as-exception"))
                cdata.variables.setVariable("java-type-as-exception", Boolean.FALSE);
            // The parent class name is read before leave discards the scope.
            parentClass = (String)cdata.variables.getVariable("java-type-name");
            cdata.variables.leave();
        }
        
        // The simple class name is the part after the last dot.
        String className = getClassName(typeMapping, "");
        
        try {
            PrintWriter writer = cdata.compilerIO.getWriter(data.getFName(typeMapping));

            // Null when the name has no dot, which sets the package flag to 0.
            String structurePackage = getPackage(typeMapping);
            
            String formatter;
            if (isException) {
                formatter = "wsdlcompiler.java.exception.top";
                // An exception with no schema base extends java.lang.Exception.
                if (parentClass == null)
                    parentClass = "java.lang.Exception";
            } else {
                // Types generating mode 1 selects the interface templates.
                if(compiler.getTypesGeneratingMode() == 1)
                    formatter = "wsdlcompiler.java.struct.iface.top";
                else
                    formatter = "wsdlcompiler.java.struct.top";
            }

		// Template arguments: {0} package flag, {1} package, {2} class name, {3} comment prefix,
		// {4} parent flag, {5} parent class, {6} abstract flag.
		writer.println(MessageFormat.format(
                    _messages.getString(formatter),
                    new Object[] { structurePackage != null ? ONE_INTEGER : ZERO_INTEGER,
                                       structurePackage,
                                       className,
                                       " * ",
                                       parentClass != null ? ONE_INTEGER : ZERO_INTEGER,
                                       parentClass,
                                       type.isAbstract() ? ONE_INTEGER : ZERO_INTEGER }));

            if(compiler.getTypesGeneratingMode() != 1) {
              StringBuffer constructorParams = new StringBuffer();
              StringBuffer superParams = new StringBuffer();
              // When there are choice constructor parameters, a no-argument constructor and a full
              // constructor are both written.
              if (data.getChoicableConstructorParameters(type,constructorParams,superParams)>0) {
                // choice classes with all choices optional
                writer.println(MessageFormat.format(
                        _messages.getString("wsdlcompiler.java.struct.constructor"),
                        new Object[]{className, "", ""}));
                writer.println(MessageFormat.format(
                        _messages.getString("wsdlcompiler.java.struct.constructor"),
                        new Object[]{className, constructorParams.toString(), superParams.toString()}));
              }
            }

            StringBuffer body = new StringBuffer();

  	    if (isException)
   	        generateExceptionMembers(body, type, cdata, className);
            else
                generateStructureMembers(body, type, cdata);

             // The body holds the constructor (for exceptions) and the fields, in the order they
             // were built.
             writer.println(body);

             if (isException)
                formatter = "wsdlcompiler.java.exception.bottom";
             else {
                if(compiler.getTypesGeneratingMode() == 1)
                    formatter = "wsdlcompiler.java.struct.iface.bottom";
                else
                    formatter = "wsdlcompiler.java.struct.bottom";
             }

             // The closing template takes no arguments.
             writer.println(MessageFormat.format(
                _messages.getString(formatter),
                new Object[] {}));

             writer.close();
        } catch (IOException e) {
             // IO failures are wrapped so that callers see only WSDL2JavaException.
             throw new WSDL2JavaException(e);
        }
    }
    
    private String getFullClassName(Type type) {
        // A clone is passed so the name lookup works on the same kind of object that processType
        // caches.
        type = data.cloneType(type);
        return data.getFullClassName(type);
    }
    
    private String getClassName(String fullName, String suffix) {
        // For example, "a.b.Foo" with suffix "" gives "Foo"; with no dot, lastIndexOf returns -1
        // and the whole name is kept.
        return new StringBuffer()
            .append(fullName.substring(fullName.lastIndexOf('.')+1))
            .append(suffix)
            .toString();
    }
    
    private String getPackage(String fullName) {
        // For example, "a.b.Foo" gives "a.b".
        int index = fullName.lastIndexOf('.');
        if (index < 0) return null;
        else return fullName.substring(0, index);
    }
    
    /**
     * Flag values for the choice patterns in the message templates.
     */
    private final static Integer ZERO_INTEGER = new Integer(0);
    private final static Integer ONE_INTEGER = new Integer(1);
    
    /**
     * Loaded once for the default locale and shared by all instances.
     */
    static ResourceBundle _messages = ResourceBundle.getBundle("com/idoox/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());

}
