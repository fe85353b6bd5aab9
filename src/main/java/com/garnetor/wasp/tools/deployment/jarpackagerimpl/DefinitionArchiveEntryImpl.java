/*
 * Supplies a WSDL Definition as an archive entry: each getInputStream call renders the definition
 * to XML text and returns the bytes, encoded with Constants.UTF_8, as an in-memory stream. One
 * WSDLWriter is built when the class loads and is shared by all instances. If that writer could
 * not be built, or the definition is null, the stream is empty rather than an error.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.Constants;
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
    /**
     * Shared by every entry; it stays null when the factory named in the static block cannot be
     * created, which getInputStream checks before using it.
     */
    private static WSDLWriter writer;

    static {
        try {
            writer = WSDLFactory
                .newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl")
                .newWSDLWriter();
        } catch (WSDLException e) {
            writer = null;
        }
    }

    public DefinitionArchiveEntryImpl(String path, Definition def) {
        this.path = path;
        this.definition = def;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry#getPathInPackage()
     */
    public String getPathInPackage() {
        return path;
    }

    public InputStream getInputStream() throws IOException {
        if (writer == null || definition == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        try {
            // The definition is serialized again on every call, so changes made to the held
            // Definition after construction appear in the next stream.
            String string = DOMWriter.serialize(writer.getDocument(definition), true);
            byte[] array = string.getBytes(Constants.UTF_8);
            return new ByteArrayInputStream(array);
        } catch (WSDLException e) {
            return new ByteArrayInputStream(new byte[0]);
        } catch (UnsupportedEncodingException e) {
            return new ByteArrayInputStream(new byte[0]);
        }
    }


}
