package javax.wsdl;

import java.io.Serializable;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * A WSDL message part, described either by an element QName or by a type QName.
 */
public interface Part extends Serializable {

    /** set the name attribute */
    public void setName(String name);

    /** get the name attribute */
    public String getName();

    /** set the element qname */
    public void setElementName(QName element);

    /** get the element qname */
    public QName getElementName();

    /** set the type qname */
    public void setTypeName(QName name);

    /** get the type qname */
    public QName getTypeName();

    /**
        Set the documentation element associated with this item.
    */
    public void setDocumentationElement(Element docs);

    /**
        Get the documentation element associated with this item.
    */
    public Element getDocumentationElement();

    /** 
    get the value of the specified extension attribute
    */
    public QName getExtensionAttribute(QName name);

    /** 
    get a Map containing all the extension attributes for this item.
    */
    public Map getExtensionAttributes();

    /**
    Set the value of the specified extension attribute.
    */
    public void setExtensionAttribute(QName name, QName value);
}
