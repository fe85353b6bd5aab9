/*
 * Keeps header processor instances in a list and runs them over a message in forward or reverse
 * order, depending on the direction and the current processing type. needsBodyCounter counts the
 * listed instances that need the body, so needsBody is a simple comparison; importChain updates it
 * while merging another chain. The copy constructor clones both lists shallowly, so the copy
 * shares its HPInstance objects with the original.
 */
package com.garnetor.xmlrpc.header;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.ixretia.wasp.webservice.Current;

public class HeaderProcessorChainImpl implements HeaderProcessorChain {

   ArrayList processors;
   ArrayList processorNames;

   public HeaderProcessorChainImpl() {
      processors = new ArrayList();
      processorNames = new ArrayList();
   }

   public HeaderProcessorChainImpl(HeaderProcessorChainImpl orig) {
      this.processors = (ArrayList)orig.processors.clone();
      this.processorNames = (ArrayList)orig.processorNames.clone();
      // The counter is copied along with the lists so that it still matches the copied entries.
      this.needsBodyCounter = orig.needsBodyCounter;
   }

   int needsBodyCounter = 0;

   void importChain(HeaderProcessorChainImpl src) {
      for (int i = 0; i < src.processors.size(); i++) {
         Object entry = src.processors.get(i);
         // Entries already present, compared with equals, are skipped, so importing the same chain
         // twice adds nothing and each entry is counted toward needsBody only once.
         if (!processors.contains(entry)) {
            processors.add(entry);
            if (((HPInstance) entry).needsBody()) {
               needsBodyCounter++;
            }
         }
      }
   }

   public int getCount() {
      return processors.size();
   }

   public QName[] getUnderstandHeaders(int pos) {
      // Positions are list indices; an out-of-range position throws IndexOutOfBoundsException.
      return ((HPInstance) processors.get(pos)).understandHeaders;
   }

   public boolean needsBody() {
      return (needsBodyCounter > 0);
   }

   public boolean needsBody(int pos) {
      return ((HPInstance) processors.get(pos)).needsBody;
   }

   public HeaderProcessor getHeaderProcessor(int pos) {
      return ((HPInstance) processors.get(pos)).instance;
   }

   public void process(Message message, int direction, boolean stopAfterException) throws HeaderProcessingException {
      int size = processors.size();
      HPInstance entry = null;
      for (int i = 0; i < size; i++) {
         // outgoing on processing type 1 and incoming on processing type 2 run in chain order, the rest in reverse
         if ( (( (direction == HeaderProcessorChain.DIRECTION_OUT) ||
                 (direction == HeaderProcessorChain.DIRECTION_OUT_FAULT)) &&
                (Current.getProcessingType() == 1)) ||
              (((direction == HeaderProcessorChain.DIRECTION_IN) ||
                 (direction == HeaderProcessorChain.DIRECTION_IN_FAULT)) &&
                (Current.getProcessingType() == 2))) {
            entry = (HPInstance) processors.get(i);
         }
         else {
            // Example: for an outgoing message under processing type 2 on a three-entry chain, i =
            // 0, 1, 2 gives size-i-1 = 2, 1, 0, so the last entry runs first.
            entry = (HPInstance) processors.get(size-i-1);
         }
         try {
            // A direction outside the four constants matches no case, so each entry is passed over
            // without a call.
            switch (direction) {
               case DIRECTION_IN:
                  entry.instance.processInput(message);
                  break;
               case DIRECTION_OUT:
                  entry.instance.processOutput(message);
                  break;
               case DIRECTION_IN_FAULT:
                  entry.instance.processInputFault(message);
                  break;
               case DIRECTION_OUT_FAULT:
                  entry.instance.processOutputFault(message);
                  break;
            }
         }
         catch (HeaderProcessingException e) {
            // When stopAfterException is false the exception is dropped and the remaining
            // processors still run; when it is true, the first failure ends the pass. Exceptions
            // of any other type always propagate.
            if (stopAfterException)
               throw e;
         }
      }
   }

   public HPInstance getHPInstance(int pos) {
      return (HPInstance)processors.get(pos);
   }

   public List getHeaderProcessorNames() {
      // Returns the live list rather than a copy.
      return processorNames;
   }

}
