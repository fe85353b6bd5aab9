package org.garnetor.wasp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Fault;

/**
 * Java exception representing SOAP fault. It contains fault code,
 * fault string, fault actor (also available as fault role), fault node
 * and detail object (in reader form).
 *
 * Since this class extends runtime exception, you don't need to extend
 * each method signature, which invokes client stub, by throwing this
 * exception, but you can leave out the declaration.
 *
 * You should consider if you need <code>catch</code> of this exception
 * or not. If your client will throw this exception, then it is error
 * in your logic and you should catch it. Otherwise you can leave it
 * be caught somewhere with proper logging, because it can seem as
 * RuntimeException (which is often the safest reaction).
 *
 */
public class SoapFaultException extends RuntimeException {
    /**
     * Fault code.
     */
    protected QName faultCode = null;
    /**
     * SOAP 1.2 subcodes.
     */
    protected List subcodes = null;
    /**
     * Fault string.
     */
    protected String faultString = null;
    /**
     * SOAP 1.2 fault node.
     */
    protected String faultNode = null;
    /**
     * SOAP 1.1 fault role/actor.
     */
    protected String faultActor = null;
    /**
     * Reader for Detail element.
     */
    protected Tokenizer faultTokenizer = null;
    /**
     * SOAP Fault from deserialization
     */
    protected Fault fault = null;
    
    /**
     * Constructor from deserialized SOAP Fault
     * @param fault deserialized SOAP Fault
     */
    public SoapFaultException(Fault fault){
        
        // Backed by a deserialized fault: every getter delegates to it and every setter throws,
        // making the exception read-only.
        super(fault.getFaultString());
        this.fault = fault;
    }

    /**
     * Public no-argument constructor so that other classes can extend it.
     */
    public SoapFaultException(){}


    /**
     * Constructor.
     * 
     * @param faultCode - not null
     * @param faultString - not null
     * @param faultActor - not null
     * @param detailTokenizer - may be null
     */
    public SoapFaultException(QName faultCode, 
            String faultString, String faultActor, Tokenizer detailTokenizer){
        // Five-argument form: no subcodes and no fault node.
        this(faultCode, null, faultString, faultActor, null, detailTokenizer);
    }

    /**
     * Constructor.
     * 
     * @param faultCode - not null
     * @param subcodes - may be null
     * @param faultString - not null
     * @param faultActor - may be null
     * @param faultNode - may be null
     * @param detailTokenizer - may be null
     */
    public SoapFaultException(QName faultCode, List subcodes,
            String faultString, String faultActor, String faultNode, Tokenizer detailTokenizer){
        this.faultCode = faultCode;
        // The list is stored without copying, so later changes by the caller show through.
        this.subcodes = subcodes;
        this.faultString = faultString;
        this.faultActor = faultActor;
        this.faultNode = faultNode;
        this.faultTokenizer = detailTokenizer;
    }


    public QName getFaultCode(){
        if ( fault != null){
            return fault.getFaultCode();
        } else {
            return faultCode;
        }
    }
    
    public void setFaultCode(QName code){
        if (fault == null){
            this.faultCode = code;
        } else {
            throw new IllegalStateException("The exception is read-only");
        }
    }
    
    public List getFaultSubcodes(){
        if ( fault != null){
            return fault.getFaultSubcodes();
        } else {
            if (subcodes == null){
                // Never returns null; callers get the shared immutable empty list when no subcodes
                // are set.
                return EMPTY_LIST;
            } else {
                // Defensive: return immutable implementation of subcodes.
                return Collections.unmodifiableList(subcodes);
            }
        }
    }
    
    /** An empty List implementation -- immutable, so just create one instance and
     *  share it. */
    static private final List EMPTY_LIST = 
        Collections.unmodifiableList(new ArrayList());

    public void setFaultSubcodes(List subcodes){
        if (fault == null){
            this.subcodes = subcodes;
        } else {
            throw new IllegalStateException("The exception is read-only");
        }
    }
    
    public void clearFaultSubcodes(){
        // Unlike the other setters this does not check for a backing fault, but getters ignore
        // this field when one is present.
        this.subcodes = null;
    }

    public String getFaultString(){
        if ( fault != null){
            return fault.getFaultString();
        } else {
            return faultString;
        }
    }
    
    public void setFaultString(String faultString){
        if (fault == null){
            this.faultString = faultString;
        } else {
            throw new IllegalStateException("The exception is read-only");
        }
    }

    public String getFaultReason(){
        return getFaultString();
    }
    
    public void setFaultReason(String reason){
        setFaultString (reason);
    }
    
    public String getFaultActor(){
        if ( fault != null){
            return fault.getFaultActor();
        } else {
            return faultActor;
        }
    }
    
    public void setFaultActor(String actor){
        if (fault == null){
            this.faultActor = actor;
        } else {
            throw new IllegalStateException("The exception is read-only");
        }
    }

    public String getFaultRole(){
        return getFaultActor();
    }


    public void setFaultRole(String role){
        setFaultActor(role);
    }



    public String getFaultNode(){
        if ( fault != null){
            return fault.getFaultNode();
        } else {
            return faultNode;
        }
    }

    public void setFaultNode(String node){
        if (fault == null){
            this.faultNode = node;
        } else {
            throw new IllegalStateException("The exception is read-only");
        }
    }


    /**
     * Declares IOException because the backing fault may have to read the detail element.
     */
    public Tokenizer getDetailTokenizer() throws IOException{
        if ( fault != null){
            return fault.getDetailTokenizer();
        } else {
            return faultTokenizer;
        }
    }
    
    public void setDetailTokenizer(Tokenizer detailTokenizer){
        if (fault == null){
            this.faultTokenizer = detailTokenizer;
        } else {
            throw new IllegalStateException("The exception is read-only");
        }
    }

    /**
     * Format: "SOAP fault: code: C[, subcodes: a,b][, role(actor): A][, node: N],
     * reason(faultstring): S"; code and reason print even when null.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer("SOAP fault: code: ");
        // Fault code (mandatory)
        if ( fault == null){
            sb.append(faultCode);
        } else {
            sb.append(fault.getFaultCode());
        }
        // Subcodes (optional)
        List subcodes;
        if ( fault == null){
            subcodes = this.subcodes;
        } else {
            subcodes = fault.getFaultSubcodes();
        }
        if ((subcodes != null) && (subcodes.size() != 0)){
            sb.append(", subcodes: ");
            Iterator it = subcodes.iterator();
            while (it.hasNext()){
                sb.append(it.next());
                if (it.hasNext()){
                    sb.append(",");
                }
            }
        }
        // Actor (optional)
        String faultActor;
        if ( fault == null){
            faultActor = this.faultActor;
        } else {
            faultActor = fault.getFaultActor();
        }
        
        if ( faultActor != null){
            sb.append(", role(actor): ");
            sb.append(faultActor);
        }
        // Node (optional, SOAP 1.2 only)
        String faultNode;
        if ( fault == null){
            faultNode = this.faultNode;
        } else {
            faultNode = fault.getFaultNode();
        }
        if ( faultNode != null){
            sb.append(", node: ");
            sb.append(faultNode);
        }
        // Reason (mandatory)
        sb.append(", reason(faultstring): ");
        if ( fault == null){
            sb.append(faultString);
        } else {
            sb.append(fault.getFaultString());
        }
        return sb.toString();
    }
    
    /**
     * Overridden so the message always matches toString, including the fault code, instead of only
     * the string given to super.
     */
    public String getMessage(){
        return toString();
    }
}
