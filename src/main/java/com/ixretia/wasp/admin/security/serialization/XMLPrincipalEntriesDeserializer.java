/*
 * Lets the inherited iterator deserializer read the serialized items, then wraps the Iterator it
 * returns as a PrincipalEntries, so callers that expect that type receive one.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.wasp.serialization.xml.msnet.XMLEnumIterDeserializer;

import java.security.Principal;
import java.util.Iterator;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.ixretia.security.policy.PrincipalEntries;

/**
 * Reads the principals that the Iterator serializer writes for a PrincipalEntries.
 */
public class XMLPrincipalEntriesDeserializer extends XMLEnumIterDeserializer {

    public Object deserialize(Tokenizer dataTokenizer, Token token, Class targetClass, DeserializationContext context,
            DeserializationChain chain) throws MessageProcessingException {
        // The cast assumes that the inherited deserializer returns an Iterator for this target.
        final Iterator items = (Iterator) super.deserialize(dataTokenizer, token, targetClass, context, chain);
        return new PrincipalEntries() {
            public boolean hasNext() {
                return items.hasNext();
            }

            public Object next() {
                return items.next();
            }

            // getPrincipal advances the same iterator as next, so mixing the two skips entries. An
            // item that is not a Principal fails with ClassCastException.
            public Principal getPrincipal() {
                return (Principal) items.next();
            }

            // Removal is forwarded, so it works exactly as far as the underlying iterator allows
            // it.
            public void remove() {
                items.remove();
            }
        };
    }
}
