/*
 * Writes a deployment descriptor to an output stream by converting it to a DOM document with
 * XMLUtils and serializing that document as UTF-8 through DOMWriter. The nested factory hands out
 * new WriterImpl instances.
 */
package com.ixretia.wasp.dd;

import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.Constants;
import com.ixretia.wasp.dd.xml.XMLUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Writer;
import org.w3c.dom.Document;

public class WriterImpl extends Writer {

    public static class WriterFactoryImpl implements WriterFactory {
        public Writer createWriter() {
            return new WriterImpl();
        }
    }

    public void write(DeploymentDescriptor dd, OutputStream stream) throws DeploymentException {
        // A null stream means nothing is converted or written, and no error is raised.
        if (stream == null) {
            return;
        }
        Document doc = XMLUtils.unparseToDOM(dd);
        // A descriptor that XMLUtils cannot turn into a DOM is rejected before any bytes reach the
        // stream.
        if (doc == null) {
            throw new DeploymentException("Descriptor has no DOM representation, so cannot be writtern.");
        }
        try {
            DOMWriter.serialize(doc, stream, Constants.UTF_8, true);
        } catch (IOException ex) {
            throw new DeploymentException(ex);
        }
    }
}
