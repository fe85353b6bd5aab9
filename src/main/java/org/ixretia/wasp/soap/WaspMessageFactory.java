package org.ixretia.wasp.soap;

import com.garnetor.transport.mime.MultipartInputMessage;
import com.ixretia.wasp.soap.MessageSourceInputMessage;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.xml.TokenizerException;

/**
 * Message factory of one XML protocol; besides the SAAJ methods it reads messages from a
 * MessageSource.
 */
public abstract class WaspMessageFactory extends MessageFactory {

    /**
     * Creates the message read from the source.
     */
    public abstract WaspSOAPMessage createMessage(MessageSource source) throws SOAPException, IOException, TokenizerException;

    /**
     * HTTP method the messages of this factory are sent with: "post" or "get".
     */
    public abstract String getTransportMethod();

    /**
     * Reads the message, a MIME multipart or a plain one, from the stream.
     */
    public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
        try {
            // Every input is wrapped in MultipartInputMessage, plain single-part messages
            // included.
            MessageSource source = MessageSourceFactory.newInstance().getMessageSource(
                new MultipartInputMessage(new MessageSourceInputMessage(headers, in)), null);
            // Tokenizer and message-type failures become SOAPException, because the SAAJ signature
            // allows only IOException and SOAPException.
            return createMessage(source);
        } catch (TokenizerException e) {
            throw new SOAPException(e);
        } catch (UnsupportedMessageTypeException e) {
            throw new SOAPException(e);
        }
    }
}
