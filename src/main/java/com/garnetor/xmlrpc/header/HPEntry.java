/*
 * Groups a name with four header processor chains: one for incoming messages and default chains
 * for outgoing messages and both fault directions.
 */
package com.garnetor.xmlrpc.header;

class HPEntry {
   String name;
   HeaderProcessorChainImpl in = new HeaderProcessorChainImpl();
   HeaderProcessorChainImpl defOut = new HeaderProcessorChainImpl();
   HeaderProcessorChainImpl defInFault = new HeaderProcessorChainImpl();
   HeaderProcessorChainImpl defOutFault = new HeaderProcessorChainImpl();
}
