/*
 * Lets a SOAP element have its name replaced through setName, which may throw SOAPException.
 */
package org.ixretia.wasp.soap;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;

public interface RenameableSOAPElement {
    public void setName(Name name) throws SOAPException;
}
