/*
 * Writes SOAP-encoded values as XML tokens through a TokenWriter, which is either the body content
 * writer of a Message given to setMessage or a writer passed to setTokenWriter. Each write method
 * enters an element named by the given QName and adds xsi:type, id, SOAP-ENC position or arrayType
 * attributes as needed. Primitives, QNames, nils and references then leave the element at once,
 * while structures and arrays stay open and raise currentDepth until the matching end call. Prefix
 * bindings set before any writer exists are queued as prefix/namespace pairs and replayed once a
 * writer is installed. Both install paths reset currentDepth to zero, so start and end calls must
 * balance for each writer.
 */
package com.garnetor.soap.encoding;

import com.garnetor.util.xml.DOM2XMLWriter;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;

public class SOAPEncodingTokenWriter implements org.garnetor.xmlrpc.encoding.EncodingTokenWriter
{

   public void setEncoding(String encodingURI) throws org.garnetor.xmlrpc.encoding.NoSuchEncodingException
   {
      // Only the SOAP encoding URI is accepted; any other value, null included, throws
      // UnsupportedOperationException rather than the declared NoSuchEncodingException.
      if (!"http://schemas.xmlsoap.org/soap/encoding/".equals(encodingURI))
         throw new UnsupportedOperationException("encodingTransitions are not implemented");
   }

   public void setMessage(org.garnetor.xmlrpc.Message message) throws org.garnetor.xmlrpc.MessageCreatingException
   {
      try
      {

         this.message = message;
         
         // set the SOAP encoding style on the message
         message.setElementAttribute(new QName("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle"),
            "http://schemas.xmlsoap.org/soap/encoding/",
            2
         );
         // The nesting count starts again for the new body writer, so ends left over from an
         // earlier message cannot close its elements.
         currentDepth = 0;

         org.garnetor.xmlrpc.MessagePart bodyPart = message.createBody();
         currentWriter = bodyPart.getContentTokenWriter();
         // Now that currentWriter is non-null, prefixes queued earlier are handed to the body
         // writer.
         flushQueuedPrefixes();

      }
      catch (Exception e)
      {
         // Any exception, runtime ones included, surfaces as MessageCreatingException.
         throw new org.garnetor.xmlrpc.MessageCreatingException(e);
      }
   }

   public void flush() throws IOException
   {
   }

   public void setTokenWriter(TokenWriter writer)
   {
      currentWriter = writer;
      // Depth is reset with the writer, so open structures on a previous writer are no longer
      // counted.
      currentDepth = 0;
      try
      {
         flushQueuedPrefixes();
      }
      catch (MessageCreatingException e)
      {
         // This method declares no checked exception, so a replay failure is wrapped in
         // IllegalStateException.
         throw new IllegalStateException(e);
      }
   }

   /**
    * Hands the queued prefix bindings to the current writer, if there is one.
    */
   private void flushQueuedPrefixes() throws MessageCreatingException
   {
      if (currentWriter == null || namespaceMap == null)
         return;
      String[] map = namespaceMap;
      int used = namespaceMapUsed;
      // The queue is cleared before the replay so that setPrefixForNamespace forwards each pair to
      // currentWriter instead of appending it to this same queue.
      namespaceMap = null;
      namespaceMapUsed = 0;
      // Pairs sit at even (prefix) and odd (namespace) indexes; the i + 1 < used bound stops at
      // the last complete pair.
      for (int i = 0; i + 1 < used; i += 2)
         setPrefixForNamespace(map[i], map[i + 1]);
   }


   /**
    * Scratch buffer shared by every writePrimitive call on this instance, emptied before each use.
    */
   private StringBuffer tsb = new StringBuffer();
   public void writePrimitive(QName name, QName type, String value, int[] position, String id) throws org.garnetor.xmlrpc.MessageCreatingException
   {
      try
      {
         currentWriter.enter(name.getNamespaceURI(), name.getLocalPart());
         // A type whose local part is empty is treated as no type, and no xsi:type is written.
         if (type != null && type.getLocalPart().length() > 0)
         {
            tsb.delete(0, tsb.length());
            // The prefix comes from the writer's current bindings; for a type in the XML Schema
            // namespace bound to xsd with local part int, the attribute value becomes "xsd:int".
            tsb.append(currentWriter.getPrefixForNamespace(type.getNamespaceURI()));
            tsb.append(':');
            tsb.append(type.getLocalPart());
            currentWriter.writeAttribute(XSI_NS, "type", tsb.toString()); 
         }
         if (id != null)
            currentWriter.writeAttribute(null, "id", id);
         if (position != null)
            writeArrayPos(position);
         // A null value gives an empty element marked xsi:nil="1" instead of text content.
         if (value != null)
            currentWriter.writeContent(value);
         else
            currentWriter.writeAttribute(XSI_NS, XML_NULL, "1"); 
         currentWriter.leave();
      }
      catch (IOException e)
      {
         throw new org.garnetor.xmlrpc.MessageCreatingException(e);
      }
   }

   public void writeQName(QName name, QName type, QName value, int[] position, String id) throws org.garnetor.xmlrpc.MessageCreatingException
   {
      try
      {
         currentWriter.enter(name.getNamespaceURI(), name.getLocalPart());
         if (type != null && type.getLocalPart().length() > 0)
            currentWriter.writeAttribute(
               XSI_NS,
               "type",
               new StringBuffer()
                  .append(currentWriter.getPrefixForNamespace(type.getNamespaceURI()))
                  .append(":")
                  .append(type.getLocalPart())
                  .toString()
            );
         if (id != null)
            currentWriter.writeAttribute(null, "id", id);
         if (position != null)
            writeArrayPos(position);
         if (value != null)
         {
            String prefix;
            String nsURI = value.getNamespaceURI();
            // A value with no namespace is written as its bare local part with no colon.
            if (nsURI == null || nsURI.length() == 0)
            {
               prefix = "";
               currentWriter.getPrefixForNamespace("");
            }
            else
               prefix = currentWriter.getPrefixForNamespace(nsURI) + ":";

            currentWriter.writeContent(
               new StringBuffer()
                  .append(prefix)
                  .append(value.getLocalPart())
                  .toString()
            );
         }
         else
            currentWriter.writeAttribute(XSI_NS, XML_NULL, "1"); 
         currentWriter.leave();
      }
      catch (IOException e)
      {
         throw new org.garnetor.xmlrpc.MessageCreatingException(e);
      }
   }

   public void writeNil(QName name, int[] position) throws org.garnetor.xmlrpc.MessageCreatingException
   {
      try
      {
         currentWriter.enter(name.getNamespaceURI(), name.getLocalPart());
         // Unlike writePrimitive, the nil marker here is written before the position attribute.
         currentWriter.writeAttribute(XSI_NS, XML_NULL, "1"); 
         if (position != null)
            writeArrayPos(position);
         currentWriter.leave();
      }
      catch (IOException e)
      {
         throw new org.garnetor.xmlrpc.MessageCreatingException(e);
      }
   }

   public void writeStructureStart(QName name, QName type, int[] position, String id) throws org.garnetor.xmlrpc.MessageCreatingException
   {
      try
      {
         currentWriter.enter(name.getNamespaceURI(), name.getLocalPart());
         if (type != null && type.getLocalPart().length() > 0)
         {
            currentWriter.writeAttribute(XSI_NS, "type",
               new StringBuffer()
               .append(currentWriter.getPrefixForNamespace(type.getNamespaceURI()))
               .append(":")
               .append(type.getLocalPart())
               .toString()
            );
         }
         if (id != null)
            currentWriter.writeAttribute(null, "id", id);
         if (position != null)
            writeArrayPos(position);
         // The element stays open; writeStructureEnd closes it and lowers the count.
         currentDepth++;
      }
      catch (IOException e)
      {
         throw new org.garnetor.xmlrpc.MessageCreatingException(e);
      }
   }


   public void writeStructureEnd() throws org.garnetor.xmlrpc.MessageCreatingException
   {
      try
      {
         // An unmatched end call takes the count below zero and throws instead of leaving an
         // element.
         currentDepth--;
         if (currentDepth >= 0)
            currentWriter.leave();
         else if (currentDepth < 0)
            throw new org.garnetor.xmlrpc.MessageCreatingException("writeStructureEnd has been called before writeStructureStart");
      }
      catch (IOException e)
      {
         throw new org.garnetor.xmlrpc.MessageCreatingException(e);
      }
   }

   public void writeArrayStart(QName name, QName type, int[] size, int[] position, String id) throws org.garnetor.xmlrpc.MessageCreatingException
   {
      try
      {
         // The element is entered before the type check, so a missing type throws with the element
         // already open.
         currentWriter.enter(name.getNamespaceURI(), name.getLocalPart());
         //------------------------
         // arrayType
         if (type == null || type.getLocalPart().length() <= 0)
            throw new org.garnetor.xmlrpc.MessageCreatingException("Array has to have a type");
         
         // With type xsd:int and size {2,3} the attribute reads "xsd:int[2,3]"; size must be
         // non-null because formatDimensions walks it.
         currentWriter.writeAttribute(
            "http://schemas.xmlsoap.org/soap/encoding/",
            "arrayType",
            new StringBuffer()
            .append(currentWriter.getPrefixForNamespace(type.getNamespaceURI()))
            .append(":")
            .append(type.getLocalPart())
            .append(formatDimensions(size))
            .toString()
         );


        //------------------------
         // id
        if (id != null)
            currentWriter.writeAttribute(null, "id", id);

         // position
        if (position != null)
            writeArrayPos(position);
           
         currentDepth++;
      }
      catch (IOException e)
      {
         throw new org.garnetor.xmlrpc.MessageCreatingException(e);
      }
   }

   public void writeArrayEnd() throws org.garnetor.xmlrpc.MessageCreatingException
   {
      try
      {
         // One counter serves both structures and arrays, so this checks only the count, not the
         // kind of the element being closed.
         currentDepth--;
         if (currentDepth >= 0)
            currentWriter.leave();
         else if (currentDepth < 0)
            throw new org.garnetor.xmlrpc.MessageCreatingException("writeArrayEnd has been called before writeArrayStart");
      }
      catch (IOException e)
      {
         throw new org.garnetor.xmlrpc.MessageCreatingException(e);
      }
   }

   public void writeReference(QName name, int[] position, String idref) throws org.garnetor.xmlrpc.MessageCreatingException
   {
      // A plain reference puts idref into an href attribute with no namespace.
      writeSoapReference(null, "href", name, position, idref);
   }

   public void writeSoapReference(String referenceNamespaceURI, String referenceLocalName, QName name, int[] position, String idref) throws org.garnetor.xmlrpc.MessageCreatingException
   {
      try
      {
         currentWriter.enter(name.getNamespaceURI(), name.getLocalPart());
         currentWriter.writeAttribute(referenceNamespaceURI, referenceLocalName, idref);
         if (position != null)
            writeArrayPos(position);
         // The element is left only while currentDepth is not negative.
         if (currentDepth >= 0)
            currentWriter.leave();
      }
      catch (IOException e)
      {
         throw new org.garnetor.xmlrpc.MessageCreatingException(e);
      }
   }

   public void writeElement(org.w3c.dom.Element e) throws org.garnetor.xmlrpc.MessageCreatingException
   {
      try
      {

         // Nodes built without namespace support have a null local name, so the node name is used
         // with no namespace.
         String localName = e.getLocalName();
         if (localName != null)
            currentWriter.enter(e.getNamespaceURI(), localName);
         else
            currentWriter.enter(null, e.getNodeName());
         // The element's content is copied through the current writer before the element is
         // closed.
         DOM2XMLWriter.writeElementContent(e, currentWriter);
         currentWriter.leave();
      }
      catch (IOException ex)
      {
         throw new org.garnetor.xmlrpc.MessageCreatingException(ex);
      }
   }

   public void setPrefixForNamespace(String prefix, String namespaceURI) throws MessageCreatingException
   {
      try
      {
         if (currentWriter == null)
         {
            // no writer yet: remember prefix/namespace pairs in a growing array
            final int aChunk = 20;
            // The queue starts with 20 slots (10 pairs) and grows by 20 when full; since pairs are
            // added two at a time and lengths stay even, a pair never straddles a resize, e.g. the
            // 11th pair finds used = 20 and gets a 40-slot array.
            if (namespaceMap == null)
               namespaceMap = new String[aChunk];
            if (namespaceMap.length == namespaceMapUsed)
            {
               String[] oldNamespaceMap = namespaceMap;
               namespaceMap = new String[namespaceMap.length + aChunk];
               System.arraycopy(oldNamespaceMap, 0, namespaceMap, 0, oldNamespaceMap.length);
            }
            namespaceMap[namespaceMapUsed++] = prefix;
            namespaceMap[namespaceMapUsed++] = namespaceURI;
         }
         else
         {
            currentWriter.setPrefixForNamespace(prefix, namespaceURI);
         }
      }
      catch (Exception mce)
      {
         // Failures from the writer are wrapped in MessageCreatingException.
         throw new MessageCreatingException(mce);
      }
   }

   /**
    * Configuration is ignored; nothing is read from conf.
    */
   public void init(org.garnetor.config.Configurable conf)
   {
   }

   /**
    * Stored by setMessage; the write methods use only currentWriter.
    */
   org.garnetor.xmlrpc.Message message;
   /**
    * Null until setMessage or setTokenWriter runs; the write methods call it without a null check.
    */
   TokenWriter currentWriter;

   /**
    * Joins the numbers with commas in square brackets: {2,3} gives "[2,3]" and an empty array
    * gives "[]".
    */
   private String formatDimensions(int[] dimensions)
   {
      StringBuffer d = new StringBuffer();
      d.append('[');
      for (int i = 0; i < dimensions.length; i++)
      {
         if (i > 0)
         {
            d.append(',');
         }
         d.append(dimensions[i]);
      }
      d.append(']');
      return d.toString();
   }

   /**
    * Writes the SOAP-ENC position attribute, e.g. {4} gives "[4]".
    */
   private void writeArrayPos(int[] arrayPos) throws IOException
   {
      currentWriter.writeAttribute(
         "http://schemas.xmlsoap.org/soap/encoding/",
         "position",
         formatDimensions(arrayPos)
      );
   }


   /**
    * Flat queue of pending prefix/namespace pairs; null when nothing is pending.
    */
   String[] namespaceMap = null;
   /**
    * Count of filled slots in namespaceMap, always even since pairs are added together.
    */
   int namespaceMapUsed = 0;
   /**
    * Number of structures and arrays still open on currentWriter.
    */
   int currentDepth;

   /**
    * Protected and not final, so a subclass can assign a different namespace for the type and nil
    * attributes.
    */
   protected String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
   /**
    * Local name of the nil attribute written in the XSI_NS namespace with value "1".
    */
   protected String XML_NULL = "nil";
}
