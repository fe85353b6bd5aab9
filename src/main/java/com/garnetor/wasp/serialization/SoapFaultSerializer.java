/*
 * Copies a SoapFaultException into an outgoing fault: code and reason, role and node when present,
 * each subcode in list order, and the detail content streamed from the exception's tokenizer into
 * the fault's detail writer.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;
import com.garnetor.xml.Tokenizer2Writer;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Fault;

public class SoapFaultSerializer implements FaultSerializer {

    private static final Category log = Category.getCategory(SoapFaultSerializer.class.getName());

    public SoapFaultSerializer() {}

    public void serializeFault(Fault f, Throwable t) {
        if(!(t instanceof SoapFaultException)) {
            // not a SOAP fault: only logged, the fault stays unfilled
            log.error("", t);
            return;
        }

        SoapFaultException sfe = (SoapFaultException)t;

        f.setFaultCode(sfe.getFaultCode());
        f.setFaultReason(sfe.getFaultReason());

        String faultRole = sfe.getFaultRole();
        if(faultRole != null) {
            f.setFaultRole(faultRole);
        }

        String faultNode = sfe.getFaultNode();
        if(faultNode != null) {
            f.setFaultNode(faultNode);
        }

        // getFaultSubcodes must return a list, possibly empty, since it is iterated without a null
        // check.
        List subcodes = sfe.getFaultSubcodes();
        for(Iterator it = subcodes.iterator(); it.hasNext(); ) {
            f.addFaultSubcode((QName)it.next());
        }

        try {
            Tokenizer faultTokenizer = sfe.getDetailTokenizer();
            if(faultTokenizer != null) {
                TokenWriter tw = f.getDetailTokenWriter();
                // The tokenizer is moved once with next() before copying, so Tokenizer2Writer.copy
                // starts from the token it reaches.
                faultTokenizer.next();
                Tokenizer2Writer.copy(faultTokenizer, tw);
            }
        }
        catch(IOException e) {
            log.error(e);
        }
        catch(TokenizerException e) {
            log.error(e);
        }
    }
}
