/*
 * Holds an ordered list of deserializers with a cursor that marks the next one to hand out.
 * Callers append with add, then take entries with the getNext methods, each of which advances the
 * cursor. Deserializers passed to removeDeserializer stay in the array but are skipped by identity
 * when hasMoreDeserializers moves the cursor past them. getDeserializerState and
 * setDeserializerState expose the cursor so a caller can save and restore its position. clear
 * resets the counters so the pooled instance can be reused.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.wasp.serialization.xml.XMLEncDeserializerWrapper;
import com.garnetor.xmlrpc.encoding.EncodingRepository;

import java.util.NoSuchElementException;

import javax.xml.rpc.encoding.Deserializer;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.NoConversionException;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.webservice.CallContext;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

public class DeserializationChainImpl implements DeserializationChain {


    private final static int INITIAL_SIZE = 5;

    /**
     * Backing array; slots from deserializersUsed on are unused, and it grows by INITIAL_SIZE when
     * full.
     */
    Deserializer[] deserializers = new Deserializer[INITIAL_SIZE];
    /**
     * Deserializers skipped by identity; null means none are excluded.
     */
    Deserializer[] excludedDeserializers;
    int deserializersUsed = 0;

    /**
     * Index of the next deserializer to return; it only moves forward except through
     * setDeserializerState or clear.
     */
    int deserializerPos = 0;

  /**
   * The state is only the cursor, so restoring it rewinds or skips entries without touching the
   * contents or the exclusions.
   */
  public int getDeserializerState() {
      return deserializerPos;
  }

    public void setDeserializerState(int state) {
        deserializerPos = state;
    }


  /**
   * Each call grows the exclusion array by one element, and the same deserializer may be added
   * more than once.
   */
  public void removeDeserializer(Deserializer deser) {
      if (excludedDeserializers == null) {
          excludedDeserializers = new Deserializer[] {deser};
       } else {
          Deserializer[] ns = new Deserializer[excludedDeserializers.length + 1];
          System.arraycopy(excludedDeserializers, 0, ns, 0, excludedDeserializers.length);
          ns[excludedDeserializers.length] = deser;
          excludedDeserializers = ns;
       }
    }



    public boolean hasMoreDeserializers() {
        if (deserializerPos == deserializersUsed)
            return false;
        if (deserializerPos >= deserializersUsed)
            return false;
        // Skipping moves the cursor as a side effect; setting i to -1 restarts the scan at 0 after
        // each skip, so runs of excluded entries are all passed. Example: chain [A,B,C], excluded
        // {B}, cursor 1: B matches, cursor becomes 2, the rescan finds no match for C, and the
        // result is true.
        if (excludedDeserializers != null) {
            for (int i = 0; i < excludedDeserializers.length && deserializerPos < deserializersUsed; ++i)
                if (excludedDeserializers[i] == deserializers[deserializerPos]) {
                    ++deserializerPos;
                    i = -1;
                }
            return deserializerPos < deserializersUsed;
        } else {
            return true;  // deserializerPos < deserializersUsed
        }
    }


    /**
     * Looks at the next entry without consuming it, though excluded entries before it are still
     * skipped.
     */
    public String getNextDeserializersType() throws NoSuchElementException {
        if (!hasMoreDeserializers()) {
            throw new NoSuchElementException();
        }
        return deserializers[deserializerPos].getMechanismType();
      }

    /*
     * Returns the next deserializer converted to the given mechanism type.
     * {@link NoSuchElementException} is thrown if the chain is empty and
     * {@link NoConversionException} if there is no conversion to mechanismType.
     */

    public Deserializer getNextDeserializerAs(String mechanismType) throws NoSuchElementException,NoConversionException  {
       // Dispatches on the requested mechanism type; for any other type the error message calls
       // getNextDeserializersType, which throws NoSuchElementException instead when the chain is
       // exhausted.
       if (mechanismType == org.garnetor.wasp.serialization.Deserializer.MECHANISM_TYPE) {
           return getNextDeserializer();
       } else if (mechanismType == "ixretia:xmlser/1.0") {
           return getNextXMLDeserializer();
       } else {
           throw new NoConversionException("No conversion of "+getNextDeserializersType()+" to "+mechanismType);
       }
    }

    /**
    * Returns the next deserializer if its mechanism type is the WASP deserializer mechanism type.
    * Otherwise {@link NoConversionException} is thrown.
     */
    public org.garnetor.wasp.serialization.Deserializer getNextDeserializer() throws NoSuchElementException,NoConversionException {
        if (!hasMoreDeserializers()) {
            throw new NoSuchElementException();
        }
        // The cursor advances before the type check, so an entry that throws NoConversionException
        // is still consumed.
        Deserializer deser = deserializers[deserializerPos++];
       if (deser.getMechanismType() == org.garnetor.wasp.serialization.Deserializer.MECHANISM_TYPE) {
            return (org.garnetor.wasp.serialization.Deserializer)deser;
       } else {
           throw new NoConversionException("No conversion specified from "+deser.getClass()+"["+deser.getMechanismType()+"] to "+org.garnetor.wasp.serialization.Deserializer.MECHANISM_TYPE);
       }
    }

      /**
    * Returns the next deserializer as an XML deserializer; WASP deserializers are wrapped
    * using the encoding of the current call.
    * For any other mechanism type {@link NoConversionException} is thrown.
    */
    public XMLDeserializer getNextXMLDeserializer() throws NoSuchElementException,NoConversionException {

        if (!hasMoreDeserializers()) {
            throw new NoSuchElementException();
        }
        // As in getNextDeserializer, the entry is consumed even when no conversion exists.
        Deserializer deser = deserializers[deserializerPos++];
        String deserMechanismType = deser.getMechanismType();

        if (deserMechanismType  == "ixretia:xmlser/1.0") {
            return (XMLDeserializer)deser;
        } else if (deserMechanismType  == org.garnetor.wasp.serialization.Deserializer.MECHANISM_TYPE) {
            try {
                EncodingRepository repo =
                    (EncodingRepository)Context
                        .getInstance(EncodingRepository.class
                                     .getName());
                String encodingID,encodingURI;
                // The encoding comes from the current call context; with no context, encodingID is
                // null and the SOAP encoding URI is used.
                CallContext callC = CallContext.getInstance();
                if (callC!=null) {
                    encodingID = (String)callC.get("wasp.encodingID");
                    encodingURI = (String)callC.get("wasp.encodingURI");
                } else {
                    encodingID = null;
                    encodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
                }
                // A missing encoding surfaces as NoSuchEncodingException, which is turned into
                // NoConversionException below.
                EncodingTokenizer tokenizer = repo.getEncodingTokenizer(encodingID,encodingURI);
                return new XMLEncDeserializerWrapper(repo,tokenizer,(org.garnetor.wasp.serialization.Deserializer)deser,encodingID,encodingURI);
            } catch (NoSuchEncodingException e) {
                  throw new NoConversionException(e);
            }
        } else {
            throw new NoConversionException("No conversion specified from "+deser.getClass()+"["+deser.getMechanismType()+"] to "+"ixretia:xmlser/1.0");
       }
    }


    /**
     * Appends deser to the end of the chain, growing the array when it is full.
     *
     */
    public void add(Deserializer deser) {
        // Growth is linear: capacity goes from 5 to 10 to 15 as entries are added.
        if (deserializersUsed == deserializers.length) {
            Deserializer newDeserializers[] = new Deserializer[deserializersUsed + INITIAL_SIZE];

            System.arraycopy(deserializers, 0, newDeserializers, 0, deserializersUsed);

            deserializers = newDeserializers;
        }

        deserializers[deserializersUsed++] = deser;
    }

    public void clear() {
        // Only the counters and exclusions are reset; old references remain in the array until
        // they are overwritten by add.
        excludedDeserializers = null;
        deserializersUsed = 0;
        deserializerPos = 0;
    }

   public String toString(){
        StringBuffer ret = new StringBuffer();
        ret.append("DeserializationChain[");

        // Lists only the entries from the cursor onward, including any that are excluded.
        for (int i=deserializerPos;i<deserializersUsed;i++){
            ret.append(deserializers[i].getClass().getName()+" ");
        }
        ret.append("]");
        return ret.toString();

      }
      /**
      * Replace the last deserializer in chain with deser
      *
      */
      public void replaceLast(Deserializer deser) {
        // Expects at least one deserializer; on an empty chain the index is -1 and the array
        // access throws.
        int index = deserializersUsed -1;
        deserializers[index] = deser;
      }

}
