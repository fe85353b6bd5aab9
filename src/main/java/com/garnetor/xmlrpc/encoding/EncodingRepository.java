/*
 * Lends encoding tokenizers and token writers keyed by namespace and encoding name. Each one is
 * expected back through the matching release method with the same keys. Encodings are added from
 * configuration objects and removed by name, and an unknown encoding raises
 * NoSuchEncodingException.
 */
package com.garnetor.xmlrpc.encoding;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

public interface EncodingRepository {

   public EncodingTokenizer getEncodingTokenizer(String namespace, String encodingName) throws NoSuchEncodingException;
   public void releaseEncodingTokenizer(String namespace, String encodingName, EncodingTokenizer tokenizer) throws NoSuchEncodingException;

   public EncodingTokenWriter getEncodingTokenWriter(String namespace, String encodingName) throws NoSuchEncodingException;
   public void releaseEncodingTokenWriter(String namespace, String encodingName, EncodingTokenWriter tokenWriter) throws NoSuchEncodingException;

   public void addEncoding(Configurable config);
   public void removeEncoding(String name);

}
