/*
 * Abstract factory for tokenizers that read header XML from a string, a DOM element or a stream,
 * and for a writer that produces it.
 */
package org.garnetor.xmlrpc.header;

import java.io.InputStream;

import org.garnetor.wasp.Context;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.XMLWriterReader;

public abstract class HeaderHelper
{
   public abstract Tokenizer createStringTokenizer(String tokenizedString);
   public abstract Tokenizer createDOMTokenizer(org.w3c.dom.Element tokenizedElement);
   public abstract Tokenizer createInputStreamTokenizer(InputStream tokenizedInputStream);

   public abstract XMLWriterReader createWriterTokenizer();

   public static HeaderHelper getInstance()
   {
     // The implementation comes from Context under this class name, and the cast throws if Context
     // returns another type.
     return (org.garnetor.xmlrpc.header.HeaderHelper)Context.getInstance("org.garnetor.xmlrpc.header.HeaderHelper");
   }
}
