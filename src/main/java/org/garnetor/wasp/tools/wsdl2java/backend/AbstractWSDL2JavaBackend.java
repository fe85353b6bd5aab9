/*
 * Gives backends a base in which every process method returns CALL_NEXT, so a subclass passes each
 * service, port, operation, type, element and attribute on to the next backend unless it overrides
 * the matching method. Only init and getRecognizedPhases are left for subclasses to write.
 */
package org.garnetor.wasp.tools.wsdl2java.backend;

import java.util.List;
import java.util.Map;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

/**
 * This class implements some basics methods.
 *
 */
public abstract class AbstractWSDL2JavaBackend implements WSDL2JavaBackend {
    /**
     * Adds nothing to the list, so a backend without options of its own need not override this.
     */
    public void getOpt(List optList) {
    }

    public ProcessingState processService(String phase, SOAPServiceInfo service, WSDL2JavaData data)
            throws WSDL2JavaException {
        return ProcessingState.CALL_NEXT;
    }

    public ProcessingState processPort(String phase, SOAPPortInfo port, WSDL2JavaData data)
            throws WSDL2JavaException  {
        return ProcessingState.CALL_NEXT;
    }

    public ProcessingState processOperation(String phase, SOAPMethodInfo operation, WSDL2JavaData data)
            throws WSDL2JavaException  {
        return ProcessingState.CALL_NEXT;
    }

    public ProcessingState processType(String phase, Type type, WSDL2JavaData data)
            throws WSDL2JavaException  {
        return ProcessingState.CALL_NEXT;
    }

    public ProcessingState processElement(String phase, Member element, WSDL2JavaData data)
            throws WSDL2JavaException  {
        return ProcessingState.CALL_NEXT;
    }

    public ProcessingState processAttribute(String phase, Attribute attribute, WSDL2JavaData data)
            throws WSDL2JavaException {
        return ProcessingState.CALL_NEXT;
    }

    /**
     * WSDL2Java here resolves to the backend package interface, which extends the public compiler
     * interface with the backend chain, dispatch and verbose methods.
     */
    public abstract void init(Map options, WSDL2Java wsdl2java, WSDL2JavaData defaultData) throws WSDL2JavaException;

    public abstract String[] getRecognizedPhases();
}
