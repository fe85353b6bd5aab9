package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * Header.
 */
public interface Header {

    /**
     * Name of header.
     * @return qName header name.
     */
    QName getName();

    /**
     * Sets the name of header.
     * @param qName header name.
     */
    void setName( QName qName);

    /**
     * Returns the type of header.
     * @return qName type.
     */
    QName getType();

    /**
     * Sets type of header.
     * @param qName header type.
     */
    void setType(QName qName);

    /**
     * Sets java class of header.
     * @param clazz header class.
     */
    void setClazz(String clazz);

    /**
     * Gets java class of header.
     * @return clazz header class.
     */
    String getClazz();

    /**
     * Sets whether the header can be sent in.
     * @param in header is in.
     */
    void setIn(boolean in);


    /**
     * Sets whether the header can be sent out.
     * @param out header is out.
     */
    void setOut(boolean out);

    /**
     * Returns whether the header can be sent in.
     * @return in
     */
    boolean isIn();

    /**
     * Returns whether the header can be sent out.
     * @return out
     */
    boolean isOut();

}
