/*
 * Presents one token that was already read, together with its own prefix map and its newly
 * declared prefixes, as the current position, then hands over to the wrapped tokenizer. While
 * lastReadToken is non-null, queries are answered from that token and the supplied map. The first
 * next() clears it and returns the inner tokenizer's current state without advancing it; after
 * that every call passes through. readContent and whitespaceContent throw while the token is
 * pending, and getDOMRepresentation throws UnsupportedOperationException.
 */
package com.garnetor.soap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wraps inner Tokeninzer and pushes one more already read token.
 *
 *
 */
public class PushbackTokenizer implements Tokenizer {

   Tokenizer innerTokenizer;
   Map prefixToNamespaceMap; // this mapping is for pushed back token
   Token lastReadToken;
   DeclaredPrefixesStack newlyDeclaredNamespaces; // namespace defs for pushed back token

   public PushbackTokenizer(Tokenizer t, Token lastReadToken, DeclaredPrefixesStack newlyDeclaredNamespaces, Map namespaceMapping) {
      innerTokenizer = t;
      this.lastReadToken = lastReadToken;
      this.newlyDeclaredNamespaces = newlyDeclaredNamespaces;
      this.prefixToNamespaceMap = namespaceMapping;
   }

   public String getLocalName() throws TokenizerException {
      if (lastReadToken != null)
         return lastReadToken.getLocalName();
      return innerTokenizer.getLocalName();
   }

   public String getNamespace() throws TokenizerException {
      if (lastReadToken != null)
         return lastReadToken.getNamespace();
      return innerTokenizer.getNamespace();
   }

   /**
    * While the token is pending only the stored map is consulted. Afterwards the inner tokenizer
    * is asked first, and the map is the fallback for prefixes it does not resolve.
    */
   public String getNamespaceForPrefix(String prefix) {
      if (lastReadToken != null)
         return (String)prefixToNamespaceMap.get(prefix);
      else {
         String result = innerTokenizer.getNamespaceForPrefix(prefix);
         if (result == null)
            result = (String)prefixToNamespaceMap.get(prefix);
         return result;
      }
   }

   public Element getDOMRepresentation (Document doc) throws TokenizerException {
      if (lastReadToken != null)
         throw new UnsupportedOperationException("todo");
      return innerTokenizer.getDOMRepresentation(doc);
   }

   /**
    * While pending, the "{uri}local" form goes to QName.valueOf; otherwise the name is split at
    * the first colon. "a:b" gives prefix "a" and local name "b", while "b" or ":b" give a null
    * prefix and local name "b". An empty name makes charAt throw.
    */
   public QName parseQName(String name) {
      if (lastReadToken != null) {
         if (name.charAt(0) == '{')
            return QName.valueOf(name);
         int p = name.indexOf(':');
         String prefix = null;
         String localname = name.substring(p+1);
         if (p>0) {
            prefix = name.substring(0,p);
         }
         return new QName(getNamespaceForPrefix(prefix), localname);
      }
      return innerTokenizer.parseQName(name);
   }

   /**
    * Clearing the pushed token returns the inner tokenizer's current state rather than advancing
    * it, so the inner's current token becomes the next one the caller sees.
    */
   public byte next() throws org.garnetor.xml.TokenizerException, java.io.IOException {
      if (lastReadToken != null) {
         lastReadToken = null;
         return innerTokenizer.currentState();
      } else
         return innerTokenizer.next();
   }

   public byte currentState() {
      if (lastReadToken != null)
         return lastReadToken.type;
      return innerTokenizer.currentState();
   }

   public String readContent() throws TokenizerException {
      if (lastReadToken != null)
         throw new TokenizerException("Illegal state");
      return innerTokenizer.readContent();
   }

   public void readToken(org.garnetor.xml.Token stoken) throws TokenizerException, IOException {
      if (lastReadToken != null)
         lastReadToken.writeTo(stoken);
      else
         innerTokenizer.readToken(stoken);
   }

   public boolean whitespaceContent() throws TokenizerException {
      if (lastReadToken != null)
         throw new TokenizerException("Illegal state");
      return innerTokenizer.whitespaceContent();
   }

   /**
    * The stored map must be a HashMap for this cast. The caller gets a shallow copy, so changes to
    * it do not alter the stored mapping.
    */
   public Map getCurrentPrefixMap() {
      if (lastReadToken != null)
         return (Map)((HashMap)prefixToNamespaceMap).clone();
      return innerTokenizer.getCurrentPrefixMap();
   }

   /**
    * Appends the pending declarations at st.used across the three parallel arrays after calling
    * enlarge, then returns the count added. With st.used at 3 and 2 pending entries, used becomes
    * 5 and 2 is returned.
    */
   public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack st) {
      if (lastReadToken != null) {
         if (newlyDeclaredNamespaces.used > 0) {
            st.enlarge(newlyDeclaredNamespaces.used);

            System.arraycopy(newlyDeclaredNamespaces.prefixes, 0, st.prefixes, st.used, newlyDeclaredNamespaces.used);
            System.arraycopy(newlyDeclaredNamespaces.prefixValues, 0, st.prefixValues, st.used, newlyDeclaredNamespaces.used);

            System.arraycopy(newlyDeclaredNamespaces.previousPrefixValues, 0, st.previousPrefixValues, st.used, newlyDeclaredNamespaces.used);
            st.used += newlyDeclaredNamespaces.used;
         }
         return newlyDeclaredNamespaces.used;
      } else
         return innerTokenizer.pushNewlyDeclaredPrefixes(st);
   }

}
