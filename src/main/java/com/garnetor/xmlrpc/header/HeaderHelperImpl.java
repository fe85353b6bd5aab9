/*
 * Builds XML tokenizers from an input stream, a string or a DOM element, and supplies a writer
 * whose output can be read back as tokens. The string path encodes the text as UTF-8 bytes and
 * then reuses the stream path. A null stream or string yields null rather than an error.
 */
package com.garnetor.xmlrpc.header;

import com.garnetor.wasp.Constants;
import com.garnetor.xml.Element2Tokenizer;
import com.garnetor.xml.ReaderTokenizer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xmlrpc.header.HeaderHelper;
import org.w3c.dom.Element;

public class HeaderHelperImpl extends HeaderHelper {

   HeaderHelperImpl() {
   }

   public Tokenizer createInputStreamTokenizer(InputStream xml) {
      Tokenizer retval = null;
      if (xml != null) {
         try {
            retval = new ReaderTokenizer(xml);
            // The tokenizer is advanced once before it is returned, so callers receive it already
            // positioned on its first token.
            retval.next();
         } catch (Exception e) {
            // Any failure while opening or advancing is rethrown unchecked, carrying only the
            // original message text.
            throw new RuntimeException(e.getMessage());
         }
      }
      return retval;
   }

   public Tokenizer createStringTokenizer(String xml) {
      if (xml == null) return null;
      try {
         // UTF-8 is a charset that every Java platform must support, which is why the catch below
         // is not expected to run.
         ByteArrayInputStream bin = new ByteArrayInputStream(xml.getBytes(Constants.UTF_8));
         return createInputStreamTokenizer(bin);
      } catch (UnsupportedEncodingException e) {
         // will never happen
         throw new RuntimeWrappedException(e);
      }
   }

   public XMLWriterReader createWriterTokenizer() {
      return new XMLWriterReader();
   }

   public Tokenizer createDOMTokenizer(Element element) {
      return new Element2Tokenizer(element);
   }
}
