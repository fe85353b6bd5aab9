/*
 * An ordered sequence of header processors that can be queried by zero-based position and run over
 * a message in one of four directions, given by the DIRECTION_ constants. needsBody reports
 * whether the chain as a whole needs the message body.
 */
package com.garnetor.xmlrpc.header;

import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;

public interface HeaderProcessorChain {

   public final static int DIRECTION_IN = 1;
   public final static int DIRECTION_OUT = 2;
   public final static int DIRECTION_IN_FAULT = 3;
   public final static int DIRECTION_OUT_FAULT = 4;

   public int getCount();

   public QName[] getUnderstandHeaders(int pos);

   public boolean needsBody();

   public HeaderProcessor getHeaderProcessor(int pos);

   void process(Message message, int direction, boolean stopAfterException) throws HeaderProcessingException;

   public HPInstance getHPInstance(int pos);

   public List getHeaderProcessorNames();

}
