/*
 * Fills in outgoing WS-Addressing headers, stored under "addressing.output" in a per-call map,
 * either from explicit endpoints or from the incoming headers under "addressing.input" when a
 * response, fault or control message is prepared. The template method picks a destination through
 * one of three ToResolver fallback chains, then hands it to the private createAndSetupOMIH, which
 * fills only fields still null, so earlier values win. A marker entry records that the template
 * created the output, letting a later template call replace it. Endpoint references are copied
 * before reuse, never shared between fields.
 */
package com.ixretia.wasp.addressing;

import com.ixretia.wasp.soap.util.SAAJUtils;

import java.util.Map;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.webservice.Current;

public class AddressingHeadersHelper {

    /**
     * Map key whose presence shows the output headers were first created by the template method;
     * the string is stored as both key and value.
     */
    private static final String I_HAVE_SET_OMIH = "omih.set.by.addressingheadershelper";

    /**
     * A non-anonymous replyTo wins; from is consulted only when replyTo is absent altogether, so
     * an anonymous replyTo yields null even if from is usable.
     */
    public static EndpointReference getReplyAddress(AddressingHeaders mih) {
        if (mih.replyTo != null && !mih.replyTo.isAnonymous()) {
            return mih.replyTo;
        } else if (mih.replyTo == null && mih.from != null && !mih.from.isAnonymous()) {
            return mih.from;
        }
        return null;
    }

    /**
     * Same rule applied to faultTo: a present but anonymous faultTo gives null, and from is used
     * only when faultTo is null.
     */
    public static EndpointReference getFaultAddress(AddressingHeaders mih) {
        if (mih.faultTo != null && !mih.faultTo.isAnonymous()) {
            return mih.faultTo;
        } else if (mih.faultTo == null && mih.from != null && !mih.from.isAnonymous()) {
            return mih.from;
        }
        return null;
    }

    /**
     * Creates default outgoing <tt>MessageInformationHeaders</tt> if the information
     * there does not exist yet.
     */
    public static final void createAndSetupOMIH(EndpointReference to,
                                                EndpointReference from,
                                                String messageId,
                                                Map callContextData) throws SOAPException {
        // Existing headers are passed in so their fields survive, and the result is always written
        // back, creating the entry if absent.
        AddressingHeaders omih = (AddressingHeaders)callContextData.get("addressing.output");
        callContextData.put("addressing.output", createAndSetupOMIH(to, from, messageId, omih, callContextData));
    }

    // core impl - should be called only internally
    private static final AddressingHeaders createAndSetupOMIH(EndpointReference to,
                                                              EndpointReference from,
                                                              String messageId,
                                                              AddressingHeaders omih,
                                                              Map callContextData) throws SOAPException {
        boolean omihWasNull = false;
        if (omih == null) {
            omih = new AddressingHeaders(to);
            omihWasNull = true;
        }

        if (omih.messageID == null) {
            omih.messageID = messageId;
        }

        // Only a non-null value under "oneway.method" marks the call one-way; the key mapped to
        // null does not.
        boolean isOneway = callContextData.get("oneway.method") != null;
        boolean onClient = Current.getProcessingType() == 1;

        // replyTo stays unset only when all three hold: one-way, processing type 1, and headers
        // created in this call; pre-existing headers with a null replyTo still get a copy of from.
        if (isOneway && onClient && omihWasNull) {
            // no replyTo for oneways on client - no response is expected on oneway
        } else if (omih.replyTo == null) {
            omih.replyTo = cloneEndpointReference(from);
        }

        // Each field gets its own copy of from, so changing one field's reference properties
        // leaves the others alone; a null from leaves the fields null.
        if (omih.faultTo == null) {
            omih.faultTo = cloneEndpointReference(from);
        }

        if (omih.from == null) {
            omih.from = cloneEndpointReference(from);
        }
        return omih;
    }

    private interface ToResolver {
        EndpointReference getTo(AddressingHeaders imih) throws SOAPException;
    }

    /**
     * Response chain: replyTo, then from, then the anonymous role address, so the result is never
     * null; the fault chain below puts faultTo first and the control chain uses only from.
     */
    private static final ToResolver responseToResolver = new ToResolver() {
        public EndpointReference getTo(AddressingHeaders imih) throws SOAPException {
            EndpointReference to = cloneEndpointReference(imih.replyTo);
            if (to == null) {
                to = cloneEndpointReference(imih.from);
            }
            if (to == null) {
                to = new EndpointReference("http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous");
            }
            return to;
        }
    };

    private static final ToResolver faultToResolver = new ToResolver() {
        public EndpointReference getTo(AddressingHeaders imih) throws SOAPException {
            EndpointReference to = cloneEndpointReference(imih.faultTo);
            if (to == null) {
                to = cloneEndpointReference(imih.replyTo);
            }
            if (to == null) {
                to = cloneEndpointReference(imih.from);
            }
            if (to == null) {
                to = new EndpointReference("http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous");
            }
            return to;
        }
    };
    private static final ToResolver controlToResolver = new ToResolver() {
        public EndpointReference getTo(AddressingHeaders imih) throws SOAPException {
            EndpointReference to = cloneEndpointReference(imih.from);
            if (to == null) {
                to = new EndpointReference("http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous");
            }
            return to;
        }
    };

    public static final void createAndSetupResponseOMIHfromIMIH(Map callContextData) throws SOAPException {
        createAndSetupOMIHfromIMIHTemplate(responseToResolver, callContextData);
    }

    public static final void createAndSetupFaultOMIHfromIMIH(Map callContextData) throws SOAPException {
        createAndSetupOMIHfromIMIHTemplate(faultToResolver, callContextData);
    }

    public static final void createAndSetupControlOMIHfromIMIH(Map callContextData) throws SOAPException {
        createAndSetupOMIHfromIMIHTemplate(controlToResolver, callContextData);
    }

    private static final void createAndSetupOMIHfromIMIHTemplate(
            ToResolver toResolver, Map callContextData) throws SOAPException {
        AddressingHeaders imih = (AddressingHeaders)callContextData.get("addressing.input");
        AddressingHeaders omih = (AddressingHeaders)callContextData.get("addressing.output");

        // Headers with no from, replyTo or faultTo count as absent, and the output entry is left
        // untouched.
        if (imih == null || (imih.from == null && imih.replyTo == null && imih.faultTo == null)) {
            // if incoming message had no message information headers, the response
            // is sent out without message information headers
            return;
        }

        EndpointReference to = toResolver.getTo(imih);

        // A second template call on the same map, such as a fault after a response, sees the
        // marker and discards the stored headers when its destination address differs.
        if (omih == null) {
            callContextData.put(I_HAVE_SET_OMIH, I_HAVE_SET_OMIH);
        } else if (callContextData.containsKey(I_HAVE_SET_OMIH) &&
            !to.getAddress().equals(omih.to.getAddress())) {
            // overwrite 'to' parameter if AddressingHeadersHelper.createAndSetupOMIH was invoked on (request) path
            omih = null;
        }

        // The incoming to becomes the outgoing from, and through the core method the default
        // replyTo and faultTo, so the reply names the endpoint the request reached.
        omih = createAndSetupOMIH(to, imih.to, AddressingHeaders.generateUniqueMessageID(), omih, callContextData);

        if (imih.messageID != null) {
            omih.setRelatedMessageID(imih.messageID, null);
        }

        // This second pass only fills fields still null, so the message ID and endpoints set above
        // are kept and the newly generated ID replaces nothing already set.
        callContextData.put("addressing.output", createAndSetupOMIH(
            to, imih.to, AddressingHeaders.generateUniqueMessageID(), omih, callContextData));
    }

    // Clone endpoint reference to avoid header reference problem.
    private static EndpointReference cloneEndpointReference(EndpointReference original) throws SOAPException {
        if (original == null) {
            return null;
        }

        // Address, port type, service name and port name go into a new reference, then the
        // reference properties are copied by passing both internal SOAP elements to
        // SAAJUtils.cloneElement.
        EndpointReference clone = new EndpointReference(original.getAddress(),
                                                        original.getPortType(),
                                                        original.getServiceName(),
                                                        original.getPortName());

        SOAPElement sourceElement = original.getReferenceProperties().getInternalSOAPElement();
        SOAPElement destElement = clone.getReferenceProperties().getInternalSOAPElement();

        SAAJUtils.cloneElement(sourceElement, destElement);

        return clone;
    }

}
