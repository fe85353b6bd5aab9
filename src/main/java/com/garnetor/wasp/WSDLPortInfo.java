/*
 * Turns the binding operations of one WSDL port into SOAPMethodInfo descriptors, which record each
 * operation's parameters, return value, SOAP headers, attachments, encodings and faults. Callers
 * look a descriptor up by Java method (or a caching handle), by soapAction, or by request element
 * QName. Each lookup kind has its own cache, keyed first by serialization id. On a miss,
 * parseMethod picks the BindingOperation, prepareAndGetSchema loads the schema for that
 * serialization id and encoding URI from the shared WSDLSchemas, and convertBindingOperation
 * builds the descriptor. The public lookups synchronize on this instance, schema preparation also
 * locks the WSDLSchemas object, and removeInfos clears every cache for one serialization id.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.garnetor.util.SignatureHelper;
import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.wsdl.util.XmlUtil;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.dime.DIMEMessage;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.http.HTTPUrlEncoded;
import javax.wsdl.extensions.http.HTTPUrlReplacement;
import javax.wsdl.extensions.mime.MIMEContent;
import javax.wsdl.extensions.mime.MIMEMultipartRelated;
import javax.wsdl.extensions.mime.MIMEPart;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.garnetor.util.Base64;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.ixretia.wsdl.extensions.java.JavaOperation;

/**
 * Wraps one port together with its binding and port type and serves the descriptors built from
 * them.
 */
public class WSDLPortInfo implements SOAPPortInfo  {
  private static final Category cat = Category.getCategory("com.garnetor.wasp.WSDLPortInfo");
  /**
   * Looked up once through Context when the class loads and shared by every instance; it supplies
   * type mapping contexts and namespace-to-location maps keyed by serialization id and encoding
   * URI.
   */
  private static SerializationRepository serializationRepo = (SerializationRepository)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");

  /**
   * The four caches below are all keyed first by serialization id. The inner map here goes from a
   * Java Method or caching handle to its descriptor, the next from request QName, the next from
   * the soapAction string, and the last holds the whole descriptor array built by getMethodInfos.
   * Inner maps are created lazily on first use for an id.
   */
  private Map serializationIdToJavaMethodToMethodInfo = new HashMap(11, 0.75f);
  private Map serializationIdToOperationToMethodInfo = new HashMap(11, 0.75f);
  private Map serializationIdToSoapActionToMethodInfo = new HashMap(11, 0.75f);
  private Map serializationIdToAllMethodInfos = new HashMap(11, 0.75f);

  private String endpointURI;
  private String documentation;

  private WSDLServiceInfo soapServiceInfo;
  private Definition definition;
  private Service service;
  private Port port;
  private Binding binding;
  private PortType portType;
  /**
   * Only read and written through getCorrectSchema and setCorrectSchema; the parsing code gets its
   * schemas from wsdlSchemas instead.
   */
  private Schema correctSchema;
  private  WSDLSchemas wsdlSchemas;
  /**
   * Filled lazily by getBindingExtensibilityElementQName, which also sets isHTTPGET; getProtocol
   * reads both after calling that method.
   */
  private javax.xml.namespace.QName bindingExtensibilityElementQName;
  private boolean isHTTPGET;

  /**
   * Stands in for the merged wrapper parts when no unwrapping happens, so its length of zero keeps
   * the array arithmetic in convertBindingOperation neutral.
   */
  private static final SOAPMethodInfo.PartInfo[] EMPTY_PARTINFOS = new SOAPMethodInfo.PartInfo[0];
  /**
   * Lookups that take no unwrap argument use this value, so they never unwrap document wrapper
   * elements.
   */
  private static final boolean DEFAULT_SHOULD_UNWRAP = false;

  /**
   * XML Schema binary types; isBase64 compares a part's type chain against these two to mark DIME
   * attachment parts.
   */
  private static final QName BASE64_BINARY_TYPE = new QName("http://www.w3.org/2001/XMLSchema", "base64Binary");
  private static final QName HEX_BINARY_TYPE = new QName("http://www.w3.org/2001/XMLSchema", "hexBinary");

  /**
   * Stores the WSDL objects as given. The port may be null, and in that case the endpoint URI and
   * the documentation stay null; otherwise both are read from the port once, here.
   */
  public WSDLPortInfo(WSDLServiceInfo soapServiceInfo, Definition definition, Service service, Port port,
                      Binding binding, PortType portType, WSDLSchemas wsdlSchemas)
    throws SchemaException {
  	this.soapServiceInfo = soapServiceInfo;
    this.definition = definition;
    this.service = service;
    this.port = port;
    this.binding = binding;
    this.portType = portType;
    this.wsdlSchemas = wsdlSchemas;

    if (port != null) {
      endpointURI = WSDLUtil.getAddressLocationURI(port);
      documentation = DOMWriter.serializeContent(port.getDocumentationElement(), true);
    } else {
      endpointURI = null;
      documentation = null;
    }

  }

  public String getDocumentation() {
    return documentation;
  }

  public String getPortName() {
    if (port != null)
      return port.getName();
    else
      return null;
  }

  /**
   * Requires a non-null portType; there is no null guard as there is for the port.
   */
  public QName getPortTypeQName() {
    return portType.getQName();
  }

  /**
   * Looks up the descriptor for a reflected Method, using the Method object itself as the cache
   * key. On a miss it parses with the default unwrap setting and stores the result twice: under
   * the method, and under its request QName in the operation map, so a later QName lookup finds
   * the same descriptor. A null result is not stored, so the next call parses again and logs
   * again.
   */
  public synchronized SOAPMethodInfo getMethodInfo(String serializationId, String methodNameInClass, Method method)
    throws SchemaException, WSDLException
  {
    Map javaMethodToMethodInfo = (Map)serializationIdToJavaMethodToMethodInfo.get(serializationId);
    if (javaMethodToMethodInfo == null) {
      javaMethodToMethodInfo = new HashMap(19);
      serializationIdToJavaMethodToMethodInfo.put(serializationId, javaMethodToMethodInfo);
    }

    SOAPMethodInfo ret = (SOAPMethodInfo)javaMethodToMethodInfo.get(method);
    if (ret != null) return ret;

    ret = parseMethod(serializationId, methodNameInClass, method.getParameterTypes(), method.getReturnType(), DEFAULT_SHOULD_UNWRAP);
    if (ret != null) {
      javaMethodToMethodInfo.put(method, ret);
      getOperationToMethodInfo(serializationId).put(ret.requestName, ret);
    } else {
      cat.warn(new StringBuffer()
               .append("Don't have a WSDL method for java method ")
               .append(method).toString());
    }
    
    return ret;
  }

  /**
   * Delegates with the default unwrap flag, so these callers never get unwrapped parameters.
   */
  public SOAPMethodInfo getMethodInfo(String serializationId, String methodNameInClass, Object handleForCaching,
                                      Class[] argTypes, Class returnType)
    throws SchemaException, WSDLException
  {
    return getMethodInfo(serializationId, methodNameInClass, handleForCaching, argTypes, returnType, DEFAULT_SHOULD_UNWRAP);
  }

  /**
   * Caches only when handleForCaching is non-null, and the handle is the key. With a null handle
   * every call parses the binding again and stores nothing. The key does not include the unwrap
   * flag, so once a handle is cached, later calls get the descriptor built with the first call's
   * unwrap value.
   */
  public synchronized SOAPMethodInfo getMethodInfo(String serializationId, String methodNameInClass, Object handleForCaching,
                                      Class[] argTypes, Class returnType, boolean unwrap)
    throws SchemaException, WSDLException
  {
    if (handleForCaching != null) {
      Map javaMethodToMethodInfo = (Map)serializationIdToJavaMethodToMethodInfo.get(serializationId);
      if (javaMethodToMethodInfo == null) {
	javaMethodToMethodInfo = new HashMap(19);
	serializationIdToJavaMethodToMethodInfo.put(serializationId, javaMethodToMethodInfo);
      }

      SOAPMethodInfo ret = (SOAPMethodInfo)javaMethodToMethodInfo.get(handleForCaching);
      if (ret != null) return ret;

      ret = parseMethod(serializationId, methodNameInClass, argTypes, returnType, unwrap);
      if (ret != null) {
	// The descriptor is also registered under its request QName so the QName lookup shares it.
	javaMethodToMethodInfo.put(handleForCaching, ret);
	getOperationToMethodInfo(serializationId).put(ret.requestName, ret);
      } else {
        cat.warn(new StringBuffer()
                 .append("Don't have a WSDL method for java method ")
                 .append(handleForCaching).toString());
      }
      
      return ret;
    } else {
      return parseMethod(serializationId, methodNameInClass, argTypes, returnType, unwrap);
    }
  }

  /**
   * Returns the request-QName map for this serialization id, creating and registering an empty one
   * on first use; two of the public lookups share it.
   */
  private Map getOperationToMethodInfo(String serializationId) {
    Map operationToMethodInfo = (Map)serializationIdToOperationToMethodInfo.get(serializationId);
    if (operationToMethodInfo == null) {
      operationToMethodInfo = new HashMap(19);
      serializationIdToOperationToMethodInfo.put(serializationId, operationToMethodInfo);
    }
    return operationToMethodInfo;
  }

  /**
   * Resolves by exact soapAction string. The result is cached only in the soapAction map and not
   * in the request-QName map. As elsewhere, the cache ignores the unwrap flag after the first
   * successful lookup.
   */
  public synchronized SOAPMethodInfo getMethodInfo(String serializationId, String operationSoapAction, boolean unwrap)
    throws SchemaException, WSDLException
  {
    Map soapActionToMethodInfo = (Map)serializationIdToSoapActionToMethodInfo.get(serializationId);
    if (soapActionToMethodInfo == null) {
      soapActionToMethodInfo = new HashMap(19);
      serializationIdToSoapActionToMethodInfo.put(serializationId, soapActionToMethodInfo);
    }

    SOAPMethodInfo ret = (SOAPMethodInfo)soapActionToMethodInfo.get(operationSoapAction);
    if (ret != null) return ret;

    ret = parseMethod(serializationId, operationSoapAction, unwrap);
    if (ret != null) {
      soapActionToMethodInfo.put(operationSoapAction, ret);
    } else {
      cat.warn(new StringBuffer()
               .append("Don't have a WSDL method for soapAction ")
               .append(operationSoapAction).toString());
    }

    return ret;
  }

  /**
   * Resolves by request element QName. A hit may be a descriptor first built by one of the
   * Java-method lookups, because those also fill this map.
   */
  public synchronized SOAPMethodInfo getMethodInfo(String serializationId, QName operationMessageName, boolean unwrap)
    throws SchemaException, WSDLException
  {
    Map operationToMethodInfo = getOperationToMethodInfo(serializationId);

    SOAPMethodInfo methodInfo = (SOAPMethodInfo)operationToMethodInfo.get(operationMessageName);
    if (methodInfo != null) return methodInfo;

    methodInfo = parseMethod(serializationId, operationMessageName, unwrap);
    if (methodInfo != null) {
      operationToMethodInfo.put(methodInfo.requestName, methodInfo);
    } else {
      cat.warn(new StringBuffer()
               .append("Don't have a WSDL method for request name ")
               .append(operationMessageName).toString());
    }
    return methodInfo;
  }

  /**
   * Decides whether a WSDL part can carry a value of the Java class named javaType. The part's
   * type attribute is used, or else the schema type of its element; an element whose type has no
   * name never matches. The two Constants reference types match any Java type. Otherwise the type
   * mapping context maps the schema type to a Java class name, which must equal javaType exactly.
   * For example, if the context maps the part's type to "java.lang.String", only an argument whose
   * Class.getName() is that string matches.
   */
  private static boolean checkTypesMatch(Part part, String javaType, TypeMappingContext tmCtx)
    throws SchemaException
  {
    QName schemaType = part.getTypeName();
    if (schemaType == null) {
      QName elementName = part.getElementName();
      // A part with neither a type nor an element attribute cannot be checked, so matching stops
      // with an exception instead of skipping the candidate.
      if (elementName == null) throw new SchemaException("At least WSLD <part> type or element attribute is required for " + part.getName());
      Member elementMember = tmCtx.getSchema().getSchemaElement(elementName);
      if (elementMember == null) throw new SchemaException("Element " + elementName + " not found in schema.");
      schemaType = elementMember.getType().getName();
      if (schemaType == null) return false;
    }

    // Reference and JNDI instance types stand for arbitrary objects, so no Java type comparison is
    // made for them.
    if (Constants.IREF_TYPE_QNAME.equals(schemaType) || Constants.JNDIINSTANCE_TYPE_QNAME.equals(schemaType)) return true;

    String javaTypeMapping = tmCtx.getType(tmCtx.getSchemaType(schemaType));
    return javaType.equals(javaTypeMapping);
  }

  public Schema getCorrectSchema() {
    return correctSchema;
  }

  public void setCorrectSchema(Schema schema) {
    correctSchema = schema;
  }

  /**
   * Both overloads delegate to SignatureHelper. The resulting string is what testSoapAction,
   * testNamespace and the JavaOperation signature are compared against, so all of them must use
   * the same format.
   */
  protected static String getSignature(Method method) {
    return SignatureHelper.getSignature(method);
  }

  protected static String getSignature(Class[] argTypes, Class returnType) {
    return SignatureHelper.getSignature(argTypes, returnType);
  }

  /**
   * Extension interface classes, loaded once through classForName the first time each is needed
   * and then reused. The generic finders test elements against them with isInstance.
   */
  private static Class soapOperationClass;
  private static Class soapBindingClass;
  private static Class httpOperationClass;
  private static Class javaOperationClass;
  private static Class soapBodyClass;

  /**
   * Checks whether the operation's soap:operation soapAction carries the given signature. The text
   * after the last '#' is Base64-decoded as UTF-8 and must equal the signature. A soapAction
   * shaped like "urn:svc#method#" followed by encoded text qualifies; one with no '#' or with '#'
   * only at index 0 does not.
   */
  private boolean testSoapAction(BindingOperation bOperation, String signature) {

    String soapAction = null;
    SOAPOperation extensibilitySOAPOperation = (SOAPOperation)getBindingOperationExtensibilityElement(bOperation, soapOperationClass == null ? (soapOperationClass = classForName("javax.wsdl.extensions.soap.SOAPOperation")) : soapOperationClass);
    if (extensibilitySOAPOperation != null) soapAction = extensibilitySOAPOperation.getSoapActionURI();
    if (soapAction != null) {
      int hashIndex = soapAction.indexOf("#");
      if (hashIndex >= 0) {
        // the Base64-encoded signature follows the last '#'
        int lastHashIndex = soapAction.lastIndexOf("#");
        if (lastHashIndex > 0) {
          String encodedPart = soapAction.substring(lastHashIndex + 1);
          try {
            String sig = new String(Base64.decode(encodedPart.getBytes(Constants.UTF_8)), Constants.UTF_8);
            if (signature.equals(sig)) {
              return true;
            } else {
              return false;
            }
          } catch (Exception ex) {}
        }
      }
    }
    return false;
  }

  /**
   * Same test as testSoapAction, but on the namespace of the input soap:body, found through a MIME
   * multipart when there is one. At least two '#' are needed. Everything after the second '#' is
   * decoded as US-ASCII, so a namespace "urn:x#m#" followed by encoded text yields that encoded
   * text. Any decoding failure returns false.
   */
  private boolean testNamespace(BindingOperation bindingOperation, String signature) {

    MIMEMultipartRelated mimeInput = null;
    String requestNamespaceURI = null;

    if (bindingOperation.getBindingInput() != null) mimeInput = getMIMEMultipartRelated(bindingOperation.getBindingInput());
    SOAPBody body = getSOAPBody(bindingOperation.getBindingInput(), mimeInput);

    if (body != null) requestNamespaceURI = body.getNamespaceURI();
    if (requestNamespaceURI == null) return false;

    int methodNamePos = requestNamespaceURI.indexOf('#');
    String encodedSignature = requestNamespaceURI;
    if (methodNamePos >= 0) {
      int signaturePos = encodedSignature.indexOf('#', methodNamePos + 1);
      if (signaturePos >= 0) {
        String sig = encodedSignature.substring(signaturePos + 1);
        try {
          sig = new String(Base64.decode(sig.getBytes("US-ASCII")), "US-ASCII");
          return signature.equals(sig);
        } catch (Exception ex) {
        }
      }
    }
    return false;
  }

  /**
   * Picks the binding operation for a Java method in two passes. First, the operation name must
   * match methodNameInClass and be unique in the binding. If the name is missing or overloaded,
   * the second pass tries the same-named operations in binding order: a java:operation extension
   * with equal name and signature, then a signature in the soapAction, then a signature in the
   * request namespace, then a comparison of part types against the Java types. If nothing matches,
   * convertBindingOperation receives null and throws WSDLException, so this method does not return
   * null.
   */
  private SOAPMethodInfo parseMethod(String serializationId, String methodNameInClass, Class[] argTypes, Class returnType, boolean unwrap)
    throws SchemaException, WSDLException 
  {
    BindingOperation bindingOperation = null;
    String encodingURI = null;
    TypeMappingContext tmCtx = null;

    // Without a binding there are no operations to choose from; descriptors built from the port
    // type alone come only from getMethodInfos.
    if (binding == null) throw new WSDLException(WSDLException.OTHER_ERROR, "Need to have <binding> in call to parseMethod");

    List bindingOperations = binding.getBindingOperations();
    for(Iterator i = bindingOperations.iterator(); i.hasNext(); ) {
      BindingOperation oper = (BindingOperation)i.next();
      // an overloaded name is ambiguous and resolved by signature below
      if (methodNameInClass.equals(oper.getName())) {
        // A second operation with the same name makes the name ambiguous: the first match is
        // dropped and the loop ends, which sends resolution into the signature pass.
        if (bindingOperation != null) {
          bindingOperation = null;
          break;
        } else {
          bindingOperation = oper;
          encodingURI = getEncodingURI(bindingOperation);
        }
      }
    }
    
    // Computed once and compared against every candidate in the signature pass.
    String signature = getSignature(argTypes, returnType);

    if (bindingOperation == null) {
      JavaOperation javaOperation;
        
      for(Iterator bOperationI = binding.getBindingOperations().iterator(); bOperationI.hasNext(); ) {
        BindingOperation bOperation = (BindingOperation)bOperationI.next();
        if (!methodNameInClass.equals(bOperation.getName())) continue;

        javaOperation = getJavaOperation(bOperation);

        // When a java:operation element is present it alone decides the match; the soapAction,
        // namespace and type tests run only for operations without one.
        if (javaOperation != null) {
	  if (methodNameInClass.equals(javaOperation.getJavaName())) {
	    if (signature.equals(javaOperation.getJavaSignature())) {	    
	      bindingOperation = bOperation;
	      encodingURI = getEncodingURI(bOperation);
	      break;
	    }
	  }
	} else {
	  if (testSoapAction(bOperation, signature)) {
            bindingOperation = bOperation;
            encodingURI = getEncodingURI(bOperation);
            break;
          }
          if (testNamespace(bOperation, signature)) {
            bindingOperation = bOperation;
            encodingURI = getEncodingURI(bOperation);
            break;
          }

          Operation operation = bOperation.getOperation();
          
          Message inMsg = (operation.getInput() != null) ? operation.getInput().getMessage() : null;
          Message outMsg = (operation.getOutput() != null) ? operation.getOutput().getMessage() : null;
          
          // Each candidate may use a different encoding, so a fresh type mapping context with that
          // encoding's schema is created per candidate. The previous context is released first, so
          // at most one is held at a time, and the last one is released after the loop.
          String testedEncodingURI = getEncodingURI(bOperation);
          if (tmCtx != null) serializationRepo.releaseTypeMappingContext(tmCtx);
          tmCtx = serializationRepo.createTypeMappingContext(serializationId, testedEncodingURI, "java");
          tmCtx.setSchema(prepareAndGetSchema(serializationId, testedEncodingURI), true);
          
          // The return value is looked for in a part named "response", then "return", then
          // "result". If none of them exists, only a void Java method can match; otherwise the
          // part's type must map to the Java return type.
          if (outMsg != null) {
            Map partMap = outMsg.getParts();
            Part retPart = (Part)partMap.get("response");
            if (retPart == null) retPart = (Part)partMap.get("return");
            if (retPart == null) retPart = (Part)partMap.get("result");
            
            String methodRetTypeName = returnType.getName();
            if (retPart == null) {
              if (!methodRetTypeName.equals("void")) {
                continue;
              }
            } else if (!checkTypesMatch(retPart, methodRetTypeName, tmCtx)) continue;
          }

          // An operation without an input message never reaches any of the breaks below, so it is
          // never chosen by this type comparison.
          if (inMsg != null) {
            List paramList = operation.getParameterOrdering();
            // Without a parameterOrder the arguments cannot be compared by position, so only a
            // method with no arguments is accepted.
            if (paramList == null) {
              if (argTypes == null || argTypes.length == 0) {
                bindingOperation = bOperation;
                encodingURI = testedEncodingURI;
                break;
              } else {
                continue;
              }
            }
            
            if (argTypes == null || argTypes.length != paramList.size()) {
              continue;
            }

            if (argTypes == null || argTypes.length != paramList.size()) {
              continue;
            }

            boolean match = true;
            int paramIndex = 0;
            // Compares parameterOrder part i with Java argument i. For example, with order [a, b]
            // and arguments (String, int), part a must map to "java.lang.String" and part b to
            // "int".
            for(Iterator paramI = paramList.iterator(); paramI.hasNext(); ) {
              String partName = (String)paramI.next();
              Part inPart = inMsg.getPart(partName);
              if (!checkTypesMatch(inPart, argTypes[paramIndex].getName(), tmCtx)) {
                match = false;
                break;
              }                        
              paramIndex++;
            }
            
            if (match) {
              bindingOperation = bOperation;
              encodingURI = testedEncodingURI;
              break;
            }
          }
        }
      }
    }

    // Releases the context of the last candidate tried, whether or not it matched.
    if (tmCtx != null) serializationRepo.releaseTypeMappingContext(tmCtx);

    // encodingURI is null for literal bodies without encodingStyle, and that null is itself the
    // key of the schema used here.
    return convertBindingOperation(prepareAndGetSchema(serializationId, encodingURI), bindingOperation, binding, methodNameInClass, unwrap);
  }

  /**
   * Returns the schema for this serialization id and encoding, preparing it on the first request.
   * Locking the shared WSDLSchemas makes the check, the preparation and the reread one step, so
   * concurrent callers prepare a schema only once. The result can still be null if preparation
   * registers nothing.
   */
  private Schema prepareAndGetSchema(String serializationId, String encodingURI)
    throws SchemaException
  {
    synchronized(wsdlSchemas) {
      Schema schema = getSchema(serializationId, encodingURI);
      if (schema == null) {
	prepareSchema(serializationId, encodingURI);

	schema = getSchema(serializationId, encodingURI);
      }
      return schema;
    }
  }

  /**
   * Returns the first java:operation extension of the operation, or null.
   */
  private JavaOperation getJavaOperation(BindingOperation operation) {
    if (operation == null) return null;

    List ext = operation.getExtensibilityElements();
    for (Iterator i = ext.iterator(); i.hasNext(); ) {
      ExtensibilityElement exte = (ExtensibilityElement)i.next();
      if (exte instanceof JavaOperation) return (JavaOperation)exte;
    }
    return null;
  }

  /**
   * Builds a full descriptor for each binding operation in order and returns the first whose
   * request QName equals the one asked for. Every operation before the match costs a schema lookup
   * and a conversion. The QName text is passed as the method name only for error messages.
   */
  private SOAPMethodInfo parseMethod(String serializationId, QName operationMessageName, boolean unwrap)
    throws SchemaException, WSDLException
  {
    for(Iterator i = binding.getBindingOperations().iterator(); i.hasNext(); ) {
      BindingOperation bindingOperation = (BindingOperation)i.next();
      bindingOperation.getOperation();
      SOAPMethodInfo mi = convertBindingOperation(prepareAndGetSchema(serializationId, getEncodingURI(bindingOperation)), bindingOperation, binding, operationMessageName.toString(), unwrap);
      if (operationMessageName.equals(mi.requestName)) return mi;
    }
    return null;
  }

   /**
    * Returns the descriptor of the first binding operation whose soap:operation soapAction equals
    * the given string exactly. Operations without soap:operation are skipped, and null is returned
    * when none match.
    */
   private SOAPMethodInfo parseMethod(String serializationId, String operationSoapAction, boolean unwrap)
    throws SchemaException, WSDLException
  {
    for(Iterator i = binding.getBindingOperations().iterator(); i.hasNext(); ) {
      BindingOperation bindingOperation = (BindingOperation)i.next();
      SOAPOperation extensibilitySOAPOperation = (SOAPOperation)getBindingOperationExtensibilityElement(bindingOperation, soapOperationClass == null ? (soapOperationClass = classForName("javax.wsdl.extensions.soap.SOAPOperation")) : soapOperationClass);
      if (extensibilitySOAPOperation != null) {
        String operationSoapActionFromWsdl = extensibilitySOAPOperation.getSoapActionURI();
	if (operationSoapAction.equals(operationSoapActionFromWsdl)) return convertBindingOperation(prepareAndGetSchema(serializationId, getEncodingURI(bindingOperation)), bindingOperation, binding, operationSoapAction, unwrap);
      }
    }
    return null;
  }

  /**
   * Builds the descriptor for one binding operation. In order, it reads the style and soapAction,
   * collects MIME and DIME attachment information, and optionally unwraps document wrapper
   * elements. It then creates one part entry per parameterOrder name, splitting parts that flow in
   * and out with different types, and derives both encodings and the request and response QNames.
   * Finally it sorts faults into Java exceptions and other faults, marks binary parts as DIME
   * attachments, and separates SOAP header parts from body parts. methodNameInClass only appears
   * in the exception message.
   */
  private SOAPMethodInfo convertBindingOperation(Schema schema, BindingOperation bindingOperation, Binding binding, String methodNameInClass, boolean unwrap)
    throws SchemaException, WSDLException
  {
    if ( bindingOperation == null) throw new WSDLException(WSDLException.OTHER_ERROR, "No binding operation for \"" + methodNameInClass + "\"");

    SOAPMethodInfo ret = new SOAPMethodInfo();

    SOAPBinding extensibilitySOAPBinding = (SOAPBinding)getSoapBindingExtensibilityElement(binding, soapBindingClass == null ? (soapBindingClass = classForName("javax.wsdl.extensions.soap.SOAPBinding")) : soapBindingClass);
    SOAPOperation extensibilitySOAPOperation = (SOAPOperation)getBindingOperationExtensibilityElement(bindingOperation, soapOperationClass == null ? (soapOperationClass = classForName("javax.wsdl.extensions.soap.SOAPOperation")) : soapOperationClass);
    
    if (extensibilitySOAPBinding != null) {
      // The binding-level style comes first; an operation-level style, when present, overrides it
      // below.
      ret.rpcOperation = "rpc".equals(extensibilitySOAPBinding.getStyle());
    }

    if (extensibilitySOAPOperation != null) {
      if (extensibilitySOAPOperation.getSoapActionURI() != null) ret.soapAction = extensibilitySOAPOperation.getSoapActionURI();
      if (extensibilitySOAPOperation.getStyle() != null) {
      	ret.rpcOperation = "rpc".equals(extensibilitySOAPOperation.getStyle());
      }
    }

    HTTPOperation extensibilityHTTPOperation = (HTTPOperation)getBindingOperationExtensibilityElement(bindingOperation, httpOperationClass == null ? (httpOperationClass = classForName("javax.wsdl.extensions.http.HTTPOperation")) : httpOperationClass);
    if (extensibilityHTTPOperation != null) {
      ret.httpLocationURI = extensibilityHTTPOperation.getLocationURI();
    }

    Operation oper = bindingOperation.getOperation();
    if (oper == null) throw new WSDLException(WSDLException.OTHER_ERROR, "No operation defined for bindingOperation : " + bindingOperation);

    // The list passed to getOrdering is a new ArrayList, separate from the operation's own
    // parameterOrder list.
    List ordering = oper.getParameterOrdering();
    if (ordering != null) {
      ordering = new ArrayList(ordering);
    } else {
      ordering = new ArrayList();
    }

    // Maps a part name to the MIME type of its mime:content, from the input and then the output
    // multipart. An output entry replaces an input entry with the same part name.
    Map mimeAttachmentParts = new HashMap(7);
    MIMEMultipartRelated mimeInput = null;
    MIMEMultipartRelated mimeOutput = null;
    
    if (bindingOperation.getBindingInput() != null) {
      processAttachments(mimeAttachmentParts, mimeInput = getMIMEMultipartRelated(bindingOperation.getBindingInput()));
    }

    if (bindingOperation.getBindingOutput() != null) {
      processAttachments(mimeAttachmentParts, mimeOutput = getMIMEMultipartRelated(bindingOperation.getBindingOutput()));
    }

    DIMEMessage dimeInput = null;
    DIMEMessage dimeOutput = null;

    if (bindingOperation.getBindingInput() != null) dimeInput = getDIMEMessage(bindingOperation.getBindingInput());
    if (bindingOperation.getBindingOutput() != null) dimeOutput = getDIMEMessage(bindingOperation.getBindingOutput());

    // DIME on either message makes the whole operation use DIME; attachment presence is tracked
    // per direction for MIME and DIME together.
    ret.useDime = ((dimeInput != null)|(dimeOutput != null));
    ret.containsRequestAttachment = (dimeInput != null) || (mimeInput != null);
    ret.containsResponseAttachment = (dimeOutput != null) || (mimeOutput != null);

    if (bindingOperation.getBindingInput() != null) {
      ret.httpUriEncoding = getHTTPUrlEncoded(bindingOperation.getBindingInput());
    }

    Message inputMessage = null;
    if ( oper.getInput() != null ) inputMessage = oper.getInput().getMessage();
    Message outputMessage = null;
    if (oper.getOutput() != null ) outputMessage = oper.getOutput().getMessage();

    String wrappedMessagePartName = null;
    // Unwrapping is tried only when requested, for non-rpc operations, and when neither message
    // encoding URI is set on the descriptor. The output wrapper is looked for only after an input
    // wrapper is found.
    if ((unwrap)&&(!ret.rpcOperation)&&(ret.requestMessageEncodingURI == null)&&(ret.responseMessageEncodingURI == null)) {
      Part inWrappedPart = WSDLUtil.getInputWrappedPart(oper, schema);
      if (inWrappedPart != null) {
        ret.inWrapperQName = inWrappedPart.getElementName();
        wrappedMessagePartName = inWrappedPart.getName();
      }

      if (ret.inWrapperQName != null) {
        Part outWrappedPart = WSDLUtil.getOutputWrappedPart(oper, schema);
        if (outWrappedPart != null) ret.outWrapperQName = outWrappedPart.getElementName();
      }
    }

    // Without an input wrapper the request is handled as plain parts even if unwrapping was
    // requested.
    boolean doUnwrap = unwrap && ret.inWrapperQName != null;

    WSDLUtil.getOrdering(inputMessage, outputMessage, ordering);

    // Starts at one slot per ordered name. It grows when a wrapper expands into several members or
    // a part splits into an in and an out entry, and it is trimmed to the filled length after the
    // loop.
    ret.parts = new SOAPMethodInfo.PartInfo[ordering.size()];

    Part returnPart = null;
    // The return part is the first output part not named in the ordering, as chosen by
    // getReturnPart.
    if (outputMessage != null) returnPart = getReturnPart(ordering, outputMessage.getOrderedParts(null));
    
    List inWrapperMembers = new ArrayList();
    List outWrapperMembers = new ArrayList();

    SOAPMethodInfo.PartInfo[] newPartInfosArr = EMPTY_PARTINFOS;
    
    // The members of the input and output wrapper elements are merged into part infos that later
    // take the place of the wrapper part's single slot.
    if (doUnwrap) {
      Member inSchemaElement = XMLSchemaUtil.getSchemaElement(schema, ret.inWrapperQName);
    		
      if (inSchemaElement != null) {
        Type schemaType = inSchemaElement.getType();
        inWrapperMembers = WSDLUtil.fetchWrapperMembers(schemaType);
      }

      if (ret.outWrapperQName != null) {
        Member outSchemaElement = XMLSchemaUtil.getSchemaElement(schema, ret.outWrapperQName);
        if (outSchemaElement != null) {
          Type schemaType = outSchemaElement.getType();
          outWrapperMembers = WSDLUtil.fetchWrapperMembers(schemaType);
        }
      }

      newPartInfosArr = WSDLUtil.mergePartInfos(inWrapperMembers, outWrapperMembers, schema, ordering, mimeAttachmentParts);
    }

    int partPos = 0;
    for(Iterator i = ordering.iterator(); i.hasNext(); ) {
      String name = (String)i.next();

      if (doUnwrap && name.equals(wrappedMessagePartName)) {
        // The wrapper's one slot becomes all merged members. For example, with two ordered names
        // and a wrapper expanding to three members, the array goes from 2 to 2 + 3 - 1 = 4
        // entries, and the entries before partPos are kept.
        ret.parts = reallocateParts(ret.parts, partPos, ret.parts.length + newPartInfosArr.length - 1);
        for(int j = 0; j < newPartInfosArr.length; j++) {
          ret.parts[partPos] = newPartInfosArr[j];
          partPos++;
        }
        // the first member of the output wrapper becomes the return value
        // unless it is already one of the unwrapped parts
        if (outWrapperMembers.size() > 0) {
          Member m = (Member)outWrapperMembers.get(0);
          SOAPMethodInfo.PartInfo possibleReturnPart = new SOAPMethodInfo.PartInfo();
          possibleReturnPart.partName = m.getName().getLocalPart();
          boolean alreadyPresent = false;
          for(int j = 0; j < newPartInfosArr.length; j++) {
            if (newPartInfosArr[j].partName.equals(possibleReturnPart.partName)) {
              alreadyPresent = true;
              break;
            }
          }
          if (!alreadyPresent) {
            possibleReturnPart.partType = SOAPMethodInfo.DIR_OUT;
            possibleReturnPart.outSchemaElement = m;
            possibleReturnPart.outSchemaType = m.getType();
            if (mimeAttachmentParts.containsKey(possibleReturnPart.partName)) {
              possibleReturnPart.isAttachment = true;
              possibleReturnPart.mimeType = (String)mimeAttachmentParts.get(possibleReturnPart.partName);
            }
            // This wrapper-derived return part is replaced further down if getReturnPart found a
            // return part in the output message.
            ret.returnValuePart = possibleReturnPart;
            cat.debug(new StringBuffer()
                      .append("setting new return part (from wrapper) ")
                      .append(ret.returnValuePart.partName).toString());
          }
        }
      } else {
        Part inputPart = null;
        Part outputPart = null;

        if (inputMessage != null) inputPart = inputMessage.getPart(name);
        if (outputMessage != null) outputPart = outputMessage.getPart(name);
        
        SOAPMethodInfo.PartInfo part = new SOAPMethodInfo.PartInfo();
        ret.parts[partPos] = part;

        if (mimeAttachmentParts.containsKey(name)) {
          part.isAttachment = true;
          part.mimeType = (String)mimeAttachmentParts.get(name);
        }

        // part types: 1 = in, 2 = out, 3 = in/out
        if (inputPart != null) {
          if (outputPart != null) {
	    // A name found in both messages is one in/out entry when isPartInOut accepts the element
	    // and type pair. Otherwise it becomes an in entry followed by an out entry, with "_out"
	    // appended to the output name when both names are equal. For example, part "x" with
	    // different types on each side gives "x" (in) and "x_out" (out).
	    if (WSDLUtil.isPartInOut(inputPart.getElementName(), inputPart.getTypeName(),
				     outputPart.getElementName(), outputPart.getTypeName(),
				     schema)) {
	      part.partType = SOAPMethodInfo.DIR_INOUT;
	      part.partName = outputPart.getName();
	      setPartSchemaType(schema, part, outputPart, false);
	      setPartSchemaType(schema, part, inputPart, true);
	    } else {
                part.partType = SOAPMethodInfo.DIR_IN;
		String inName = part.partName = inputPart.getName();
		setPartSchemaType(schema, part, inputPart, true);
		
		partPos++;
		// Grows by one slot for the extra out entry and advances past the in entry already filled.
		ret.parts = reallocateParts(ret.parts, partPos, ret.parts.length + 1);
		part = new SOAPMethodInfo.PartInfo();
		ret.parts[partPos] = part;
		part.partType = SOAPMethodInfo.DIR_OUT;
		if (!inName.equals(outputPart.getName())) {
		  part.partName = outputPart.getName();
		} else {
		  part.partName = outputPart.getName() + "_out";
		}
		setPartSchemaType(schema, part, outputPart, false);
	      }
	  } else {
              part.partType = SOAPMethodInfo.DIR_IN;
	      part.partName = inputPart.getName();
	      setPartSchemaType(schema, part, inputPart, true);
	  }
	  // One advance for the entry just filled; in the split case this covers the out entry.
	  partPos++;
        } else if (outputPart != null) {
	  part.partType = SOAPMethodInfo.DIR_OUT;
	  part.partName = outputPart.getName();
	  setPartSchemaType(schema, part, outputPart, false);
	  partPos++;
        } else {
          // partPos does not advance, so the empty entry stored for this name is overwritten by
          // the next name, or cut off by the trim below.
          cat.warn(new StringBuffer()
                   .append("Unknown part <")
                   .append(name)
                   .append("> in parameterOrder")
                   .toString());
        }
      }

    }
    
    // Trims trailing unused slots left by unknown names or by sizing from the ordering.
    if (partPos != ret.parts.length) ret.parts = reallocateParts(ret.parts, partPos, partPos);

    // Header part names from the output side are collected here and the input side's below; both
    // are used at the end to move header parts out of the body parts.
    SOAPBody body = getSOAPBody(bindingOperation.getBindingOutput(), mimeOutput);
    List headersOut = getSOAPHeaders(bindingOperation.getBindingOutput(), mimeOutput);

    
    String responseNamespaceURI = null;
    if (body != null) {
      responseNamespaceURI = body.getNamespaceURI();
      boolean responseMessageEncoded = "encoded".equals(body.getUse());

      // The response encoding is the first encodingStyle when one is listed; otherwise it is the
      // SOAP encoding URI for use="encoded", or null for literal.
      List es = body.getEncodingStyles();
      if ((es != null)&&(es.size() > 0)) {
        ret.responseMessageEncodingURI = (String)es.get(0);
	if (ret.responseMessageEncodingURI.equals("http://schemas.xmlsoap.org/soap/encoding/"))
	  {
	    ret.responseMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
	  }
      } else {
        if (responseMessageEncoded) {
          ret.responseMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
        } else {
          ret.responseMessageEncodingURI = null;
        }
      }
    }

    body = getSOAPBody(bindingOperation.getBindingInput(), mimeInput);
    List headersIn = getSOAPHeaders(bindingOperation.getBindingInput(), mimeInput);
    String requestNamespaceURI = null;

    if (body != null) {
      requestNamespaceURI = body.getNamespaceURI();
      boolean requestMessageEncoded = "encoded".equals(body.getUse());

      // Same rule for the request: first encodingStyle, else SOAP encoding for use="encoded", else
      // null, matching getEncodingURI.
      List es = body.getEncodingStyles();
      if ((es != null)&&(es.size() > 0)) {
	if ("http://schemas.xmlsoap.org/soap/encoding/"
            .equals(es.get(0)))
	  {
	    ret.requestMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
	  }
	else
	  {
	    ret.requestMessageEncodingURI = (String)es.get(0);
	  }
      } else {
        if (requestMessageEncoded) {
          ret.requestMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
        } else {
          ret.requestMessageEncodingURI = null;
        }
      }
    }

    // Defaults to request-response; only a missing output message turns the operation into one-way
    // below.
    ret.operationType = SOAPMethodInfo.OPERATION_REQUEST_RESPONSE;

    // A return part from the output message replaces any return part taken from an output wrapper.
    if (returnPart != null) {
      ret.returnValuePart = new SOAPMethodInfo.PartInfo();
      ret.returnValuePart.partName = returnPart.getName();
      ret.returnValuePart.partType = SOAPMethodInfo.DIR_OUT;
      
      if (mimeAttachmentParts.containsKey(ret.returnValuePart.partName)) {
        ret.returnValuePart.isAttachment = true;
        ret.returnValuePart.mimeType = (String)mimeAttachmentParts.get(ret.returnValuePart.partName);
      }

      setPartSchemaType(schema, ret.returnValuePart, returnPart, false);
    }
    
    // no output message: one-way operation
    if (outputMessage == null) ret.operationType = SOAPMethodInfo.OPERATION_ONEWAY;

    ret.operationName = oper.getName();

    Input input = oper.getInput();
    if (input != null) ret.inputName = input.getName();
    Output output = oper.getOutput();
    if (output != null) ret.outputName = output.getName();
    
    // When no request name is set, it becomes the operation name in the input body's namespace.
    // For example, operation "getQuote" with input body namespace "urn:q" gives {urn:q}getQuote,
    // and the response gives getQuoteResponse in the output body's namespace. A missing body
    // leaves the namespace null.
    if (ret.requestName == null || "".equals(ret.requestName.getLocalPart())) {
      ret.requestName = new QName(requestNamespaceURI, oper.getName());
    }
    
    if (ret.responseName == null || "".equals(ret.responseName.getLocalPart())) {
      ret.responseName = new QName(responseNamespaceURI, oper.getName() + "Response");
    }

    // Copies the Java method name and signature from a java:operation extension, if one is
    // present.
    JavaOperation jOper = (JavaOperation)getBindingOperationExtensibilityElement(bindingOperation,
                                                                                 javaOperationClass == null ? (javaOperationClass = classForName("org.ixretia.wsdl.extensions.java.JavaOperation")) : javaOperationClass);
    if (jOper != null) {
      ret.javaMethodName = jOper.getJavaName();
      ret.signature = jOper.getJavaSignature();
    }
    Map faults = bindingOperation.getBindingFaults();
    List javaExceptions = new ArrayList();
    List nonJavaFaults = new ArrayList();

    ret.fillFaultPartInfos(bindingOperation, schema);

    partPos = 0;
    // A fault counts as a Java exception only if its message has exactly one part named
    // "garnetor-java-mapping." followed by the class name. Every other fault is listed as non-Java.
    for (Iterator fi = faults.entrySet().iterator(); fi.hasNext(); ) {
      Map.Entry e = (Map.Entry)fi.next();
      String name = (String)e.getKey();
      Fault fault = oper.getFault(name);
      // Every binding fault needs a port type fault of the same name; otherwise conversion fails
      // with a WSDLException.
      if (fault == null) throw new WSDLException(WSDLException.OTHER_ERROR, "No fault for binding fault " + name);
      Message msg = fault.getMessage();
      if (msg == null) {
        nonJavaFaults.add(name);
      } else {
	Map faultMessageParts = msg.getParts();
	if (faultMessageParts.size() != 1) {
	  nonJavaFaults.add(name);
	} else {
	  for (Iterator faultMessagePartsI = faultMessageParts.keySet().iterator(); faultMessagePartsI.hasNext(); ) {
	    String partName = (String)faultMessagePartsI.next();
	    if (partName.startsWith("garnetor-java-mapping.")) {
	      String javaException = partName.substring("garnetor-java-mapping.".length());
	      javaExceptions.add(javaException);
	    } else {
	      nonJavaFaults.add(name);
	    }
	  }
	}
      }
      partPos++;
    }

    ret.javaExceptions = (String[])javaExceptions.toArray(new String[javaExceptions.size()]);
    ret.nonJavaFaults = (String[])nonJavaFaults.toArray(new String[nonJavaFaults.size()]);

    // When a direction uses DIME, every part on that side whose type is, or derives from,
    // base64Binary or hexBinary is sent as an attachment. The element's type is preferred over the
    // part's type.
    for(int j = 0; j < ret.parts.length; j++) {
      if ((ret.parts[j].partType == SOAPMethodInfo.DIR_IN) || (ret.parts[j].partType == SOAPMethodInfo.DIR_INOUT)) {
        Type elType = (ret.parts[j].inSchemaElement != null) ? ret.parts[j].inSchemaElement.getType() : ret.parts[j].inSchemaType;
        if ((dimeInput != null)&&isBase64(elType)) ret.parts[j].isAttachment = true;
      }

      if ((ret.parts[j].partType == SOAPMethodInfo.DIR_OUT) || (ret.parts[j].partType == SOAPMethodInfo.DIR_INOUT)) {
        Type elType = (ret.parts[j].outSchemaElement != null) ? ret.parts[j].outSchemaElement.getType() : ret.parts[j].outSchemaType;
        if ((dimeOutput != null)&&isBase64(elType)) ret.parts[j].isAttachment = true;
      }

    }

    if (ret.returnValuePart != null) {
      Type elType = (ret.returnValuePart.outSchemaElement != null) ? ret.returnValuePart.outSchemaElement.getType() : ret.returnValuePart.outSchemaType;
      if ((dimeOutput != null)&&(isBase64(elType))) {
        ret.returnValuePart.isAttachment = true;
       }
    }
    
    List partsList = new ArrayList();
    List headerPartsList = new ArrayList();
    // A part named by any soap:header on either side moves to headerParts and is removed from
    // parts; the return value part is not checked here.
    for (int k = 0; k < ret.parts.length; k++) {
        SOAPMethodInfo.PartInfo pi = ret.parts[k]; 
        pi.isSoapHeader = headersIn.contains(pi.partName) || headersOut.contains(pi.partName);
        if (pi.isSoapHeader)
            headerPartsList.add(pi);
        else 
            partsList.add(pi);
    }
    ret.parts = (SOAPMethodInfo.PartInfo[])partsList.toArray(new SOAPMethodInfo.PartInfo[0]);
    ret.headerParts = (SOAPMethodInfo.PartInfo[])headerPartsList.toArray(new SOAPMethodInfo.PartInfo[0]);

    ret.getRequiredInElements();
    ret.getRequiredOutElements();

    return ret;
  }

  /**
   * Walks up the base type chain, so a type restricted from base64Binary or hexBinary also counts.
   * For example, a chain myBlob, then xsd:base64Binary, returns true at the second step; a null
   * type returns false.
   */
  private boolean isBase64(Type type) {
    for(; type != null; type = type.getBaseType()) {
      if (BASE64_BINARY_TYPE.equals(type.getName())) return true;
      if (HEX_BINARY_TYPE.equals(type.getName())) return true;
    }
    return false;
  }

  /**
   * Inside a MIME multipart the soap:body lives in a MIME part, so that search takes priority over
   * the binding input's own extensibility elements.
   */
  private SOAPBody getSOAPBody(BindingInput input, MIMEMultipartRelated extensibilityMime) {
    if (extensibilityMime != null) return getSOAPBody(extensibilityMime);
    return (SOAPBody)getSoapBodyExtensibilityElement(input, soapBodyClass == null ? (soapBodyClass = classForName("javax.wsdl.extensions.soap.SOAPBody")) : soapBodyClass);
  }

  private SOAPBody getSOAPBody(BindingOutput output, MIMEMultipartRelated extensibilityMime) {
    if (extensibilityMime != null) return getSOAPBody(extensibilityMime);
    return (SOAPBody)getSoapBodyExtensibilityElement(output, soapBodyClass == null ? (soapBodyClass = classForName("javax.wsdl.extensions.soap.SOAPBody")) : soapBodyClass);
  }

  /**
   * Collects the part attribute of every soap:header, from all MIME parts when a multipart is
   * given, otherwise from the binding output itself. Headers without a part attribute are skipped,
   * and an absent output gives an empty list.
   */
  private List getSOAPHeaders(BindingOutput output, MIMEMultipartRelated extensibilityMime) {
      List headers = new ArrayList();
      if (extensibilityMime != null) {
          List mimeParts = extensibilityMime.getMIMEParts();
          for (Iterator it = mimeParts.iterator(); it.hasNext(); ) {
              MIMEPart mimePart = (MIMEPart)it.next();
              headers.addAll(extractSoapHeaders(mimePart.getExtensibilityElements()));
          }
          return headers;
      } else if (output != null) {
          headers = extractSoapHeaders(output.getExtensibilityElements());
      }
      return headers;
  }

  /**
   * Same as the output variant, for the binding input.
   */
  private List getSOAPHeaders(BindingInput input, MIMEMultipartRelated extensibilityMime) {
      List headers = new ArrayList();
      if (extensibilityMime != null) {
          List mimeParts = extensibilityMime.getMIMEParts();
          for (Iterator it = mimeParts.iterator(); it.hasNext(); ) {
              MIMEPart mimePart = (MIMEPart)it.next();
              headers.addAll(extractSoapHeaders(mimePart.getExtensibilityElements()));
          }
          return headers;
      } else if (input != null) {
          headers = extractSoapHeaders(input.getExtensibilityElements());
      }
      return headers;
  }


  /**
   * Keeps only the part names of SOAPHeader elements; a null list gives an empty result.
   */
  private List extractSoapHeaders(List extElements) {
      List ret = new ArrayList();
      if (extElements != null) {
          for (int i = 0; i < extElements.size(); i++) {
              ExtensibilityElement el = (ExtensibilityElement)extElements.get(i);
              if (el != null && el instanceof SOAPHeader) {
                  SOAPHeader hdr = (SOAPHeader)el;
                  String partName = hdr.getPart();
                  if (partName != null) {
                      ret.add(partName);
                  }
              }
          }
          return ret;
      }
      return ret;
    }

  /**
   * The loop returns on its first iteration, so only the first MIME part is searched; a soap:body
   * in a later MIME part is not found.
   */
  private SOAPBody getSOAPBody(MIMEMultipartRelated extensibilityMime) {
    List parts = extensibilityMime.getMIMEParts();
    if (parts != null) {
      for(Iterator i = parts.iterator(); i.hasNext(); ) {
        MIMEPart p = (MIMEPart)i.next();
        return findSOAPBody(p);
      }
    }
    return null;
  }

  /**
   * Returns the first soap:body inside the MIME part, or null.
   */
  private SOAPBody findSOAPBody(MIMEPart part) {
    if (part != null) {
      List ext = part.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
	ExtensibilityElement exte = (ExtensibilityElement)i.next();
	if (exte instanceof SOAPBody) return (SOAPBody)exte;
      }
    }
    return null;
  }

  /**
   * Records part name and content type for each MIME part that has a mime:content; MIME parts
   * without one add nothing.
   */
  private void processAttachments(Map attachmentParts, MIMEMultipartRelated extensibilityMime) {
    if (extensibilityMime != null) {
      List parts = extensibilityMime.getMIMEParts();
      if (parts != null) {
	for(Iterator i = parts.iterator(); i.hasNext(); ) {
	  MIMEPart part = (MIMEPart)i.next();
	  MIMEContent content = getMIMEContent(part);
          if (content != null) attachmentParts.put(content.getPart(), content.getType());
	}
      } 
    }
  }

  /**
   * Returns the first mime:multipartRelated of the input, or null; the caller uses it both for
   * attachment names and for finding the soap:body.
   */
  private MIMEMultipartRelated getMIMEMultipartRelated(BindingInput input) {
    if (input != null) {
      List ext = input.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
        ExtensibilityElement exte = (ExtensibilityElement)i.next();
        if (exte instanceof MIMEMultipartRelated) return (MIMEMultipartRelated)exte;
      }
    }
    return null;
  }

  private MIMEMultipartRelated getMIMEMultipartRelated(BindingOutput output) {
    if (output != null) {
      List ext = output.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
	ExtensibilityElement exte = (ExtensibilityElement)i.next();
	if (exte instanceof MIMEMultipartRelated) return (MIMEMultipartRelated)exte;
      }
    }
    return null;
  }

  /**
   * The DIME finders return the first DIME message element on each side; their presence alone
   * switches the descriptor to DIME.
   */
  private DIMEMessage getDIMEMessage(BindingInput input) {
    if (input != null) {
      List ext = input.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
	ExtensibilityElement exte = (ExtensibilityElement)i.next();
	if (exte instanceof DIMEMessage) return (DIMEMessage)exte;
      }
    }
    return null;
  }

  private DIMEMessage getDIMEMessage(BindingOutput output) {
    if (output != null) {
      List ext = output.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
	ExtensibilityElement exte = (ExtensibilityElement)i.next();
	if (exte instanceof DIMEMessage) return (DIMEMessage)exte;
      }
    }
    return null;
  }

  /**
   * Returns the element QName of the first http:urlEncoded or http:urlReplacement on the input, so
   * the descriptor records which of the two URL styles is used, or null for neither.
   */
  private QName getHTTPUrlEncoded(BindingInput input) {
    if (input != null) {
      List ext = input.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
	ExtensibilityElement exte = (ExtensibilityElement)i.next();
	if (exte instanceof HTTPUrlEncoded || exte instanceof HTTPUrlReplacement) return exte.getElementType();
      }
    }
    return null;
  }

  /**
   * Builds a descriptor from a port type operation when the port has no binding. Such an operation
   * is treated as rpc with SOAP encoding on both sides and no soapAction. A part found in both
   * messages counts as in/out only if the type QNames or the element QNames are equal. The request
   * and response QNames get a null namespace.
   */
  private SOAPMethodInfo convertOperation(Schema schema, Operation operation)
    throws SchemaException
  {

    SOAPMethodInfo ret = new SOAPMethodInfo();

    ret.rpcOperation = true;
    ret.soapAction = null;

    List ordering = operation.getParameterOrdering();
    if (ordering != null) {
      ordering = new ArrayList(ordering);
    } else {
      ordering = new ArrayList();
    }

    Message inputMessage = null;
    if ( operation.getInput() != null ) inputMessage = operation.getInput().getMessage();
    Message outputMessage = null;
    if (operation.getOutput() != null ) outputMessage = operation.getOutput().getMessage();

    WSDLUtil.getOrdering(inputMessage, outputMessage, ordering);

    ret.parts = new SOAPMethodInfo.PartInfo[ordering.size()];

    int partPos = 0;
    for(Iterator i = ordering.iterator(); i.hasNext(); ) {
      String name = (String)i.next();

      Part inputPart = null;
      Part outputPart = null;

      if (inputMessage != null) inputPart = inputMessage.getPart(name);
      if (outputMessage != null) outputPart = outputMessage.getPart(name);

      ret.parts[partPos] = new SOAPMethodInfo.PartInfo();

      // part types: 1 = in, 2 = out, 3 = in/out
      if (inputPart != null) {
        if (outputPart != null) {
          // For example, a part "n" typed xsd:int in both messages becomes one in/out entry, while
          // int in and string out splits into "n" and "n_out".
          if (((inputPart.getTypeName() != null) && inputPart.getTypeName().equals(outputPart.getTypeName()))||((inputPart.getElementName() != null) && inputPart.getElementName().equals(outputPart.getElementName()))) {
            ret.parts[partPos].partType = SOAPMethodInfo.DIR_INOUT;
            ret.parts[partPos].partName = outputPart.getName();
            setPartSchemaType(schema, ret.parts[partPos], inputPart, true);
            setPartSchemaType(schema, ret.parts[partPos], outputPart, false);
          } else {
            ret.parts[partPos].partType = SOAPMethodInfo.DIR_IN;
            ret.parts[partPos].partName = inputPart.getName();
            setPartSchemaType(schema, ret.parts[partPos], inputPart, true);

            partPos++;
            ret.parts = reallocateParts(ret.parts, partPos, ret.parts.length + 1);
            ret.parts[partPos] = new SOAPMethodInfo.PartInfo();
            ret.parts[partPos].partType = SOAPMethodInfo.DIR_OUT;

            if (!inputPart.getName().equals(outputPart.getName())) {
              ret.parts[partPos].partName = outputPart.getName();
            } else {
              ret.parts[partPos].partName = outputPart.getName() + "_out";
            }

            setPartSchemaType(schema, ret.parts[partPos], outputPart, false);
          }
        } else {
          ret.parts[partPos].partType = SOAPMethodInfo.DIR_IN;
          ret.parts[partPos].partName = inputPart.getName();

          setPartSchemaType(schema, ret.parts[partPos], inputPart, true);
        }
          partPos++;
      } else if (outputPart != null) {
        ret.parts[partPos].partType = SOAPMethodInfo.DIR_OUT;
        ret.parts[partPos].partName = outputPart.getName();

        setPartSchemaType(schema, ret.parts[partPos], outputPart, false);

        partPos++;
      } else {
        cat.warn(new StringBuffer()
                 .append("Unknown part <")
                 .append(name)
                 .append("> in parameterOrder")
                 .toString());
      }
    }

    // Trims the slot left unused by each unknown name.
    if (partPos != ret.parts.length) ret.parts = reallocateParts(ret.parts, partPos, partPos);

    ret.requestMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
    ret.responseMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";

    ret.operationType = SOAPMethodInfo.OPERATION_REQUEST_RESPONSE;

    // Without an output message there is no return part and the operation is one-way.
    if (outputMessage != null) {
      Part returnPart = getReturnPart(ordering, outputMessage.getOrderedParts(null));
      
      if (returnPart != null) {
        ret.returnValuePart = new SOAPMethodInfo.PartInfo();
        ret.returnValuePart.partName = returnPart.getName();
        setPartSchemaType(schema, ret.returnValuePart, returnPart, false);
      }
    } else {
      ret.operationType = SOAPMethodInfo.OPERATION_ONEWAY;
    }

    ret.operationName = operation.getName();

    Input input = operation.getInput();
    if (input != null) ret.inputName = input.getName();
    Output output = operation.getOutput();
    if (output != null) ret.outputName = output.getName();
    
    if (ret.requestName == null || "".equals(ret.requestName.getLocalPart())) {
      ret.requestName = new QName(null, operation.getName());
    }
    
    if (ret.responseName == null || "".equals(ret.responseName.getLocalPart())) {
      ret.responseName = new QName(null, operation.getName() + "Response");
    }

    return ret;
  }

  /**
   * Allocates an array of reqSize and copies the first min(last, reqSize) entries. It grows when
   * reqSize is larger and trims when last equals reqSize. For example, length 3, last 2, reqSize 5
   * copies two entries and leaves slots 2 to 4 null.
   */
  private SOAPMethodInfo.PartInfo[] reallocateParts(SOAPMethodInfo.PartInfo[] pparts, int last, int reqSize) {
    SOAPMethodInfo.PartInfo[] parts = new SOAPMethodInfo.PartInfo[reqSize];
    System.arraycopy(pparts, 0, parts, 0,  (reqSize > last) ? last : reqSize);
    return parts;
  }

  /**
   * Resolves the schema type or element of a WSDL part into the in fields or the out fields of the
   * part info. The type attribute wins over the element attribute, and an element also fills the
   * matching type field from the element's type. An unresolvable name throws SchemaException
   * instead of leaving the field null.
   */
  private void setPartSchemaType(Schema schema, SOAPMethodInfo.PartInfo part, Part wsdlpart,  boolean isInput)
    throws SchemaException
  {
    QName typeName = wsdlpart.getTypeName();
    if (typeName != null) {
      if (isInput) {
	if (schema == null) throw new IllegalStateException("prepareSchema() or setSchema() must be called before getting types");
        part.inSchemaType = XMLSchemaUtil.getSchemaType(schema, typeName);
	if (part.inSchemaType == null) throw new SchemaException("Can not get schema type for " + typeName);
      } else {
        part.outSchemaType = XMLSchemaUtil.getSchemaType(schema, typeName);
	if (part.outSchemaType == null) throw new SchemaException("Can not get schema type for " + typeName);
      }
    } else {
      QName elementName = wsdlpart.getElementName();
      if (isInput) {
	part.inSchemaElement = XMLSchemaUtil.getSchemaElement(schema, elementName);
	if (part.inSchemaElement == null) throw new SchemaException("Can not get schema element for " + elementName);
	if (part.inSchemaElement != null) part.inSchemaType = part.inSchemaElement.getType();
      } else {
	part.outSchemaElement = XMLSchemaUtil.getSchemaElement(schema, elementName);
	if (part.outSchemaElement == null) throw new SchemaException("Can not get schema element for " + elementName);
	if (part.outSchemaElement != null) part.outSchemaType = part.outSchemaElement.getType();
      }
    }
  }

  /**
   * Returns the first output part, in message order, whose name is not in the parameter order, or
   * null if every output part is listed. It warns when that part is not the first output part. For
   * example, output parts [a, ret] with order [a] returns ret and logs the warning.
   */
  private Part getReturnPart(List parameterOrder, List orderedOutputParts) {
    int parameterOrderLength = parameterOrder.size();
    int j;

    Part possibleRet;

    boolean printPossibleWarning = false;

    for (Iterator i = orderedOutputParts.iterator(); i.hasNext(); ) {
      possibleRet = (Part)i.next();
      String name = possibleRet.getName();
      for (j = 0; j < parameterOrderLength; j++) if (name.equals(parameterOrder.get(j))) break;
      if (j == parameterOrderLength) {
        if (printPossibleWarning) cat.warn("Part containing 'return' should always be the first part of output message.");
        return possibleRet;
      }
        printPossibleWarning = true;
    }
    return null;
  }

  /**
   * The generic finders here and below return the first extensibility element that is an instance
   * of the given class, or null for a null owner or no match.
   */
  private ExtensibilityElement getBindingOperationExtensibilityElement(BindingOperation bo, Class cls) {
    if (bo != null) {
      List ext = bo.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
        ExtensibilityElement exte = (ExtensibilityElement)i.next();
	if (cls.isInstance(exte)) return exte;
      }
    }
    return null;
  }

  private MIMEContent getMIMEContent(MIMEPart part) {
    if (part != null) {
      List ext = part.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
	ExtensibilityElement exte = (ExtensibilityElement)i.next();
	if (exte instanceof MIMEContent) return (MIMEContent)exte;
      }
    }
    return null;
  }

  private ExtensibilityElement getSoapBindingExtensibilityElement(Binding b, Class cls) {
    if (b != null) {
      List ext = b.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
        ExtensibilityElement exte = (ExtensibilityElement)i.next();
	if (cls.isInstance(exte)) return exte;
      }
    }
    return null;
  }

  private ExtensibilityElement getSoapBodyExtensibilityElement(BindingOutput bo, Class cls) {
    if (bo != null) {
      List ext = bo.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
        ExtensibilityElement exte = (ExtensibilityElement)i.next();
	if (cls.isInstance(exte)) return exte;
      }
    }
    return null;
  }

  private ExtensibilityElement getSoapBodyExtensibilityElement(BindingInput bi, Class cls) {
    if (bi != null) {
      List ext = bi.getExtensibilityElements();
      for (Iterator i = ext.iterator(); i.hasNext(); ) {
        ExtensibilityElement exte = (ExtensibilityElement)i.next();
	if (cls.isInstance(exte)) return exte;
      }
    }
    return null;
  }

  public synchronized SOAPMethodInfo[] getMethodInfos(String serializationId)
    throws SchemaException, WSDLException
  {
    return getMethodInfos(serializationId, DEFAULT_SHOULD_UNWRAP);
  }

  /**
   * Builds one descriptor per binding operation, or per port type operation when there is no
   * binding, and caches the array per serialization id. The cache ignores the unwrap flag, so
   * later calls return the array built by the first. With a binding, the soapAction, or null, is
   * passed only as the name used in error messages.
   */
  public synchronized SOAPMethodInfo[] getMethodInfos(String serializationId, boolean unwrap)
    throws SchemaException, WSDLException
  {
    SOAPMethodInfo[] ret = (SOAPMethodInfo[])serializationIdToAllMethodInfos.get(serializationId);
    if (ret != null) return ret;
    
    if (binding != null) {
      List bolist = binding.getBindingOperations();
      ret = new SOAPMethodInfo[bolist.size()];
      int l = 0;
      for (Iterator i = bolist.iterator(); i.hasNext(); ) {
        BindingOperation bindingOperation = (BindingOperation)i.next();
        SOAPOperation extensibilitySOAPOperation = (SOAPOperation)getBindingOperationExtensibilityElement(bindingOperation, soapOperationClass == null ? (soapOperationClass = classForName("javax.wsdl.extensions.soap.SOAPOperation")) : soapOperationClass);
	if (extensibilitySOAPOperation != null) {
          String operationSoapAction = extensibilitySOAPOperation.getSoapActionURI();
	  ret[l++] = convertBindingOperation(prepareAndGetSchema(serializationId, getEncodingURI(bindingOperation)), bindingOperation, binding, operationSoapAction, unwrap);
          } else {
	  ret[l++] = convertBindingOperation(prepareAndGetSchema(serializationId, getEncodingURI(bindingOperation)), bindingOperation, binding, null, unwrap);
          }
      }
    } else {
      List oplist = portType.getOperations();
      ret = new SOAPMethodInfo[oplist.size()];
      int l = 0;
      for(Iterator i = oplist.iterator(); i.hasNext(); ) {
        Operation operation = (Operation)i.next();
        // Port type operations have no body encoding, so the schema stored under the null encoding
        // URI is used for all of them.
        ret[l++] = convertOperation(prepareAndGetSchema(serializationId, null), operation);
      }
    }
    serializationIdToAllMethodInfos.put(serializationId, ret);
    return ret;
  }

  public SOAPServiceInfo getServiceInfo() {
  	return soapServiceInfo;
  }

  public String getEndpointURI() {
    return endpointURI;
  }


  /**
   * Asks the repository for the namespace-to-location map of this serialization id and encoding
   * and lets WSDLSchemas build the schema from it; prepareAndGetSchema calls this on a first miss.
   */
  public void prepareSchema(String serializationId, String encodingURI)
    throws SchemaException
  {
    Map namespaceURIToLocationMap = serializationRepo.getNamespaceLocationMap(serializationId, encodingURI);
    wsdlSchemas.prepareSchema(serializationId, encodingURI, namespaceURIToLocationMap);
  }

  public void setSchema(String serializationId, String encodingURI, Schema schema) {
    wsdlSchemas.setSchema(serializationId, encodingURI, schema);
  }

  public Schema getSchema(String serializationId, String encodingURI) {
    return wsdlSchemas.getSchema(serializationId, encodingURI);
  }

  /**
   * Serializes the whole WSDL definition on every call, after a service and port header line; any
   * failure is rethrown wrapped in a RuntimeWrappedException.
   */
  public String toString() {
    try {
      WSDLFactory wsdlFactory = WSDLFactory.newInstance();
      final WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();
      final StringWriter wr = new StringWriter();
      wsdlWriter.writeWSDL(definition, wr);
      wr.flush();
      wr.close();
      return new StringBuffer()
	.append("Service : ")
	.append((service != null) ? service.getQName().toString() : "<null>")
	.append(" : port ")
	.append((port != null) ? port.getName() : "<null>")
	.append("\n")
	.append(wr.toString())
	.toString();
    } catch (Exception e) {
      throw new RuntimeWrappedException(e);
    }
  }

  /**
   * Drops every cache entry for the serialization id, so later lookups parse again, and lets
   * WSDLSchemas discard schemas no longer used for that id.
   */
  public synchronized void removeInfos(String serializationId) {
    if (serializationIdToJavaMethodToMethodInfo != null) {
      serializationIdToJavaMethodToMethodInfo.remove(serializationId);
    }
    if (serializationIdToOperationToMethodInfo != null) {
      serializationIdToOperationToMethodInfo.remove(serializationId);
    }
    if (serializationIdToSoapActionToMethodInfo != null) {
      serializationIdToSoapActionToMethodInfo.remove(serializationId);
    }
    if (serializationIdToAllMethodInfos != null) {
      serializationIdToAllMethodInfos.remove(serializationId);
    }
    wsdlSchemas.removeUnusedSchmeas(serializationId);
  }

  /**
   * Derives the request encoding the same way convertBindingOperation does: the first
   * encodingStyle of the input soap:body, else the SOAP encoding URI for use="encoded", else null.
   * The result is the encoding key for schema and type mapping lookups. For example, use="encoded"
   * with no encodingStyle gives the SOAP encoding URI.
   */
  private String getEncodingURI(BindingOperation bindingOperation) {
    MIMEMultipartRelated mimeInput = null;
    if (bindingOperation.getBindingInput() != null) mimeInput = getMIMEMultipartRelated(bindingOperation.getBindingInput());
    SOAPBody body = getSOAPBody(bindingOperation.getBindingInput(), mimeInput);
    String requestMessageEncodingURI = null;
    if (body != null) {
      boolean requestMessageEncoded = "encoded".equals(body.getUse());
      List es = body.getEncodingStyles();
      if ((es != null)&&(es.size() > 0)) {
	if ("http://schemas.xmlsoap.org/soap/encoding/".equals(es.get(0))) {
	  requestMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
	} else {
	  requestMessageEncodingURI = (String)es.get(0);
	}
      } else {
	if (requestMessageEncoded) {
	  requestMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
	} else {
	  requestMessageEncodingURI = null;
	}
      }
    } 
    return requestMessageEncodingURI;
  }


  /**
   * Caches the element QName of the first soap:binding or http:binding among the binding's
   * extensions, and notes whether an http:binding uses the GET verb. When neither is found the
   * field stays null and the binding is scanned again on the next call.
   */
  public QName getBindingExtensibilityElementQName() {

    if (bindingExtensibilityElementQName == null && this.binding != null) {
      Object binding;
      for (Iterator extIter = this.binding.getExtensibilityElements().iterator(); extIter.hasNext();) {
        binding = extIter.next();
        if (binding instanceof SOAPBinding) {
          bindingExtensibilityElementQName = ((SOAPBinding) binding).getElementType();
          break;
        } 
        if (binding instanceof HTTPBinding) {
          bindingExtensibilityElementQName = ((HTTPBinding)binding).getElementType();
          if("GET".equals(((HTTPBinding)binding).getVerb())) {
            isHTTPGET = true;
          }
          break;
        }
      }
    }

    return bindingExtensibilityElementQName;
  }

  /**
   * Maps the binding element to a protocol name: SOAP 1.1 gives "soap11" and SOAP 1.2 gives
   * "soap12". An HTTP binding gives "httpget" only with the GET verb; any other verb or binding
   * gives null.
   */
  public String getProtocol() {
    javax.xml.namespace.QName bindingQName = getBindingExtensibilityElementQName();

    if (XmlUtil.SOAPBINDING_QNAME.equals( bindingQName)) {
      return "soap11";
      
    } else if (XmlUtil.SOAP12_BINDING_QNAME.equals( bindingQName )) {
      return "soap12";
      
    } else if(XmlUtil.HTTPBINDING_QNAME.equals( bindingQName ) && this.isHTTPGET) {
      return "httpget";      
    }
    
    return null;
  }

  /**
   * Turns the checked ClassNotFoundException into an Error, so the lazy class lookups inside
   * expressions above need no try block.
   */
  static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
