/*
 * Checked SOAPException subtype whose constructors pass an optional reason and cause straight to
 * the superclass.
 */
package javax.xml.messaging;

import javax.xml.soap.SOAPException;

public class JAXMException extends SOAPException
{
    public JAXMException()
    {
        super();
    }
    
    public JAXMException(String reason)
    {
        super(reason);
    }

    public JAXMException(String reason, Throwable cause)
    {
        super(reason, cause);
    }

    public JAXMException(Throwable cause)
    {
        super(cause);
    }
}
