/*
 * Holds an ordered list of serializers and a cursor into it, so callers take serializers one at a
 * time and each take moves past the one handed out. Serializers marked by removeSerializer stay in
 * the list and are skipped by identity when the cursor is checked. The getNext methods return the
 * serializer in the form asked for, wrap a plain serializer as an XML serializer, or throw
 * NoConversionException. The cursor can be saved and restored through the state methods, and
 * clear() resets the chain for reuse.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.wasp.serialization.xml.XMLEncSerializerWrapper;
import com.garnetor.xmlrpc.encoding.EncodingRepository;

import java.util.NoSuchElementException;

import javax.xml.rpc.encoding.Serializer;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.NoConversionException;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.webservice.CallContext;

/**
 * Implementation of <code>SerializationChain</code> interface.
 */
public class SerializationChainImpl implements SerializationChain {

    /**
     * Serializers to skip, compared by identity; duplicates allowed; null until the first
     * removeSerializer call.
     */
    Serializer[] excludedSerializers;

    /**
     * Only the first serializersUsed slots are live.
     */
    Serializer[] serializers = new Serializer[5];

    int serializersUsed;

    /**
     * Index of the next serializer to hand out; it moves only forward except through
     * setSerializerState or clear.
     */
    int serializerPos; 

    public int getSerializerState() {
        return serializerPos;
    }

    /**
     * Restoring a value saved by getSerializerState rewinds the chain to that point; the exclusion
     * list is kept.
     */
    public void setSerializerState(int state) {
        serializerPos = state;
    }

    /**
     * Copies into an array one longer on every call; the serializer is not taken out of the chain.
     */
    public void removeSerializer(Serializer toDrop) {

        if (excludedSerializers == null) {
            excludedSerializers = new Serializer[] { toDrop };
        } else { 
            Serializer ns[] = new Serializer[excludedSerializers.length+1];
            System.arraycopy(excludedSerializers, 0, ns, 0, excludedSerializers.length);
            ns[excludedSerializers.length] = toDrop;
            excludedSerializers = ns;
        }    
    }

    /**
     * Advances the cursor past excluded serializers; the exclusion list is scanned again from its
     * start whenever the cursor moves, until the current slot is not excluded.
     */
    public boolean hasMoreSerializers() {
        if (serializerPos == serializersUsed) return false;
        if (serializerPos >= serializersUsed) return false;
        if (excludedSerializers != null) {
            // Setting i to -1 restarts the scan at 0 after the increment. With excluded {B}, chain
            // [A, B, B, C] and cursor 1, the cursor moves to 2, rescans, moves to 3 and stops at
            // C.
            for (int i = 0; i < excludedSerializers.length && serializerPos < serializersUsed; ++i) {
                if (excludedSerializers[i] == serializers[serializerPos]) {
                    ++serializerPos;
                    i = -1;
                }
            }
            return serializerPos < serializersUsed;
        } else return true;
    }

    /**
     * Peeks at the next type without consuming that serializer, though excluded ones before it are
     * skipped.
     */
    public String getNextSerializersType() throws NoSuchElementException {
        if (!hasMoreSerializers())
            throw new NoSuchElementException();

        return serializers[serializerPos].getMechanismType();
    }

    /**
     * Only the two known mechanism types, compared with ==, are served; any other throws
     * NoConversionException naming the next serializer's type, or NoSuchElementException when none
     * remain.
     */
    public Serializer getNextSerializerAs(String desiredSerializerType) 
        throws NoSuchElementException, NoConversionException {

        // first line to speed up common cases
        if (desiredSerializerType == org.garnetor.wasp.serialization.Serializer.MECHANISM_TYPE) 
            return getNextSerializer();
        // second line to speed up XMLSerializer cases
        if (desiredSerializerType == "ixretia:xmlser/1.0")
            return getNextXMLSerializer();
        // third line ensures proper fallback for unknown mechanism types
        throw new NoConversionException("No conversion of "+getNextSerializersType()
                                        +" to "+desiredSerializerType);        
    }

    public org.garnetor.wasp.serialization.Serializer getNextSerializer() 
        throws NoSuchElementException, NoConversionException {  
        if (!hasMoreSerializers())
            throw new NoSuchElementException();    
        // The cursor advances before the type check, so a serializer of another mechanism is
        // consumed even when NoConversionException follows.
        Serializer s = serializers[serializerPos++];
        String t = s.getMechanismType();
        if (t == org.garnetor.wasp.serialization.Serializer.MECHANISM_TYPE) {
            return (org.garnetor.wasp.serialization.Serializer) s;
        }
        throw new NoConversionException("No conversion specified from "+s.getClass()+"["+s.getMechanismType()+"] to "+org.garnetor.wasp.serialization.Serializer.MECHANISM_TYPE); 
    }

    public XMLSerializer getNextXMLSerializer() 
        throws NoSuchElementException, NoConversionException {  
        if (!hasMoreSerializers())
            throw new NoSuchElementException("No appropriate serializer found in the serialization chain");    
        Serializer s = serializers[serializerPos++];
        String t = s.getMechanismType();
        if (t == "ixretia:xmlser/1.0") {
            return (XMLSerializer) s;
        }
        // if not yet an XMLSerializer, wrap it
        if (t == org.garnetor.wasp.serialization.Serializer.MECHANISM_TYPE) {   
            // A plain serializer is wrapped with the global encoding repository and the current
            // call's encoding ID and URI; without a call context the ID is null and the SOAP 1.1
            // encoding URI is used.
            EncodingRepository repo = (EncodingRepository)Context.getInstance("com.garnetor.xmlrpc.encoding.EncodingRepository");
            CallContext callC = CallContext.getInstance();
            String encodingID;
            String encodingURI;
            if (callC != null) {
                encodingID = (String)callC.get("wasp.encodingID");
                encodingURI = (String)callC.get("wasp.encodingURI");
            } else {
                encodingID = null;
                encodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
            }
            return new XMLEncSerializerWrapper(repo, (org.garnetor.wasp.serialization.Serializer)s, encodingID, encodingURI);
        }
        throw new NoConversionException("No conversion specified from "+s.getClass()+"["+s.getMechanismType()+"] to "+"ixretia:xmlser/1.0"); 
    }

    public void add(Serializer ser) {
        // Adding a sixth serializer to a full array of 5 copies everything into a new array of 10.
        if (serializersUsed == serializers.length) {
            Serializer[] newSerializers = new Serializer[serializersUsed + 5];
            System.arraycopy(serializers, 0, newSerializers, 0, serializersUsed);
            this.serializers = newSerializers;
        }
        serializers[serializersUsed++] = ser;
    }

    /**
     * Lists the serializers from the cursor on, excluded ones included.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("SerializationChain[");
        for (int i = serializerPos; i < serializersUsed; ++i) {
            ret.append(serializers[i].getClass().getName()+" ");
        }
        ret.append("]");
        return ret.toString();
    }

    /**
     * The backing array and its old references are kept; only count, cursor and exclusion list are
     * reset.
     */
    public void clear() {
        excludedSerializers = null;
        serializerPos = serializersUsed = 0;
    }

}
