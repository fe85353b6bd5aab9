/*
 * Adapts an encoding-level Serializer to the XMLSerializer interface. Each serialize call borrows
 * an EncodingTokenWriter for the configured encoding from the repository, points it at the XML
 * token writer, lets the wrapped serializer write through it, and returns the writer in a finally
 * block. Reference grabbing and configuration go straight to the wrapped serializer.
 */
package com.garnetor.wasp.serialization.xml;

import com.garnetor.xmlrpc.encoding.EncodingRepository;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

/**
 * Lets an encoding serializer stand in an XML serializer chain: the token writer is wrapped in
 * an encoding token writer of the given encoding.
 */
public class XMLEncSerializerWrapper implements XMLSerializer {
    private EncodingRepository repository;
    private Serializer serializer;
    private String encodingID;
    private String encodingURI;

    public XMLEncSerializerWrapper(EncodingRepository repository, Serializer serializer,
                                   String encodingID, String encodingURI) {
        this.repository = repository;
        this.serializer = serializer;
        this.encodingID = encodingID;
        this.encodingURI = encodingURI;
    }

    public void serialize(TokenWriter writer, Object obj, SerializationContext ctx, SerializationChain chain)
        throws MessageCreatingException {
        try {
            // A writer is borrowed for every call; an unknown encoding throws
            // NoSuchEncodingException, which is rethrown as MessageCreatingException.
            EncodingTokenWriter encWriter = repository.getEncodingTokenWriter(encodingID, encodingURI);
            try {
                encWriter.setTokenWriter(writer);
                serializer.serialize(encWriter, obj, null, ctx, chain);
            } finally {
                // Runs even when serialization throws, so the repository gets back each writer it
                // handed out.
                repository.releaseEncodingTokenWriter(encodingID, encodingURI, encWriter);
            }
        } catch (NoSuchEncodingException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void grabReferences(Object obj, SerializationContext ctx, SerializationChain chain)
        throws MessageCreatingException {
        serializer.grabReferences(obj, ctx, chain);
    }

    public void init(Configurable conf) {
        serializer.init(conf);
    }

    public String getMechanismType() {
        return MECHANISM_TYPE;
    }
}
