/*
 * Builds the Java source text of the client-side asynchronous begin/end method pair for one WSDL
 * operation in the "async-operation-decl" phase, and returns CALL_NEXT for any other phase. Input
 * parts become parameters of the begin method. Output parts become holder parameters of both
 * methods. The end method also takes the conversation object and declares the operation's faults
 * in a throws clause. Name clashes are resolved against signature sets shared through
 * data.variables, and the finished declarations, return type and argument lists are published back
 * there. All work runs inside a variable scope that is entered on each call and left in a finally
 * block.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.SignatureHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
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
 * Handles only the phase returned by getRecognizedPhases. init must run before processOperation,
 * because the compiler field it stores is used throughout the declaration building.
 */
public class JavaAsyncOperationDeclBackend extends AbstractWSDL2JavaBackend {

    WSDL2Java compiler;

    SerializationRepository serializationRepository =
            (SerializationRepository)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");

    /**
     * Filled lazily on the first processOperation call from the "wsdl2java-options" variable. It
     * supplies the begin/end method-name rules and the shared map of primitive-fault wrapper
     * types.
     */
    JavaBackendData data;

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData data)
            throws WSDL2JavaException {
        this.compiler = compiler;
    }

    public WSDL2JavaBackend.ProcessingState processOperation(String phase, SOAPMethodInfo method, WSDL2JavaData data)
            throws WSDL2JavaException {

        // Only the first call reads the variable, so a later change to "wsdl2java-options" is not
        // seen by this instance.
        if (this.data == null)
            this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");

        // Opens a nested scope so the holder and flattening flags defined below stay local to this
        // operation. The finally block leaves it on every path, including CALL_NEXT and
        // exceptions.
        data.variables.enter();
        try {
            if (phase.equals("async-operation-decl")) {

                StringBuffer writeToBeginDecl= new StringBuffer();
                StringBuffer writeToEndDecl= new StringBuffer();
                // method name
                String beginMethodName=
                        JavaAsyncInterfaceOperationBackend.getBeginMethodName(this.data, method);
                String endMethodName=
                         JavaAsyncInterfaceOperationBackend.getEndMethodName(this.data, method);
                StringBuffer exceptionsSb=new StringBuffer();
                // return type
                String retType;
                // Without a return part the end method returns void, unless the first pure output
                // part is promoted to the return type further down.
                if (method.returnValuePart != null)
                  retType = JavaSyncOperationDeclBackend.getTypeName(method.returnValuePart, compiler, data);
                else
                  retType = "void";

                // method args
                writeToBeginDecl.append("org.ixretia.wasp.async.AsyncConversation ");
                writeToBeginDecl.append(beginMethodName);
                writeToBeginDecl.append("(");
                boolean writeCommaBegin=false;

                // The end declaration starts with a space and no type; the return type is inserted
                // at index 0 only after all parts are seen, because an output part may replace it.
                // The conversation parameter is already written, so writeCommaEnd starts true.
                writeToEndDecl.append("");
                writeToEndDecl.append(" ");
                writeToEndDecl.append(endMethodName);
                writeToEndDecl.append("(");
                writeToEndDecl.append("org.ixretia.wasp.async.AsyncConversation conversation");
                boolean writeCommaEnd=true;

                // argStrings is sized for every part but filled only at argCount with non-empty
                // entries. argsOutList always starts with the conversation type, so its order
                // matches the end method's parameters.
                String argStrings[] = new String[method.parts.length];
                List argsOutList=new ArrayList(method.parts.length);
                argsOutList.add("org.ixretia.wasp.async.AsyncConversation");
                int argCount = 0;
                boolean firstOutPart=true;
                data.variables.defineVariable("java-generate-holder", new Boolean(true));
                data.variables.defineVariable("java-should-flatten-arguments", new Boolean(false));
                // Header parts are skipped entirely. Parts with no output schema type or element
                // are input-only and go to the begin method only; all other parts are output parts
                // and go to both methods.
                for (int i = 0; i < method.parts.length; i++) {
                    List args;
                    SOAPMethodInfo.PartInfo part = method.parts[i];
                    data.variables.setVariable(
                            "java-should-flatten-arguments", new Boolean(false));
                    if (!part.isSoapHeader) {
                      if ((part.outSchemaType == null) && (part.outSchemaElement == null)) {
                          // getTypeArgument returns a flat list of triples, and this loop joins
                          // elements 0 and 2 of each with a space. For example, a part yielding
                          // [A, B, c] becomes "A c".
                          args = JavaSyncOperationDeclBackend.getTypeArgument(part, compiler, data);
                          int s = args.size();
                          StringBuffer r = new StringBuffer();

                          for (int j = 0; j < s; j += 3) {
                              r.append((String)args.get(j));
                              r.append(" ");
                              r.append((String)args.get(j + 2));
                          }

                          argStrings[argCount] = r.toString();
                          // An empty string adds nothing and does not advance argCount, so the
                          // next part overwrites this slot.
                          if (argStrings[argCount].length() > 0) {
                              if (writeCommaBegin)
                                writeToBeginDecl.append(", ");

                              writeCommaBegin=true;
                              writeToBeginDecl.append(argStrings[argCount]);
                              argCount++;
                          }
                      } else {
                          boolean shouldFlatten = false;
                          // A part is promoted to the end method's return type only if it is the
                          // first output part, has no input schema type or element, and four
                          // conditions hold: there is no return part, no request encoding URI,
                          // exactly two parts, and the compiler beautifies output structures. In
                          // that case the end method returns that part's type instead of taking it
                          // as a holder parameter.
                          boolean generateFirstOutAsReturn =
                          		(method.returnValuePart == null)
                        		&& (method.requestMessageEncodingURI == null)
                        		&& (method.parts.length == 2)
                        		&& compiler.isBeautifyingOutputStructures();

                          if (firstOutPart && (part.inSchemaType==null) && (part.inSchemaElement==null) && generateFirstOutAsReturn) {
                              retType = JavaSyncOperationDeclBackend.getTypeName(part, compiler, data);
                              firstOutPart=false;
                          }
                          else {
                              if (firstOutPart && shouldFlatten) {
                                  data.variables.setVariable(
                                          "java-generate-holder", new Boolean(false));
                              }
                              else {
                                  data.variables.setVariable(
                                          "java-generate-holder", new Boolean(true));
                              }
                              firstOutPart=false;
                              // Output parts use holder arguments. Non-attachment parts take the
                              // type from element 1 of each triple, attachments take it from
                              // element 0 as input parts do, and the name is always element 2.
                              args = JavaSyncOperationDeclBackend.getHolderTypeArgument(part, compiler, data);
                              int s = args.size();
                              StringBuffer r = new StringBuffer();

                              for (int j = 0; j < s; j += 3) {
                                  if ((j == 0)
                                      && retType.equals("void")
                                      && shouldFlatten) {
                                      retType = (String)args.get(j);
                                  }
                                  else
                                  if (part.isAttachment) {
                                      r.append((String)args.get(j));
                                      r.append(" ");
                                      r.append((String)args.get(j + 2));
                                  } else {
                                      r.append((String)args.get(j + 1));
                                      r.append(" ");
                                      r.append((String)args.get(j + 2));
                                  }
                              }
                              argStrings[argCount] = r.toString();
                              // This is added to argsOutList even when empty, so argsOut can hold
                              // empty strings that the declarations themselves leave out.
                              argsOutList.add(r.toString());
                              // Each non-empty output argument is written to both declarations, so
                              // holders appear in the begin and end methods alike.
                              if (argStrings[argCount].length() > 0) {
                                  if (writeCommaBegin)
                                  	writeToBeginDecl.append(", ");
                                  if (writeCommaEnd)
                                  	  writeToEndDecl.append(", ");
                                  writeCommaBegin=true;
                                  writeCommaEnd=true;
                                  writeToBeginDecl.append(argStrings[argCount]);
                                  writeToEndDecl.append(argStrings[argCount]);
                                  argCount++;
                              }
                          }
                      }
                    }
                }

                // Trims argStrings to the filled entries so the signatures see only real begin
                // parameters. Unlike argsOut, argStrings does not include the conversation type.
                if (argCount != method.parts.length) {
                    String s[] = new String[argCount];

                    System.arraycopy(argStrings, 0, s, 0, argCount);
                    argStrings = s;
                }

                writeToBeginDecl.append(")");
                writeToEndDecl.append(")");

                // Fault parts without a name are skipped. The first named one writes " throws ",
                // and each later one writes ", " before its class name.
                if (method.faultsInfo != null) {
                  SOAPMethodInfo.FaultPartInfo[] faultPartInfos = method.faultsInfo.getFaultParts();
                  boolean throwsAppended = false;
                  for (int i=0; i<faultPartInfos.length; i++) {
                    SOAPMethodInfo.FaultPartInfo faultPartInfo = faultPartInfos[i];
                    if (faultPartInfo.getName() != null) {
                      if (!throwsAppended) {
                        exceptionsSb.append(" throws ");
                        throwsAppended=true;
                      }
                      else
                        exceptionsSb.append(", ");
                      // A name prefixed "garnetor-java-mapping." maps straight to the text after
                      // the prefix; for example "garnetor-java-mapping.a.B" gives "a.B".
                      // generateBCExceptionInstance is then called for that class name.
                      if (faultPartInfo.getName().startsWith("garnetor-java-mapping.")) {
                        // mapping to BC exception
                        String exceptionClassName = faultPartInfo.getName().substring("garnetor-java-mapping.".length());
                        JavaSyncOperationDeclBackend.generateBCExceptionInstance(data, this.data, exceptionClassName);
                        exceptionsSb.append(exceptionClassName);
                      }
                      else {
                          Type partType = faultPartInfo.getSchemaType();
                          // Complex fault types are mapped by the "java-type" phase in their own
                          // scope with "java-type-as-exception" set. The class name is read back
                          // from "java-type-name", and a failed mapping aborts with
                          // WSDL2JavaException.
                          if ((partType.getKind() & Type.KIND_COMPLEX_MASK) == Type.KIND_COMPLEX_MASK) {
                            try {
                                // processing the fault
                                data.variables.enter();

                                data.variables.defineVariable("java-type-name", null);
                                data.variables.defineVariable("java-type-as-exception", Boolean.TRUE);
                                if (!compiler.processType("java-type", partType, data)) {
                                  throw new WSDL2JavaException("No mapping for "
                                          + ((SchemaConstruct)partType).getName());
                                }
                                data.variables.setVariable("java-type-as-exception", Boolean.FALSE);
                                String exceptionClassName = (String)data.variables.getVariable("java-type-name");
                                exceptionsSb.append(exceptionClassName);
                            }
                            finally {
                                data.variables.leave();
                            }
                          }
                          else if ((partType.getKind() & Type.KIND_PRIMITIVE_MASK) == Type.KIND_PRIMITIVE_MASK) {
                            try {
                                // wrapping fault
                                data.variables.enter();
                                data.variables.defineVariable("java-type-name", null);

                                // wrapping primitive fault into type with message qname
                                Type t;
                                // Primitive faults are wrapped in a sequence type holding one
                                // member of the part's type. The wrapper is named by the fault
                                // message QName, or by the part name in the empty namespace when
                                // that QName is null. Wrappers are cached per QName in the shared
                                // map, so faults from the same message reuse the same Type object.
                                QName messageQName = faultPartInfo.getMessageQName() != null ?
                                    faultPartInfo.getMessageQName() : new QName("", faultPartInfo.getName());

                                Map primitiveFaults2Type = this.data.getPrimitiveFaults2TypeMap();
                                if (primitiveFaults2Type.get(messageQName) == null) {
                                    t = new Type(
                                            new QName(messageQName.getNamespaceURI(),
                                                      messageQName.getLocalPart()),
                                            Type.KIND_SEQUENCE
                                    );
                                    Member m = new Member();
                                    m.setName(new QName(null, faultPartInfo.getName()));
                                    m.setType(faultPartInfo.getType());
                                    t.addSubconstruct(m);
                                    primitiveFaults2Type.put(messageQName, t);
                                } else {
                                    t = (Type) primitiveFaults2Type.get(messageQName);
                                }
                                // End of wrapping primitive fault

                                data.variables.defineVariable("java-type-as-exception", Boolean.TRUE);
                                if (!compiler.processType("java-type", t, data)) {
                                  throw new WSDL2JavaException("No mapping for "
                                          + ((SchemaConstruct)partType).getName());
                                }
                                data.variables.setVariable("java-type-as-exception", Boolean.FALSE);
                                String exceptionClassName = (String)data.variables.getVariable("java-type-name");
                                exceptionsSb.append(exceptionClassName);
                            }
                            finally {
                                data.variables.leave();
                            }
                          }
                      }
                    }
                  }
                }

                if (argCount != method.parts.length) {
                    String s[] = new String[argCount];

                    System.arraycopy(argStrings, 0, s, 0, argCount);
                    argStrings = s;
                }

                // Now that retType is final, it is put in front of the end declaration; because
                // that text began with a space, the result reads as the type, a space, then the
                // method name and parameters.
                writeToEndDecl.insert(0, retType);
                writeToEndDecl.append(exceptionsSb.toString());

                String[] argsOut = (String[]) argsOutList.toArray(new String[0]);
                String beginDecl = writeToBeginDecl.toString();
                String endDecl = writeToEndDecl.toString();

                // checking if we've already generated the same method.
                Set alreadyDefinedMethodSignatures=(Set) data.variables.getVariable("already-defined-method-signatures");
                Set alreadyDefinedMethodSignaturesWoReturn=(Set) data.variables.getVariable("already-defined-method-signatures-wo-return");
                String beginSig=SignatureHelper.methodTypeToSignature("org.ixretia.wasp.async.AsyncConversation", argStrings);
                String beginSigWoReturn=SignatureHelper.methodTypeToSignature(argStrings);
                String beginFullSig= JavaAsyncInterfaceOperationBackend.getBeginMethodName(this.data, method)+"#"+beginSig;
                String beginFullSigWoReturn= JavaAsyncInterfaceOperationBackend.getBeginMethodName(this.data, method)+"#"+beginSigWoReturn;
                String endSig=SignatureHelper.methodTypeToSignature(retType, argsOut);
                String endSigWoReturn=SignatureHelper.methodTypeToSignature(argsOut);
                String endFullSig= JavaAsyncInterfaceOperationBackend.getEndMethodName(this.data,method)+"#"+endSig;
                String endFullSigWoReturn= JavaAsyncInterfaceOperationBackend.getEndMethodName(this.data,method)+"#"+endSigWoReturn;

                // Clashes are judged on the keys without a return type, since Java methods cannot
                // differ by return type alone. Indexes from 0 upward are tried, each pass feeding
                // the previous candidate key to updateBeginSig/updateEndSig, until neither key is
                // taken. The winning index is then applied once to both declarations and both full
                // signatures.
                if (alreadyDefinedMethodSignaturesWoReturn.contains(beginFullSigWoReturn) || alreadyDefinedMethodSignaturesWoReturn.contains(endFullSigWoReturn)) {
                    // find a proper index to start with
                    for (int i=0; i<Integer.MAX_VALUE;i++) {
                        beginFullSigWoReturn=  updateBeginSig(beginFullSigWoReturn, i);
                        endFullSigWoReturn=  updateEndSig(endFullSigWoReturn, i);
                        if (!alreadyDefinedMethodSignaturesWoReturn.contains(beginFullSigWoReturn) && !alreadyDefinedMethodSignaturesWoReturn.contains(endFullSigWoReturn)) {
                            // found a proper index -- need to update the beginDecl and endDecl
                            beginDecl=  updateBeginSig(beginDecl, i);
                            endDecl=  updateEndSig(endDecl, i);
                            beginFullSig=  updateBeginSig(beginFullSig, i);
                            endFullSig=  updateEndSig(endFullSig, i);
                            break;
                        }
                    }
                }

                // Registers both methods so that later calls find their signatures already taken.
                alreadyDefinedMethodSignatures.add(beginFullSig);
                alreadyDefinedMethodSignaturesWoReturn.add(beginFullSigWoReturn);
                alreadyDefinedMethodSignatures.add(endFullSig);
                alreadyDefinedMethodSignaturesWoReturn.add(endFullSigWoReturn);

                // Publishes the results for later phases. args-types lists the begin parameters
                // only, while args-types-out starts with the conversation type and then lists
                // every output argument string.
                data.variables.setVariable("begin-method-decl", beginDecl);
                data.variables.setVariable("end-method-decl", endDecl);
                data.variables.setVariable("return-type", retType);
                data.variables.setVariable("args-types", argStrings);
                data.variables.setVariable("args-types-out", argsOut);

                return WSDL2JavaBackend.ProcessingState.OK;
            } else {
                return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
            }
        } finally {
            data.variables.leave();
        }
    }

    /**
     * Only this phase gets OK from processOperation; any other phase gets CALL_NEXT.
     */
    public String[] getRecognizedPhases() {
        return new String[] {"async-operation-decl"};
    }

    /**
     * Inserts the decimal form of n right after the first " end" in s; for example,
     * updateEndSig("R endGet(", 3) gives "R end3Get(".
     */
    private static String updateEndSig(String s, int n) {
      StringBuffer sb=new StringBuffer(s);
      int index=s.indexOf(" end")+" end".length();
      sb.insert(index,n);
      return sb.toString();
    }
    /**
     * Works like updateEndSig but inserts after the first " begin"; for example, "T beginGet("
     * with n=0 becomes "T begin0Get(".
     */
    private static String updateBeginSig(String s, int n) {
      StringBuffer sb=new StringBuffer(s);
      int index=s.indexOf(" begin")+" begin".length();
      sb.insert(index,n);
      return sb.toString();
  }
    /**
     * Loaded for the default locale when the class initializes. ResourceBundle.getBundle throws
     * MissingResourceException if no bundle is found, which makes class initialization fail.
     */
    static ResourceBundle _messages = ResourceBundle.getBundle("com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle",Locale.getDefault());
}
