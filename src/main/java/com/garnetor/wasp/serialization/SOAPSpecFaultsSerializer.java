/*
 * Fills a SOAP 1.1 fault from a thrown exception, setting code and fault string for
 * must-understand and version-mismatch errors and handing any other exception to a newly created
 * DefaultFaultSerializer.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.soap.MustUnderstandException;
import com.garnetor.soap.VersionMismatchException;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.Fault;

public class SOAPSpecFaultsSerializer implements FaultSerializer {
    
    /**
     * Fill in the fault based on the exception.
     */
    public void serializeFault(Fault f, Throwable t) {

        QName faultCode;
        String faultString;

        if (t instanceof MustUnderstandException) {
            faultCode = Constants.MUST_UNDERSTAND_FAULT_CODE;
            // Header QNames are listed comma separated; a null header array leaves only the
            // prefix.
            StringBuffer tmp = new StringBuffer("do not understand headers: ");
            QName[] headers = ((MustUnderstandException)t).getCauseHeaders();
            for (int i = 0; headers != null && i < headers.length; i++) {
                tmp.append(headers[i].toString());
                if (i < (headers.length-1)) {
                    tmp.append(", ");
                }
            }
            faultString = tmp.toString();
        } else if (t instanceof VersionMismatchException) {
            faultCode = Constants.VERSION_MISMATCH_FAULT_CODE;
            faultString = "received something that is not a SOAP Envelope";
        } else {
            // anything else is default serialization
            FaultSerializer defaultFaultSerializer = new DefaultFaultSerializer();
            defaultFaultSerializer.serializeFault(f, t);
            // Returning here keeps the code and string set by the default serializer from being
            // overwritten below.
            return;
        }

        f.setFaultCode(faultCode);
        f.setFaultString(faultString);
    }

}
