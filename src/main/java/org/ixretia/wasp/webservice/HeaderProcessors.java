package org.ixretia.wasp.webservice;

import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.garnetor.xmlrpc.header.Schema;

/**
 * The header processors of a <ref object="Processing"/>.
 */
public interface HeaderProcessors {

   /**
    * Appends the header processor for the given directions.
    */
   public void insert(HeaderProcessor instance, int directions, boolean needsBody,
         Header[] understoodHeaders, Schema[] instanceSchemas);
   /**
    * Removes by the processor instance, so pass the same object that was given to insert.
    */
   public boolean remove(HeaderProcessor instance);
}
