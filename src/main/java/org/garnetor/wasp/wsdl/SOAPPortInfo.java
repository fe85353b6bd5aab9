package org.garnetor.wasp.wsdl;

import java.lang.reflect.Method;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;

/**
 * SOAPPortInfo provides necessary information to the SOAP 1.1
 * {@link org.garnetor.wasp.Context context} to marshal or unmarshal the
 * SOAP 1.1 messages.
 * 
 */
public interface SOAPPortInfo {
    /**
     * Returns the WSDL documentation of the port.
     */
    public String getDocumentation();

    /**
     * Return the port name defined in the WSDL.
     */
    public String getPortName();
    
    /**
     * Returns the QName of the WSDL portType which this port uses.
     */
    public QName getPortTypeQName();

    /**
     * Returns the instance of the service info containing
     * this port info.
     */
    public SOAPServiceInfo getServiceInfo();

    /**
     * Returns the endpoint specified in the WSDL for this port,
     * or <code>null</code> if an endpoint is not specified.
     * 
     * @return the endpoint specified in the WSDL, or <code>null</code>.
     */
    public String getEndpointURI();

    /**
     * Returns the information related to the given java method.
     * 
     * @param packageName base name for the auxiliary classes
     * @param namePrefix name prefix for the auxiliary classes
     * @param method java method instance
     */
	public SOAPMethodInfo getMethodInfo(String packageName, String namePrefix, Method method)
            throws SchemaException, WSDLException;

    /**
     * Returns the MethodInfo object for the given java method.
     * 
     * @param packageName base name for the auxiliary classes
     * @param namePrefix name prefix for the auxiliary classes
     * @param methodOwner object which owns the invoked method (or its superclass)
     * @param methodParamTypes parameter types of the desired method
     * @param methodReturnType return type of the desired method
     * @param compareExceptions exceptions of the desired method will be considered during method matching
     */
    public SOAPMethodInfo getMethodInfo(String packageName, String namePrefix, Object methodOwner,
            Class[] methodParamTypes, Class methodReturnType, boolean compareExceptions) 
            throws SchemaException, WSDLException;

    /**
     * Returns operation of the port found by its name and input/output name
     * @param name input name if isInput equals true, otherwise output name
     * @param isInput if true then it test names of input elements (wsdl:input) if false it tests names of output elements.
     */
    public SOAPMethodInfo getMethodInfo(String name, QName bindingQName, boolean isInput) throws SchemaException, WSDLException;
    
    /**
     * Returns operation of the port found by its name and name of the binding used for the operation
     * @param name input name if isInput equals true, otherwise output name
     * @param bindingName name of the binding
     * @param isInput if true then it test names of input elements (wsdl:input) if false it tests names of output elements.
     */
    public SOAPMethodInfo getMethodInfo(String name, String bindingName, boolean isInput) throws SchemaException, WSDLException;

    /**
     * Returns methods by WSDL name of the operation from this port.
     * 
     * @param wsdlOperationName
     * If it's name is found as name for wsdl operation (associated to method), then we return it.
     *
     * Java has different method overloading rules,
     * but we allow <code>getMethodInfos</code> to return more
     * SOAPMethodInfo instances.
     */
    public SOAPMethodInfo[] getMethodInfos(String wsdlOperationName) throws SchemaException, WSDLException;
    
    /**
     * Returns methods by WSDL name of the operation from this port.
     * 
     * @param wsdlOperationInputOutputName
     * If it's name is found as name for input or output of wsdl operation (associated to method), then we return it.
     * @param isInput
     * If true then it test names of input elements (wsdl:input) if false it tests names of output elements.
     */
    public SOAPMethodInfo[] getMethodInfos(String wsdlOperationInputOutputName, boolean isInput) throws SchemaException, WSDLException;
    
    /**
     * Checks if schema is already builded for specified portinfo in context
     * and if not it builds schema and adds it to context.
     * (Context theadInitContext) see notes for getCorrectSchema.
     */
    public void prepareSchema(String packageName, String namePrefix) throws SchemaException;

    /**
     * Sets schema to specified portInfo in context.
     */
    public void setSchema(String packageName, String namePrefix, Schema schema) throws SchemaException;

    /**
     * Gets schema for specified portInfo from its context the only neccessity
     * is that context is already initialized!
     */
    public Schema getSchema(String packageName, String namePrefix) throws SchemaException;

    /**
     * When method call is deserialized Depending of method call
     * appropriate portIndo is obtained (both client and server side) from Context threadLocal. This
     * method returns correct schema based on task which is performed (encoding
     * or decoding). This means that if processMessageInput returns true schema
     * for messageInput is returned, if not schema for messageOuput is returned
     * both method calls on server side or client side.
     */
    public Schema getCorrectSchema();

	/**
	 * Sets correct schema.
	 * see getCorrectSchema
	 * @param schema
	 */
	public void setCorrectSchema(Schema schema);

    /**
     * Returns the binding extensibility element QName, for instance it may be
     * {http://schemas.xmlsoap.org/wsdl/soap12/, binding} for SOAP 1.2.
     */
    public QName getBindingExtensibilityElementQName(); 

    /**
     * Returns the protocol handled by this port,
     * for instance "http://schemas.xmlsoap.org/wsdl/soap12/".
     */
    public String getProtocol(); 
}
