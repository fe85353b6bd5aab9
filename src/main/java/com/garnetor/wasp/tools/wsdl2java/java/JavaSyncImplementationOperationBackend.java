/*
 * Emits the Java source for one method of an implementation class for each WSDL operation handled
 * in the "java-impl" phase. processOperation sets up empty slots for the return type, argument
 * types, method declaration and fault map, then hands the operation to the compiler's
 * "operation-decl" phase, which fills them. It reads the results back and builds a public method
 * whose body text comes from the message bundle. It rejects a name and signature that was already
 * generated, records an OperationMapping, and appends the text to the shared "implementation-body"
 * buffer.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.Base64;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.tools.common.util.UtilFactory;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

/**
 * generates source code for sync implementations of operations
 */
public class JavaSyncImplementationOperationBackend extends AbstractWSDL2JavaBackend
{
   /**
    * Set by init and used both to run the nested "operation-decl" phase and to read the unwrap
    * setting, so init must run before processOperation.
    */
   WSDL2Java                     compiler;

   SerializationRepository       serializationRepository =
                                   (SerializationRepository)Context.getInstance(
                                      "org.garnetor.wasp.serialization.SerializationRepository");

   /**
    * Generator options, read from the "wsdl2java-options" variable on the first java-impl call and
    * kept for later operations.
    */
   JavaBackendData              data;

   public void init(Map options, WSDL2Java compiler, WSDL2JavaData data)
      throws WSDL2JavaException
   {
      this.compiler = compiler;
   }

   public ProcessingState processOperation(String phase,
                                           SOAPMethodInfo method,
                                           WSDL2JavaData data)
      throws WSDL2JavaException
   {
      // we use the compiler to process the operation signature

      data.variables.enter();

      // The finally block pairs leave() with the enter() above on every exit, including the early
      // CALL_NEXT returns and thrown exceptions.
      try
      {
         if (!phase.equals("java-impl"))
         {
            // Any other phase is passed on to the next backend untouched.
            return ProcessingState.CALL_NEXT;
         }

         if (this.data == null)
         {
            this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");
         }

         // only operation types 0 and 1 are handled here
         if (method.operationType != 0 &&
             method.operationType != 1)
         {
            // Operation types other than 0 and 1 are left to other backends.
            return ProcessingState.CALL_NEXT;
         }

         // create the comment block
         StringBuffer commentSB = new StringBuffer();
         // Builds an empty Javadoc block; the trailing four spaces indent the method text appended
         // after it.
         commentSB.append("    /**\n");
         commentSB.append("\n"
            + "     */\n");
         commentSB.append("    ");

         // define the return type

         data.variables.defineVariable("return-type", null);

         // define the arguments array

         data.variables.defineVariable("args-types", null);

         // define the method declaration

         data.variables.defineVariable("method-decl", null);

         // define faults mapping

         data.variables.defineVariable("faults-mapping", UtilFactory.getMap(6));

         // process signature
         if (!compiler.processOperation("operation-decl", method, data))
         {
            // A false result means no backend handled the signature, so the slots defined above
            // would still be null.
            throw new WSDL2JavaException("No backend for processing operation signature");
         }

         String retType = (String)data.variables.getVariable("return-type");
         String[] argsa = (String[])data.variables.getVariable("args-types");

         StringBuffer writeTo = new StringBuffer();

         writeTo.append("public ");
         writeTo.append(retType);
         writeTo.append(" ");
         // The declaration text produced by the nested phase follows the return type, so the
         // result reads "public <return type> <declaration>" and then the bundled body text.
         writeTo.append((String)data.variables.getVariable("method-decl"));
         writeTo.append(_messages.getString("wsdlcompiler.java.implementation.methodbody"));

         String sig = SignatureHelper.methodTypeToSignature(retType, argsa);
         String sigWoReturn = SignatureHelper.methodTypeToSignature(argsa);
         // The key is the method name, then '#', then the full signature. The name is
         // javaMethodName when set, otherwise operationName, without the Java-name mapping that
         // the interface backend applies.
         String fullSig = getMethodName(method) + "#" + sig;

         Set alreadyDefinedMethodSignatures = (Set)data.variables.getVariable(
                  "already-defined-method-signatures");
         Set alreadyDefinedMethodSignaturesWoReturn = (Set)data.variables.getVariable(
                  "already-defined-method-signatures-wo-return");

         // The set is read from the variables rather than created here, so keys recorded for
         // earlier operations count. A repeated key aborts generation; otherwise the key is added
         // so later repeats are caught.
         if (alreadyDefinedMethodSignatures.contains(fullSig))
         {
            throw new WSDL2JavaException("Duplicate method signature.\n"
                     + "Method with signature "
                     + sig
                     + " has already been generated.\n"
                     + "Either the wsdl is invalid or there is ambiguous\n"
                     + "mapping from XMLSchema to java");
         }
         else
         {
            alreadyDefinedMethodSignatures.add(fullSig);
         }

         Map faultsMapping = (Map)data.variables.getVariable("faults-mapping");

         OperationMapping.FaultMapping[] opFaultMapping = JavaSyncInterfaceOperationBackend
            .toFaultMappingArray(faultsMapping);

         // The mapping stores the signature as Base64 over its US-ASCII bytes, the fault map
         // converted to an array, and an unwrap flag. The flag is true only when the operation has
         // an input wrapper element and the compiler is in unwrap mode.
         try
         {
            ((List)data.variables.getVariable("operation-mapping")).add(
               new OperationMapping(method.operationName, method.inputName,
                                    method.outputName, JavaSyncInterfaceOperationBackend
                                       .getMethodName(this.data, method), new String(
                                       Base64.encode(sig.getBytes("US-ASCII"), false),
                                       "US-ASCII"), opFaultMapping, method.inWrapperQName != null
                        && compiler.isUnwrap()));
         }
         catch (UnsupportedEncodingException e)
         {
            // The checked encoding exception is rethrown as the generator's own exception type.
            throw new WSDL2JavaException(e);
         }

         // The Javadoc block is appended first so it sits directly above the method.
         StringBuffer to = (StringBuffer)data.variables.getVariable("implementation-body");
         to.append(commentSB.toString());
         to.append(writeTo.toString());

         return ProcessingState.OK_CALL_NEXT;
      }
      finally
      {
         data.variables.leave();
      }
   }

   public String[] getRecognizedPhases()
   {
      return new String[] {"java-impl"};
   }

   /**
    * Falls back to the WSDL operation name when no Java method name was assigned.
    */
   static String getMethodName(SOAPMethodInfo method)
   {
      return (method.javaMethodName != null ? method.javaMethodName : method.operationName);
   }

   /**
    * Message texts such as the generated method body are loaded once per class from a properties
    * bundle for the default locale.
    */
   static ResourceBundle _messages =
                                    PropertyResourceBundle.getBundle(
                                       "com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle",
                                       Locale.getDefault());
}
