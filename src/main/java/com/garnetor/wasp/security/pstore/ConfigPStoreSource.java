/*
 * Keeps two byte arrays, the key store and the user store, as Base64 text in XML, one child
 * element each under the pstore element of the document root. Every read parses the whole file and
 * returns null if the file, the pstore element or the store element is missing. Every write parses
 * the file or starts a new document, creates any missing elements, replaces the one store's text
 * and writes the whole document to a temporary file that is then renamed over the original. read
 * and write are synchronized on the instance, so calls through one instance run one at a time.
 */
package com.garnetor.wasp.security.pstore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.UserStoreSource;
import org.garnetor.util.Base64;
import org.ixretia.wasp.Wasp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps a protected store in a configuration file (conf/pstore.xml of the WASP location, or the
 * file named by the system property "pstore.source.config.file"): the key store and the user
 * store as Base64 text of the elements pstore/keyStore and pstore/userStore under the root
 * config element. Other content of the file is kept.
 */
public class ConfigPStoreSource implements KeyStoreSource, UserStoreSource {

    /**
     * Read only by the no-argument constructor, and checked before the WASP location.
     */
    public static final String FILE_PROPERTY = "pstore.source.config.file";

    /**
     * Element names are matched against the local name, or the node name when there is no local
     * name.
     */
    private static final String PSTORE = "pstore";
    private static final String KEY_STORE = "keyStore";
    private static final String USER_STORE = "userStore";

    /**
     * Set once at construction; the file itself may not exist yet.
     */
    private final File file;

    /**
     * Uses the file of the system property "pstore.source.config.file", else conf/pstore.xml of
     * the WASP location. A missing file reads as an empty store and is created when first written.
     */
    public ConfigPStoreSource() {
        String name = System.getProperty(FILE_PROPERTY);
        if (name == null) {
            String location = Wasp.getWaspLocation();
            if (location != null) {
                try {
                    // The location is taken as a URL and only its path is kept, e.g.
                    // "file:/opt/wasp" gives "/opt/wasp".
                    location = new URL(location).getFile();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException("WASP location " + location + " is not a URL");
                }
            } else {
                // This fallback is used as a plain path, not parsed as a URL.
                location = System.getProperty("wasp.location");
            }
            if (location == null) {
                throw new IllegalStateException("No protected store file: set " + FILE_PROPERTY + " or wasp.location");
            }
            // With location "/opt/wasp" and "/" as separator this gives
            // "/opt/wasp/conf/pstore.xml".
            name = location + File.separator + "conf" + File.separator + "pstore.xml";
        }
        file = new File(name);
    }

    /**
     * @param defaultFile whether a missing file is created as an empty store
     * @exception FileNotFoundException if the file is missing and not to be created
     */
    public ConfigPStoreSource(String fileName, boolean defaultFile) throws IOException {
        file = new File(fileName);
        if (!file.exists()) {
            if (!defaultFile) {
                throw new FileNotFoundException("Protected store file " + fileName + " not found");
            }
            // The new file holds only the empty config root; the store elements are added on the
            // first write.
            Document doc = newDocument();
            doc.appendChild(newConfig(doc));
            write(doc);
        }
    }

    public byte[] readKeyStore() throws IOException {
        return read(KEY_STORE);
    }

    public void writeKeyStore(byte[] data) throws IOException {
        write(KEY_STORE, data);
    }

    public byte[] readUserStore() throws IOException {
        return read(USER_STORE);
    }

    public void writeUserStore(byte[] data) throws IOException {
        write(USER_STORE, data);
    }

    private synchronized byte[] read(String name) throws IOException {
        // A missing or zero-length file counts as holding no stores, so it gives null instead of a
        // parse error.
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        Element store = findStore(parse().getDocumentElement(), name, false);
        return store == null ? null : Base64.decode(store.getTextContent());
    }

    private synchronized void write(String name, byte[] data) throws IOException {
        Document doc;
        if (!file.exists() || file.length() == 0) {
            doc = newDocument();
            doc.appendChild(newConfig(doc));
        } else {
            doc = parse();
        }
        // With create set the result is never null, since missing pstore and store elements are
        // added.
        Element store = findStore(doc.getDocumentElement(), name, true);
        // Base64 output is plain ASCII; setTextContent replaces whatever text or children the
        // element had.
        store.setTextContent(new String(Base64.encode(data), "US-ASCII"));
        write(doc);
    }

    private static Element newConfig(Document doc) {
        Element config = doc.createElement("config");
        config.setAttribute("name", "main");
        return config;
    }

    private static Element findStore(Element root, String name, boolean create) {
        // Only the first matching child is used; elements of that name deeper in the tree are not
        // searched.
        Element pstore = child(root, PSTORE);
        if (pstore == null) {
            if (!create) {
                return null;
            }
            pstore = root.getOwnerDocument().createElement(PSTORE);
            root.appendChild(pstore);
        }
        Element store = child(pstore, name);
        if (store == null && create) {
            store = root.getOwnerDocument().createElement(name);
            pstore.appendChild(store);
        }
        return store;
    }

    private static Element child(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Nodes made by createElement have no local name, so the node name is compared; parsed
            // nodes have one, so a prefixed "x:pstore" matches as "pstore".
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName() != null ? node.getLocalName() : node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Document newDocument() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            // Only the message of the configuration error is kept in the IOException.
            throw new IOException("Cannot create the protected store document: " + e.getMessage());
        }
    }

    private Document parse() throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives parsed elements the local names that child() compares.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(file);
        } catch (IOException e) {
            // I/O errors pass through unchanged; parse errors become an IOException carrying the
            // parser's message.
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot parse the protected store file " + file + ": " + e.getMessage());
        }
    }

    private void write(Document doc) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // No indentation is added to the output.
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new IOException("Cannot write the protected store file " + file + ": " + e.getMessage());
        } finally {
            // The stream is closed on success and on failure, before any rename.
            out.close();
        }
        // If the rename fails, for example where a file cannot be renamed over an existing one,
        // the old file is deleted and the rename is tried once more; a second failure throws.
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot replace the protected store file " + file);
            }
        }
    }
}
