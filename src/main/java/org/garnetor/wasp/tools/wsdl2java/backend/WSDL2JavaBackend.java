/*
 * Declares one stage of the compiler pipeline: init receives the option map, the driving compiler
 * and the default data, and each process method gets a phase name, one WSDL or schema item and the
 * shared WSDL2JavaData, then answers with a ProcessingState.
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

public interface WSDL2JavaBackend {
    /**
     * The second parameter is the backend-package compiler, so a backend can reach its dispatch,
     * lookup and verbose methods.
     */
    public void init(Map options, WSDL2Java defaultTable,
                     WSDL2JavaData defaultData) throws WSDL2JavaException;

    public void getOpt(List options);


    public ProcessingState processService(String phase, SOAPServiceInfo service,
                                WSDL2JavaData data) throws WSDL2JavaException;

    public ProcessingState processPort(String phase, SOAPPortInfo port,
                              WSDL2JavaData data) throws WSDL2JavaException;

    public ProcessingState processOperation(String phase, SOAPMethodInfo operation,
                        WSDL2JavaData data) throws WSDL2JavaException;

    public ProcessingState processType(String phase, Type type, WSDL2JavaData data)
            throws WSDL2JavaException;

    public ProcessingState processElement(String phase, Member element, WSDL2JavaData data)
            throws WSDL2JavaException;

    public ProcessingState processAttribute(String phase, Attribute attribute, WSDL2JavaData data)
            throws WSDL2JavaException;


    /**
     * Phase arguments are free-form strings, so this list is the backend's own statement of which
     * phases it handles.
     */
    public String [] getRecognizedPhases();

    /**
     * The three states carry no data and no equals method, so they are told apart only by
     * reference with ==; any newly created instance would match none of them.
     */
    static class ProcessingState {
        /**
         * The current method was successful processed
         */
        public static ProcessingState OK = new ProcessingState();

        /**
         * The current method was successful processed and now other
         * backends also are allowed to process this item.
         */
        public static ProcessingState OK_CALL_NEXT = new ProcessingState();

        /**
         * The current method was ignored and next backend in chain can
         * ignore or manage it.
         */
        public static ProcessingState CALL_NEXT = new ProcessingState();
    }
}
