/*
 * Builds the Java method declaration for one WSDL operation during the "operation-decl" phase and
 * hands it back through variables on the WSDL2JavaData. processOperation walks the operation's
 * parts. Input-only parts become plain arguments through getTypeArgument. Parts with an output
 * schema become holder arguments through getHolderTypeArgument, or the return type through
 * getTypeName. Each static helper opens a variable scope, asks the compiler to process a schema
 * element or type in a named phase, and reads back what that phase left in "java-argument-decl" or
 * "java-type-name". Faults form a throws clause, and faults that name a Java class directly also
 * get an exception source file from generateBCExceptionInstance.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * Both instance fields, compiler and data, are shared by every operation this instance processes.
 */
public class JavaSyncOperationDeclBackend extends AbstractWSDL2JavaBackend
{
    WSDL2Java           compiler;
    /**
     * Looked up from the global Context each time an instance is constructed.
     */
    SerializationRepository serializationRepository=(SerializationRepository)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
    /**
     * Not set by init. The first processOperation call takes it from the "wsdl2java-options"
     * variable.
     */
    JavaBackendData     data;
    public JavaSyncOperationDeclBackend()
    {
    }
      /**
       * Only the compiler is kept. The options and data given here are ignored, so this.data stays
       * null until processOperation fills it.
       */
      public void init(Map options, WSDL2Java compiler, WSDL2JavaData data)
    throws WSDL2JavaException
    {
        this.compiler=compiler;
    }
      /**
       * Message templates, including the exception source template used by
       * generateBCExceptionInstance, loaded once per class for the default locale.
       */
      static ResourceBundle _messages=
        ResourceBundle.getBundle
        ("com/idoox/wasp/tools/wsdl2java/java/MessagesBundle",
         Locale.getDefault());

      public WSDL2JavaBackend.ProcessingState processOperation(String phase, SOAPMethodInfo method, WSDL2JavaData data)
    throws WSDL2JavaException
    {
        // Cached on the first call only, so later calls keep the first value even if the variable
        // changes.
        if (this.data==null) this.data=
            (JavaBackendData)data.variables.getVariable("wsdl2java-options");
        // Opens a variable scope that the finally block closes, so variables defined below
        // disappear when this method returns, even on an exception.
        data.variables.enter();
        try
        {
        if (phase.equals("operation-decl"))
        {
            StringBuffer            writeTo=new StringBuffer();
            String                  type;
            // Starts as the Java name of the return part, or "void" without one. The first output
            // part may replace it below.
            if (method.returnValuePart!=null) type=getTypeName(method.returnValuePart,compiler,data);
            else type="void";
            String                  methodName=JavaSyncInterfaceOperationBackend.getMethodName(this.data,method);
            String[]                argsa;

            writeTo.append(methodName);
            writeTo.append("(");
            // Sized for every part, but entries are filled only for parts that produce a non-empty
            // declaration, and the array is trimmed after the loop.
            argsa=new String[method.parts.length];
            boolean                 writeComma=false;
            int                     argsap=0;
            List                    args;
            boolean                 firstOutPart=true;
            // Defined in this method's scope so the type processors called below can read these
            // flags.
            data.variables.defineVariable("java-generate-holder",new Boolean(true));
            data.variables.defineVariable("java-should-flatten-arguments",new Boolean(false));
            SOAPMethodInfo.PartInfo part;      
            for (int i=0;i<method.parts.length;i++)
            {
                // Reset before each part so a value left by the previous part's processing does
                // not carry over.
                data.variables.setVariable("java-should-flatten-arguments",new Boolean(false));
                part=method.parts[i];
                // SOAP header parts never become Java parameters.
                if (part.isSoapHeader) continue;
                // A part with no output element or type is input-only and becomes a plain
                // argument.
                if ((part.outSchemaType==null) && (part.outSchemaElement==null))
                 {
                    args=getTypeArgument(part,compiler,data);
                    int             s=args.size();

                    StringBuffer rw=new StringBuffer();
                    // The list is read in groups of three: plain type, holder type, name. Here
                    // only the plain type and the name are used, so ["int", "IntHolder", "count"]
                    // gives "int count".
                    for (int j=0;j<s;j+=3)
                    {
                        rw.append((String)args.get(j));
                        rw.append(" ");
                        rw.append((String)args.get(j+2));
                    }
                    argsa[argsap]=rw.toString();
                    // A part with no schema at all gives an empty list and an empty string, so it
                    // is skipped without advancing argsap or adding a comma.
                    if (argsa[argsap].length()>0)
                    {
                        if (writeComma) writeTo.append(", ");
                        writeComma=true;
                        writeTo.append(argsa[argsap++]);
                    }
                    }
                else
                {
                    boolean                 shouldFlatten=false;
                    // True only when the operation has no return part and no request encoding URI,
                    // has exactly two parts, and the compiler beautifies output structures.
                    boolean generateFirstOutAsReturn=
                        (
                         (method.returnValuePart==null) &&
                         (method.requestMessageEncodingURI==null) &&
                         (method.parts.length==2) &&
                         compiler.isBeautifyingOutputStructures());

                    // The part becomes a holder argument unless it is the first output part, has
                    // no input schema, and the two-part rule holds. In that case its type becomes
                    // the return type instead, so parts [a in, b out] give "name(<a's argument>)"
                    // returning b's type.
                    if ((!firstOutPart) || (part.inSchemaType!=null) || (part.inSchemaElement!=null) || !generateFirstOutAsReturn)
                    {
                        if (firstOutPart && shouldFlatten)
                        {
                            data.variables.setVariable("java-generate-holder",new Boolean(false));
                        }
                        else
                        {
                            data.variables.setVariable("java-generate-holder",new Boolean(true));
                        }
                        firstOutPart=false;
                        args=getHolderTypeArgument(part,compiler,data);
                        int             s=args.size();

                        StringBuffer rw=new StringBuffer();
                        for (int j=0;j<s;j+=3)
                        {
                           if ((j==0) && type.equals("void") && shouldFlatten) type=(String)args.get(j);
                           else
                            {
                                if (part.isAttachment)
                                {
                                    rw.append((String)args.get(j));
                                    rw.append(" ");
                                    rw.append((String)args.get(j+2));
                                }
                                else
                                {
                                    // Non-attachment output parts use the holder type, the second
                                    // of each triple, so the value can be passed back through the
                                    // argument. Attachments keep the plain type.
                                    rw.append((String)args.get(j+1));
                                    rw.append(" ");
                                    rw.append((String)args.get(j+2));
                                }
                            }
                        }
                        argsa[argsap]=rw.toString();
                        if (argsa[argsap].length()>0)
                        {
                            if (writeComma) writeTo.append(", ");
                            writeComma=true;
                            writeTo.append(argsa[argsap++]);
                        }
                        }
                    else { type=getTypeName(part,compiler,data); firstOutPart=false; }
                    }
                }
            // Shrinks argsa to the filled entries so that "args-types" matches the arguments
            // actually written.
            if (argsap!=method.parts.length)
            {
                String[]            n=new String[argsap];
                    System.arraycopy(argsa,0,n,0,argsap);
                    argsa=n;
            }       
            writeTo.append(")");
          if (method.faultsInfo!=null)
          {
              SOAPMethodInfo.FaultPartInfo[] faults=method.faultsInfo.getFaultParts();
              boolean throwsAppended=false;              
              SOAPMethodInfo.FaultPartInfo  faultInfo;
              // Maps each fault name written into the throws clause to its Java exception class
              // name.
              Map   faultsMapping=(Map)data.variables.getVariable("faults-mapping");              
              Type                partType;
              String              exceptionClassName;
              for (int i=0;i<faults.length;i++)
              {
                    faultInfo=faults[i];
                    // Faults without a name are left out of the throws clause.
                    if (faultInfo.getName()!=null)
                  {
                      // The first named fault adds " throws ", and each later one adds a comma.
                      if (!throwsAppended)
                    {
                        writeTo.append(" throws ");
                        throwsAppended=true;
                    }
                    else writeTo.append(", ");
                    // A name with this prefix names a Java class directly. For example,
                    // "garnetor-java-mapping.p.MyFault" yields "p.MyFault", and that class's
                    // source file is generated unless it was already generated.
                    if (faultInfo.getName().startsWith("garnetor-java-mapping."))
                    {
                        exceptionClassName=faultInfo.getName().substring("garnetor-java-mapping.".length());
                        JavaSyncOperationDeclBackend.generateBCExceptionInstance(data,this.data,exceptionClassName);
                        writeTo.append(exceptionClassName);
                        faultsMapping.put(faultInfo.getFaultName(),exceptionClassName);
                    }
                    else
                    {
                    partType=faultInfo.getSchemaType();
                        // A schema type with kind bit 0x20 is processed directly as an exception
                        // type.
                        if ((partType.getKind() & 0x20)==32)
                        {
                        try
                        {
                            // The nested scope keeps java-type-name and java-type-as-exception
                            // from reaching the declaration scope.
                            data.variables.enter();
                            data.variables.defineVariable("java-type-name",null);
                                data.variables.defineVariable("java-type-as-exception",Boolean.TRUE);
                                // The "java-type" phase must leave the class name in
                                // java-type-name. A false return is reported as a missing mapping.
                                if (!compiler.processType("java-type", partType,data)) throw new WSDL2JavaException("No mapping for "+((SchemaConstruct)partType).getName());
                                data.variables.setVariable("java-type-as-exception",Boolean.FALSE);
                            exceptionClassName=(String)data.variables.getVariable("java-type-name");
                                    writeTo.append(exceptionClassName);
                                      faultsMapping.put(faultInfo.getFaultName(),exceptionClassName);
                        }
                        finally
                        {
                            data.variables.leave();
                        }
                    }
                    else if ((partType.getKind() & 0x10)==16)
                       {
                          // A schema type with kind bit 0x10 is wrapped in a synthetic type with a
                          // single member, and that wrapper is processed as the exception.
                          try
                          {
                             data.variables.enter();
                             data.variables.defineVariable("java-type-name",null);
                             // The wrapper is keyed by the fault message QName, or by the fault
                             // name in the empty namespace when the message QName is absent.
                             QName faultMessageQName=faultInfo.getMessageQName()!=null?faultInfo.getMessageQName():
                                               new QName("",faultInfo.getName());
                             Type ft;
                             Map primitiveFaults2Type=this.data.getPrimitiveFaults2TypeMap();
                             // The wrapper is built once per key and cached in the JavaBackendData
                             // map, so faults that share a message reuse the same Type.
                             if (primitiveFaults2Type.get(faultMessageQName)==null)
                             {
                               // The wrapper is named after the message and holds one member,
                               // named after the fault and carrying the fault's type.
                               ft=new Type(new QName(faultMessageQName.getNamespaceURI(),faultMessageQName.getLocalPart()), (short)35);
                               Member member=new Member();
                               member.setName(new QName(null, faultInfo.getName() ));
                               member.setType(faultInfo.getType());
                               ft.addSubconstruct(member);
                               primitiveFaults2Type.put(faultMessageQName,ft);
                             }
                             else ft=(Type)primitiveFaults2Type.get(faultMessageQName);
                            data.variables.defineVariable("java-type-as-exception",Boolean.TRUE);
                                if (!compiler.processType("java-type", ft,data)) throw new WSDL2JavaException("No mapping for "+((SchemaConstruct)partType).getName());
                                data.variables.setVariable("java-type-as-exception",Boolean.FALSE);
                                exceptionClassName=(String)data.variables.getVariable("java-type-name");
                            writeTo.append(exceptionClassName);
                            faultsMapping.put(faultInfo.getFaultName(),exceptionClassName);
                          }
                          finally
                          {
                             data.variables.leave();
                          }
                       }
                    }
                    }
                }
          }
            // Stores the return type, the trimmed argument strings and the full text, such as
            // "name(int a) throws p.MyFault", using setVariable rather than defineVariable.
            data.variables.setVariable("return-type",type);
            data.variables.setVariable("args-types",argsa);
            data.variables.setVariable("method-decl",writeTo.toString());
                  return ProcessingState.OK;
            }
        // Any phase other than "operation-decl" is passed on unchanged.
        return ProcessingState.CALL_NEXT;
        }
        finally
        {
            data.variables.leave();
        }
    }
    /**
     * This backend handles only the "operation-decl" phase.
     */
    public String [] getRecognizedPhases()
    {
        return new String[] { "operation-decl" };
    }
      /**
       * Holds the MessageAttachment class once getHolderTypeArgument first loads it.
       */
      static Class messageAttachmentClass;

    /**
     * Maps an attachment MIME type to a schema Type. An unknown or generic class name falls back
     * by partType: 1 gives the request attachment type, 2 the response type, and any other value
     * the plain type. A specific class gives a Type named by that class in Helper.ATTACHMENT_NS.
     */
    private static Type getAttachmentType(int partType,String contentType,TypeMappingContext ctx)
    {
        String className=ctx.getAttachmentClassName(contentType);
        if ((className==null) ||
            className.equals("org.garnetor.wasp.types.MessageAttachment") || 
            className.equals("org.garnetor.wasp.types.RequestMessageAttachment") || 
            className.equals("org.garnetor.wasp.types.ResponseMessageAttachment")) 
        {
            if (partType==1) return new Type(Helper.REQUEST_ATTACHMENT_TYPE);
            else if (partType==2) return new Type(Helper.RESPONSE_ATTACHMENT_TYPE);
            else return new Type(Helper.ATTACHMENT_TYPE);
        }
        else return new Type(new QName(Helper.ATTACHMENT_NS,className));
    }
    /**
     * Returns the argument declaration list that the "java-argument-decl" phase fills for the
     * part. processOperation reads this list in groups of three.
     */
    public static List getTypeArgument(SOAPMethodInfo.PartInfo part, WSDL2Java compiler, WSDL2JavaData sdata)
        throws WSDL2JavaException
    {
        sdata.variables.enter();
        try
        {
            sdata.variables.defineVariable("java-argument-decl",new ArrayList());
            // The part name is converted with Helper.toJavaIdentifier and left in scope for the
            // processors to use as the argument name.
            sdata.variables.defineVariable("java-argument-name",Helper.toJavaIdentifier(part.partName));
            // Checks run in a fixed order: attachment, input element, input type, output element,
            // output type. Only the first match is processed.
            if (part.isAttachment)
            {
                if (!compiler.processType("java-argument-decl",getAttachmentType(part.partType,part.mimeType,sdata.typeContext), sdata)) throw new WSDL2JavaException("No mapping for "+part.inSchemaElement);
            }
            else if (part.inSchemaElement!=null)
            {
                if (!compiler.processElement("java-argument-decl", part.inSchemaElement,sdata)) throw new WSDL2JavaException("No mapping for "+part.inSchemaElement);
                    }
            else if (part.inSchemaType!=null)
            {
                  if (!compiler.processType("java-argument-decl", part.inSchemaType,sdata)) throw new WSDL2JavaException("No mapping for "+part.inSchemaType);
            }
            else if (part.outSchemaElement!=null)
            {
                     if (!compiler.processElement("java-argument-decl", part.outSchemaElement,sdata)) throw new WSDL2JavaException("No mapping for "+part.outSchemaElement);
            }
            else if (part.outSchemaType!=null)
            {
                 if (!compiler.processType("java-argument-decl", part.outSchemaType,sdata)) throw new WSDL2JavaException("No mapping for "+part.outSchemaType);
             }
            // If no branch matched, the list is still empty and is returned as it is.
            return (ArrayList)sdata.variables.getVariable("java-argument-decl");
            }
          finally
          {
            sdata.variables.leave();
        }
    }

    /**
     * Returns the plain Java type name of a part, read from "java-type-name" after the "java-type"
     * phase. Attachments are resolved here without calling the compiler.
     */
    public static String getTypeName(SOAPMethodInfo.PartInfo part, WSDL2Java compiler, WSDL2JavaData sdata)
    throws WSDL2JavaException
    {
        sdata.variables.enter();
        try
        {
            sdata.variables.defineVariable("java-type-name",null);
            Object                  o=null;
            if (part.isAttachment) 
            {
                String className=sdata.typeContext.getAttachmentClassName(part.mimeType);
                // A mapped class name is returned as it is. Otherwise partType 1 picks the request
                // attachment class, 2 the response class, and any other value the plain class.
                if ((className!=null)) return className;
                else if (part.partType==1) return "org.garnetor.wasp.types.RequestMessageAttachment";
                else if (part.partType==2) return "org.garnetor.wasp.types.ResponseMessageAttachment";
                else return "org.garnetor.wasp.types.MessageAttachment";
            }
            else if (part.inSchemaElement!=null)
            {
                o=part.inSchemaElement;
                if (!compiler.processElement("java-type", part.inSchemaElement,sdata)) throw new WSDL2JavaException("No mapping for "+o);
              }
            else if (part.inSchemaType!=null)
            {
                   o=part.inSchemaType;
                    if (!compiler.processType("java-type", part.inSchemaType,sdata)) throw new WSDL2JavaException("No mapping for "+o);
            }
            else if (part.outSchemaElement!=null)
            {
                 o=part.outSchemaElement;
                   if (!compiler.processElement("java-type", part.outSchemaElement,sdata)) throw new WSDL2JavaException("No mapping for "+o);
            }
            else if (part.outSchemaType!=null)
            {
                    o=part.outSchemaType;
                  if (!compiler.processType("java-type", part.outSchemaType,sdata)) throw new WSDL2JavaException("No mapping for "+o);
                }
            // Read before the finally block closes the scope. Null means that no schema was set or
            // that the phase named no type, and either case is reported as an error.
            String                  s=(String)sdata.variables.getVariable("java-type-name");
            if (s==null) throw new WSDL2JavaException("No mapping for "+o);
            return s;
        }
        finally
        {
            sdata.variables.leave();
        }
    }

    /**
     * Works like getTypeArgument, but only output schemas are used, in the
     * "java-holder-argument-decl" phase, so a part with only input schemas returns an empty list.
     */
    public static List getHolderTypeArgument(SOAPMethodInfo.PartInfo part, WSDL2Java compiler, WSDL2JavaData sdata)
        throws WSDL2JavaException
    {
        sdata.variables.enter();
        try
        {
            Object                  o=null;
            sdata.variables.defineVariable("java-argument-name",Helper.toJavaIdentifier(part.partName));
            sdata.variables.defineVariable("java-argument-decl",new ArrayList());
            if (part.isAttachment) 
            {
               o=messageAttachmentClass==null?(messageAttachmentClass=classForName("org.garnetor.wasp.types.MessageAttachment")):messageAttachmentClass;
                // Attachments go through the plain "java-argument-decl" phase with the Type from
                // getAttachmentType.
                if (!compiler.processType("java-argument-decl",getAttachmentType(part.partType,part.mimeType,sdata.typeContext), sdata)) throw new WSDL2JavaException("No mapping for "+part.inSchemaElement);
            }
            else if (part.outSchemaElement!=null)
            {
                o=part.outSchemaElement;
                if (!compiler.processElement("java-holder-argument-decl", part.outSchemaElement,sdata)) throw new WSDL2JavaException("No mapping for "+o);
            }
            else if (part.outSchemaType!=null)
            {
                o=part.outSchemaType;
                if (!compiler.processType("java-holder-argument-decl",part.outSchemaType, sdata)) throw new WSDL2JavaException("No mapping for "+o);
            }
            return (ArrayList)sdata.variables.getVariable("java-argument-decl");
        }
        finally
        {
            sdata.variables.leave();
        }
    }
      /**
       * Returns the holder class name from the "java-type-holder" phase, using only output
       * schemas. Attachments always give MessageAttachment, whatever their MIME type.
       */
      public static String getHolderTypeName(SOAPMethodInfo.PartInfo part, WSDL2Java compiler, WSDL2JavaData sdata)
        throws WSDL2JavaException
    {
        sdata.variables.enter();
        try
        {
            sdata.variables.defineVariable("java-type-name",null);
            Object                  o=null;
            if (part.isAttachment) return "org.garnetor.wasp.types.MessageAttachment";
            else if (part.outSchemaElement!=null)
            {
                o=part.outSchemaElement;
                if (!compiler.processElement("java-type-holder", part.outSchemaElement,sdata)) throw new WSDL2JavaException("No mapping for "+o);
            }
            else if (part.outSchemaType!=null)
            {
                o=part.outSchemaType;
                if (!compiler.processType("java-type-holder", part.outSchemaType,sdata)) throw new WSDL2JavaException("No mapping for "+o);
            }
            String                  s=(String)sdata.variables.getVariable("java-type-name");
            if (s==null) throw new WSDL2JavaException("No mapping for "+o);
            return s;
        }
        finally
        {
            sdata.variables.leave();
        }
    }
      /**
       * Delegates to Helper for the output element or, if that is absent, the output type.
       * Attachments and parts without an output schema are never flattened.
       */
      public static boolean shouldFlatten(SOAPMethodInfo.PartInfo part, WSDL2JavaData data)
      {
          if (part.isAttachment) return false;
          else if (part.outSchemaElement!=null)
        {
            boolean                 ret=Helper.shouldFlatten(data, part.outSchemaElement);
            return ret;
        }
        else if (part.outSchemaType!=null) return Helper.shouldFlatten(data, part.outSchemaType);
        else return false;
    }
      /**
       * Returns the raw part name, without the Helper.toJavaIdentifier conversion the argument
       * helpers apply.
       */
      public static String getArgumentName(SOAPMethodInfo.PartInfo part)
    {
        return part.partName;
    }

/**
 * Writes a source file for an exception class named in a fault mapping, using the
 * "wsdlcompiler.java.bc.exception" template.
 */
static void generateBCExceptionInstance(WSDL2JavaData cdata,
                                            JavaBackendData data,
                                            String fullClassName)
    throws WSDL2JavaException
    {
        // Classes in the java. and javax. packages are never generated.
        if (
          fullClassName.startsWith("java.") ||
            fullClassName.startsWith("javax.")
           ) return;
        try
        {
            Set                     alreadyGen=(Set)cdata.variables.getVariable("already-generated-exceptions");
            // Skips names already in the shared set and records new ones. If the set variable is
            // absent, every call writes the file again.
            if (alreadyGen!=null)
            {
                if (alreadyGen.contains(fullClassName)) return;
                else alreadyGen.add(fullClassName);
            }
            String                  fileName=data.getFName(fullClassName,"");
            String                  exceptionPackage=data.getPackage(fullClassName);
            String                  className=getExceptionClassName(fullClassName);
            // The template receives 1 or 0 for whether a package is known, then the package, the
            // simple class name and a comment-line prefix.
            boolean                 appendPackage=(exceptionPackage!=null);
            PrintWriter             writer=cdata.compilerIO.getWriter(fileName);
            writer.println
                (
                 MessageFormat.format(_messages.getString("wsdlcompiler.java.bc.exception"),new Object[] { (appendPackage?new Integer(1):new Integer(0)), exceptionPackage, className, " * " })
                 );
            writer.close();
            }
        catch (IOException e) { throw new WSDL2JavaException(e); }
    }
      /**
       * Returns the text after the last dot, so "p.q.MyFault" gives "MyFault" and "MyFault" stays
       * unchanged.
       */
      private static String getExceptionClassName(String exceptionName)
    {
        int                     p=exceptionName.lastIndexOf('.');
          if (p>=0) return exceptionName.substring(p+1);
        else return exceptionName;
    }


/**
 * Turns a missing class into a NoClassDefFoundError with the same message, so callers handle no
 * checked exception.
 */
static Class classForName(String className)
  {
      try
      {
        return Class.forName(className);
      }
    catch(ClassNotFoundException e) 
    {
        throw new NoClassDefFoundError(e.getMessage());
    }
    
  }
}
