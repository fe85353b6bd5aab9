package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.IdentityHashMap;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * A default backend for <code>choice</code> constructs code
 * generation.
 *
 */
public class JavaChoiceGeneratorBackend extends AbstractWSDL2JavaBackend {
    /**
     * The bundle is resolved once per class load with the default locale, so every generated file
     * uses the same message templates.
     */
    static ResourceBundle _messages = ResourceBundle.getBundle("com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());

    /**
     * The mapping of base types to containers.
     */
    public static final Map primitives;
    static {
	// Maps primitive names to their wrapper classes so that choice fields, which hold one of
	// several values, can be declared with object types.
	Map _primitives = new HashMap();

	_primitives.put("byte", "java.lang.Byte");
	_primitives.put("short", "java.lang.Short");
	_primitives.put("int", "java.lang.Integer");
	_primitives.put("long", "java.lang.Long");
	_primitives.put("boolean", "java.lang.Boolean");
	_primitives.put("char", "java.lang.Character");
	_primitives.put("float", "java.lang.Float");
	_primitives.put("double", "java.lang.Double");

	// Wrapped read-only because the map is public and shared by every instance.
	primitives = Collections.unmodifiableMap(_primitives);
    }

    // The WSDL2Java compiler instance to use for recursive processing.
    private WSDL2Java compiler;

    // The data which defines various parameters controlling the backend behaviour.
    private JavaBackendData data;

    // The set of already processed structures.
    private IdentityHashMap alreadyProcessed;

    /**
     * Initialize the Java backend with some generic compilation
     * objects and with the options to be used by this backend.
     */
    public void init(Map options,
	             WSDL2Java compiler,
	             WSDL2JavaData cdata) throws WSDL2JavaException {
	this.compiler = compiler;
	this.data = null;
	// Identity-keyed, so two equal but distinct type objects are treated as separate choices.
	alreadyProcessed = new IdentityHashMap();
    }

    /**
     * Process the current type using the variables, information and
     * output stream contained in the current processing data
     * structure.
     *
     * @param phase the compilation phase in the schema
     * walking.
     * @param scheduledType the scheduled type to process.
     * @param cdata the backend data to use during processing.
     * @return the more detailed information about how was the type
     * processed.
     * @exception WSDL2JavaException if an error occurs when processing
     * the type.
     */
    public WSDL2JavaBackend.ProcessingState processType(String phase,
	                                                Type scheduledType,
	                                                WSDL2JavaData cdata)
                                                      throws WSDL2JavaException {
	// The options are read lazily on the first call, because init receives no variables; later
	// calls reuse the first value found.
	if (data == null)
	    data = (JavaBackendData)cdata.variables.getVariable("wsdl2java-options");

	if (phase.equals("java-type")) {
	    // Choice type should be processed.	Read the type to
	    // process.
	    Type groupRef = scheduledType;
	    // A group reference dereferences to its target; groupRef keeps the reference only when
	    // dereferencing changed the object, so its occurrence bounds can be applied later.
	    scheduledType = XMLSchemaUtil.dereferenceType(scheduledType);

	    if (groupRef == scheduledType) {
	    	groupRef = null;
	    }

	    // 38 is the choice kind
	    if (scheduledType.getKind() == Type.KIND_CHOICE) {
		Type type = scheduledType;

                // Clone it.
		type = data.cloneType(type);

		// The lookup is made on the cloned type, so it only hits if cloneType returns the same
		// instance for the same input.
		if (alreadyProcessed.containsKey(type)) {
		    // The choice has already been treated, reuse
		    // the generated class name.
		    cdata.variables.setVariable("java-type-name",
				                alreadyProcessed.get(type));

		    // Reuse the class name recorded for this choice rather than generate it again.
		    return WSDL2JavaBackend.ProcessingState.OK;
		}
		
		// Generate the class for the choice.
	    	String structName = 
                    generateStructure(type, groupRef, cdata, data.getFullClassName(type));

		cdata.variables.setVariable("java-type-name", structName);
		// The Java type name is derived from the class name, while the variable keeps the plain
		// name.
		type.setJavaTypeName(Helper.convertToSignaturedArray(structName));

		return WSDL2JavaBackend.ProcessingState.OK;
	    }
	}
	
	// Any other phase or kind is left to the next backend in the chain.
	return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    /**
     * The recognized backend phases.
     */
    public String[] getRecognizedPhases() {
	// This is the only phase this backend handles; processType ignores all others.
	return new String[] {"java-type"};
    }

    /**
     * Process a scheduled choice.
     * 
     */
    private String generateStructure(Type       type,
                                     Type       groupRef,
	                             WSDL2JavaData cdata,
	                             String     structName)
				  throws WSDL2JavaException {
	// With no class name nothing is generated, and the caller stores null as the type name.
	if (structName != null) {
	    // Struct name may have clashes with already
	    // written classes.
	    // Find a unique mapping of the struct name.
	    String uniqueTypeMapping = structName;
	    int disambiguationIndex = 1;
	    // Adds 1, 2, ... until the name is free, e.g. Foo, Foo1, Foo2; the name is reserved before
	    // it is written so that nested processing cannot claim it.
	    while (cdata.writtenClasses.containsKey(uniqueTypeMapping))
		 uniqueTypeMapping = new StringBuffer().append(structName).append(disambiguationIndex++).toString();
	    // Reserve the chosen name at once so recursive processing cannot take it.
	    cdata.writtenClasses.put(uniqueTypeMapping, Boolean.TRUE);

	    // Enroll the type to the already
	    // processed objects map.
            alreadyProcessed.put(type, uniqueTypeMapping);

            // Copy before overriding the occurrence bounds, so the shared cached type keeps its
            // own.
            if (groupRef != null) {
            	type = (Type)type.clone();
		// Only a value other than the default 1 on the reference overrides the bound of the group
		// itself.
		if (((RepeatableSchemaConstruct)groupRef).getMinOccurs() != 1) {
		    ((RepeatableSchemaConstruct)type).setMinOccurs(((RepeatableSchemaConstruct)groupRef).getMinOccurs());
		}

		if (((RepeatableSchemaConstruct)groupRef).getMaxOccurs() != 1) {
		    ((RepeatableSchemaConstruct)type).setMaxOccurs(((RepeatableSchemaConstruct)groupRef).getMaxOccurs());
		}
	    }

	    // Write down the type.
	    writeType(type, cdata, uniqueTypeMapping);
	    return uniqueTypeMapping;
	}
	else
	    return null;
    }

    /**
     * Write down the choice class.
     */
    private void writeType(Type       choice,
	                   WSDL2JavaData cdata,
	                   String     fullName)
		    throws WSDL2JavaException {
	String parentClass = data.getBaseClassName(choice, cdata);
	String className = getClassName(fullName);
	String structurePackage = getPackage(fullName);
	StringBuffer constructorParams = new StringBuffer();
	StringBuffer superParams = new StringBuffer();

	//
	// Collect the constructor parameters; a positive count means the
	// generated names get prefixed by the class name.
	//
	int choosableBaseTypes = data.getChoicableConstructorParameters(choice, constructorParams, superParams);

	String prefixDisc = null, prefixField = null, prefixMethod = null;
	// Without base-class parameters, the discriminator field keeps this plain name.
	String discName = "disc"; // a 'safe' discriminator variable name

	// When inherited constructor parameters exist, every generated name is prefixed by the class
	// name so that it cannot clash with members of the base class.
	if (choosableBaseTypes > 0) {
	    prefixDisc = (className + "_").toUpperCase();
	    prefixField = Helper.unCapitalize(className);
	    prefixMethod = className;
	    discName = prefixField + "Disc";
	}
	
	List javaTypes = UtilFactory.getList();
	List javaTypeNames = UtilFactory.getList();
	List javaConstructs = UtilFactory.getList();
	Object choiceSubconstructs = null;
	// A new variable scope isolates the sub-construct collection and is closed by leave below.
	cdata.variables.enter();
	cdata.variables.defineVariable("java-structure-type", choice);
	cdata.variables.defineVariable("construct-body-buffer", new StringBuffer());
	cdata.variables.defineVariable("construct-java-type", null);
	cdata.variables.defineVariable("construct-java-type-name", null);
	
	choiceSubconstructs = choice.getSubconstructs();
	
	if (choiceSubconstructs != null) {
	    SchemaConstruct[] constructs = (SchemaConstruct[])choiceSubconstructs;
	
	    for (int i = 0; i < constructs.length; i++) {
		// Cleared before each sub-construct, so a construct that sets no type is not counted with
		// the previous one's value.
		cdata.variables.setVariable("construct-java-type", null);
		cdata.variables.setVariable("construct-java-type-name", null);
	
		compiler.processConstruct("create-subconstruct-field", constructs[i], cdata);

		if (cdata.variables.getVariable("construct-java-type") != null) {
		    // Primitive types are replaced by their wrappers; other types are kept as they are.
		    String javaType = (String)primitives.get(cdata.variables.getVariable("construct-java-type"));

		    if (javaType != null) {
			cdata.variables.setVariable("construct-java-type", javaType);
		    }
		    // javaTypes and javaTypeNames grow together, so index i refers to the same construct
		    // in both.
		    javaTypes.add(cdata.variables.getVariable("construct-java-type"));
		    javaTypeNames.add(cdata.variables.getVariable("construct-java-type-name"));
		    javaConstructs.add(constructs[i]);
		}
	    }
	}
	cdata.variables.leave();

	PrintWriter writer = null;
	String formatter = null;
	try {
	    // The file name comes from the unique name, so a disambiguated class gets its own file.
	    writer = cdata.compilerIO.getWriter(data.getFName(fullName));
	    // mode 1 generates interfaces
	    if (compiler.getTypesGeneratingMode() == 1) {
		formatter = "wsdlcompiler.java.choice.iface.top";
	    }
	    else {
		formatter = "wsdlcompiler.java.choice.top";
	    }

            writer.println(MessageFormat.format(_messages.getString(formatter),
		                                new Object[] {
						    structurePackage != null ? ONE_INTEGER : ZERO_INTEGER,
						    structurePackage,
						    className,
    						    " * ",
    						    parentClass != null ? ONE_INTEGER : ZERO_INTEGER,
						    parentClass,
						    choice.isAbstract() ? ONE_INTEGER : ZERO_INTEGER
						 }));

	    // Construct discriminator constants; 'minOccurs' defines the choice
	    // min. occurence, so we have to take into account whether the empty
	    // choice is allowed or not.
	    if (((RepeatableSchemaConstruct)choice).getMinOccurs() == 0) {
		// The empty-choice value -1 lies outside the 0..n-1 range used for the members.
		writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.choice.discriminator.const"),
				                    new Object[] {
					  			"EMPTY_CHOICE",
					  			new Integer(-1)
						     	    }));
	    }
	
	    // Each discriminator constant equals the member's index in the list, e.g. the second
	    // member gets 1.
	    for (int i = 0; i < javaTypeNames.size(); i++) {
	        String javaTypeName = ((String)javaTypeNames.get(i)).toUpperCase();

	        if (prefixDisc != null) {
		    javaTypeName = prefixDisc + javaTypeName;
		}
		writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.choice.discriminator.const"),
				                    new Object[] {
   							javaTypeName,
		  					new Integer(i)
						     	    }));
	    }

	    writer.println();

	    //
	    // Omit data members for interface mode (not needed).
	    //
	    if (compiler.getTypesGeneratingMode() != 1) {
		//
	        // Construct field members.
	        //
	        for (int i = 0; i < javaTypeNames.size(); i++) {
		    String javaTypeName = (String)javaTypeNames.get(i);
		    String javaType = (String)javaTypes.get(i);
		
	    	    if (prefixField != null) {
			javaTypeName = prefixField + Helper.capitalize(javaTypeName);
		    }
		    writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.choice.field"),
				                        new Object[] {
			  				    javaType,
			  				    javaTypeName
						   	    }));
		}
		writer.println();
	    }
	
	    //
	    // Skip writing constructor for interface mode (not needed).
	    //
	    if (compiler.getTypesGeneratingMode() != 1) {
		//
	        // Construct default constructor .. 
    	        //
	        writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.struct.constructor"),
				                    new Object [] {
     					                className,
					                "",
					                ""
		                             	    }));
	
	        //
		// .. and constructor for choosen data member.
	        //
	        writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.choice.constructor.head"),
				                    new Object[] {
      					                className,
					                constructorParams.toString(),
					                superParams.toString(),
					                discName
				                     	    }));
		
	        for (int i = 0; i < javaTypeNames.size(); i++) {
		    String javaTypeName = (String)javaTypeNames.get(i);
		    String javaType = (String)javaTypes.get(i);
		    String typeDiscName = javaTypeName.toUpperCase();
    	
		    if (prefixField != null) {
		        javaTypeName = prefixField + Helper.capitalize(javaTypeName);
		    }
		    if (prefixDisc != null) {
		        typeDiscName = prefixDisc + typeDiscName;
		    }
		    writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.choice.constructor.if"),
				                        new Object[] {
			  				    javaType,
				  			    javaTypeName,
				  			    typeDiscName,
				  			    discName
						   	    }));
	        }
	        writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.choice.constructor.tail"), new Object [] {}));
	    }

	    // The attribute fields go into a separate buffer that is printed after the constructors.
	    StringBuffer body = new StringBuffer();
	    cdata.variables.enter();
	    cdata.variables.defineVariable("java-structure-type", choice);
	    cdata.variables.defineVariable("construct-body-buffer", body);
	    Helper.processAttributes(compiler, "create-subconstruct-field", choice, cdata, null);
	    cdata.variables.leave();

	    writer.println(body);
	    String setterFormatter;
	    if (compiler.getTypesGeneratingMode() == 1) {
		formatter    = "wsdlcompiler.java.choice.iface.getter";
		setterFormatter = "wsdlcompiler.java.choice.iface.setter";
	    }
	    else {
		formatter    = "wsdlcompiler.java.choice.getter";
		setterFormatter = "wsdlcompiler.java.choice.setter";
	    }

	    //
	    // Write getter/setter methods and record the method names
	    // as the constructs' Java names.
	    //
	    for (int i = 0; i < javaTypeNames.size(); i++) {
		String javaTypeName   = (String)javaTypeNames.get(i);
		String javaType       = (String)javaTypes.get(i);
		String javaMethodName = Helper.capitalize(javaTypeName);
		// The discriminator is built from the unprefixed name, matching the constants written
		// above.
		String disc = ((String)javaTypeNames.get(i)).toUpperCase();
		
		if (prefixField != null) {
	        	javaTypeName = prefixField + Helper.capitalize(javaTypeName);
		}
		if (prefixMethod != null) {
		    javaMethodName = prefixMethod + javaMethodName;
		}
		if (prefixDisc != null) {
	        	disc = prefixDisc + disc;
		}
        	writer.println(MessageFormat.format(_messages.getString(formatter),
		                                    new Object[] {
		    				    	javaType,
		    				    	javaTypeName,
		    				    	javaMethodName
						     	    }));

		writer.println(MessageFormat.format(_messages.getString(setterFormatter),
		                                    new Object[] {
		    				    	javaType,
		    				    	javaTypeName,
		    				    	javaMethodName,
        				    	    	disc,
        				    	    	discName
						     	    }));
		// javaConstructs holds only the sub-constructs that added a list entry, so index i
		// refers to the same construct as the type lists.
		SchemaConstruct construct = (SchemaConstruct)javaConstructs.get(i);
		// Records the method name on the construct so later phases can refer to its accessors.
		construct.setJavaName(javaMethodName);
	    }

	    if (compiler.getTypesGeneratingMode() == 1) {
		formatter    = "wsdlcompiler.java.choice.iface.bottom";
	    }
	    else {
		formatter    = "wsdlcompiler.java.choice.bottom";
	    }

	    //
            // Finish up the class.
	    //
            writer.println(MessageFormat.format(_messages.getString(formatter),
		                                new Object[] {
		    				    	discName,
		    				    	prefixMethod != null ? prefixMethod : "",
						    	((RepeatableSchemaConstruct)choice).getMinOccurs() == 0 ? ONE_INTEGER : ZERO_INTEGER
						     }));
							 
	  // The writer is only closed when no IOException occurs.
	  writer.close();
	}
	catch (IOException e) {
	    throw new WSDL2JavaException(e);
	}
    }
    
    /**
     * Return the class name from the full class name.
     */
    private String getClassName(String fullClassName) {
	// A name without a dot is returned whole, because lastIndexOf yields -1 and substring starts
	// at 0.
	return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    }

    /**
     * Return the package from the full class name.
     */
    private String getPackage(String fullClassName) {
    	int index = fullClassName.lastIndexOf('.');
	
	// Returns null for the default package, which the template flags with 0.
	if (index < 0) {
	    return null;
	}
	else
	    return fullClassName.substring(0, index);
    }
    
    private static final Integer ONE_INTEGER  = new Integer(1);
    private static final Integer ZERO_INTEGER = new Integer(0);
}
