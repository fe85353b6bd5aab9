/*
 * Generates the Java declaration of one WSDL operation during the "operation-decl" phase: method
 * name, parameter list, return type and throws clause. processOperation walks the operation's
 * parts. It maps input-only parts through getTypeArgument and parts with an output side through
 * getHolderTypeArgument; both call back into the compiler's type and element phases and read the
 * results from scoped variables in the shared WSDL2JavaData. Fault parts become exception classes.
 * A class is either named directly by a prefixed fault name, in which case
 * generateBCExceptionInstance may write its source, or produced by running the "java-type" phase
 * with "java-type-as-exception" set. The finished declaration, return type and argument strings
 * are stored back into the data's variables, and init must run first because the compiler it
 * stores is used throughout.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend.ProcessingState;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPMethodInfo.FaultPartInfo;
import org.garnetor.wasp.wsdl.SOAPMethodInfo.PartInfo;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

/**
 * Backend which is responsible for generation of Java operation declarations.
 */
public class JavaSyncOperationDeclBackend extends AbstractWSDL2JavaBackend {

    /**
     * Set by init and used by every compiler callback in processOperation; it stays null until
     * init runs.
     */
    WSDL2Java             compiler;

    /**
     * Looked up from the global Context when the backend is constructed; no method here reads it.
     */
    SerializationRepository serializationRepository = (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
    /**
     * Backend options, fetched lazily from the "wsdl2java-options" variable on the first
     * processOperation call and kept for later operations; getMethodName and the exception helpers
     * need it.
     */
    JavaBackendData data;


    /**
     * Loaded once when the class initializes, using the default locale; it holds the template used
     * by generateBCExceptionInstance, and a missing bundle makes class initialization fail.
     */
    static ResourceBundle         _messages               = PropertyResourceBundle.getBundle("com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());


    /**
     * Stores the compiler.
     */
    public void init(Map options, WSDL2Java compiler, WSDL2JavaData data)
        throws WSDL2JavaException {
        // The options and data arguments are not kept here; this.data is filled on demand in
        // processOperation.
        this.compiler = compiler;
    }

    /**
     * Builds the method declaration, return type and argument types of an operation.
     */
    public ProcessingState processOperation(String phase, SOAPMethodInfo method, WSDL2JavaData data)
        throws WSDL2JavaException {
        if ( this.data == null )
            this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
        // Opens a variable scope that the outer finally leaves on every path, including the early
        // CALL_NEXT return, so the variables defined below do not outlive this call.
        data.variables.enter();
        try {
            // Only the "operation-decl" phase is handled; any other phase is passed on unchanged.
            if ( !phase.equals("operation-decl") )
                return ProcessingState.CALL_NEXT;

            StringBuffer writeTo = new StringBuffer();
            String retType;
            // retType starts from the return part, but an output part may later replace it when
            // the first-out-as-return rule applies.
            if (method.returnValuePart != null) {
                retType = getTypeName(method.returnValuePart, compiler, data);
                // A generic attachment used as a return value is narrowed to the response
                // attachment class.
                if ("org.garnetor.wasp.types.MessageAttachment".equals(retType))
                    retType = "org.garnetor.wasp.types.ResponseMessageAttachment";
            } else {
                retType = "void";
            }
            String methodName = JavaSyncInterfaceOperationBackend.getMethodName(this.data, method);
            writeTo.append(methodName);

            // write method arguments
            writeTo.append("(");
            // Sized for every part, including headers and skipped parts; argsap counts the slots
            // actually filled, and the array is trimmed after the loop.
            String[] argsa = new String[method.parts.length];
            boolean writeComma = false;
            int argsap = 0;
            boolean firstOutPart = true;
            // These flags are defined in this scope so the mapping phases called below can read
            // them; the flatten flag is reset to false before each part.
            data.variables.defineVariable("java-generate-holder", new Boolean(true));
            data.variables.defineVariable("java-should-flatten-arguments", new Boolean(false));
            for (int i = 0; i < method.parts.length; ++i) {
                data.variables.setVariable("java-should-flatten-arguments", new Boolean(false));
                PartInfo part = method.parts[i];
                // SOAP header parts produce no Java parameter and use no argsa slot.
                if (part.isSoapHeader)
                    continue;
                // A part with neither an out type nor an out element is input-only and is declared
                // with its plain type.
                if (part.outSchemaType == null && part.outSchemaElement == null) {
                    // start for typename holdername argname triples
                    List args = getTypeArgument(part, compiler, data);
                    int s = args.size();
                    StringBuffer r = new StringBuffer();
                    // The list holds triples of type name, holder name and argument name; for an
                    // input argument only the first and third are used, e.g. ["int", null,
                    // "count"] gives "int count".
                    for (int j = 0; j < s; j += 3) {
                        r.append( (String) args.get(j));
                        r.append(" ");
                        r.append( (String) args.get(j + 2));
                    }
                    argsa[argsap] = r.toString();
                    // end for typename holdername argname triples
                    // write it
                    if (argsa[argsap].length() > 0) {
                        if (writeComma)
                            writeTo.append(", ");
                        writeComma = true;
                        writeTo.append(argsa[argsap++]);
                    }
                } else {
                    boolean shouldFlatten = false;
                    // Promoting an output part to the return value requires no return part, no
                    // request encoding URI, exactly two parts (headers included) and output
                    // beautifying enabled in the compiler.
                    boolean generateFirstOutAsReturn = method.returnValuePart == null
                        && method.requestMessageEncodingURI == null
                        && method.parts.length == 2
                        && compiler.isBeautifyingOutputStructures();
                    // With parts [in a, out b] under those conditions, b has no input side and
                    // comes first among output parts, so its type becomes retType and it is left
                    // out of the parameter list.
                    if (firstOutPart && part.inSchemaType == null && part.inSchemaElement == null && generateFirstOutAsReturn) {
                        // the single out part becomes the return type
                        retType = getTypeName(part, compiler, data);
                        firstOutPart = false;
                    } else {
                        if (firstOutPart && shouldFlatten) {
                            data.variables.setVariable("java-generate-holder", Boolean.FALSE);
                        } else {
                            data.variables.setVariable("java-generate-holder", Boolean.TRUE);
                        }
                        // Cleared after the first output-bearing part, so the promotion above
                        // applies at most once.
                        firstOutPart = false; // keep track of the
                        // firstOutPart bool.
                        // start for typename holdername argname triples
                        List args = getHolderTypeArgument(part, compiler, data);
                        StringBuffer r = new StringBuffer();
                        int limit = args.size();
                        for (int j = 0; j < limit; j += 3) {
                            String typeName = (String) args.get(j); 
                            if (j == 0 && retType.equals("void") && shouldFlatten) {
                                retType = typeName;
                                continue;
                            }
                            String typeHolderName = (String) args.get(j + 1);
                            String parameterName = (String) args.get(j + 2);
                            // Attachments, and parts whose mapping gave no holder class, are
                            // declared with the plain type; otherwise the holder class is used,
                            // e.g. ["String", "StringHolder", "name"] gives "StringHolder name".
                            if (part.isAttachment || typeHolderName == null) {
                                r.append(typeName);
                                r.append(" ");
                                r.append(parameterName);
                            } else {
                                r.append(typeHolderName);
                                r.append(" ");
                                r.append(parameterName);
                            }
                        }
                        argsa[argsap] = r.toString();
                        // end for typename holdername argname triples
                        // write it
                        if (argsa[argsap].length() > 0) {
                            if (writeComma)
                                writeTo.append(", ");
                            writeComma = true;
                            writeTo.append(argsa[argsap++]);
                        }
                    }
                }
            }
            // Trims the array to the filled slots, so args-types lists only parameters that appear
            // in the declaration.
            if (argsap != method.parts.length) {
                // cut it
                String[] n = new String[argsap];
                System.arraycopy(argsa, 0, n, 0, argsap);
                argsa = n;
            }
            writeTo.append(")");

            if (method.faultsInfo != null) {
                FaultPartInfo[] faultPartInfos = method.faultsInfo.getFaultParts();
                boolean throwsAppended = false;
                // these maps exceptions - faults
                Map faultsMapping = (Map) data.variables.getVariable("faults-mapping");
                for (int i = 0; i < faultPartInfos.length; ++i) {
                    FaultPartInfo faultPartInfo = faultPartInfos[i];
                    // Faults without a part name are left out of the throws clause.
                    if (faultPartInfo.getName() == null)
                        continue;
                    // " throws " is written before the first declared exception and ", " before
                    // each later one.
                    if (!throwsAppended) {
                        writeTo.append(" throws ");
                        throwsAppended = true;
                    } else
                        writeTo.append(", ");
                    // A name such as "garnetor-java-mapping.pkg.MyFault" names the class directly.
                    // The prefix is stripped to give "pkg.MyFault", whose source is generated
                    // unless it is a java or javax class or is already listed as generated.
                    if (faultPartInfo.getName().startsWith("garnetor-java-mapping.")) {
                        // the fault name carries the Java exception class name
                        String exceptionClassName = faultPartInfo.getName().substring(
                                "garnetor-java-mapping.".length());
                        generateBCExceptionInstance(data, this.data, exceptionClassName);
                        writeTo.append(exceptionClassName);
                        faultsMapping.put(faultPartInfo.getFaultName(), exceptionClassName);
                    } else {
                        // generate an exception for the schema type of the fault part
                        Type partType = faultPartInfo.getSchemaType();
                        // Every bit of the complex mask must be set for the kind to count as
                        // complex; the same test with the primitive mask selects the branch below.
                        if ((partType.getKind() & Type.KIND_COMPLEX_MASK) == Type.KIND_COMPLEX_MASK) {
                            try {
                                // A nested scope keeps java-type-name and the exception flag local
                                // to this fault; the class name is read back from java-type-name
                                // after the java-type phase runs.
                                data.variables.enter();
                                data.variables.defineVariable("java-type-name", null);
                                data.variables.defineVariable("java-type-as-exception", Boolean.TRUE);
                                // With java-type-as-exception set, the java-type phase is asked to
                                // map the fault type as an exception class; a false result means
                                // no backend handled it.
                                if (compiler.processType("java-type", partType, data) == false)
                                	throw new WSDL2JavaException("No mapping for " + partType.getName());
                                data.variables.setVariable("java-type-as-exception", Boolean.FALSE);
                                String exceptionClassName = (String) data.variables
                                    .getVariable("java-type-name");
                                writeTo.append(exceptionClassName);
                                faultsMapping.put(faultPartInfo.getFaultName(), exceptionClassName);
                            } finally {
                                data.variables.leave();
                            }
                        } else if (((partType.getKind() & Type.KIND_PRIMITIVE_MASK)) == Type.KIND_PRIMITIVE_MASK) {
                            // primitive fault: wrap it in a synthetic type with one member
                            try {
                                data.variables.enter();
                                data.variables.defineVariable("java-type-name", null);
                                // The wrapper type is keyed by the fault's message QName, or by an
                                // empty-namespace QName built from the part name when the message
                                // has none.
                                QName messageQName = faultPartInfo.getMessageQName() != null ? faultPartInfo.getMessageQName() : new QName("",faultPartInfo.getName());
                                Map primitiveFaults2Type = this.data.getPrimitiveFaults2TypeMap();
                                Type t;
                                // The first fault seen for a message creates a sequence type with
                                // a single member named after the part and typed with the part's
                                // type. Later operations reuse the cached Type from the shared
                                // map.
                                if (primitiveFaults2Type.get(messageQName) == null) {
                                    t = new Type(new QName(messageQName.getNamespaceURI(),
                                                           messageQName.getLocalPart()), Type.KIND_SEQUENCE);
                                    Member m = new org.garnetor.xml.schema.Member();
                                    m.setName(new QName(null, faultPartInfo.getName()));
                                    m.setType(faultPartInfo.getType());
                                    t.addSubconstruct(m);
                                    primitiveFaults2Type.put(messageQName, t);
                                }
                                else {
                                    t = (Type) primitiveFaults2Type.get(messageQName);
                                }
                                data.variables.defineVariable("java-type-as-exception", Boolean.TRUE);
                                if (compiler.processType("java-type", t, data) == false)
                                	throw new WSDL2JavaException("No mapping for " + partType.getName());
                                data.variables.setVariable("java-type-as-exception", Boolean.FALSE);
                                String exceptionClassName = (String) data.variables
                                    .getVariable("java-type-name");
                                writeTo.append(exceptionClassName);
                                faultsMapping.put(faultPartInfo.getFaultName(), exceptionClassName);
                            } finally {
                                data.variables.leave();
                            }
                        }
                    }
                }
            }
            // Results are stored under return-type, args-types and method-decl; the declaration
            // holds no return type, e.g. "find(int count) throws pkg.MyFault".
            data.variables.setVariable("return-type", retType);
            data.variables.setVariable("args-types", argsa);
            data.variables.setVariable("method-decl", writeTo.toString());
            return ProcessingState.OK;
        } finally {
            data.variables.leave();
        }
    }

    /**
     * return recognized phases
     */
    public String[] getRecognizedPhases() {
        // Only the operation-decl phase is reported; processOperation forwards any other phase.
        return new String[] { "operation-decl" };
    }


    /**
     * Maps an attachment part to a schema Type for the argument-declaration phase. A content type
     * mapped to a specific class yields a type in the attachment namespace named by that class. A
     * mapping to one of the three generic attachment classes, or no mapping, falls back on the
     * part type: 1 gives the request attachment type, 2 the response type, and anything else the
     * generic type.
     */
    private static Type getAttachmentType(int partType, String contentType, TypeMappingContext ctx) {
        String mapped = ctx.getAttachmentClassName(contentType);
        if (mapped != null && !mapped.equals("org.garnetor.wasp.types.MessageAttachment") && !mapped.equals("org.garnetor.wasp.types.RequestMessageAttachment") && !mapped.equals("org.garnetor.wasp.types.ResponseMessageAttachment"))
            return new Type(new QName(Helper.ATTACHMENT_NS, mapped));
        if (partType == 1)
            return new Type(Helper.REQUEST_ATTACHMENT_TYPE);
        if (partType == 2)
            return new Type(Helper.RESPONSE_ATTACHMENT_TYPE);
        return new Type(Helper.ATTACHMENT_TYPE);
    }


    /**
     * Runs the argument-declaration phase for a part and returns the list that phase fills with
     * type name, holder name and argument name triples. The argument name is the part name turned
     * into a Java identifier. Attachments are mapped through getAttachmentType. Otherwise the
     * first set of input element, input type, output element and output type is used, trying the
     * direction-specific phase before the generic one. A part with none of these returns the empty
     * list.
     */
    public static List getTypeArgument(PartInfo part, WSDL2Java compiler, WSDL2JavaData sdata)
        throws WSDL2JavaException {
    	sdata.variables.enter();
        try {
            sdata.variables.defineVariable("java-argument-decl", new ArrayList());
            sdata.variables.defineVariable("java-argument-name", Helper.toJavaIdentifier(part.partName));
            if (part.isAttachment) {
                if (!compiler.processType("java-argument-decl", getAttachmentType(part.partType, part.mimeType, sdata.typeContext), sdata))
                    throw new WSDL2JavaException("No mapping for " + part.inSchemaElement);
            } else if (part.inSchemaElement != null) {
                if (!compiler.processElement("java-argument-decl-in", part.inSchemaElement, sdata)) {
	                if (!compiler.processElement("java-argument-decl", part.inSchemaElement, sdata))
	                    throw new WSDL2JavaException("No mapping for " + part.inSchemaElement);
                }
            } else if (part.inSchemaType != null) {
                if (!compiler.processType("java-argument-decl-in", part.inSchemaType, sdata)) {
	                if (!compiler.processType("java-argument-decl", part.inSchemaType, sdata))
	                    throw new WSDL2JavaException("No mapping for " + part.inSchemaType);
                }
            } else if (part.outSchemaElement != null) {
                if (!compiler.processElement("java-argument-decl-out", part.outSchemaElement, sdata)) {
	                if (!compiler.processElement("java-argument-decl", part.outSchemaElement, sdata))
	                    throw new WSDL2JavaException("No mapping for " + part.outSchemaElement);
                }
            } else if (part.outSchemaType != null) {
                if (!compiler.processType("java-argument-decl-out", part.outSchemaType, sdata)) {
	                if (!compiler.processType("java-argument-decl", part.outSchemaType, sdata))
	                    throw new WSDL2JavaException("No mapping for " + part.outSchemaType);
                }
            }
            // The list is the one defined at the start of this scope, read before the scope is
            // left.
            return (ArrayList) sdata.variables.getVariable("java-argument-decl");
        } finally {
            sdata.variables.leave();
        }

    }
    
    
    /**
     * Returns the Java class name for a part's value. Attachments resolve straight from the
     * content-type mapping, which may be a generic attachment class; without a mapping, part type
     * 1, 2 or other gives the request, response or generic attachment class. Other parts run the
     * java-type phase on the first set of input element, input type, output element and output
     * type, then read java-type-name. That variable is defined as null in this scope, so a phase
     * that sets nothing, or a part with none of the four, raises an exception.
     */
    public static String getTypeName(PartInfo part, WSDL2Java compiler, WSDL2JavaData sdata)
        throws WSDL2JavaException {
    	sdata.variables.enter();
    	try {
    		Object mappedObject = null; 
    		sdata.variables.defineVariable("java-type-name", null);
	        if (part.isAttachment) {
	            String mapped = sdata.typeContext.getAttachmentClassName(part.mimeType);
	            if (mapped != null)
	                return mapped;
	            else {
	                if (part.partType == 1)
	                    return "org.garnetor.wasp.types.RequestMessageAttachment";
	                else if (part.partType == 2)
	                    return "org.garnetor.wasp.types.ResponseMessageAttachment";
	                else
	                    return "org.garnetor.wasp.types.MessageAttachment";
	            }
	        } else {
	            if (part.inSchemaElement != null) {
	            	mappedObject = part.inSchemaElement;
	                if (!compiler.processElement("java-type", part.inSchemaElement, sdata))
	                    throw new WSDL2JavaException("No mapping for " + mappedObject);
	            } else if (part.inSchemaType != null) {
	            	mappedObject = part.inSchemaType;
	                if (!compiler.processType("java-type", part.inSchemaType, sdata))
	                    throw new WSDL2JavaException("No mapping for " + mappedObject);
	            } else if (part.outSchemaElement != null) {
	            	mappedObject = part.outSchemaElement;
	                if (!compiler.processElement("java-type", part.outSchemaElement, sdata))
	                    throw new WSDL2JavaException("No mapping for " + mappedObject);
	            } else if (part.outSchemaType != null) {
	            	mappedObject = part.outSchemaType;
	                if (!compiler.processType("java-type", part.outSchemaType, sdata))
	                    throw new WSDL2JavaException("No mapping for " + mappedObject);
	            }
	            String typeName = (String) sdata.variables.getVariable("java-type-name");
	            if (typeName == null) 
	                throw new WSDL2JavaException("No mapping for " + mappedObject);
	            return typeName;
	        }
    	} finally {
    		sdata.variables.leave();
    	}
    }

    /**
     * Like getTypeArgument, but only the output element or type is consulted, with the
     * holder-argument phase as fallback. Part type 3 skips the java-argument-decl-out phase and
     * goes straight to java-holder-argument-decl. Other part types try the out phase first and use
     * the holder phase only when it fails. A non-attachment part without an output side yields the
     * empty list.
     */
    public static List getHolderTypeArgument(PartInfo part, WSDL2Java compiler, WSDL2JavaData sdata)
        throws WSDL2JavaException {
    	sdata.variables.enter();
        try {
        	Object mappedObject = null;
	        sdata.variables.defineVariable("java-argument-name", Helper.toJavaIdentifier(part.partName));
	        sdata.variables.defineVariable("java-argument-decl", new ArrayList());	        
	        if (part.isAttachment) {
	        	// The MessageAttachment class is loaded once and cached in the static field for
	        	// later attachment parts.
	        	mappedObject = messageAttachmentClass != null ? messageAttachmentClass : (messageAttachmentClass = loadClass("org.garnetor.wasp.types.MessageAttachment"));
	            if (!compiler.processType("java-argument-decl", getAttachmentType(part.partType, part.mimeType, sdata.typeContext), sdata))
	                throw new WSDL2JavaException("No mapping for " + part.inSchemaElement);
	        } else if (part.outSchemaElement != null) { 
	        	mappedObject = part.outSchemaElement;
		        if ((part.partType == 3 || !compiler.processElement("java-argument-decl-out", part.outSchemaElement, sdata))	      
					&& !compiler.processElement("java-holder-argument-decl", part.outSchemaElement, sdata))
	                    throw new WSDL2JavaException("No mapping for " + mappedObject);
	        } else if (part.outSchemaType != null) {
	        	mappedObject = part.outSchemaType;
		        if ((part.partType == 3 || !compiler.processType("java-argument-decl-out", part.outSchemaType, sdata))
		        	&& !compiler.processType("java-holder-argument-decl", part.outSchemaType, sdata))
	                    throw new WSDL2JavaException("No mapping for " + mappedObject);
	        }
	        return (ArrayList) sdata.variables.getVariable("java-argument-decl");
		} finally {
			sdata.variables.leave();
		}
    }
    
    /**
     * Filled by getHolderTypeArgument on the first attachment part it sees.
     */
    static Class messageAttachmentClass;
    
    /**
     * Returns the holder class name for an output part through the java-type-holder phase, reading
     * java-type-name from a fresh scope. Attachments always give the generic MessageAttachment
     * class; a part with no output element or type leaves the name null and raises an exception.
     */
    public static String getHolderTypeName(PartInfo part, WSDL2Java compiler, WSDL2JavaData sdata)
        throws WSDL2JavaException {
    	sdata.variables.enter();
    	try {
    		Object mappedObject = null;
    		sdata.variables.defineVariable("java-type-name", null);
	        if (part.isAttachment) {
	            return "org.garnetor.wasp.types.MessageAttachment";
	        } else {
	            if (part.outSchemaElement != null) {
	            	mappedObject = part.outSchemaElement;
	                if ( !compiler.processElement("java-type-holder", part.outSchemaElement, sdata) )
	                    throw new WSDL2JavaException("No mapping for " + mappedObject);
	            } else if (part.outSchemaType != null) {
	            	mappedObject = part.outSchemaType;
	                if ( !compiler.processType("java-type-holder", part.outSchemaType, sdata) )
	                    throw new WSDL2JavaException("No mapping for " + mappedObject);
	            }
	            String typeName = (String) sdata.variables.getVariable("java-type-name");
	            if (typeName == null) 
	                throw new WSDL2JavaException("No mapping for " + mappedObject);
	            return typeName;
	        }
    	} finally {
    		sdata.variables.leave();
    	}
    }

    /**
     * Decides flattening by passing the output element, or else the output type, to Helper;
     * attachments and parts without an output side give false.
     */
    public static boolean shouldFlatten(PartInfo part, WSDL2JavaData data) {
        boolean ret;
        if (part.isAttachment)
            return false;
        if (part.outSchemaElement != null) {
            ret = Helper.shouldFlatten(data, part.outSchemaElement);
            return ret;
        } else if (part.outSchemaType != null) {
            ret = Helper.shouldFlatten(data, part.outSchemaType);
            return ret;
        }
        return false;
    }

    /**
     * Return suggested argument name
     */
    public static String getArgumentName(PartInfo part) {
        // Returns the raw part name, without the Java identifier conversion used by the argument
        // helpers.
        return part.partName;
    }

    /**
     * Writes a source file for an exception class named by a mapped fault. Classes in java and
     * javax packages are never generated. When the already-generated-exceptions set is defined,
     * each class is written once per set; without it, a file is written on every call. The
     * template receives 1 or 0 for whether a package is known, then the package, the simple class
     * name and a comment prefix.
     */
    static void generateBCExceptionInstance(WSDL2JavaData cdata, JavaBackendData data,
                                            String fullClassName) throws WSDL2JavaException {
        if (fullClassName.startsWith("java.") || fullClassName.startsWith("javax."))
            return;
        try {
            Set alreadyGen = (Set) cdata.variables.getVariable("already-generated-exceptions");
            if (alreadyGen != null) {
                if (alreadyGen.contains(fullClassName))
                    return;
                else
                    alreadyGen.add(fullClassName);
            }
            String fileName = data.getFName(fullClassName, "");
            String exceptionPackage = data.getPackage(fullClassName);
            String className = getExceptionClassName(fullClassName);
            // The writer is closed after the template is printed; any IOException in this block is
            // rethrown wrapped in WSDL2JavaException.
            PrintWriter writer = cdata.compilerIO.getWriter(fileName);
            writer.println(MessageFormat.format(_messages
                .getString("wsdlcompiler.java.bc.exception"), exceptionPackage != null ? new Integer(
                1)
                : (Object) new Integer(0), exceptionPackage, className, " * "));
            writer.close();
        } catch (IOException e) {
            throw new WSDL2JavaException(e);
        }
    }

    /**
     * Strips the package: "pkg.sub.MyFault" gives "MyFault", and a name without a dot is returned
     * unchanged.
     */
    private static String getExceptionClassName(String exceptionName) {
        int p = exceptionName.lastIndexOf('.');
        if (p >= 0)
            return exceptionName.substring(p + 1);
        else
            return exceptionName;
    }

    /**
     * Turns a missing class into NoClassDefFoundError carrying the same message, so callers need
     * not handle the checked exception.
     */
    static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
