package com.garnetor.soap;

import com.garnetor.debug.Category;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xmlrpc.Fault;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderHelper;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.bc.MessageConvertor;
import org.ixretia.wasp.webservice.Current;

/**
 * Entry point of VersionMismatch fault extensibility. In case of VersionMismatch fault, it
 * adds an Upgrade SOAP header containing one SupportedEnvelope element per supported
 * protocol; each carries the envelope's qualified name in its qname attribute.
 *
 */
public class VersionMismatchFaultHeaderProcessor implements HeaderProcessor {

   private static final Category cat =
         Category.getCategory("com.garnetor.soap.VersionMismatchFaultHeaderProcessor");

   // names of the elements and attributes
   static private final String ENVELOPE_ELEMENT = "SupportedEnvelope";
   static private final String QNAME_ATTRIBUTE = "qname";

   public VersionMismatchFaultHeaderProcessor() {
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

   /**
    * Adds the Upgrade header only for VersionMismatch faults of either SOAP version; all other
    * faults pass unchanged.
    */
   public void processOutputFault(Message message) throws HeaderProcessingException {
      try{
         Fault fault;
         fault = message.getFault();

         QName faultCode = fault.getFaultCode();
         if (!org.garnetor.xmlrpc.Constants.VERSION_MISMATCH_FAULT_CODE.equals(faultCode) &&
            !org.garnetor.xmlrpc.Constants.VERSION_MISMATCH_FAULT_CODE_12.equals(faultCode)) {
            // return this is not Version mismatch fault
            return;
         }

         // ok this is version mismatch fault - now serialize endpoint:
         LinkedList qnames = new LinkedList();
         // The cast requires the endpoint to be a ServiceEndpointImpl; otherwise a
         // ClassCastException is wrapped below.
         Set set = ((ServiceEndpointImpl)Current.getServiceEndpointContext().getServiceEndpoint())
               .getSupportedProtocols();   // set of Strings - supported protocol URIs
         if (set==null) { // unknown supported protocoles
            return;
         }
         Object protocolQName;
         String protocol;
         for (Iterator i=set.iterator(); i.hasNext();) {
            protocol = (String)i.next();
            protocolQName = com.garnetor.soap.Constants.PROTOCOL_TO_QNAME.get(protocol);
            // Protocols with no known envelope QName are skipped; if none remain, no header is
            // written.
            if (protocolQName==null) {
               continue;
            }
            qnames.add(protocolQName);
         }
         if (qnames.size()==0)
            return;

         HeaderHelper headerHelper = HeaderHelper.getInstance();
         XMLWriterReader writerReader= headerHelper.createWriterTokenizer();

         // have to find out which version of SOAP is preferred
         WaspSOAPMessage saajMsg = MessageConvertor.convertMessage(message);
         // The Upgrade element uses the namespace of the outgoing envelope, so its SOAP version
         // matches the reply.
         String envNS = saajMsg.getSOAPPart().getEnvelope().getElementName().getURI();

         QName qName = new QName(envNS, "Upgrade");
         writerReader.enter(qName.getNamespaceURI(), qName.getLocalPart());

         String namespace;
         String prefix;
         String prefixedName;
         for (Iterator i=qnames.iterator(); i.hasNext(); ) {
            writerReader.enter(envNS, ENVELOPE_ELEMENT);
            qName = (QName)i.next();
            namespace = qName.getNamespaceURI();
            if (namespace==null || namespace.length()==0) {
               prefix = null;
            } else {
               // The prefix is taken inside the SupportedEnvelope element so the writer can
               // declare the namespace that the qname attribute refers to.
               prefix = writerReader.getPrefixForNamespace(namespace);
            }
            if (prefix == null || prefix.length() == 0) {
               prefixedName = qName.getLocalPart();
            } else {
               prefixedName = prefix+":"+qName.getLocalPart();
            }
            writerReader.writeAttribute(null, QNAME_ATTRIBUTE, prefixedName);
            writerReader.leave();
         }
         // Closes Upgrade, then next() positions the writer at its first token so it can be added
         // as a header.
         writerReader.leave();
         writerReader.next();
         message.addHeader(writerReader);


      } catch(Exception e) {
         cat.debug("Error:", e);
         throw new HeaderProcessingException(e.getMessage());
      }
   }
}
