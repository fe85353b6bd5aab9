package com.garnetor.wasp;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of EncodingTokenizer which parses data at
 * initialization and then it just returns values.
 * This tokenizers can be used for deserialization of data to
 * Object. Valiable are deserialized in order they
 * were serialized.
 */
public class CachedEncodingTokenizer implements EncodingTokenizer {
   /**
    * Iterates over the states copied by fill; null until fill has been called.
    */
   Iterator tokenIterator;
   /**
    * The token the tokenizer stands on; null before fill and after the copied tokens run out, and
    * then every token query returns 0.
    */
   EncodingTokenizerState currentState;

   /**
    * Method is not permited.
    */
   public void setInputMessage(Message message, String encodingId) throws MessageProcessingException {
      // Input comes only from fill, which copies tokens from another tokenizer.
      throw new UnsupportedOperationException("This method must not be called");
   }

   /**
    * Method is not permited.
    */
   public void setInput(Tokenizer parser, String encodingId) throws MessageProcessingException {
      throw new UnsupportedOperationException("This method must not be called");
   }

   public int next() throws MessageProcessingException {
      return nextToken();
   }

   public int nextToken() throws MessageProcessingException {
      // Once exhausted or before fill, keeps returning 0 instead of touching the iterator, which
      // would be null before fill.
      if (currentState == null) return EncodingToken.END_OF_ENCODING;
      if (tokenIterator.hasNext()) {
         currentState = (EncodingTokenizerState)tokenIterator.next();
         return currentState.token;
      }
      // Past the last copied token the state becomes null, so later getters throw
      // IllegalStateException.
      currentState = null;
      return EncodingToken.END_OF_ENCODING;
   }

   public Element nextAsElement(Document doc) throws MessageProcessingException {
     throw new UnsupportedOperationException("Not supported");
   }

   public Element getElementTokenValue(Document doc) throws MessageProcessingException {
     throw new UnsupportedOperationException("Not supported");
   }

   public int getCurrentToken() throws MessageProcessingException {
      if (currentState == null) return EncodingToken.END_OF_ENCODING;
      return currentState.token;
   }

   /**
    * Current implementation expects that next call is called when currentState is not null, i.e.
    * getCurrentToken has not returned 0.
    * @throws IllegalStateException if currentState == null
    */
   public String getTokenName() throws MessageProcessingException {
      if (currentState == null) throw new IllegalStateException("Bad state");
      return currentState.tokenName;
   }

   /**
    * Current implementation expects that next call is called when currentState is not null, i.e.
    * getCurrentToken has not returned 0.
    * @throws IllegalStateException if currentState == null
    */
   public String getTokenNamespaceURI() throws MessageProcessingException {
      if (currentState == null) throw new IllegalStateException("Bad state");
      return currentState.tokenNamespaceURI;
   }

   /**
    * Current implementation expects that next call is called when currentState is not null, i.e.
    * getCurrentToken has not returned 0.
    * @throws IllegalStateException if currentState == null
    */
   public String getTokenTypeName() throws MessageProcessingException {
      if (currentState == null) throw new IllegalStateException("Bad state");
      return currentState.tokenTypeName;
   }

   /**
    * Current implementation expects that next call is called when currentState is not null, i.e.
    * getCurrentToken has not returned 0.
    * @throws IllegalStateException if currentState == null
    */
   public String getTokenTypeNamespaceURI() throws MessageProcessingException {
      if (currentState == null) throw new IllegalStateException("Bad state");
      return currentState.tokenTypeNamespaceURI;
   }

   /**
    * Current implementation expects that next call is called when currentState is not null, i.e.
    * getCurrentToken has not returned 0.
    * @throws IllegalStateException if currentState == null
    */
   public int[] getArrayDimensions() throws MessageProcessingException {
      if (currentState == null) throw new IllegalStateException("Bad state");
      return currentState.dimensions;
   }

   /**
    * Current implementation expects that next call is called when currentState is not null, i.e.
    * getCurrentToken has not returned 0.
    * @throws IllegalStateException if currentState == null
    */
   public int[] getArrayOffset() throws MessageProcessingException {
      if (currentState == null) throw new IllegalStateException("Bad state");
      return currentState.arrayOffset;
   }

   /**
    * Current implementation expects that next call is called when currentState is not null, i.e.
    * getCurrentToken has not returned 0.
    * @throws IllegalStateException if currentState == null
    */
   public int[] getArrayPosition(int expectedDimensions) throws MessageProcessingException {
      if (currentState == null) throw new IllegalStateException("Bad state");
      // The expected dimension count is ignored; the position recorded by fill is returned.
      return currentState.position;
   }

   /**
    * Current implementation expects that next call is called when currentState is not null, i.e.
    * getCurrentToken has not returned 0.
    * @throws IllegalStateException if currentState == null
    */
   public String getPrimitiveTokenValue() throws MessageProcessingException {
      if (currentState == null) throw new IllegalStateException("Bad state");
      return currentState.tokenValue;
   }

   /**
    * Current implementation expects that next call is called when currentState is not null, i.e.
    * getCurrentToken has not returned 0.
    * @throws IllegalStateException if currentState == null
    */
   public String getID() throws MessageProcessingException {
      if (currentState == null) throw new IllegalStateException("Bad state");
      return currentState.id;
   }

   /**
    * Current implementation expects that next call is called when currentState is not null, i.e.
    * getCurrentToken has not returned 0.
    * @throws IllegalStateException if currentState == null
    */
   public String getReference() throws MessageProcessingException {
      if (currentState == null) throw new IllegalStateException("Bad state");
      return currentState.reference;
   }

   public QName convertToQName(String qname) {
      throw new UnsupportedOperationException("Sorry, not implemented now");
   }

   /**
    * Coppies content of enother tokenizer. This method
    * lowers output perfomance but it allows to manipulate
    * with tokens in random order and makes code more readable.
    * @param tokenizer tokenizer for coppy
    */
   public void fill(EncodingTokenizer tokenizer) throws MessageProcessingException {
      // Copying starts at the source's current token, not at its next one.
      int token = tokenizer.getCurrentToken();
      // Open start tokens (1 and 3) minus end tokens (2); the loop stops when this returns to 0.
      int level = 0;
      List tokens = new LinkedList();
      // Dimension count per nesting level; array starts store their dimension count, other starts
      // store Integer.MIN_VALUE as a "not an array" mark.
      int[] dims = new int[10];
      // A do-while so the current token is always copied even when it opens nothing; if it is not
      // a start token, only that one token is stored.
      do {
         EncodingTokenizerState newState = new EncodingTokenizerState();
         newState.token = token;
         if (token == EncodingToken.STRUCTURE_START || token == EncodingToken.ARRAY_START) {
            if (token == EncodingToken.ARRAY_START) {
               newState.dimensions = tokenizer.getArrayDimensions();
               newState.arrayOffset = tokenizer.getArrayOffset();
               // Recorded at the current level before level is raised, so children of this array
               // find it at index level-1.
               dims = addDims(dims, level, newState.dimensions.length);
            } else {
               dims = addDims(dims, level, Integer.MIN_VALUE);
            }
            level++;
         }
         if (token == EncodingToken.TOKEN_END) {
            level--;
         }
         if (token == EncodingToken.STRUCTURE_START ||
             token == EncodingToken.ARRAY_START ||
             token == EncodingToken.PRIMITIVE ||
             token == EncodingToken.REFERENCE ||
             token == EncodingToken.NULL) {
            newState.tokenNamespaceURI = tokenizer.getTokenNamespaceURI();
            newState.tokenName = tokenizer.getTokenName();
            newState.tokenTypeNamespaceURI = tokenizer.getTokenTypeNamespaceURI();
            newState.tokenTypeName = tokenizer.getTokenTypeName();
            // Children ask the source for a position using the dimension count of the nearest
            // enclosing array; e.g. dims {MIN, 2} at level 2 gives 2. The result is copied so
            // later changes in the source do not alter it.
            newState.position = cloneIntArray(tokenizer.getArrayPosition(
                  getArrayDims(dims, (token == EncodingToken.STRUCTURE_START || token == EncodingToken.ARRAY_START) ? level - 1 : level)));
            newState.id = tokenizer.getID();
         }
         if (token == EncodingToken.REFERENCE) {
            newState.reference = tokenizer.getReference();
         }
         if (token == EncodingToken.PRIMITIVE) {
            newState.tokenValue = tokenizer.getPrimitiveTokenValue();
         }
         tokens.add(newState);
         // The token after the closing end token is read from the source as well, so the source
         // ends one token past the copied subtree.
         token = tokenizer.nextToken();
      } while (level > 0);
      tokenIterator = tokens.iterator();
      // Positions on the first copied token, matching the source's state when fill was called; the
      // list always holds at least one entry.
      currentState = (EncodingTokenizerState) tokenIterator.next();
   }

   /**
    * Snapshot of all values the tokenizer can report for one token; fields not set for a token
    * type stay null.
    */
   static class EncodingTokenizerState {
      int    token;
      String tokenNamespaceURI;
      String tokenName;
      String tokenTypeNamespaceURI;
      String tokenTypeName;
      int[]  dimensions;
      int[]  position;
      String tokenValue;
      String id;
      String reference;
      int[] arrayOffset;
   }

   private int[] cloneIntArray(int[] arr) {
      if (arr == null) return null;
      int l = arr.length;
      int[] newArr = new int[l];
      System.arraycopy(arr,0,newArr,0,l);
      return newArr;
   }

   /**
    * Grows the array by 10 only when pos equals its length; levels rise by one at a time, so pos
    * never jumps past the end.
    */
   private int[] addDims(int[] dims, int pos, int value) {
      int l = dims.length;
      if (l == pos) {
         int[] newDims = new int[l + 10];
         System.arraycopy(dims,0,newDims,0,l);
         dims = newDims;
      }
      dims[pos] = value;
      return dims;
   }

   /**
    * Searches levels below size from the innermost outwards for an array entry; 0 when no
    * enclosing array exists.
    */
   private int getArrayDims(int[] dims, int size) {
      for (int i = size - 1; i >= 0; i--) {
         if (dims[i] != Integer.MIN_VALUE) return dims[i];
      }
      return 0;
   }

   public void init(Configurable conf) {
   }
}
