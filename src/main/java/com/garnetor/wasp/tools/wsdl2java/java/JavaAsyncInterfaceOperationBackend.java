/*
 * Adds a pair of asynchronous 'begin' and 'end' method declarations for each eligible operation to
 * the interface being generated, during the "java-iface" phase. For each operation it opens a
 * variable scope and declares empty output slots in it. It then hands signature building to
 * whichever backend handles the "async-operation-decl" phase, reads the two finished declarations
 * back, and appends them with doc comments to the shared "interface-body" buffer. The
 * JavaBackendData is looked up on first use and kept for later operations. init must run first,
 * because processOperation calls through the stored compiler.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

public class JavaAsyncInterfaceOperationBackend
   extends AbstractWSDL2JavaBackend
{
   /**
    * Set only by init; processOperation uses it to pass work to other backends, so init must come
    * first.
    */
   WSDL2Java compiler;
   SerializationRepository serializationRepository;
   /**
    * Filled on the first "java-iface" call from the JAVA_BACKEND_DATA_VARIABLE variable, then
    * reused for every later operation.
    */
   JavaBackendData data;

   public JavaAsyncInterfaceOperationBackend()
   {
      serializationRepository = (SerializationRepository)Context.
              getInstance("org.garnetor.wasp.serialization.SerializationRepository");
   }

   public void init(Map options, WSDL2Java compiler, WSDL2JavaData data)
           throws WSDL2JavaException
   {
      this.compiler = compiler;
   }

   public WSDL2JavaBackend.ProcessingState processOperation(String phase, SOAPMethodInfo method,
                                           WSDL2JavaData data)
           throws WSDL2JavaException
   {
      // The scope opened here holds the slots defined below; the finally block leaves it on every
      // exit path, including the early returns and any exception.
      data.variables.enter();
      try {
         // Other phases are passed on with CALL_NEXT so later backends can handle them.
         if (!phase.equals("java-iface")) return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
         if (this.data == null)
            this.data = (JavaBackendData)data.variables.
                    getVariable(JavaBackendData.JAVA_BACKEND_DATA_VARIABLE);

         // only operation types 0 and 1 get asynchronous variants
         if (method.operationType != 0
                 && method.operationType != 1)
            return WSDL2JavaBackend.ProcessingState.CALL_NEXT;

         // Generate comments
         StringBuffer commentBeginSB = new StringBuffer();
         commentBeginSB.append("    /**\n");
         commentBeginSB.append("     * Asynchronous 'begin' version of operation " +
                 JavaSyncInterfaceOperationBackend.getMethodName(this.data, method));
         commentBeginSB.append("\n     */\n");
         // The trailing spaces indent the declaration that is appended right after the comment.
         commentBeginSB.append("    ");
         StringBuffer commentEndSB = new StringBuffer();
         commentEndSB.append("    /**\n");
         commentEndSB.append("     * Asynchronous 'end' version of operation " +
                 JavaSyncInterfaceOperationBackend.getMethodName(this.data, method));
         commentEndSB.append("\n     */\n");
         commentEndSB.append("    ");

         // The slots start as null in the scope opened above, and the delegated backend is
         // expected to fill them before they are read back below.
         data.variables.defineVariable("begin-method-decl", null);
         data.variables.defineVariable("end-method-decl", null);
         data.variables.defineVariable("return-type", null);
         data.variables.defineVariable("args-types", null);
         data.variables.defineVariable("args-types-out", null);

         // A false result means no backend handled "async-operation-decl", so generation stops
         // instead of writing null declarations.
         if (!compiler.processOperation("async-operation-decl", method, data))
            throw new WSDL2JavaException("No backend for processing operation signature");

         StringBuffer writeTo = new StringBuffer();

         String[] argsa;
         String retType;
         String  beginMethodDecl;
         String  endMethodDecl;
         String[]  argsOut;

         argsa = (String[])data.variables.getVariable("args-types");
         retType = (String)data.variables.getVariable("return-type");
         beginMethodDecl = (String)data.variables.getVariable("begin-method-decl");
         endMethodDecl = (String)data.variables.getVariable("end-method-decl");
         argsOut = (String[])data.variables.getVariable("args-types-out");

         // Output layout: a blank line, the begin comment and declaration, a blank line, then the
         // end comment and declaration followed by two blank lines.
         writeTo.append("\n");
         writeTo.append(commentBeginSB);
         writeTo.append(beginMethodDecl);
         writeTo.append(";\n\n");
         writeTo.append(commentEndSB);
         writeTo.append(endMethodDecl);
         writeTo.append(";\n\n\n");

         // "interface-body" is not defined here and must come from an enclosing scope; if it is
         // missing, to is null and the append fails.
         StringBuffer to = (StringBuffer)data.variables.getVariable("interface-body");
         to.append(" ");
         to.append(writeTo.toString());

         // OK_CALL_NEXT reports the operation as handled but still lets later backends process it.
         return WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT;
      } finally {
         data.variables.leave();
      }
   }

   public String[] getRecognizedPhases()
   {
      return new String[] { "java-iface" };
   }

   /**
    * Uses javaMethodName when set, else operationName; for example, "getQuote" becomes
    * "beginGetQuote" if getJavaName leaves the name unchanged.
    */
   static String getBeginMethodName(JavaBackendData data, SOAPMethodInfo method)
   {
      return "begin" + Helper.capitalize(
              data.getJavaName(method.javaMethodName!=null?method.javaMethodName:method.operationName));
   }

   /**
    * Same naming rule as getBeginMethodName, with the prefix "end".
    */
   static String getEndMethodName(JavaBackendData data, SOAPMethodInfo method)
   {
      return "end" + Helper.capitalize(
              data.getJavaName(method.javaMethodName!=null?method.javaMethodName:method.operationName));
   }

}
