package org.ixretia.wasp.soap;

import com.garnetor.soap.EnvelopeOutCache;
import com.garnetor.wsdl.util.XmlUtil;
import com.ixretia.wasp.mtom.registry.InputMtomAttachmentRegistry;
import com.ixretia.wasp.mtom.registry.OutputMtomAttachmentRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.transform.sax.SAXSource;

import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;
import org.ixretia.wasp.webservice.CallContext;

/**
 * Internal view of a SOAP message, adding streaming, fault and attachment operations to
 * WaspSOAPMessage.
 */
public abstract class WaspInternalSOAPMessage extends WaspSOAPMessage {

    /**
     * Property used to obtain Service location in XML PropertyMessageContext
     */
    public static final String GET_OPERATION_LOCATION = "get.operationLocation";

    /**
     * Property used to obtain Service encoding in XML PropertyMessageContext
     */
    public static final String GET_OPERATION_ENCODING = "get.operationEncoding";

    /**
     * Per-message attributes, kept until release clears them.
     */
    private final Map attributes = new HashMap();

    /**
     * Key for the message-context entry that records a fault was not found.
     */
    public static final String SOAP_MCONTEXT_FAULT_NOT_PRESENT = "MessageSourceImpl.faultNotPresent";

    /**
     * Both QNames are taken from XmlUtil, so they always equal its HTTP URL-encoded and
     * URL-replacement names.
     */
    public static final QName URL_ENCODED = XmlUtil.HTTPURLENCODED_QNAME;

    public static final QName URL_REPLACEMENT = XmlUtil.HTTPURLREPLACEMENT_QNAME;

    /**
     * Set input stream closing policy.
     * Some objects MUST be released immediatelly (e.g. HTTP connections in pool or sockets in input sources),
     * some not immediatelly, but required connections cannot be released (e.g. Axis
     * SOAPMessages are processed inside HTTP listener call).
     * Close listeners are used to release objects used to receive input messages.
     * <p/>
     * in()
     * Streams handles isEncoded here!!
     * out()
     * endIn()
     * do all release() on MimedMessageSource here
     */
    public abstract void setAutoClose(boolean autoClose, AutoCloseListener closeListener);

    /**
     * Eliminates also possible #appendZeroBytes() in FilterWriter - use it after outputStream closes
     */
    public abstract void cache();

    /**
     * Tokenizer positioned on the body content; reading it may fail on the stream, the XML or the
     * SOAP level.
     */
    public abstract Tokenizer getBodyTokenzier() throws TokenizerException, IOException, SOAPException;

    /**
     * @throws javax.xml.soap.SOAPException if already started
     */
    public abstract void startProcessing() throws SOAPException;

    /**
     * Sets the tokenizer from which the message content is filled lazily.
     */
    public abstract void setLazyFillingTokenizer(LazyFillingTokenizer tokenizer);

    /**
     * Writes namespace declarations for the method; with writeUsedNamespacesOnly set, only the
     * used ones are written.
     */
    public abstract void writeNamespaces(SOAPMethodInfo methodInfo, Set headerNS, boolean writeUsedNamespacesOnly) throws SOAPException;

    public abstract void setEnvelopeOutCache(EnvelopeOutCache cache);

    /**
     * The variant taking a CallContext lets the fault check use that call's state.
     */
    public abstract boolean hasFault() throws SOAPException;
    
    public abstract boolean hasFault(CallContext cc) throws SOAPException;

    public abstract void setEnvelopePrefix(String envelopePrefix) throws SOAPException;

    public abstract void close() throws SOAPException;

    /**
     * Returns the live map, not a copy, so changes made by callers show up here.
     */
    public Map getAttributes() {
        return attributes;
    }

    /**
     * Subclasses that override this should still clear the attributes by calling super.
     */
    public void release() {
        attributes.clear();
    }

    /**
     * Throws IllegalStateException when the message is in a state where no fault code can be read.
     */
    public abstract QName getFaultCode() throws IllegalStateException, SOAPException;

    /**
     * Moves any attachments from this message to another one.
     * Removes them from current instance.
     * @param target target SOAP message
     * @throws javax.xml.soap.SOAPException could not get attachment
     */
    public abstract void moveAttachments(WaspInternalSOAPMessage target) throws SOAPException;

    /**
     * Content of the SOAP part as a SAXSource, for streaming readers.
     */
    public abstract SAXSource getStreamSoapPartContent() throws SOAPException;

    /**
     * Copies any attachments from this message to the target.
     * @param target target SOAP message
     * @throws javax.xml.soap.SOAPException could not get attachment
     */
    public abstract void copyAttachmentsTo(WaspInternalSOAPMessage target) throws SOAPException;

    /**
     * The output registry is set from outside, while the input registry is only read.
     */
    public abstract void setOutputMtomAttachmentRegistry(OutputMtomAttachmentRegistry mtomAttachmentRegistry);

    public abstract InputMtomAttachmentRegistry getInputMtomAttachmentRegistry();
}
