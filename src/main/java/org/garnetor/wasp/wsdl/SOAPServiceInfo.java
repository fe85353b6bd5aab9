package org.garnetor.wasp.wsdl;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

/**
 * Interface SOAPServiceInfo provides  
 * service information for the {@link org.garnetor.wasp.types.Service Service} or {@link org.garnetor.wasp.Port Port} classes.
 *
 */
public interface SOAPServiceInfo
{
    /**
     * The QName of the service.
     */
    public QName getServiceQName() ;

    /**
     * Returns SOAPPortInfos for a given portType.
     */
    public SOAPPortInfo[] getPortInfos(QName portTypeQName);

    /**
     * Returns all SOAPPortInfos supported by this service.
     */
    public SOAPPortInfo[] getPortInfos();

    /**
     * Returns the port by name from this service.
     */
    public SOAPPortInfo getPortInfo(String portName);

    /**
     * documentation of service from wsdl service description.
     */
    public String getDocumentation();
    
    /**
     * Returns WSDL used to construct this service.
     * @return WSDL Definition.
     */
    public Definition getDefinition(); 
}
