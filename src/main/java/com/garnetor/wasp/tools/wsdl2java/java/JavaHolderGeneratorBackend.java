/*
 * Resolves Java holder class names for arguments passed by holder, and writes holder classes for
 * value types that have no built-in JAX-RPC holder. The compiler sends the two phases to
 * processType or processElement. The argument-declaration phase calls back into the compiler,
 * first for the holder phase and then for the plain type phase. It reads each result from the
 * shared variable "java-type-name" and appends a type, holder and name triple to
 * "java-argument-decl". Three collections kept for the backend's lifetime ensure each type's
 * holder is written once and that a name clash fails.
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
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

/**
 * The JavaHolderGeneratorBackend generates Java Holders for
 * the types used as holder arguments.
 */
public class JavaHolderGeneratorBackend extends AbstractWSDL2JavaBackend
{
  private WSDL2Java compiler;
  /**
   * Shared options object, left null by init and fetched lazily from the "wsdl2java-options"
   * variable, which the interface and implementation backends define in their own init.
   */
  private JavaBackendData data;
  /**
   * Holder class names already written; a different type that maps to one of these names is
   * rejected.
   */
  private HashSet generatedJavaTypes = new HashSet();
  /**
   * Names of dereferenced types whose holder has been generated, so later references to the same
   * type reuse the holder name without writing it again.
   */
  private HashSet generatedWrappers = new HashSet();
  /**
   * Keyed by object identity, so generateHolder skips a Type instance it has already handled.
   */
  private Map alreadyProcessed;

  public void init(Map options, WSDL2Java compiler, WSDL2JavaData data) throws WSDL2JavaException
  {
    this.compiler = compiler;
    this.data = null;
    this.alreadyProcessed = new IdentityHashMap();
  }

  public ProcessingState processType(String phase, Type type, WSDL2JavaData data) throws WSDL2JavaException
  {
    // set up the JavaBackendData object
    if (this.data == null)
      this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");

    // Dereferenced type; only its name is used, as the key into generatedWrappers in the holder
    // phase.
    Type refType = XMLSchemaUtil.dereferenceType(type);

    if (phase.equals("java-holder-argument-decl"))
    {
      // A new variable scope keeps the java-type-name defined below out of the caller's scope; the
      // finally block leaves it on every exit, including the flatten return.
      data.variables.enter();
      try
      {
        boolean generateHolder = ((Boolean)data.variables.getVariable("java-generate-holder")).booleanValue();
        boolean shouldFlatten = ((Boolean)data.variables.getVariable("java-should-flatten-arguments")).booleanValue();

        // Flattening needs both the type to qualify and the caller's flag, and then replaces this
        // declaration entirely.
        if (Helper.shouldFlatten(data, type) && shouldFlatten)
          return Helper.flattenType(compiler, phase, type, data);

		// Defined in this scope so that the nested holder phase's setVariable lands here and not
		// in an outer scope.
		data.variables.defineVariable("java-type-name", null);
        String typeHolderName = null;
        if (generateHolder)
        {
          // Nested dispatch: this backend's java-type-holder branch, or another backend, stores
          // the holder class name in java-type-name.
          compiler.processType("java-type-holder", type, data);
          typeHolderName = (String)data.variables.getVariable("java-type-name");
        }
	    
        // Reset before the value-type phase so a holder name is never mistaken for the argument
        // type when no backend sets one.
        data.variables.setVariable("java-type-name", null);
        compiler.processType("java-type", type, data);
        String typeName = (String)data.variables.getVariable("java-type-name");

        // Void or unmapped types add nothing. Otherwise three entries are appended in this order:
        // value type, holder type (null when holders are off), argument name. For example, an int
        // argument "count" adds "int", its holder name and "count".
        if (!"void".equals(typeName) && typeName != null) {
            List decl = (List)data.variables.getVariable("java-argument-decl");
            decl.add(typeName); // argument type
            decl.add(typeHolderName); // argument holder type
            String argName = (String)data.variables.getVariable("java-argument-name");
            decl.add(argName); // argument name
        }

        return ProcessingState.OK;
      } finally {
        data.variables.leave();
      }
    }
    else if (phase.equals("java-type-holder"))
    {
      // Resolved in a separate scope; throws when the mapping yields an empty name.
      String valueTypeName = getValueTypeName(type, data);
      // Built-in JAX-RPC holder for the value type, or null when a holder class has to be
      // generated.
      String holderName = JaxRPC.getJAXRPCHolderType(valueTypeName);
			
      // For void, java-type-name is left untouched and the method still returns OK.
      if (!valueTypeName.equals("void")) {
		    if (valueTypeName.equals("org.garnetor.wasp.types.MessageAttachment"))
			    holderName = valueTypeName;
		    else if (holderName == null) {
          // The generated holder takes the type's full class name with a "Holder" suffix.
          holderName = this.data.getFullClassName(type, "Holder");
		        
    			// Only the first request for a given dereferenced type name writes a class; later
    			// requests just reuse holderName.
    			if (!generatedWrappers.contains(refType.getName()))
		        {
				    // A second type that produces an already used holder name is a clash. Names
				    // are recorded before writing, so the check also covers every later type.
				    if (generatedJavaTypes.contains(holderName)) {
					    throw new RuntimeException("Java holder with name "+holderName+" has already beed generated.\n"+
								"Please specify another name using --map option.");
		        }
				    
				    generatedJavaTypes.add(holderName);
				    generatedWrappers.add(refType.getName());
				    generateHolder(holderName, valueTypeName, type, data);
		      }
		    }
		    // setVariable updates the java-type-name defined in the caller's scope, which is how
		    // the declaration phase receives the holder name.
		    data.variables.setVariable("java-type-name", holderName);
      }

      return ProcessingState.OK;
      } else
        return ProcessingState.CALL_NEXT;
  }

  public ProcessingState processElement(String phase, Member member, WSDL2JavaData data) throws WSDL2JavaException
  {
    // set up the JavaBackendData object
    if (this.data == null)
      this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");

    // Dereferenced member; only its type is used, and only in the holder phase.
    Member refMember = XMLSchemaUtil.dereferenceMember(member);

    if (phase.equals("java-holder-argument-decl"))
    {
      data.variables.enter();
      try
      {
        boolean generateHolder = ((Boolean)data.variables.getVariable("java-generate-holder")).booleanValue();
        boolean shouldFlatten = ((Boolean)data.variables.getVariable("java-should-flatten-arguments")).booleanValue();

        // Same rule as for types: the member must qualify and the caller must allow flattening.
        if (Helper.shouldFlatten(data, member) && shouldFlatten)
          return Helper.flattenElement(compiler, phase, member, data);

		// Defined here so that the nested element holder phase writes its result into this scope.
		data.variables.defineVariable("java-type-name", null);
        String typeHolderName = null;
        if (generateHolder)
        {
          compiler.processElement("java-type-holder", member, data);
          typeHolderName = (String)data.variables.getVariable("java-type-name");
        }
	    
        data.variables.setVariable("java-type-name", null);
        compiler.processElement("java-type", member, data);
        String typeName = (String)data.variables.getVariable("java-type-name");

        // Same triple as in processType: value type, holder type, argument name.
        if (!"void".equals(typeName) && typeName != null && typeName != null) {
          List decl = (List)data.variables.getVariable("java-argument-decl");
          decl.add(typeName); // argument type
          decl.add(typeHolderName); // argument holder type
          String argName = (String)data.variables.getVariable("java-argument-name");
          decl.add(argName); // argument name
        }

        return ProcessingState.OK;
      } finally {
        data.variables.leave();
      }
    }
    else if (phase.equals("java-type-holder"))
    {
        // Hands the member's dereferenced type to the options object. OK when it handled the
        // construct, otherwise the next backend is tried.
        return this.data.processReferencedConstruct(refMember.getType(), phase, data) ? ProcessingState.OK : ProcessingState.CALL_NEXT;
    }
    else
    {
      return ProcessingState.CALL_NEXT;
    }
  }

  /**
   * Runs the java-type phase in a throwaway scope and returns the name it produced. An empty name
   * means no backend mapped the type and is reported as an error.
   */
  private String getValueTypeName(Type type, WSDL2JavaData data) throws WSDL2JavaException
  {
	  data.variables.enter();
	  try {
		  data.variables.defineVariable("java-type-name", null);
		  compiler.processType("java-type", type, data);
		  String valueTypeName = (String)data.variables.getVariable("java-type-name");

		  if (valueTypeName.length() == 0)
			  throw new WSDL2JavaException(new StringBuffer("No mapping for ").append(type).toString());

		  return valueTypeName;
	  } finally {
		  data.variables.leave();
	  }
  }
		     			   
  /**
   * The holder phase is also reached through the nested compiler calls in the declaration phase.
   */
  public String[] getRecognizedPhases()
  {
    return new String[] { "java-holder-argument-decl", "java-type-holder" };
  }

  /**
   * Writes one holder class file for the given value type, choosing a free class name and filling
   * either the interface template or the two-part class template.
   */
  private void generateHolder(String holderName, String valueTypeName, Type type, WSDL2JavaData data)
    throws WSDL2JavaException
  {
    try
    {
	    if (alreadyProcessed.containsKey(type))
		    return;
	    alreadyProcessed.put(type, Boolean.TRUE);

      compiler.verbosePrint(5, "Generating holder for type "+type);

      // pick a numeric suffix until the class name is not yet written
      int classNum = 0;
      // put returns the previous value, so the loop runs until an unwritten name is claimed. For
      // example, if the first name is taken, classNum becomes 1 and the name is rebuilt with
      // suffix "1", then "2", and so on.
      while (data.writtenClasses.put(holderName, Boolean.TRUE) != null)
        holderName = this.data.getClassName(type, Integer.toString(++classNum));
      
      // Empty suffix when the first name was free, otherwise the number, so the file and class
      // names match the claimed name.
      String classSuffix = (classNum == 0 ? "" : Integer.toString(classNum));
    
      PrintWriter writer = data.compilerIO.getWriter(this.data.getFName(holderName, classSuffix));

      // The package comes from the processing data's type field, not from the holder's type
      // argument.
      String structurePackage = this.data.getPackage(data.type);
      String holderClassName = this.data.getClassName(holderName, classSuffix);

      // Generating mode 1 writes the interface template with four arguments; any other mode writes
      // the class template in two parts.
      if (compiler.getTypesGeneratingMode() == 1)
      {
        // The first argument is 1 when a package is known and 0 otherwise, so the template can
        // decide whether to emit a package declaration.
        writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.wrapper.iface"), new Object[] {
                           (structurePackage != null ? new Integer(1) : new Integer(0)),
                           (Object)structurePackage,
                           (Object)holderClassName,
                           (Object)valueTypeName }));
      }
      else
      {
        // Defaults for reference types: the value passes unchanged in both directions and the
        // class reference is valueTypeName + ".class".
        String valueToObject = "value";
        String objectToValue = "value"; 
      
        String getClassName = valueTypeName+".class";
        // Each primitive gets its wrapper's TYPE constant and boxing for value-to-object. Its
        // unboxing maps a null object to false, zero or the null character.
        if (valueTypeName.equals("boolean"))
        {
          getClassName = "Boolean.TYPE";
          valueToObject = "new Boolean(value)";
          objectToValue = "(value==null?false:((Boolean)value).booleanValue())";
        }
        else
        if (valueTypeName.equals("byte"))
        {
          getClassName = "Byte.TYPE";
          valueToObject = "new Byte(value)";
          objectToValue = "(value==null?((byte)0):((Byte)value).byteValue())";
        }
        else
        if (valueTypeName.equals("char"))
        {
          getClassName = "Character.TYPE";
          valueToObject = "new Character(value)";
          objectToValue = "(value==null?'\\0':((Character)value).charValue())";
        }
        else
        if (valueTypeName.equals("double"))
        {
          getClassName = "Double.TYPE";
          valueToObject = "new Double(value)";
          objectToValue = "(value==null?((double)0.0):((Double)value).doubleValue())";
        }
        else
        if (valueTypeName.equals("float"))
        {
          getClassName = "Float.TYPE";
          valueToObject = "new Float(value)";
          objectToValue = "(value==null?((float)0.0):((Float)value).floatValue())";
        }
        else
        if (valueTypeName.equals("int"))
        {
          getClassName = "Integer.TYPE";
          valueToObject = "new Integer(value)";
          objectToValue = "(value==null?((int)0):((Integer)value).intValue())";
        }
        else
        if (valueTypeName.equals("long"))
        {
          getClassName = "Long.TYPE";
          valueToObject = "new Long(value)";
          objectToValue = "(value==null?((long)0):((Long)value).longValue())";
        }
        else
        if (valueTypeName.equals("short"))
        {
          getClassName = "Short.TYPE";
          valueToObject = "new Short(value)";
          objectToValue = "(value==null?((short)0):((Short)value).shortValue())";
        }

        // The top and bottom templates receive the same seven arguments in the same order.
        writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.wrapper.struct.top"), new Object[] {
                           (structurePackage != null ? new Integer(1) : new Integer(0)),
                           (Object)structurePackage,
                           (Object)holderClassName,
                           (Object)valueTypeName,
		       (Object)valueToObject,
		       (Object)objectToValue,
		       (Object)getClassName   }));

        writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.wrapper.struct.bottom"), new Object[] {
                           (structurePackage != null ? new Integer(1) : new Integer(0)),
                           (Object)structurePackage,
                           (Object)holderClassName,
                           (Object)valueTypeName,
                           (Object)valueToObject,
		       (Object)objectToValue,
		       (Object)getClassName   }));

      }

      writer.close();
    }
    catch (IOException e)
    {
      // I/O failures while writing the holder are rethrown as a compiler exception.
      throw new WSDL2JavaException(e);
    }
  }

  /**
   * Message templates loaded once for the class with the default locale; the two port backends
   * load the same bundle.
   */
  static ResourceBundle _messages = PropertyResourceBundle.getBundle("com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());

}
