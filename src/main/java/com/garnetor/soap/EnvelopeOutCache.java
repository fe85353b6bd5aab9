/*
 * Builds and caches, per method and per SOAP version, a prepared Envelope start tag with its
 * namespace declarations and an identifier made from the tag's byte length and a Base64 digest of
 * its bytes. prepareOutput picks the SOAP 1.1 or SOAP 1.2 slot on the method info, fills it
 * through createEnvelopeOutCache on first use, and passes the result to the message. Both methods
 * stop early when envelope caching is disabled. The prefixes and namespaces arrays are parallel,
 * so entry i of one pairs with entry i of the other.
 */
package com.garnetor.soap;

import com.garnetor.xml.XmlWriter;
import com.garnetor.xml.XmlWriterPool;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPPart;

import org.garnetor.util.Base64;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;

/**
 * Used for SOAP envelope hash creation and caching.
 */
public class EnvelopeOutCache {
   /**
    * Index 0 holds the envelope prefix, 1 and 2 hold "d" and "i", and any further entries are
    * "wn0", "wn1" and so on.
    */
   public String[] prefixes = null;
   public String[] namespaces = null;
   /**
    * Holds the tag's UTF-8 byte length in hex, a dash, then the Base64 digest; a 300-byte tag
    * gives "12c-" followed by the digest.
    */
   public String envelopeHeaderID;
   public String envelopeStartTag;

   /**
    * prepares EnvelopeOutCache in WaspInternalSOAPMessage,
    * creates it and putting in method info cache
    * @param waspMessage
    * @param namespaces
    * @param methodInfo
    * @param writeNamespaces
    * @throws IOException
    */
   public static void prepareOutput(
         WaspInternalSOAPMessage waspMessage,
         Set namespaces,
         SOAPMethodInfo methodInfo,
         boolean writeNamespaces
   ) throws IOException, SOAPException {

      if (!EnvelopeCaching.isEnabled()) {
         return;
      }

      SOAPPart soapPart = waspMessage.getSOAPPart();
      SOAPEnvelope envelope = soapPart.getEnvelope();
      EnvelopeOutCache envelopeOutCache = null;

      String xmlProtocol = waspMessage.getXMLProtocol();
      String envPrefix = waspMessage.getSOAPPart().getEnvelope().getElementName().getPrefix();

      // Any protocol string other than "soap11" or "soap12" leaves envelopeOutCache null, so the
      // message is given null.
      if ("soap11".equals(xmlProtocol)) {
         envelopeOutCache = methodInfo.envelopeOutCache;
         // The cache is built once for each method and protocol, and later calls reuse the stored
         // object.
         if (envelopeOutCache == null) {
            String envNS = envelope.getElementName().getURI();
            envelopeOutCache = EnvelopeOutCache.createEnvelopeOutCache(writeNamespaces, namespaces, envNS, envPrefix);
            methodInfo.envelopeOutCache = envelopeOutCache;
         }
      } else if ("soap12".equals(xmlProtocol)){
         envelopeOutCache = methodInfo.envelopeOutCache1;
         if (envelopeOutCache == null) {
            String envNS = envelope.getElementName().getURI();
            envelopeOutCache = EnvelopeOutCache.createEnvelopeOutCache(writeNamespaces, namespaces, envNS, envPrefix);
            methodInfo.envelopeOutCache1 = envelopeOutCache;
         }
      }

      waspMessage.setEnvelopeOutCache(envelopeOutCache);
   }

   /**
    * Creates EnvelopeOutCache.
    *
    * @param writeSchemaNamespaces may somebody (SaajMessage) wants to know definitions
    *   - SOAPBodyImpl searches them
    * @param namespaces the namespaces used in SOAP message
    *
    * @return the envelope cache, or null if envelope caching is disabled
    * @exception IOException can not create hash
    */
   public static synchronized EnvelopeOutCache createEnvelopeOutCache(
         boolean writeSchemaNamespaces,
         Set namespaces,
         String soapNsUri,
         String envelopePrefix
   ) throws IOException {

      // Returns null rather than an empty cache, so callers must handle null when caching is off.
      if (!EnvelopeCaching.isEnabled()) {
         return null;
      }

      //create prefixes and namespaces String[]
      ArrayList envelopePrefixes = new ArrayList();
      ArrayList envelopeNamespaces = new ArrayList();

      envelopePrefixes.add(envelopePrefix);
      envelopeNamespaces.add(soapNsUri);

      envelopePrefixes.add("d");
      envelopeNamespaces.add("http://www.w3.org/2001/XMLSchema");

      envelopePrefixes.add("i");
      envelopeNamespaces.add("http://www.w3.org/2001/XMLSchema-instance");

      // Namespaces the tag already declares are skipped: the XML namespace, XMLSchema,
      // XMLSchema-instance and the SOAP namespace. The counter only advances for kept entries, so
      // a set iterating as soapNs, urn:a, urn:b yields wn0 for urn:a and wn1 for urn:b. namespaces
      // must be non-null on this path.
      if (writeSchemaNamespaces) {
         int pos = 0;
         for (Iterator i = namespaces.iterator(); i.hasNext();) {
            String ns = (String)i.next();
            if (!"http://www.w3.org/XML/1998/namespace".equals(ns) &&
                !"http://www.w3.org/2001/XMLSchema-instance".equals(ns) &&
                !"http://www.w3.org/2001/XMLSchema".equals(ns) &&
                !soapNsUri.equals(ns)
            ) {
               envelopePrefixes.add("wn" + (pos++));
               envelopeNamespaces.add(ns);
            }
         }
      }

      EnvelopeOutCache envelopeOutCache = new EnvelopeOutCache();
      envelopeOutCache.prefixes = (String[])envelopePrefixes.toArray(new String[]{});
      envelopeOutCache.namespaces = (String[])envelopeNamespaces.toArray(new String[]{});

      //write envelope startElement
      XmlWriter xmlWriter = XmlWriterPool.getXmlWriter();

      //prepare namespaces
      StringWriter stringWriter = new StringWriter();
      xmlWriter.init(stringWriter, true);
      // The Envelope element is opened before the prefixes are declared, so all the declarations
      // land on that start tag.
      xmlWriter.enter(soapNsUri, "Envelope");

      for (int i = 0; i < envelopeOutCache.prefixes.length; i++) {
         xmlWriter.setPrefixForNamespace(envelopeOutCache.prefixes[i], envelopeOutCache.namespaces[i]);
      }

      // The flush comes before toString so the writer's output is in stringWriter when the tag
      // text is read.
      xmlWriter.flush();
      stringWriter.close();

      // The writer goes back to the pool here; the tag text is kept in stringWriter, not in the
      // pooled writer.
      XmlWriterPool.releaseXmlWriter(xmlWriter);

      envelopeOutCache.envelopeStartTag = stringWriter.toString();
      byte[] envelopeBytes = envelopeOutCache.envelopeStartTag.getBytes("UTF-8");

      // EnvelopeCaching.messageDigest is a single shared object, and this method being
      // synchronized keeps its calls to it from overlapping.
      byte[] envelopeDigest = EnvelopeCaching.messageDigest.digest(envelopeBytes);
      envelopeDigest = Base64.encode(envelopeDigest, false);

      StringBuffer idBuffer = new StringBuffer();
      idBuffer.append(Integer.toHexString(envelopeBytes.length));
      idBuffer.append('-');
      idBuffer.append(new String(envelopeDigest, "ASCII"));

      envelopeOutCache.envelopeHeaderID = idBuffer.toString();
      return envelopeOutCache;
   }
}
