/*
 * Fills a SOAP 1.2 fault from a thrown exception, choosing code, reason and subcode by the
 * exception's type and handing any other type to a DefaultFaultSerializer. For must-understand
 * failures it also records the unrecognised headers in the current call's context data. For
 * bad-argument, deserialization and missing-procedure errors it sets the transport status code to
 * 400 in the call context when one exists.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.Namespaces;
import com.garnetor.soap.BadArgumentsException;
import com.garnetor.soap.MustUnderstandException;
import com.garnetor.soap.ProcedureNotPresentException;
import com.garnetor.soap.VersionMismatchException;

import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.webservice.CallContext;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.Fault;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.ixretia.wasp.webservice.Current;

public class SOAP12SpecFaultsSerializer implements org.garnetor.wasp.serialization.FaultSerializer {
    
    private static final LinkedList UNDERSTOOD_HEADERS = new LinkedList();
    static {
        UNDERSTOOD_HEADERS.add(new QName(Namespaces.SOAP12_ENV_NS, "Envelope"));
    }

    /**
     * Shared status value stored under transport.StatusCode for sender faults.
     */
    private static final Integer BAD_REQUEST = new Integer(400);
    /**
     * One fallback serializer per instance, reused for each unhandled exception.
     */
    private org.garnetor.wasp.serialization.FaultSerializer default12FaultSerializer = new DefaultFaultSerializer();
    
    /**
     * Fill in the fault based on the exception.
     */
    public void serializeFault(Fault f, Throwable t) {

        if (t instanceof MustUnderstandException) {
            f.setFaultCode(Constants.MUST_UNDERSTAND_FAULT_CODE_12);

            // With headers {urn:a}X and {urn:a}Y the reason reads "do not understand headers:
            // {urn:a}X, {urn:a}Y"; with a null array only the prefix remains.
            StringBuffer tmp = new StringBuffer("do not understand headers: ");
            QName[] headers = ((MustUnderstandException)t).getCauseHeaders();

            LinkedList misunderstoodHeaders = new LinkedList();
            for (int i = 0; headers != null && i < headers.length; i++) {
                misunderstoodHeaders.add(headers[i]);
                tmp.append(headers[i].toString());
                if (i < (headers.length-1)) {
                    tmp.append(", ");
                }
            }
            // The same headers go into the call context data as a list of QNames under
            // soap.MisunderstoodHeaders, empty when none were given.
            Map ctx = Current.getCallContext().getContextData();
            ctx.put("soap.MisunderstoodHeaders", misunderstoodHeaders);
            
            f.setFaultReason(tmp.toString());
            
        } else if (t instanceof VersionMismatchException) {
            f.setFaultCode(Constants.VERSION_MISMATCH_FAULT_CODE_12);
            f.setFaultReason("received something that is not a SOAP Envelope");
            
        } else if (t instanceof NoSuchEncodingException) {
            f.setFaultCode(Constants.DATA_ENCODING_UNKNOWN_FAULT_CODE_12);
            
            f.setFaultReason("Data Encoding Unknown: "+t.getMessage());
          
        } else if (t instanceof BadArgumentsException || 
                   t instanceof DeserializationException) {
            
            // Bad arguments and deserialization failures become sender faults carrying the
            // bad-arguments subcode and the exception message as reason.
            f.setFaultCode(Constants.SENDER_FAULT_CODE_12);
            f.setFaultReason(t.getMessage());

            f.addFaultSubcode(Constants.BAD_ARGUMENTS_FAULT_CODE_12);
            // The status code is set only when a call context is available.
            CallContext cc = CallContext.getInstance();
            if (cc != null) {
                cc.put("transport.StatusCode", BAD_REQUEST);
            }

        } else if (t instanceof ProcedureNotPresentException) {
            f.setFaultCode(Constants.SENDER_FAULT_CODE_12);
            f.setFaultReason(t.getMessage());

            f.addFaultSubcode(Constants.PROCEDURE_NOT_PRESENT_FAULT_CODE_12);
            CallContext cc = CallContext.getInstance();
            if (cc != null) {
                cc.put("transport.StatusCode", BAD_REQUEST);
            }
            
        } else {
            // anything else is default serialization
            default12FaultSerializer.serializeFault(f, t);
        }
    }

}
