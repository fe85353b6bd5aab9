package org.ixretia.wasp.addressing;

import com.garnetor.util.UUID;

import java.io.Serializable;

import javax.xml.namespace.QName;

/** WS-Addressing headers. It contains only common protocol-independent addressing headers. Other
 * headers can be added as dynamic WS-Addressing module.
 *
 */
public class AddressingHeaders implements Serializable {
    
    /**
     * Represents the required &lt;wsa:relatesTo&gt; SOAP header.
     * 
     */
    public static class Relationship implements Serializable {


        /**
         * The &lt;wsa:MessageID&gt; of the related message.
         */
        public String messageID;

        /** Type (URI) of the relationship. */
        public QName type;
        
        /**
         * Constant for the &quot;http://schemas.xmlsoap.org/ws/2003/03/addressing/id/unspecified&quot;
         * URI specified in the WS-Addressing specification as the default URI for the &lt;wsa:RelationshipType&gt;
         * element of the &lt;wsa:RelatesTo&gt; SOAP header. In the SOAP messages this URI
         * is specified by omission of the RelationshipType attribute of the &lt;wsa:RelatesTo&gt;
         * element.
         */
        public final static String ID_UNSPECIFIED = "http://schemas.xmlsoap.org/ws/2003/03/addressing/id/unspecified";
        /** Value of the RelationshipType attribute attached to the &lt;wsa:RelatesTo&gt;
         * element in SOAP messages representing the response to a ws-addressing request.
         */
        public final static QName RESPONSE = new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "Response");
        
        /** Creates a new &lt;wsa:RelatesTo&gt; header representing relationship
         * given by the specified type toward the message with given messageID.
         *
         * @param messageID The &lt;wsa:MessageID&gt; of the related message.
         * @param type  Type (URI) of the relationship.
         */
        public Relationship(String messageID, QName type) {
            this.messageID = messageID;
            this.type = type;
        }
        
    }
    
    /** The destination address of the message. Contains WS-Addressing &lt;wsa:To&gt; header. */
    public EndpointReference to;
    /** The source of the message. Contains WS-Addressing &lt;wsa:From&gt; header. */
    public EndpointReference from;
    /** For request messages, the endpoint where the reply should be sent. For response messages
     * the possible location of the reply. Contains WS-Addressing &lt;wsa:ReplyTo&gt; header.
     */
    public EndpointReference replyTo;
    /** The endpoint where the fault message should be sent. It contains WS-Addressing &lt;wsa:FaultTo&gt; header.
     */
    public EndpointReference faultTo;
    /** Unique identifier of this message. Contains WS-Addressing &lt;wsa:MessageID&gt; header. */
    public String messageID;
    /** Contains sequence of &lt;wsa:RelatesTo&gt; WS-Addressing header blocks. If a response message
     * is related to the request it necessarily relates to exactly one request message, thus
     * when initialized as &lt;wsa:Response&gt; the sequence should contain exactly one wsa:RelatesTo element.
     */
    public Relationship[] relatesTo = new Relationship[0];

    /** Sets the &lt;wsa:RelatesTo&gt; header to relate to a message with given messageID with specified 
     * relationship given by the type.
     * @param messageID The &lt;wsa:MessageID&gt; of the related message.
     * @param type  Type (URI) of the relationship. If null, the type is left unspecified
     * (see {@link Relationship#ID_UNSPECIFIED}).
     */
    public void setRelatedMessageID(String messageID, QName type) {
        // Replaces any earlier relationships instead of appending, so afterwards the header holds
        // exactly one RelatesTo entry.
        this.relatesTo = new Relationship[1];
        this.relatesTo[0] = new Relationship(messageID, type);
    }
    
    /** Retrieves the &lt;wsa:MessageID&gt; of the response message representing the response to this message. 
     * This method can be used when processing responses to ws-addressing messages.
     *
     * @param type  Type (URI) of the relationship identifying the response message. For ws-addressing
     * response messages the correct relationship type URI can be retrieved from {@link Relationship#RESPONSE} static field.
     * @return <code>MessageID</code> of the response message representing the response to the message represented 
     * by this headers.
     */
    public String getRelatedMessageID(QName type) {
        // The default empty array skips the loop and yields null, as does an array with no
        // matching entry.
        for (int i = 0; i < this.relatesTo.length; i++) {
            // An entry with a null type counts as a response, since an omitted RelationshipType
            // means the unspecified default. The first match wins, so array order decides which ID
            // is returned.
            if (this.relatesTo[i].type == null || Relationship.RESPONSE.equals(this.relatesTo[i].type)) {
                return this.relatesTo[i].messageID;
            }
        }
        
        return null;
    }
    
    /** Creates a WS-Addressing headers block representing a request message with specified destination address.
     *
     * @param to The &lt;wsa:To&gt; header for the message.
     */
    public AddressingHeaders(EndpointReference to) {
        this.to = to;
    }

    /** Creates a WS-Addressing headers block representing a request message with specified destination address and
     * with predetermined messageID.
     *
     * @param to The &lt;wsa:To&gt; header for the message.
     * @param messageID The &lt;wsa:MessageID&gt; header for the message.
     */
    public AddressingHeaders(EndpointReference to, String messageID) {
        // The single-argument constructor only sets the destination; the message ID comes from
        // this constructor alone.
        this(to);
        this.messageID = messageID;
        this.to = to;
    }

    /** Generates unique message id to be used in &lt;wsa:MessageID&gt; header.
     * @return A string consisting of a unique UUID and prefix 'uuid:'.
     */
    static public String generateUniqueMessageID() {
        // The "uuid:" prefix turns the generated identifier into a URI suitable for MessageID.
        return "uuid:"+UUID.uuidgen();
    }
    
    /** Creates a WS-Addressing headers blocks representing a response to a message containing 
     * handlers specified by the given headers.
     *
     * @param to The &lt;wsa:To&gt; header for the message. It is typically a value of the &lt;wsa:ReplyTo&gt;
     * header of the request message.
     * @param request The WS-Addressing headers block of the request message.
     */
    public AddressingHeaders(EndpointReference to, AddressingHeaders request) {
        // A response always gets a fresh message ID of its own; the request's ID is carried only
        // in RelatesTo. The request must not be null.
        this.messageID = generateUniqueMessageID();
        this.to = to;
        // A null type leaves the relationship unspecified, which getRelatedMessageID treats as a
        // response. A request without a message ID yields a relationship with a null ID.
        setRelatedMessageID(request.messageID, null);
    }
    
    /** Indicates whether some other object is &quot;equal to&quot; this one. Two instances of
    *  the AddressingHeaders are equal if and only if all of the
    *  non static public fields of both instances equals.
    *
    * @param obj the reference object with which to compare.
    * @return <code>true</code> if this object is the same as the obj argument;
    * <code>false</code> otherwise.
    */
    public boolean equals(Object obj) {
        // instanceof is false for null, so null is never equal.
        if (!(obj instanceof AddressingHeaders)) {
            return false;
        }
        
        AddressingHeaders o = (AddressingHeaders) obj;
        
        // && binds tighter than ||, so identity short-circuits the checks; otherwise every field
        // must match, and a null field equals only a null field.
        return (
          o == this
          || ((this.messageID == null) ? o.messageID == null : this.messageID.equals(o.messageID))    
          && ((this.to == null) ? o.to == null : this.to.equals(o.to))                
          && ((this.from == null) ? o.from == null : this.from.equals(o.from))               
          && ((this.replyTo == null) ? o.replyTo == null : this.replyTo.equals(o.replyTo))             
          && ((this.faultTo == null) ? o.faultTo == null : this.faultTo.equals(o.faultTo))             
          && ((this.relatesTo == null) ? o.relatesTo == null : AddressingHeaders.equals(this.relatesTo, o.relatesTo))
          );       
    }    

    /** Indicates whether two arrays of relationships are &quot;equal to&quot; each other. Two arrays
    *  of relationships are equal if and only if they have the same number of 
    *  elements and all the members with the same indexes equal.
    *
    * @param a the first array.
    * @param b the second array.
    * @return <code>true</code> if both arrays are the same;
    * <code>false</code> otherwise.
    */
    private static boolean equals(Relationship[] a, Relationship[] b) {
        // Arrays of different length are never equal, which also lets the loop index both arrays
        // with the same i.
        if (a.length != b.length) {
            return false;
        }
        
        for (int i = 0; i < a.length; i++) {
            // A null element equals only a null element at the same index.
            if (a[i] == null || b[i] == null) {
                if (a[i] != b[i]) {
                    return false;
                }
                continue;
            }
            
            if ((a[i].messageID == null ) ? (b[i].messageID != null) : !a[i].messageID.equals(b[i].messageID)) {
                return false;
            }
            
            if ((a[i].type == null ) ? (b[i].type != null) : !a[i].type.equals(b[i].type)) {
                return false;
            }
        }    
        
        return true;
    }

    /** Computes a hash code from the contents of the relationships, consistent with
     * {@link #equals(Relationship[], Relationship[])}.
     */
    private static int hashCode(Relationship[] a) {
        int hash = 0;
        for (int i = 0; i < a.length; i++) {
            // Multiplying by 31 before each element makes the hash order-dependent, like the
            // index-by-index equals. A null element still shifts the hash but adds 0. Example:
            // entries with hashes h0 and h1 give 31*h0 + h1.
            hash = 31 * hash;
            if (a[i] != null) {
                // XOR of the messageID and type hashes, each null counting as 0, so equal entries
                // always give equal values.
                hash += ((a[i].messageID == null) ? 0 : a[i].messageID.hashCode())
                    ^ ((a[i].type == null) ? 0 : a[i].type.hashCode());
            }
        }
        return hash;
    }
    
    public int hashCode() {
        // XOR of the field hashes with null as 0; every field compared in equals takes part, so
        // equal instances hash alike.
        return ((this.messageID == null) ? 0 : this.messageID.hashCode())
            ^ ((this.to == null) ? 0 : this.to.hashCode())
            ^ ((this.from == null) ? 0 : this.from.hashCode())
            ^ ((this.replyTo == null) ? 0 : this.replyTo.hashCode())
            ^ ((this.faultTo == null) ? 0 : this.faultTo.hashCode())
            ^ ((this.relatesTo == null) ? 0 : AddressingHeaders.hashCode(this.relatesTo));
    }    
}
