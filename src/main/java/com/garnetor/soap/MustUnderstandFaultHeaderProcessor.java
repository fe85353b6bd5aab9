/*
 * Only processOutputFault does any work. It reads the list of misunderstood header names stored
 * under "soap.MisunderstoodHeaders" in the call context, and for each name adds a separate header
 * whose qname attribute holds that name in prefixed form. If no list is stored, the message is
 * left unchanged. Any failure is logged at debug level and rethrown as HeaderProcessingException.
 */
package com.garnetor.soap;

import com.garnetor.debug.Category;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;

import org.garnetor.webservice.CallContext;
import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderHelper;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;

/**
 * Entry point of MustUnderstand fault extensibility. In case of mustUnderstand fault, it
 * appends one SOAP header per misunderstood request header; each carries the qualified
 * name of the misunderstood header in its qname attribute. The namespace definitions
 * might be newly created.
 *
 */
public class MustUnderstandFaultHeaderProcessor implements HeaderProcessor {

   private static final Category cat =
         Category.getCategory("com.garnetor.soap.MustUnderstandFaultHeaderProcessor");

   // names of the elements and attributes
   public static final String ENVELOPE_ELEMENT = "Envelope";
   public static final String QNAME_ATTRIBUTE = "qname";

   public MustUnderstandFaultHeaderProcessor() {
   }

   /**
    * Nothing to do
    */
   public void processInput(Message message) throws HeaderProcessingException {
   }

   /**
    * Nothing to do
    */
   public void processInputFault(Message message) throws HeaderProcessingException {
   }

   /**
    * Nothing to do
    */
   public void processOutput(Message message) throws HeaderProcessingException {
   }

   public void processOutputFault(Message message) throws HeaderProcessingException {
      try{
         CallContext context = CallContext.getInstance();
         LinkedList qnames = (LinkedList)context.get("soap.MisunderstoodHeaders");
         if (qnames==null) {
            return;
         }

         HeaderHelper helper = HeaderHelper.getInstance();

         QName qName = com.garnetor.soap.Constants.MISUNDERSTOOD_HEADER_QNAME;
         QName headerName;
         XMLWriterReader writerReader;
         String namespace;
         String prefix;
         String prefixedName;
         for (Iterator i=qnames.iterator(); i.hasNext(); ) {
            // Each name gets a fresh writer, because each one becomes its own header on the
            // message.
            writerReader = helper.createWriterTokenizer();
            writerReader.enter(qName.getNamespaceURI(), qName.getLocalPart());
            headerName = (QName)i.next();

            namespace = headerName.getNamespaceURI();
            if (namespace==null || namespace.length()==0) {
               prefix = null;
            } else {
               // The prefix comes from the writer's namespace mappings. For {urn:x}Foo it gives
               // "ns1:Foo" when "ns1" is returned and plain "Foo" when no prefix is found.
               prefix = writerReader.getPrefixForNamespace(namespace);
            }
            if (prefix == null || prefix.length() == 0) {
               prefixedName = headerName.getLocalPart();
            } else {
               prefixedName = prefix+":"+headerName.getLocalPart();
            }
            writerReader.writeAttribute(null, QNAME_ATTRIBUTE, prefixedName);
            writerReader.leave();

            writerReader.next();
            message.addHeader(writerReader);
         }
      }catch(Exception e) {
         cat.debug("Error:", e);
         // The original exception is only logged; the exception thrown keeps only its message
         // text.
         throw new HeaderProcessingException(e.getMessage());
      }
   }
}
