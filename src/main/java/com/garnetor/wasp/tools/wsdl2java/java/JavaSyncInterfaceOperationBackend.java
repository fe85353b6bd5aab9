/*
 * Emits one abstract method declaration per WSDL operation into a Java interface during the
 * "java-iface" phase. processOperation opens a variable scope and defines empty slots, then lets
 * the compiler's "operation-decl" phase fill the return type, argument types, declaration and
 * fault map. It then writes "<return type> <declaration>;" into the shared "interface-body"
 * buffer. Before writing, it rejects a repeated name with the same full signature, and a repeated
 * name with the same arguments but a different return type, and it records an OperationMapping.
 * The implementation backend reuses its static helpers for method naming and fault conversion.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.Base64;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.tools.common.util.UtilFactory;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

/**
 * generates source code for sync java interface
 */
public class JavaSyncInterfaceOperationBackend extends AbstractWSDL2JavaBackend
{
   /**
    * Set by init. It runs the nested "operation-decl" phase and supplies the unwrap setting, so
    * init must come first.
    */
   WSDL2Java                     compiler;

   SerializationRepository       serializationRepository =
                                    (SerializationRepository)Context.getInstance(
                                       "org.garnetor.wasp.serialization.SerializationRepository");

   /**
    * Generator options read from the "wsdl2java-options" variable. They must be loaded before
    * getMethodName is called, because that method reads the Java name mapping from them.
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
      if (this.data == null)
      {
         // Loading happens before the phase check, so the options are in place on any call. The
         // second check inside the try only acts if the variable was still missing here.
         this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");
      }

      data.variables.enter();

      // The finally block closes the scope opened by enter() on every exit, including the early
      // returns and thrown exceptions.
      try
      {
         if (!phase.equals("java-iface"))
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

         // create comment block
         StringBuffer commentSB = new StringBuffer();
         // Builds an empty Javadoc block; the trailing four spaces indent the declaration appended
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
            // A false result means no backend filled the slots, so the return type and declaration
            // would still be null.
            throw new WSDL2JavaException("No backend for processing operation signature");
         }

         StringBuffer writeTo = new StringBuffer();

         writeTo.append((String)data.variables.getVariable("method-decl"));

         String retType = (String)data.variables.getVariable("return-type");
         String[] argsa = (String[])data.variables.getVariable("args-types");

         // The declaration gets a semicolon and a blank line; the return type is prepended only
         // when the text is written to the buffer below.
         writeTo.append(";\n\n");

         String sig = SignatureHelper.methodTypeToSignature(retType, argsa);
         String sigWoReturn = SignatureHelper.methodTypeToSignature(argsa);
         // Two keys are built, one with the full signature and one with the argument signature
         // only. If add returning int with two int arguments is already recorded, a second add
         // returning long with the same arguments passes the first check but fails the second.
         String fullSig = getMethodName(this.data, method) + "#" + sig;
         String fullSigWoReturn = getMethodName(this.data, method) + "#" + sigWoReturn;

         Set alreadyDefinedMethodSignatures = (Set)data.variables.getVariable(
                  "already-defined-method-signatures");
         Set alreadyDefinedMethodSignaturesWoReturn = (Set)data.variables.getVariable(
                  "already-defined-method-signatures-wo-return");

         // A repeated name plus full signature aborts generation; otherwise the key is added to
         // the set shared through the variables.
         if (alreadyDefinedMethodSignatures.contains(fullSig))
         {
            throw new WSDL2JavaException("Duplicate method signature.\n"
                     + "Method " + getMethodName(this.data, method)
                     + " with signature " + sig
                     + " has already been generated.\n"
                     + "Either the wsdl is invalid or there is ambiguous\n"
                     + "mapping from XMLSchema to java");
         }
         else
         {
            alreadyDefinedMethodSignatures.add(fullSig);
         }
         // The same name and arguments with any return type would clash in Java, so a match here
         // aborts generation as well.
         if (alreadyDefinedMethodSignaturesWoReturn.contains(fullSigWoReturn))
         {
            throw new WSDL2JavaException("Duplicate method name and arguments but different return type!\n"
                     + "There is another method with name "
                     + getMethodName(this.data, method)
                     + " and signature " + sigWoReturn
                     + " but with another return type!\n"
                     + "Either the wsdl is invalid or there is ambiguous\n"
                     + "mapping from XMLSchema to java");
         }
         else
         {
            alreadyDefinedMethodSignaturesWoReturn.add(fullSigWoReturn);
         }

         Map faultsMapping = (Map)data.variables.getVariable("faults-mapping");

         OperationMapping.FaultMapping[] opFaultMapping = toFaultMappingArray(faultsMapping);

         // The mapping records the operation, input and output names and the mapped Java method
         // name. It also holds the Base64 form of the signature's US-ASCII bytes, the fault array,
         // and an unwrap flag that is true only with an input wrapper element and unwrap mode on.
         try
         {
            ((List)data.variables.getVariable("operation-mapping")).add(
               new OperationMapping(method.operationName, method.inputName,
                                    method.outputName, getMethodName(this.data, method),
                                    new String(Base64.encode(
                                                  sig.getBytes("US-ASCII"), false),
                                       "US-ASCII"), opFaultMapping, method.inWrapperQName != null
                        && compiler.isUnwrap()));
         }
         catch (UnsupportedEncodingException e)
         {
            throw new WSDL2JavaException(e);
         }

         // The final interface text is the Javadoc block, the return type, a space, then the
         // declaration with its semicolon.
         StringBuffer to = (StringBuffer)data.variables.getVariable("interface-body");
         to.append(commentSB.toString());
         to.append(retType);
         to.append(" ");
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
      return new String[]
      {
         "java-iface"};

   }

   /**
    * Takes javaMethodName when set, otherwise operationName, then passes it through the options'
    * Java name mapping; data must be non-null.
    */
   static String getMethodName(JavaBackendData data, SOAPMethodInfo method)
   {
      String methodName =
         (method.javaMethodName != null ? method.javaMethodName : method.operationName);
      return data.getJavaName(methodName);
   }

   /**
    * Turns each map entry into a FaultMapping, with the key as the first argument and the value as
    * the second, in the map's iteration order. An empty map gives an empty array, and a key or
    * value that is not a String raises ClassCastException.
    */
   static OperationMapping.FaultMapping[] toFaultMappingArray(Map faultsMapping)
   {
      OperationMapping.FaultMapping[] ret = new OperationMapping.FaultMapping[faultsMapping
         .size()];
      Iterator it = faultsMapping.entrySet().iterator();
      Map.Entry entry;
      int index = 0;
      while (it.hasNext())
      {
         entry = (Map.Entry)it.next();
         OperationMapping.FaultMapping fm = new OperationMapping.FaultMapping(
            (String)entry.getKey(), (String)entry.getValue());
         ret[index] = fm;
         ++index;
      }
      return ret;
   }

}
