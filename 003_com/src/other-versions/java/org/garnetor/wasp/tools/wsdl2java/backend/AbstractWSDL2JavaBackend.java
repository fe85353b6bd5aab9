/*
 * Supplies no-op defaults for the WSDL2JavaBackend callbacks, so a concrete backend overrides only
 * the steps it cares about. Each process method ignores its namespace, its WSDL or schema item and
 * the shared WSDL2JavaData, and returns ProcessingState.CALL_NEXT.
 */
package org.garnetor.wasp.tools.wsdl2java.backend;

import java.util.List;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

/**
 * Backend that takes no options and passes every processing step on
 * to the next backend.
 */

public abstract class AbstractWSDL2JavaBackend
    implements WSDL2JavaBackend
{
    /**
     * Leaves the options list untouched, so a subclass that accepts no options need not override
     * this.
     */
    public void getOpt(List options) {}
    
    /**
     * This service hook sets the pattern that the port, operation, type, element and attribute
     * hooks below repeat.
     */
    public ProcessingState processService(String namespace,
                                          SOAPServiceInfo service,
                                          WSDL2JavaData classes)
        throws WSDL2JavaException
    {
        // Nothing is added to classes here. An override that generates code picks its own
        // ProcessingState instead of this default.
        return ProcessingState.CALL_NEXT;
    }
    
    public ProcessingState processPort(String namespace, 
                                       SOAPPortInfo port, 
                                       WSDL2JavaData classes)
        throws WSDL2JavaException
    {
        return ProcessingState.CALL_NEXT;
    }
    
    public ProcessingState processOperation(String namespace,
                                            SOAPMethodInfo method,
                                            WSDL2JavaData classes)
        throws WSDL2JavaException
    {
        return ProcessingState.CALL_NEXT;
    }
    
    public ProcessingState processType(String namespace,
                                       Type type,
                                       WSDL2JavaData classes)
        throws WSDL2JavaException
    {
        return ProcessingState.CALL_NEXT;
    }
        
    public ProcessingState processElement(String namespace,
                                          Member element,
                                          WSDL2JavaData classes)
        throws WSDL2JavaException
    {
        return ProcessingState.CALL_NEXT;
    }

    /**
     * The attribute hook gets the same default as the other hooks.
     */
    public ProcessingState processAttribute(String namespace,
                                            Attribute attribute,
                                            WSDL2JavaData classes)
        throws WSDL2JavaException
    {
        return ProcessingState.CALL_NEXT;
    }
    

} // AbstractWSDL2JavaBackend
