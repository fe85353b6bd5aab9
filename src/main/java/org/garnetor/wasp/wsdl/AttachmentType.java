package org.garnetor.wasp.wsdl;

/**
 * Enum that provides the set of possible WSDL attachment types:
 * <ul>
 * <li>MIME swaRef</li>
 * <li>MIME href</li>
 * <li>MIME unreferenced</li>
 * <li>DIME</li>
 * <li>MTOM</li>
 * </ul>
 *
 */                  
public final class AttachmentType {

    /**
     * Fixed instances in a type-safe enum pattern; the private constructor lets the instances be
     * compared with ==.
     */
    public static final AttachmentType MIME_SWA_REF = new AttachmentType("MIME swaRef");
    public static final AttachmentType MIME_HREF = new AttachmentType("MIME href");
    public static final AttachmentType MIME_UNREFERENCED = new AttachmentType("MIME unreferenced");
    public static final AttachmentType DIME = new AttachmentType("DIME");
    public static final AttachmentType MTOM = new AttachmentType("MTOM");

	
	private String value;
	
	private AttachmentType( final String val ) {
		this.value = val;
	}

	/**
	 * Method to return string representation
	 *
	 * @return String representation
	 */
	public String toString() {
		// Returns the readable label, such as "MIME swaRef".
		return this.value;
	}

}
