package com.garnetor.wasp.serialization.xml;

import com.garnetor.xml.CachingTokenizer;
import com.garnetor.xmlrpc.encoding.EncodingRepository;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Lets an encoding deserializer stand in an XML deserializer chain. The current element is
 * cached, so the XML tokenizer is left on its end tag as XML deserializers leave it, and the
 * cached copy is read through the encoding tokenizer. The chain may reuse one wrapper for
 * several items, so the encoding tokenizer is kept, not handed back to the repository.
 */
public class XMLEncDeserializerWrapper implements XMLDeserializer {
    private EncodingRepository repository;
    private EncodingTokenizer tokenizer;
    private Deserializer deserializer;
    private String encodingID;
    private String encodingURI;

    public XMLEncDeserializerWrapper(EncodingRepository repository, EncodingTokenizer tokenizer,
                                     Deserializer deserializer, String encodingID, String encodingURI) {
        this.repository = repository;
        this.tokenizer = tokenizer;
        this.deserializer = deserializer;
        this.encodingID = encodingID;
        this.encodingURI = encodingURI;
    }

    public Object deserialize(Tokenizer parser, Token internalPartStart, Class implClass,
                              DeserializationContext ctx, DeserializationChain chain)
        throws MessageProcessingException {
        // The element is wrapped in a caching tokenizer, so reading the cached copy does not move
        // the XML tokenizer past the element's end tag.
        CachingTokenizer element = new CachingTokenizer(parser);
        try {
            // The whole element must be cached before setInput, because the encoding tokenizer
            // reads only from the cache.
            element.fillCache();
            tokenizer.setInput(element, encodingID);
            // The encoding tokenizer is advanced once so the encoding deserializer starts on a
            // token, not before the input.
            tokenizer.next();
            return deserializer.deserialize(tokenizer, implClass, ctx, chain);
        } catch (MessageProcessingException e) {
            // A MessageProcessingException passes through unchanged so it is not wrapped twice;
            // any other exception is wrapped once.
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        } finally {
            // The cache is released whether deserialization succeeds or throws.
            element.releaseCache();
        }
    }

    public void init(Configurable conf) {
        deserializer.init(conf);
    }

    public String getMechanismType() {
        return MECHANISM_TYPE;
    }
}
