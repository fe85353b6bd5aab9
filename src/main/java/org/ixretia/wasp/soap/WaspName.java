/*
 * Extends the SAAJ Name with a public clone method that returns Object.
 */
package org.ixretia.wasp.soap;

import javax.xml.soap.Name;

public interface WaspName extends Name, Cloneable {
    public Object clone();
}
