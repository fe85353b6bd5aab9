package org.ixretia.wasp.soap;

import java.io.IOException;
import java.util.Iterator;

import org.garnetor.xml.Tokenizer;

/**
 * Source of one incoming message: its XML part, read through a tokenizer, plus any further MIME
 * parts.
 */
public interface MessageSource extends MimeHeadersSource {

    /**
     * Returns the XML protocol the message was read under.
     */
    public String getXMLProtocol();

    public Tokenizer getXMLPartTokenizer();

    /**
     * Both iterators may read the input stream, so they can throw IOException.
     */
    public Iterator getParts() throws IOException;
    /**
     * Same as getParts but skips the XML part, for callers that read it through the tokenizer.
     */
    public Iterator getPartsWithoutXMLPart() throws IOException;

    /**
     * Return XML part. This returns XML part of MIME multipart (unless this is original input) --
     * USE {@link #getXMLPartTokenizer} to obtain it's tokenizer to read it
     */
    public MessagePart getXMLPart();
    
    /**
     * Set input stream closing policy.
     * Some objects MUST be released immediatelly (e.g. HTTP connections in pool or sockets in input sources),
     * some not immediatelly, but required connections cannot be released (e.g. Axis
     * SOAPMessages are processed inside HTTP listener call).
     * Close listeners are used to release objects used to receive input messages.
     * 
     * in()
     *  Streams handles isEncoded here!!
     * out()
     * endIn()
     *  do all release() on MimedMessageSource here
     * 
     * 
    */
    public void setAutoClose(boolean autoClose, AutoCloseListener closeListener);

    /**
     * Return all resources and unclose all streams - use if this
     * object will not be used more and cannot be released by auto close listener.
     * 
     */
    public void release();

    /**
     * Type of attachment encoding the message uses.
     */
    public String getAttachmentType();

    /**
     * Caches everything if it's possible. Never do msgSouce.cache(); inputMessage.startReading(msgSource)
     *
     */
    public void cache();
    
}
