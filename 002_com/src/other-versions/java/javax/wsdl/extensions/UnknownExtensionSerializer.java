/*
 * Reflectively delegates marshalling of unrecognised WSDL extension elements to a same-named class
 * in another package, which must extend this one. Each call loads that class, creates a new
 * instance with its no-argument constructor and passes the writer and the other arguments through
 * unchanged. Failures in lookup, instantiation or access become a WSDLException with the
 * configuration-error code.
 */
package javax.wsdl.extensions;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

public class UnknownExtensionSerializer
        implements ExtensionSerializer, Serializable {

    public UnknownExtensionSerializer() {
    }

    public void marshall(Class parentType, QName elementType,
                         ExtensibilityElement extension, PrintWriter pw,
                         Definition def, ExtensionRegistry extReg)
            throws WSDLException {

        try {
            Class cl = Class.forName("com.garnetor.wsdl.extensions.UnknownExtensionSerializer");
            UnknownExtensionSerializer md = (UnknownExtensionSerializer) cl.newInstance();
            // Output goes straight to the supplied PrintWriter, and nothing is returned or
            // buffered here.
            md.marshall(parentType, elementType, extension, pw, def, extReg);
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
