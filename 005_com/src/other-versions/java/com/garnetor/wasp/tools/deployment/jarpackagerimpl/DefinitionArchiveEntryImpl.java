/*
 * Archive entry whose bytes are a WSDL Definition serialized as XML. One WSDLWriter, shared by all
 * instances, is built once in the static initializer from a named factory class and stays null if
 * that fails. getInputStream serializes again on each call, encodes the text as UTF-8 and returns
 * the bytes from memory. A missing writer, a null definition or a serialization error each give an
 * empty stream rather than an exception.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;

public class DefinitionArchiveEntryImpl implements ArchiveEntry {

    private String path;
    private Definition definition;

    private static WSDLWriter writer;

    static {
        try {
            // The factory class is named explicitly, so this writer is used instead of the default
            // factory lookup.
            writer = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl").newWSDLWriter();
        }
        catch (WSDLException e) {
            writer = null;
        }
    }

    
    public DefinitionArchiveEntryImpl(String path, Definition def) {
        this.path = path;
        this.definition = def;
    }
        
    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry#getPathInPackage()
     */
    public String getPathInPackage() {
        return path;
    }

    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry#getInputStream()
     */
    public InputStream getInputStream() throws IOException {
        if ((writer != null) && (definition != null)) {
            try {
                String string =
                    DOMWriter.serialize(writer.getDocument(definition), true);
                byte array[] = string.getBytes("UTF-8");

                return new ByteArrayInputStream(array);
            }
            catch (WSDLException e) {
            }
            catch (UnsupportedEncodingException e) {
            }
        }
        // Empty-stream fallback, so callers always receive a readable stream.
        return new ByteArrayInputStream(new byte[0]);
    }
}
