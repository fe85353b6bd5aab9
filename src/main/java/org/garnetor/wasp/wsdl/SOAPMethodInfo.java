/*
 * Describes one WSDL operation for SOAP processing: its message parts and return part with their
 * schema bindings, its faults, and checks on how many times each element may occur. Callers fill
 * the public fields and may call fillFaultPartInfos, then call setCorrectSchema once. That call
 * looks up every element and type again by QName in the given schema and swaps in the result when
 * a match exists. getRequiredInElements and getRequiredOutElements build and cache a
 * RequiredElements table from the parts. Each message being processed then gets its own
 * Invocation, which counts the elements seen and checks those counts against the table.
 */
package org.garnetor.wasp.wsdl;

import com.garnetor.debug.IndentCategory;
import com.garnetor.soap.EnvelopeOutCache;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.BindingFault;
import javax.wsdl.BindingOperation;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.ixretia.wsdl.extensions.java.JavaFault;
import org.ixretia.wsdl.extensions.java.JavaOperation;

public class SOAPMethodInfo implements Serializable
{
  /**
   * Schema binding of a single message part. The in and out pairs hold the element and type used
   * for the request and the response. partType holds one of the DIR_* constants.
   */
  public static class PartInfo implements Serializable 
  {
    public String partName;
    public int partType;
    public Type inSchemaType; public Member inSchemaElement;
    public Type outSchemaType; public Member outSchemaElement; 
    public boolean isAttachment;
    public String mimeType;
    public boolean isSoapHeader;

    public String toString() {
      StringBuffer ret = new StringBuffer();
      ret.append("Part[");
      ret.append(partName);
      ret.append(":");
      // A fresh HashSet is passed on each call, so each type is printed with its own empty visited
      // set.
      ret.append(inSchemaType != null ? inSchemaType.toIndentedString(0, new HashSet()) : "<null>");
      ret.append(":");
      ret.append(inSchemaElement);
      ret.append(":");
      ret.append(outSchemaType != null ? outSchemaType.toIndentedString(0, new HashSet()) : "<null>");
      ret.append(":");
      ret.append(outSchemaElement);
      ret.append("]");

      return ret.toString();
    }

    public void dump(IndentCategory cat) {
      cat.enter(partName);
    
      // Any partType other than DIR_IN or DIR_OUT is printed as INOUT, including values outside
      // the DIR_* constants.
      cat.debug("type : " + (partType == SOAPMethodInfo.DIR_IN ? "IN" : (partType == SOAPMethodInfo.DIR_OUT ? "OUT" : "INOUT")));

      cat.leave();
    }

  }

  public SOAPMethodInfo() {
  }

  /**
   * Guards setCorrectSchema so it runs only once. isSchemaCorrect reports it. It is a Boolean, so
   * callers must not set it to null, or the unboxing in isSchemaCorrect fails.
   */
  public Boolean schemaSettedUp = Boolean.FALSE;

  public String toString()  {
    return "SOAPMethodInfo [" + requestName + ", " + responseName + ", parts : " + (parts != null ? parts.length : 0)
      + "[" + formatParts() + " ] "  
      + " ret " + (returnValuePart != null ? returnValuePart.toString() : "<null>") + " ]";
  }

  /**
   * Joins the parts with ", " and writes "<null>" for empty slots. A null array gives an empty
   * string rather than an exception.
   */
  private String formatParts() {
    if (parts == null) {
      return "";
    }
    StringBuffer ret = new StringBuffer();
    for (int i=0;i<parts.length;i++) {
      if (i != 0) {
        ret.append(", ");
      }
      if (parts[i] != null) {
        ret.append(parts[i].toString());
      }
      else {
        ret.append("<null>");
      }
    }
    return ret.toString();
  }


  /**
   * Checks if schema objects are correct
   */
  public boolean isSchemaCorrect() {
    return schemaSettedUp;
  }
  /**
   * Replaces schema objects with correct objects from different schema uri
   */
  public void setCorrectSchema(Schema schema) throws SchemaException {
    // After one successful run the flag is TRUE and later calls do nothing. If a lookup throws
    // SchemaException, the flag stays FALSE and some parts may already have been replaced. parts
    // must be non-null here.
    if (!schemaSettedUp.equals(Boolean.TRUE)) {
      Member aux;
      Type auxType;
      for (int i=0;i<parts.length;i++) {
        // A lookup that returns null leaves the existing element in place, so names missing from
        // the new schema keep their old objects.
        if (parts[i].inSchemaElement != null) {
          aux = schema.getSchemaElement(parts[i].inSchemaElement.getName());
          if (aux != null) {
            parts[i].inSchemaElement = aux;
          }
        }
        if (parts[i].outSchemaElement != null) {
          aux = schema.getSchemaElement(parts[i].outSchemaElement.getName());
          if (aux != null) {
            parts[i].outSchemaElement = aux;
          }
        }
        // Elements are replaced before types on purpose. An anonymous type (null QName) is then
        // taken from the element just swapped in, because it cannot be looked up by name.
        if (parts[i].inSchemaType != null) {
          QName type = parts[i].inSchemaType.getName();
          if (type == null) {
            if (parts[i].inSchemaElement != null) {
              parts[i].inSchemaType = parts[i].inSchemaElement.getType();
            }
          }
          else {
            auxType = schema.getSchemaType(parts[i].inSchemaType.getName());
            if (auxType != null) {
              parts[i].inSchemaType = auxType;
            }
          }
        }
        if (parts[i].outSchemaType != null) {
          QName type = parts[i].outSchemaType.getName();
          if (type == null) {
            if (parts[i].outSchemaElement != null) {
              parts[i].outSchemaType = parts[i].outSchemaElement.getType();
            }
          }
          else {
            auxType = schema.getSchemaType(parts[i].outSchemaType.getName());
            if (auxType != null) {
              parts[i].outSchemaType = auxType;
            }
          }
        }
      }
  
      // The return part follows the same rules as each entry in parts: elements first, then named
      // types by lookup, then anonymous types from their element.
      if (returnValuePart != null) {
        if (returnValuePart.inSchemaElement != null) {
          aux = schema.getSchemaElement(returnValuePart.inSchemaElement.getName());
          if (aux != null) {
            returnValuePart.inSchemaElement = aux;
          }
        }
        if (returnValuePart.outSchemaElement != null) {
          aux = schema.getSchemaElement(returnValuePart.outSchemaElement.getName());
          if (aux != null) {
            returnValuePart.outSchemaElement = aux;
          }
        }
  
        if (returnValuePart.inSchemaType != null) {
          QName type = returnValuePart.inSchemaType.getName();
          if (type == null) {
            if (returnValuePart.inSchemaElement != null) {
              returnValuePart.inSchemaType = returnValuePart.inSchemaElement.getType();
            }
          }
          else {
            auxType = schema.getSchemaType(returnValuePart.inSchemaType.getName());
            if (auxType != null) {
              returnValuePart.inSchemaType = auxType;
            }
          }
        }
        if (returnValuePart.outSchemaType != null) {
          QName type = returnValuePart.outSchemaType.getName();
          if (type == null) {
            if (returnValuePart.outSchemaElement != null) {
              returnValuePart.outSchemaType = returnValuePart.outSchemaElement.getType();
            }
          }
          else {
            auxType = schema.getSchemaType(returnValuePart.outSchemaType.getName());
            if (auxType != null) {
              returnValuePart.outSchemaType = auxType;
            }
          }
        }
      }

      // set schema in faults too
      faultsInfo.setCorrectSchema(schema);
      schemaSettedUp = Boolean.TRUE;
    }
  }

  /**
   * Only sets the Java type of a fault that already exists with that WSDL fault name. An unknown
   * or null name is ignored silently.
   */
  public void addFault(String faultName, String javaType){
    FaultPartInfo faultPartInfo = faultsInfo.getFaultPartByName(faultName);
    if (faultPartInfo != null){
      faultPartInfo.setJavaType(javaType);
    }
  }

  /**
   * parts is read without a null check by setCorrectSchema and both getRequired*Elements methods,
   * so it must be set before they are called. dump, isVoid and toString do tolerate null.
   */
  public PartInfo[] parts;
  public PartInfo[]   headerParts;

  public boolean containsRequestAttachment;
  public boolean containsResponseAttachment;


  public boolean useDime;
  /** attachments are referenced by href from the body instead of travelling unreferenced (WS-I) */
  public boolean useHrefInBody;
  /** the response holds a base64Binary element, so MTOM "auto" mode applies */
  public boolean responseContainsBase64Element;
  public String soapAction;
  public boolean rpcOperation;

  public String documentation;

  public String requestMessageEncodingURI;
  public QName requestName;
  public String responseMessageEncodingURI;
  public QName responseName;
  public String operationName;

  public String inputName;
  public String outputName;


  public PartInfo returnValuePart;
  
  /**
   * Values for operationType, one for each of the four WSDL operation styles.
   */
  public static final int OPERATION_REQUEST_RESPONSE = 0;
  public static final int OPERATION_ONEWAY = 1;
  public static final int OPERATION_SOLICIT_RESPONSE = 2;
  public static final int OPERATION_NOTIFICATION = 3;

  public int operationType;

  public EnvelopeOutCache envelopeOutCache;
  public EnvelopeOutCache envelopeOutCache1;

  public String signature;
  public String javaMethodName;
  public String[] javaExceptions;
  public String[] nonJavaFaults;

  /**
   * Values for PartInfo.partType. isVoid treats every value other than DIR_IN as data that flows
   * back to the caller.
   */
  public static final int DIR_IN = 1;
  public static final int DIR_OUT = 2;
  public static final int DIR_INOUT = 3;

  public String httpLocationURI;
  public QName  httpUriEncoding;

  public void dump(IndentCategory cat) {
    cat.enter(operationName);

    cat.debug("request  : " + requestName);
    cat.debug("response : " + responseName);

    if (returnValuePart != null) {
      cat.enter("return");
      returnValuePart.dump(cat);
      cat.leave();
    }

    if (parts != null) {
      for (int i=0;i<parts.length;i++) {
        parts[i].dump(cat);
      }
    }
 
    cat.leave();
  }

  /**
   * An operation is void only when there is no return part and every part is input-only. For
   * example, parts of type IN and INOUT give false, and a null or empty parts array gives true.
   */
  public boolean isVoid() {
    if (returnValuePart != null) {
      return false;
    }

    if (parts != null) {
      for (int i=0;i<parts.length;i++) {
        PartInfo part = parts[i];
        if (part.partType != DIR_IN) {
          return false;
        }
      }

      return true;
    }

    return true; // no parts
  }

  public QName inWrapperQName; 
  public QName outWrapperQName; 

  /**
   * Starts as an empty FaultPartInfos, so fault lookups and setCorrectSchema work before
   * fillFaultPartInfos replaces it.
   */
  public FaultPartInfos faultsInfo = new FaultPartInfos();
  /**
   * Built on first use by the getters and cached afterwards. Later changes to parts are not
   * reflected.
   */
  RequiredElements requiredInElements;
  RequiredElements requiredOutElements;

  public void fillFaultPartInfos(BindingOperation operation, Schema schema) 
				throws WSDLException, SchemaException{
    faultsInfo = new FaultPartInfos(operation, schema);
  }


  /**
   * The faults of one binding operation. Each one joins a binding fault with the portType fault of
   * the same name and with an optional Java exception type. The class also gathers the encoding
   * URIs the faults declare.
   */
  public static class FaultPartInfos implements Serializable {
    private FaultPartInfo[] faults;
    /**
     * Contains the encoding URIs of the fault parts.
     */
    private Set encodings;
    /**
     * Shared by every instance made with the no-argument constructor, so getEncodings returns this
     * same object for all of them.
     */
    private static final Set EMPTY_SET = new HashSet(0);

    private static final FaultPartInfo[] NO_FAULT_PARTS = new FaultPartInfo[0];

    public FaultPartInfos(){
      encodings = EMPTY_SET;
      faults =  NO_FAULT_PARTS;
    }

    /**
     * Iterates the binding faults map keyed by fault name. Both arrays are sized to the map, and
     * every entry fills one slot, so faults ends up with no null gaps. A fault with no mapping in
     * getFaultsMapping gets a null javaType. Duplicate encoding URIs collapse because encodings is
     * a set.
     */
    public FaultPartInfos(BindingOperation operation, Schema schema) 
      throws WSDLException, SchemaException{
      Map mappedJavaFaults = getFaultsMapping(operation);
      Set set = operation.getBindingFaults().entrySet();
      encodings = new HashSet(set.size());
      faults = new FaultPartInfo[set.size()];

      Iterator bindingFaults = set.iterator();
      int i = 0;
      while (bindingFaults.hasNext()) {
	Map.Entry entry = (Map.Entry)bindingFaults.next();
	BindingFault bindingFault = (BindingFault)entry.getValue();
	String name = (String)entry.getKey();

	Fault portTypeFault = operation.getOperation().getFault(name);
	// Throws WSDLException if the portType has no fault with this name, or if its message does not
	// have exactly one part.
	FaultPartInfo faultInfo = new FaultPartInfo(bindingFault, portTypeFault, schema, (String)mappedJavaFaults.get(name));
	faults[i++] = faultInfo;
	String encodingURI = faultInfo.getEncodingURI();
	if (encodingURI != null) {
	  encodings.add(encodingURI);
	}
      }

    }

    /**
     * @param javaType  java type of the fault
     */
    public FaultPartInfo getFaultPart(String javaType) {
      // Matches on the Java type set from the JavaOperation mapping or from addFault. It returns
      // the first fault in binding order whose type is equal.
      if (javaType == null) return null;

      for(int i = 0; i< faults.length; i++){
	FaultPartInfo fault = faults[i];
	if (javaType.equals(fault.getJavaType())) return fault;
      }
      return null;
    }

    /**
     * Finds the fault whose element name, schema type name or message QName
     * has the given exception name as its local part.
     */
    public FaultPartInfo getFaultPartForException(String exceptionName) {
      // For each fault, the checks run in this order: element name, then schema type name, then
      // message QName. The first fault with any match wins, so an earlier fault that matches only
      // by message name beats a later fault that matches by element.
      if (exceptionName == null) return null;
      for(int i = 0; i< faults.length; i++){
	FaultPartInfo fault = faults[i];
	QName qName = fault.getElementName();
	if (qName != null && exceptionName.equals(qName.getLocalPart())) return fault;

	qName = fault.getSchemaTypeName();
	if (qName != null && exceptionName.equals(qName.getLocalPart())) return fault;

	qName = fault.getMessageQName();
	if (qName != null && exceptionName.equals(qName.getLocalPart())) return fault;
      }
      return null;
    }

    /**
     * Relies on Type.equals, which works on the objects setCorrectSchema swapped in. Passing a
     * type from a different schema instance may therefore find nothing.
     */
    public FaultPartInfo getFaultPart(Type schemaType) {
      if (schemaType == null) return null;
      for(int i = 0; i< faults.length; i++){
	FaultPartInfo fault = faults[i];
	if (schemaType.equals(fault.getType())) return fault;
      }
      return null;
    }

    /**
     * Finds right FaultPartInfo for its name
     */
    private FaultPartInfo getFaultPartByName(String faultName) {
      if (faultName == null) return null;

      for(int i = 0; i< faults.length; i++){
	FaultPartInfo fault = faults[i];
	if (faultName.equals(fault.getFaultName()))
	  return fault;
      }
      return null;
    }

    /**
     * Faults defined by a type have no element, so they match on the part name alone, ignoring
     * namespace. Faults defined by an element need both the local name and the namespace to match.
     * A null namespace counts as "", so null and empty namespaces match each other.
     */
    public FaultPartInfo getFaultPart(SOAPElement partElement){
      if (partElement == null) return null;
      Name elementName = partElement.getElementName();

      for(int i = 0; i< faults.length; i++){
	FaultPartInfo fault = faults[i];
	Member faultPartElement = fault.getElement();
	if (faultPartElement == null) {
	  if (elementName.getLocalName().equals(fault.getName())) return fault;
	  continue;
	}
	String uri = elementName.getURI();
	QName  fElement = faultPartElement.getName();
	String fEURI = fElement.getNamespaceURI();
	if (uri == null) uri = "";
	if (fEURI == null) fEURI = "";

	if (elementName.getLocalName().equals(fElement.getLocalPart()) && uri.equals(fEURI)) {
	  return fault;
	}
      }
      return null;
    }
    /**
     * returns encoding URIs of the fault parts
     */
    public Set getEncodings(){
      return encodings;
    }

    public FaultPartInfo[] getFaultParts(){
      return faults;
    }

    /**
     * Delegates to each fault. An exception from one fault leaves the faults before it already
     * updated.
     */
    public void setCorrectSchema(Schema schema) throws SchemaException{
      for (int i=0;i<faults.length;i++) {
        faults[i].setCorrectSchema(schema);
      }
    }

    /**
     * Searches the JavaOperation extensibility element and returns its faults mapping.
     *
     * @return   Map with key - name of fault in element, value - java type of exception associated with given fault
     */
    private Map getFaultsMapping(BindingOperation operation){
      // Only the first JavaOperation extension is read, and any later one is ignored. With none
      // present, the empty map makes every fault's javaType null. If the same fault name appears
      // twice in the list, the later entry wins.
      Map ret = new HashMap(6);
      if (operation.getExtensibilityElements() == null) {
        return ret;
      }
      Iterator extElementsIt = operation.getExtensibilityElements().iterator();
      while (extElementsIt.hasNext()){
        ExtensibilityElement extEl = (ExtensibilityElement) extElementsIt.next();
        if (extEl instanceof JavaOperation) {
          JavaOperation javaOperation = (JavaOperation) extEl;
          List javaFaultsList = javaOperation.getJavaFaults();
          for (int i = 0; i<javaFaultsList.size(); i++){
            JavaFault javaFault = (JavaFault)javaFaultsList.get(i);
            ret.put(javaFault.getFaultName(), javaFault.getJavaType());
          }
          return ret;
        }
      }
      return ret;
    }

  }


  /**
   * One fault of an operation. It is described either by a schema element or by a type, and
   * carries its SOAP use, encoding and namespace, its Java exception type and the QName of the
   * fault message.
   */
  public static class FaultPartInfo implements Serializable {
    private String faultName;
    private Type type;
    private Member element;
    private String name;
    private String encodingURI;
    private String namespaceURI;
    private String javaType;
    /**
     * 1 stands for literal and 0 for encoded, as set from the soap:fault use attribute. The
     * default of 1 applies when no SOAPFault extension is present.
     */
    private int use =  1;

    private QName messageQName;


    /**
     * Fills in the fault from the binding fault's soap:fault extension and the portType fault's
     * single-part message. If the part names an element, the element's type overrides any type
     * from the part's type attribute. An element name that cannot be resolved throws
     * SchemaException.
     */
    public FaultPartInfo(BindingFault bindingFault, Fault portTypeFault, Schema schema, String javaType) throws WSDLException, SchemaException{
  	  if (portTypeFault == null) {
        throw new WSDLException(WSDLException.INVALID_WSDL, "SOAP binding fault '" + bindingFault.getName() + "' NOT FOUND in portType!");
	  }
      faultName = bindingFault.getName();

      Iterator extElms = bindingFault.getExtensibilityElements().iterator();

      while (extElms.hasNext()) {
        Object o = extElms.next();
        // If several SOAPFault extensions are present, each one overwrites the previous settings,
        // so the last one wins.
        if (o instanceof SOAPFault) {
          SOAPFault soapFault = (SOAPFault)o;
          String wsdlUse = soapFault.getUse();
          // A missing use attribute gives null, which matches neither value and so is rejected as
          // unknown.
          if ("literal".equals(wsdlUse)) use = 1;
          else if ("encoded".equals(wsdlUse)) use = 0;
          else {
            throw new WSDLException(WSDLException.INVALID_WSDL,
                                    "Unknown use: " + wsdlUse + " on fault part " + faultName);
          }
          namespaceURI = soapFault.getNamespaceURI();
          List encodingStyles = soapFault.getEncodingStyles();
          // Only the first listed encoding style is kept as encodingURI, and the rest are ignored.
          if (encodingStyles != null && encodingStyles.size() > 0) {
            encodingURI = (String)encodingStyles.get(0);
          }
        }
      }


	  Message faultMessage = portTypeFault.getMessage();
	  messageQName = faultMessage.getQName();
      Map parts = faultMessage.getParts();
      // The check on the part count comes before next(), so the single-element iterator cannot
      // fail on an empty map.
      if (parts.size() != 1) {
        throw new WSDLException(WSDLException.INVALID_WSDL, "Fault message '" 
                                + faultMessage.getQName() + "' MUST contain exactly one part. Found " 
                                + parts.size() + " parts.");
      }
      Part faultPart = (Part)faultMessage.getParts().values().iterator().next();

      name = faultPart.getName();

      QName typeName = faultPart.getTypeName();
      if (typeName != null) {
        type = XMLSchemaUtil.getSchemaType(schema, typeName);
      }

      QName elementName = faultPart.getElementName();
      if (elementName != null) {
        element = XMLSchemaUtil.getSchemaElement(schema, elementName);
        if (element == null) throw new SchemaException("Can not get schema element for " 
                                                       + elementName);
        type = element.getType();
      }

      if (faultName == null) {
        throw new WSDLException(WSDLException.INVALID_WSDL, "Found fault part with null name");
      }

      this.javaType = javaType;
    }

    /**
     * Builds a fault directly without WSDL. faultName, javaType and messageQName stay null, so
     * getFaultPartByName and getFaultPartForException's message check never match it. The fields
     * are assigned before validation, and either a type or an element is required.
     */
    public FaultPartInfo(String name,
			 Type type,
			 Member element,
			 String encodingURI,
			 int    use)
    {
      this.type = type;
      this.element = element;
      this.name = name;
      this.encodingURI = encodingURI;
      this.use = use;

      if (name == null) {
	throw new IllegalArgumentException("Name MUST NOT be null");
      }

      if (type == null && element == null) {
	throw new IllegalArgumentException("Either element or type MUST NOT be null"); 
      }

    }

    /**
     * Same as the previous constructor, but it takes a namespace URI instead of a use, so use
     * keeps its default of 1.
     */
    public FaultPartInfo(String name,
			 Type type,
			 Member element,
			 String encodingURI,
			 String namespaceURI)
    {
      this.type = type;
      this.element = element;
      this.name = name;
      this.encodingURI = encodingURI;
      this.namespaceURI = namespaceURI;

      if (name == null) {
	throw new IllegalArgumentException("Name MUST NOT be null");
      }

      if (type == null && element == null) {
	throw new IllegalArgumentException("Either element or type MUST NOT be null"); 
      }

    }

    public String getFaultName() {
      return faultName;
    }

    public Type getType() {
      return type;
    }

    public Member getElement() {
      return element;
    }

    public String getName() {
      return name;
    }

    public String getEncodingURI() {
      return encodingURI;
    }

    public String getNamespaceURI() {
      return namespaceURI;
    }

    public int getUse() {
      return use;
    }

    /**
     * Return either element's type or this type.
     * Used to get schema type and use it for serialization.
     */
    public Type getSchemaType() {
      // Gives the element's type priority, so for element-based faults any separately held type
      // field is ignored.
      if (element != null) {
        return element.getType();
      }
      else if (type != null) {
        return type;
      }
      return null;
    }


    /**
     * Returns schema type's type QName
     */
    public QName getSchemaTypeName(){
      Type schemaType = getSchemaType();
      if (schemaType != null) return schemaType.getName();
	  return null;
    }

    /**
     * Returns pertinent element QName of this fault part. 
     * It returns null if the fault part is defined by a type instead.
     */
    public QName getElementName(){
	  Member element = getElement();
	  if (element != null)  return element.getName();
	  return null;
    }

    public String getJavaType(){
      return javaType;
    }

    public void setJavaType(String javaType){
      this.javaType = javaType;
    }

	/**
	 * Retrieve a qualified name of the message element of this fault. The element is found in
	 * a WSDL file. The returned value can identify the fault in a message body instead
	 * of a part name and/or a part type (the part type can be anonymous so the part name
	 * identification cannot be used in some cases).
	 */
	public QName getMessageQName(){
	  return messageQName;
	}
    
    /**
     * Compares use, element, encodingURI, name, namespaceURI and type. faultName, javaType and
     * messageQName are not compared. name is dereferenced directly, so it must be non-null.
     */
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof FaultPartInfo)) return false;

      final FaultPartInfo faultPartInfo = (FaultPartInfo)o;

      if (use != faultPartInfo.use) return false;
      if (element != null ? !element.equals(faultPartInfo.element) : faultPartInfo.element != null) return false;
      if (encodingURI != null ? !encodingURI.equals(faultPartInfo.encodingURI) : faultPartInfo.encodingURI != null) return false;
      if (!name.equals(faultPartInfo.name)) return false;
      if (namespaceURI != null ? !namespaceURI.equals(faultPartInfo.namespaceURI) : faultPartInfo.namespaceURI != null) return false;
      if (type != null ? !type.equals(faultPartInfo.type) : faultPartInfo.type != null) return false;

      return true;
    }

    /**
     * Hashes a subset of the fields equals compares, so equal objects always produce equal hash
     * codes. It uses the conventional multiplier of 29.
     */
    public int hashCode() {
      int result;
      result = (type != null ? type.hashCode() : 0);
      result = 29 * result + (element != null ? element.hashCode() : 0);
      result = 29 * result + name.hashCode();
      return result;
    }


    /**
     * Uses the same rules as the part loop in SOAPMethodInfo.setCorrectSchema. The element is
     * refreshed first, so that an anonymous type can be copied from the new element.
     */
    public void setCorrectSchema(Schema schema) throws SchemaException{
      if (element != null) {
        QName name = element.getName();
        Member auxElement = schema.getSchemaElement(name);
        if (auxElement != null) {
          element = auxElement;
        }
      }
      if (type != null) {
        QName name = type.getName();
        if (name == null) {
          // it may be anonymous element - check
          if (element != null) {
            type = element.getType();
          }
        }
        else {
          Type auxType = schema.getSchemaType(name);
          if (auxType != null) {
            type = auxType;
          }
        }
      }
    }

  }

  /**
   * Only entries in parts contribute, and returnValuePart is left out. Parts with no element, or
   * with an element that has no name, are skipped. The attachment flag is always false on this
   * side, so every in-element is subject to minOccurs checks.
   */
  public RequiredElements getRequiredInElements() {
    if (requiredInElements == null) {
      requiredInElements = new RequiredElements();
      for (int i=0;i<parts.length;i++) {
        if (parts[i].inSchemaElement != null  && parts[i].inSchemaElement.getName() != null) {
	  requiredInElements.addRecord(parts[i].inSchemaElement.getName(),
                                       parts[i].inSchemaElement.isNillable(),
				       parts[i].inSchemaElement.getMinOccurs(),
				       parts[i].inSchemaElement.getMaxOccurs(),
				       false);
        }
      }
    }
    return requiredInElements;
  }

  /**
   * Includes both parts and returnValuePart. Each record keeps the part's isAttachment flag, so
   * missing attachment elements are not reported by endInvocation.
   */
  public RequiredElements getRequiredOutElements() {
    if (requiredOutElements == null) {
      requiredOutElements = new RequiredElements();
      for (int i=0;i<parts.length;i++) {
        if (parts[i].outSchemaElement != null  && parts[i].outSchemaElement.getName() != null) {
	  requiredOutElements.addRecord(parts[i].outSchemaElement.getName(),
                                        parts[i].outSchemaElement.isNillable(),
                                        parts[i].outSchemaElement.getMinOccurs(),
                                        parts[i].outSchemaElement.getMaxOccurs(),
                                        parts[i].isAttachment);
        }
      }
      if (returnValuePart != null) {
        if (returnValuePart.outSchemaElement != null  && returnValuePart.outSchemaElement.getName() != null) {
          requiredOutElements.addRecord(returnValuePart.outSchemaElement.getName(),
                                        returnValuePart.outSchemaElement.isNillable(),
                                        returnValuePart.outSchemaElement.getMinOccurs(),
                                        returnValuePart.outSchemaElement.getMaxOccurs(),
                                        returnValuePart.isAttachment);
        }
      }
      
    }
    return requiredOutElements;
  }



  /**
   * Expected occurrence limits for each element QName, plus a factory for per-message Invocation
   * counters whose array indexes match the order of the records.
   */
  public static class RequiredElements {
    ArrayList records = new ArrayList();

    public Invocation newInvocation() {
      return new Invocation();
    }

    /**
     * A repeated QName adds its limits onto the existing record. For example, two parts with the
     * same element, each with minOccurs 1 and maxOccurs 1, give one record with 2 and 2. The
     * nillable and attachment flags of the first record are kept.
     */
    private void addRecord(QName elementQName, boolean nillable, int minOccurs, int maxOccurs, boolean attachment) {
      int i = indexOf(elementQName);
      if (i == -1) {
	records.add(new Record(elementQName, nillable, minOccurs, maxOccurs, attachment));
      }
      else {
	Record r = (Record) records.get(i);
	r.minOccurs += minOccurs;
	r.maxOccurs += maxOccurs;
      }
    }

    /**
     * Linear search comparing with QName.equals, so namespace and local part must both match.
     * Returns -1 when absent.
     */
    private int indexOf(QName name) {
      for (int i=0;i<records.size();i++) {
        if (((Record)records.get(i)).elementQName.equals(name)) {
          return i;
        }
      }
      return -1;
    }

    public static class Record {
      public QName elementQName;
      public boolean nillable;
      public int minOccurs;
      public int maxOccurs;
      public boolean attachment;

      public Record(QName elementQName, boolean nillable, int minOccurs, int maxOccurs, boolean attachment) {
        this.elementQName = elementQName;
        this.nillable = nillable;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
        this.attachment = attachment;
      }
    }

    /**
     * Inner class that reads the records of the RequiredElements that created it. counts is sized
     * when it is constructed, so records added afterwards have no slot.
     */
    public class Invocation {
      int[] counts;

      /**
       * Both switches return true, so the early returns below never trigger and every check runs.
       */
      private boolean shouldValidateNillableIn() {
          return true;
      }

      private boolean shouldValidateMinOccurs() {
          return true;
      }

      public Invocation() {
        counts = new int[records.size()];
      }

      /**
       * Counts an xsi:nil occurrence of an element. An unknown QName throws. A record not marked
       * nillable also throws, before the count is incremented.
       */
      public void nillElement(QName name) throws MessageProcessingException {
	if (!shouldValidateMinOccurs()) return;

        int i = indexOf(name);
        if (i == -1) {
          throw new MessageProcessingException("Unknown element " + name);
        }

        if (!((Record)records.get(i)).nillable && shouldValidateNillableIn()) {
          throw new MessageProcessingException("Element "  + name + " can't be nill");
        }

        counts[i]++;
      }

      /**
       * Counts a non-nil occurrence of an element. Only the name is checked here, and the limits
       * are checked later in endInvocation.
       */
      public void notNillElement(QName name) throws MessageProcessingException {
	if (!shouldValidateMinOccurs()) return;

        int i = indexOf(name);
        if (i == -1) {
          throw new MessageProcessingException("Unknown element " + name);
        }

        counts[i]++;
      }
  
      /**
       * Call this after all elements have been reported. For example, a record with minOccurs 1
       * and count 0 throws, unless it is an attachment. A record with maxOccurs 1 and count 2
       * throws, while maxOccurs -1 skips the upper check.
       */
      public void endInvocation() throws MessageProcessingException {
	if (!shouldValidateMinOccurs()) return;

        for (int i=0;i<records.size();i++) {
          Record r = (Record)records.get(i);
          if (counts[i] < r.minOccurs) {
            if (!r.attachment) {
              throw new MessageProcessingException("Element " + r.elementQName + " was presented " + counts[i] + ", but minOccurs is " + r.minOccurs);
            }
          }
          if ((counts[i] > r.maxOccurs) && (r.maxOccurs != -1)) {
            throw new MessageProcessingException("Element " + r.elementQName + " was presented " + counts[i] + ", but maxOccurs is " + r.maxOccurs);
          }
        }
      }
  
    }
  }

}
