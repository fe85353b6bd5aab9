/*
 * Loads from configuration the qualified names of attributes that mark an XML element's media
 * type, split into description and annotation attributes. The constructor fills both sets once
 * from the first top-level xmlmime entry. The lookup methods then use them to find the description
 * attribute declared on a schema type, or present on a parsed token, and return its name or value.
 */
package com.ixretia.wasp.mtom;

import com.garnetor.debug.Category;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.mtom.config.XMLMimeConfig;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.xml.Token;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Type;

public class XmlMediaTypesHelper {

    private static final Category log = Category.getCategory(XmlMediaTypesHelper.class.getName());
    
    /**
     * Both sets hold QNames built from a resolve entry's namespace and attribute name.
     */
    private Set descriptionAttributes = new HashSet();
    private Set annotationAttributes = new HashSet();
    
    public XmlMediaTypesHelper() {
        Configurator conf = (Configurator)Context.getInstance("org.garnetor.config.Configurator");
        Configurable[] resolvedXmlMimes = Configurator.getTopEntries("xmlmime");
        // With no xmlmime entry the constructor returns early, leaving both sets empty, so every
        // later lookup gives false or null.
        if (resolvedXmlMimes == null || resolvedXmlMimes.length <= 0) {
            log.warn("Configuration does not contain any xmlmime element");
            return;
        }
        if (resolvedXmlMimes.length > 1) {
            log.warn("Configuration contains more than one xmlmime element. " +
                "Only the first one is used, others are ignored");
        }
        XMLMimeConfig xmlMimeConfig = (XMLMimeConfig) resolvedXmlMimes[0].narrow(XMLMimeConfig.class);
        XMLMimeConfig.Resolve [] resolve = xmlMimeConfig.getResolve();
        
        for (int i = 0; i < resolve.length; i++) {
            XMLMimeConfig.Resolve curItem = resolve[i];
            String namespace = curItem.getNamespace();
            String annotationAttribute = curItem.getAnnotationAttribute();
            // A resolve entry may name either attribute, both or neither; only non-null names are
            // added.
            if (annotationAttribute != null) {
                annotationAttributes.add(new QName(namespace, annotationAttribute));
            }
            String descriptionAttribute = curItem.getDescriptionAttribute();
            if (descriptionAttribute != null) {
                descriptionAttributes.add(new QName(namespace, descriptionAttribute));
            }
        }
    }
    
    public boolean isDescriptionAttribute(QName name) {
        return descriptionAttributes.contains(name);
    }
    
    public boolean isAnnotationAttribute(QName name) {
        return annotationAttributes.contains(name);
    }
    
    public QName getXmlMimeDescriptionAttribute(Type type) {
        Attribute[] attrs = type.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < attrs.length; i++) {
                Attribute curAtt = attrs[i];
                // References are resolved first, so the compared name is that of the referenced
                // declaration; the first match in declaration order is returned.
                curAtt = XMLSchemaUtil.dereferenceAttribute(curAtt);
                QName curAttName = curAtt.getName();
                if (curAttName != null && isDescriptionAttribute(curAttName)) {
                    return curAttName;
                }
            }
        }
        return null;
    }
     
    /**
     * Return value of attribute from some participant token which is recognised as
     * description attribute. If there is no such attribute, return null.
     */
    public String getXmlMimeDescriptionAttributeValue(Token token) {
        int limit = token.getAttributeCount();
        for (int i =0 ; i < limit; i++) {
            org.garnetor.xml.Attribute att = token.getAttribute(i);
            // Only the namespace URI and the local name form the key, so the token's prefix does
            // not matter, and the first matching attribute wins.
            QName attQName = new QName(att.uri,att.localName);
            if (isDescriptionAttribute(attQName)) {
                return att.value;
            }
        }
        return null;
    }
}
