/*
 * Returns the header processor chain for a target in each of four directions, and adds or removes
 * header processor declarations and processors, taking configuration objects to add and names to
 * remove.
 */
package com.garnetor.xmlrpc.header;

import org.garnetor.config.Configurable;

public interface HeaderProcessorRepository {

   public HeaderProcessorChain getIncomingHeaderProcessors(String target);
   public HeaderProcessorChain getOutgoingHeaderProcessors(String target);
   public HeaderProcessorChain getInputFaultHeaderProcessors(String target);
   public HeaderProcessorChain getOutputFaultHeaderProcessors(String target);

   public void addHeaderProcessorDeclaration(Configurable config);
   public void removeHeaderProcessorDeclaration(String name);

   public void addHeaderProcessor(Configurable config);
   public void removeHeaderProcessor(String name);

}
