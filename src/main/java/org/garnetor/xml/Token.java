package org.garnetor.xml;

/**
 * Mutable holder for one tokenizer event. Fields are public and overwritten in place by clear,
 * writeTo and readers, so copy values out before the token is refilled.
 */
final public class Token {
    public byte type;	
    public String uri;	
    public String localName;

    public int attEnd;	
    public Attribute[] attArr;
    
	
	public byte getType() {
	    return type;
	}
	
	/**
	 * attArr is kept so its Attribute objects are reused. uri is reset to an empty string, but
	 * localName is reset to null.
	 */
	public void clear() {
	    type = 0;
	    uri = "";
	    localName = null;
	    attEnd = 0;
	}
	
    /** Returns the local name of the current event. */

    public String getLocalName() {
	    return localName;
    }

    /** Returns the namespace URI of the current event. */

    public String getNamespace() {
	    return uri;
    }

	/** Returns the count of attributes on this START_ELEMENT, this method is only valid on a
	  * START_ELEMENT. */

    public int getAttributeCount() {
	    return attEnd;
    }

	/** Returns the localname of the attribute at the provided index */

    public String getAttributeLocalName(int index) {
    	// Indexes outside 0..attEnd-1 give null instead of throwing; slots past attEnd may still
    	// hold values from an earlier event.
    	if(index >= 0 && index < attEnd)
    		return attArr[index].localName;
    	else  return null;
    }

    /** Returns the namespace of the attribute at the provided index */

    public String getAttributeNamespace(int index) {
    	if(index >= 0 && index < attEnd)
    		return attArr[index].uri;
    	else  return null;
    }

	/** The namespace prefix of this element or attribute. */

    public String prefix = null;

	/** Returns the value of the attribute at the provided index */

    public String getAttributeValue(int idx) {
    	if(idx >= 0 && idx < attEnd)
    		return attArr[idx].value;
    	else  return null;
    }

    /**
     * A null or empty namespace matches only attributes whose uri is null or empty; otherwise the
     * uri must be equal. attName must not be null.
     */
    public String getAttributeValue(String namespace, String attName) {
	for(int i = 0; i < attEnd; i++) {
	    	if ( attName.equals(attArr[i].localName) &&
		       (namespace == null || namespace.length() == 0 ? 
			attArr[i].uri == null || attArr[i].uri.length() <= 0 : 
			namespace.equals(attArr[i].uri))) return attArr[i].value;
	}
	return null;
    }



	public String toString() {
	    StringBuffer b = new StringBuffer();
        b.append(localName);
	    b.append("(");
	    b.append(uri);
	    b.append(")");
	    b.append(type == Tokenizer.START_TOKEN?"S":(type==Tokenizer.END_TOKEN?"E":"U"));
	    b.append("[");
	    for(int i = 0; i < attEnd; i++) {
		if (i != 0) b.append(",");
		b.append(getAttributeLocalName(i));
		b.append("(");
		b.append(getAttributeNamespace(i));
		b.append(")");
		b.append("{");
		b.append(getAttributeValue(i));
		b.append("}");
	    }
	    b.append("]");
	    return b.toString();
	}

	/**
	 * Only the array length is checked, not attEnd, so stale slots can be returned.
	 */
	public Attribute getAttribute(int idx) {
	    return attArr[idx];
	}

    /**
     * Allocates twice the requested size, or 10 for size 0 (size 3 gives 6 slots). Only the first
     * attEnd entries are copied, and every later slot gets a new Attribute, so no slot up to the
     * length is null.
     */
    public void ensureCapacity(int size) {
	int newSize = 2*size;
	if (newSize == 0) newSize = 10;
	if (attArr == null || attArr.length < newSize) {
		Attribute[] newAttArr = new Attribute[newSize];
		if (attArr != null) System.arraycopy(attArr, 0, newAttArr, 0, attEnd);
		for(int i = attEnd; i < newSize; i++) {
		    newAttArr[i] = new Attribute();
		}
		attArr = newAttArr;
	}
    }

    
    /**
     * Stores member variable values to token t. Token t need not have allocated it's attribute
     * storage or storage will be enlarged if required.
     */
    public void writeTo(Token t) {
	t.prefix = prefix;		
	t.localName = localName;
	t.type = type;
	t.uri = uri;

	if (attArr != null) {
	    // Capacity is ensured first so that every t.attArr[i] exists for Attribute.writeTo.
	    t.ensureCapacity(attEnd);
	    for (int i = 0; i < attEnd; i++) {
		attArr[i].writeTo(t.attArr[i]);
	    }
	}
	// Set after copying; if attArr is null, t still gets this attEnd but its own array is left
	// unchanged.
	t.attEnd = attEnd;
    }
}
