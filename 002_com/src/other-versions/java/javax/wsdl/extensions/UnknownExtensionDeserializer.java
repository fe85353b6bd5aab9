/*
 * Reflectively delegates unmarshalling of unrecognised WSDL extension elements to a class of the
 * same simple name in another package, which must extend this one for the cast to succeed. Each
 * call loads that class, builds a fresh instance with its no-argument constructor and hands over
 * all arguments unchanged. If the class is absent or cannot be instantiated or accessed, a
 * WSDLException with the configuration-error code results.
 */
package javax.wsdl.extensions;

import java.io.Serializable;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class UnknownExtensionDeserializer
        implements ExtensionDeserializer, Serializable {

    public UnknownExtensionDeserializer() {
    }

    public ExtensibilityElement unmarshall(Class parentType,
                                           QName elementType, Element el,
                                           Definition def,
                                           ExtensionRegistry extReg)
            throws WSDLException {

        try {
            // The class is looked up through Class.forName on every call, so nothing is cached
            // between calls.
            Class cl = Class.forName("com.garnetor.wsdl.extensions.UnknownExtensionDeserializer");
            UnknownExtensionDeserializer md = (UnknownExtensionDeserializer) cl.newInstance();
            return (md.unmarshall(parentType, elementType, el, def, extReg));
        } catch (ClassNotFoundException ex) {
            throw new WSDLException("CONFIGURATION_ERROR",
                                    "com.garnetor.wsdl.extensions.UnknownExtensionDeserializer should be used instead!", ex);
        } catch (InstantiationException ex) {
            throw new WSDLException("CONFIGURATION_ERROR",
                                    "com.garnetor.wsdl.extensions.UnknownExtensionDeserializer should be used instead!", ex);
        } catch (IllegalAccessException  ex) {
            throw new WSDLException("CONFIGURATION_ERROR",
                                    "com.garnetor.wsdl.extensions.UnknownExtensionDeserializer should be used instead!", ex);
        }
    }
}
