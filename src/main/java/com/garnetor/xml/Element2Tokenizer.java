package com.garnetor.xml;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class is not thread safe!
 * It is simple read only tokenizer, envelope serializer.
 * <p/>
 * States used: 1 - end of tokenization, 2 - start tag, 3 - end tag, 4 - content.
 */
public class Element2Tokenizer implements Tokenizer {

    /**
     * Initial size of arrays which keep newly declared namespace prefixes.
     */
    private static final int NSR_INITIAL_SIZE = 8;
    /**
     * Element count increment.
     */
    private static final int NSR_INCREMENT = 8;

    private static final int STACK_INITIAL_SIZE = 8;
    private static final int STACK_INCREMENT = 4;

    private Element currentElement;

    private String localName;
    private String uri;
    private String prefix;

    /**
     * Index of the current child of currentElement. -1 means before the first child, and next()
     * increments before use.
     */
    private int currentNode = -1;
    private byte state;
    /**
     * Counts elements entered below the root. The root's end tag takes it to -1, and the call
     * after that reports the end of document.
     */
    private int depth;
    /**
     * Indexed by depth: the child index and namespace array positions saved on entering an
     * element, read back on its end tag.
     */
    private int[] nodeStack;
    private int[] nsPosStackLocal;
    private int[] nsPosStackOverridden;

    /**
     * Prefix -> Uri map used for current state.
     */
    private Map prefixMap = new HashMap(11, 0.75f);

    /**
     * Namespace prefixes which are newly declared for particular element.
     */
    private String[] localNamespacesPrefix;
    /**
     * Namespace Uris which correspond to prefixes in localNamespacesPrefix.
     */
    private String[] localNamespacesURI;
    /**
     * Current count of used items in localNamespacesPrefix/localNamespacesURI
     */
    private int localNamespacesPos;

    /**
     * Prefixes which were overwritten in parent scope of current element.
     */
    private String[] overwrittenNamespacesPrefix;
    /** Namespace URIs which corresponds to prefixes in overwrittenNamespacesPrefix */
    private String[] overwrittenNamespacesURI;
    /** Current count of used items in overwrittenNamespacesPrefix/overwrittenNamespacesURI */
    private int overwrittenNamespacesPos;

    /** Indicator if the end of document was already reported */
    private boolean reportedEndOfDocument;
    /** The prefixes of the element whose end tag was reported last are still to be restored */
    private boolean restoreNamespaces;

    /**
     * Creates this tokenizer.
     *
     * @param element Element which is "the document stored in this tokenizer".
     */
    public Element2Tokenizer(Element element) {
        if (element == null) {
            throw new IllegalArgumentException("Element cannot be null");
        }
        currentElement = element;
        // normalize() merges adjacent text nodes and drops empty ones in the passed DOM itself, so
        // each text run is reported as one CONTENT.
        currentElement.normalize();

        // start tag
        state = START_TOKEN;

        localNamespacesPrefix = new String[NSR_INITIAL_SIZE];
        localNamespacesURI = new String[NSR_INITIAL_SIZE];
        overwrittenNamespacesPrefix = new String[NSR_INITIAL_SIZE];
        overwrittenNamespacesURI = new String[NSR_INITIAL_SIZE];
        nodeStack = new int[STACK_INITIAL_SIZE];
        nsPosStackLocal = new int[STACK_INITIAL_SIZE];
        nsPosStackOverridden = new int[STACK_INITIAL_SIZE];

        // Walks from the element up to the document and collects every in-scope declaration into
        // the base of the local arrays. The nearest declaration wins, because outer ones for a
        // prefix already seen are skipped. A parent chain without a Document ends at null.
        Node e = currentElement;
        while (e != null && ((e.getNodeType()) != Node.DOCUMENT_NODE)) {
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); ++i) {
                Node att = attrs.item(i);
                String name = att.getNodeName();
                String prefix;
                String uri;
                if (name.startsWith("xmlns:")) {
                    // "xmlns:p" gives "p".
                    prefix = name.substring(name.indexOf(":") + 1);
                    uri = att.getNodeValue();
                } else if ("xmlns".equals(name)) {
                    // The default namespace is stored under the empty prefix.
                    prefix = "";
                    uri = att.getNodeValue();
                } else {
                    continue;
                }
                if (!prefixMap.containsKey(prefix)) {
                    prefixMap.put(prefix, uri);
                    checkLocalNamespacesArraySize();
                    localNamespacesPrefix[localNamespacesPos] = prefix;
                    localNamespacesURI[localNamespacesPos] = uri;
                    ++localNamespacesPos;
                }
            }
            e = e.getParentNode();
        }
        // Resolved after all in-scope bindings are collected. The tokenizer starts on the root
        // start tag, and the first next() moves to its first child.
        setElementName(currentElement.getNodeName());
    }

    /**
     * Ensures that localNamespacesPrefix and localNamespacesURI have enough space.
     */
    private void checkLocalNamespacesArraySize() {
        // Both arrays grow together by NSR_INCREMENT, for example from 8 to 16, so one index
        // addresses both.
        if (localNamespacesPos >= localNamespacesPrefix.length) {
            //time to resizing
            localNamespacesPrefix = resizeStringArray(localNamespacesPrefix, localNamespacesPrefix.length + NSR_INCREMENT);
            localNamespacesURI = resizeStringArray(localNamespacesURI, localNamespacesURI.length + NSR_INCREMENT);
        }
    }

    /**
     * Ensures that overwrittenNamespacesPrefix and overwrittenNamespacesURI have enough space.
     */
    private void checkOverwrittenNamespacesArraySize() {
        if (overwrittenNamespacesPos >= overwrittenNamespacesPrefix.length) {
            overwrittenNamespacesPrefix = resizeStringArray(overwrittenNamespacesPrefix, overwrittenNamespacesPrefix.length + NSR_INCREMENT);
            overwrittenNamespacesURI = resizeStringArray(overwrittenNamespacesURI, overwrittenNamespacesURI.length + NSR_INCREMENT);
        }
    }

    /**
     * Returns local name of the current element.
     *
     * @return local name
     * @throws TokenizerException if there is no current element.
     */
    public String getLocalName() throws TokenizerException {
        // Names exist only on start and end tags.
        if ((state != START_TOKEN) && (state != END_TOKEN)) {
            throw new TokenizerException("No current element");
        }
        return localName;
    }

    /**
     * Returns namespace uri of the current element.
     *
     * @return namespace uri
     * @throws TokenizerException if there is no current element.
     */
    public String getNamespace() throws TokenizerException {
        if ((state != START_TOKEN) && (state != END_TOKEN)) {
            throw new TokenizerException("No current element");
        }
        return uri;
    }

    /**
     * Return the URI for the prefix resolved in the scope
     * of the element at of which the tokenizer is currently positioned.
     *
     * @param prefix the prefix to resolve, an empty string is the default Namespace
     * @return the Namespace URI bound to prefix in the current scope, or null if the prefix is not currently bound.
     */
    public String getNamespaceForPrefix(String prefix) {
        // A null prefix means the default namespace, kept under "".
        if (prefix == null) {
            prefix = "";
        }
        String ret = (String) prefixMap.get(prefix);
        // The xml prefix is bound implicitly unless the document declares it.
        if ((ret == null) && ("xml".equals(prefix))) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        return ret;
    }

    /**
     * Parses qualified name from textual representation.
     *
     * QName can be in format {uri}localPart
     * @param qName qualified name to parse.
     * @return qualified name in QName object, or null if input parameter is null or empty.
     */
    public QName parseQName(String qName) {
        QName retval = null;
        // Null or empty input gives null rather than an exception.
        if ((qName == null) || ("".equals(qName))) {
            return null;
        }

        if (qName.charAt(0) == '{'){
         retval = QName.valueOf(qName);
        } else {
            int pos = qName.indexOf(":");
            if (pos != -1) {
                String prefix = qName.substring(0, pos);
                String localName = qName.substring(pos+1, qName.length());
                // For "a:b" the prefix is "a" and the local name "b". An undeclared prefix throws.
                String uri = (String) prefixMap.get(prefix);
                if (uri == null) {
                    throw new RuntimeException("Unknown prefix "+prefix);
                }
                retval = new QName(uri, localName);
            } else {
                // Unprefixed names take the default namespace. With none bound, the QName
                // constructor turns the null URI into "".
                String uri = (String) prefixMap.get("");
                retval = new QName(uri, qName);
            }
        }
        return retval;
    }

    /**
     * Moves the tokenizer to the next state.
     *
     * @return the state of tokenizer at the end
     * @throws TokenizerException if the end of document was already reported.
     * @throws java.io.IOException this is never thrown
     */
    public byte next() throws TokenizerException, IOException {
        // Any call after the end of document was reported throws.
        if (reportedEndOfDocument) {
            throw new TokenizerException("Already at the end of document");
        }
        if (depth == -1) {
            //we are come back to top level, end of tokenization
            state = END_DOCUMENT;
            reportedEndOfDocument = true;
        } else {
            if (restoreNamespaces) {
                // Runs on the call after an end tag. After the decrement, depth indexes the
                // positions saved when the ended element was entered: entering at depth 0 saved
                // index 0, and its end tag sets depth back to 0. Removing first and restoring
                // afterwards leaves an overridden prefix with its outer value.
                restoreNamespaces = false;
                //handle newly declared namespaces
                for (int i = nsPosStackLocal[depth]; i < localNamespacesPos; ++i) {
                    prefixMap.remove(localNamespacesPrefix[i]);
                }
                //reuse arrays
                localNamespacesPos = nsPosStackLocal[depth];
                //return back previous values of overriden namespace prefixes
                for (int i = nsPosStackOverridden[depth]; i < overwrittenNamespacesPos; ++i) {
                    prefixMap.put(overwrittenNamespacesPrefix[i], overwrittenNamespacesURI[i]);
                }
                //reuse arrays
                overwrittenNamespacesPos = nsPosStackOverridden[depth];
            }
            // text consider as element content and space preserved.
            ++currentNode;
            // Reaching the child count means every child is done, so the current element ends.
            if (currentNode == currentElement.getChildNodes().getLength()) {
                // we are going up, end tag
                state = END_TOKEN;
                // see #setElementName code
                setElementName(currentElement.getNodeName());
                --depth;
                if (depth == -1) {
                    return state;
                }
                // Only elements are ever entered, so the parent reached here is an Element.
                currentElement = (Element) currentElement.getParentNode();
                // Resumes at the child index saved on entry. The next call increments past it.
                currentNode = nodeStack[depth];
                // the ended element's prefixes stay in scope on its end tag (a QName content is
                // parsed there); they are restored by the next call
                restoreNamespaces = true;
            } else {
                Node n = currentElement.getChildNodes().item(currentNode);
                switch (n.getNodeType()) {
                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE:
                        // such node is considered as content, and is handled by #readContent()
                        state = CONTENT;
                        break;
                    case Node.ELEMENT_NODE:
                        // we are going inside, start tag
                        state = START_TOKEN;
                        Element e = (Element) n;

                        //checking array size for storing state when entered this element
                        int newSize = depth + STACK_INCREMENT;
                        // Arrays grow only when depth reaches their length, for example from 8 to
                        // 12.
                        if (depth >= nodeStack.length) {
                            nodeStack = resizeIntArray(nodeStack, newSize);
                        }
                        if (depth >= nsPosStackLocal.length) {
                            nsPosStackLocal = resizeIntArray(nsPosStackLocal, newSize);
                            // nsPosStackOverridden always has the length of nsPosStackLocal, so it
                            // is checked through it.
                            nsPosStackOverridden = resizeIntArray(nsPosStackOverridden, newSize);
                        }

                        //saving state
                        nodeStack[depth] = currentNode;
                        nsPosStackLocal[depth] = localNamespacesPos;
                        nsPosStackOverridden[depth] = overwrittenNamespacesPos;

                        currentNode = -1;
                        currentElement = e;

                        NamedNodeMap attrs = e.getAttributes();
                        for (int i = 0; i < attrs.getLength(); ++i) {
                            Node att = attrs.item(i);
                            String name = att.getNodeName();
                            if (name.startsWith("xmlns:")) {
                                String prefix = name.substring(name.indexOf(":") + 1);
                                String uri = att.getNodeValue();

                                // An existing binding, including one collected by the constructor,
                                // is saved so that the end tag can put it back.
                                if (prefixMap.containsKey(prefix)) {
                                    checkOverwrittenNamespacesArraySize();
                                    //new namespace prefix overrides the older one. preserve it;
                                    overwrittenNamespacesPrefix[overwrittenNamespacesPos] = prefix;
                                    overwrittenNamespacesURI[overwrittenNamespacesPos] = (String) prefixMap.get(prefix);
                                    ++overwrittenNamespacesPos;
                                }
                                // Every declaration is also recorded as local, so that the end tag
                                // removes it before restoring.
                                prefixMap.put(prefix, uri);
                                checkLocalNamespacesArraySize();
                                localNamespacesPrefix[localNamespacesPos] = prefix;
                                localNamespacesURI[localNamespacesPos] = uri;
                                ++localNamespacesPos;
                            } else if ("xmlns".equals(name)) {
                                if (prefixMap.containsKey("")) {
                                    checkOverwrittenNamespacesArraySize();
                                    //new namespace prefix overrides the older one. preserve it;
                                    overwrittenNamespacesPrefix[overwrittenNamespacesPos] = "";
                                    overwrittenNamespacesURI[overwrittenNamespacesPos] = (String) prefixMap.get("");
                                    ++overwrittenNamespacesPos;
                                }
                                String uri = att.getNodeValue();
                                prefixMap.put("", uri);
                                checkLocalNamespacesArraySize();
                                localNamespacesPrefix[localNamespacesPos] = "";
                                localNamespacesURI[localNamespacesPos] = uri;
                                ++localNamespacesPos;
                            }
                        }
                        // Resolved after the element's own declarations, so a prefix it declares
                        // for itself resolves.
                        setElementName(e.getNodeName());
                        ++depth;
                        break;
                    default:
                        // Comments, processing instructions and other node types are skipped by
                        // recursing. The recursive call sets state itself, so its result is not
                        // needed. Each skipped node in a row adds a stack frame.
                        next();
                }
            }
        }
        return state;
    }

    /**
     * Returns the current state of this tokenizer.
     *
     * @return the current state
     */
    public byte currentState() {
        return state;
    }

    /**
     * Reads the current content, valid when the tokenizer is positioned at content
     *
     * @return Element content
     * @throws TokenizerException if the tokenizer is not positioned at content
     */
    public String readContent() throws TokenizerException {
        if (state != CONTENT) {
            throw new TokenizerException("No content available");
        }
        // Text and CDATA are both read through getNodeValue().
        return currentElement.getChildNodes().item(currentNode).getNodeValue();
    }

    /**
     * {@inheritDoc}
     */
    public void readToken(Token stoken) throws TokenizerException, IOException {
        // Only start tags carry attributes. End tags set name, uri and type.
        if (state == START_TOKEN) {
            stoken.localName = localName;
            stoken.uri = uri;
            stoken.prefix = prefix;
            stoken.type = START_TOKEN;

            NamedNodeMap attrs = currentElement.getAttributes();
            int count = attrs.getLength();
            // The count includes namespace declarations, so the capacity asked for is at least
            // what is filled.
            stoken.ensureCapacity(count);

            int size = 0;
            for (int i = 0; i < count; ++i) {
                Attr attr = (Attr) attrs.item(i);
                String name = attr.getName();
                // Namespace declarations are not reported as attributes.
                if (name.startsWith("xmlns:") || ("xmlns".equals(name))) {
                    continue;
                }
                String value = attr.getValue();
                fillAttr(stoken.attArr[size], name, value);

                ++size;
            }
            stoken.attEnd = size;


        } else if (state == END_TOKEN) {
            stoken.localName = localName;
            stoken.uri = uri;
            stoken.type = END_TOKEN;
        } else {
            throw new TokenizerException("No token available");
        }
    }

    /**
     * Fills properties in the Attribute class from source String. This method solves problem with attributes and their namespaces.
     * @param dst structure to fill
     * @param name source name
     * @param value source value
     */
    private void fillAttr(Attribute dst, String name, String value) {
        dst.qName = name;
        dst.value = value;
        int collonPos = name.indexOf(":");
        // Unprefixed attributes get no namespace. The default namespace applies only to element
        // names.
        if (collonPos != -1) {
            dst.localName = name.substring(collonPos + 1);
            String prefix = name.substring(0, collonPos);
            // Goes through getNamespaceForPrefix, so xml:lang and the like resolve without a
            // declaration.
            dst.uri = getNamespaceForPrefix(prefix);
            dst.prefix = prefix;
        } else {
            dst.uri = null;
            dst.localName = name;
            dst.prefix = null;
        }
    }

    /**
     * Determines if the current content is whitespace
     *
     * @return true if the content is whitespace
     * @throws TokenizerException if the tokenizer is not positioned at content
     */
    public boolean whitespaceContent() throws TokenizerException {
        if (state != CONTENT) {
            throw new TokenizerException("No content available");
        }
        char[] content = currentElement.getChildNodes().item(currentNode).getNodeValue().toCharArray();
        for (int i = 0; i < content.length; i++) {
            // isS matches the XML whitespace set of space, tab, CR and LF, unlike String.trim().
            if (!isS(content[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Map getCurrentPrefixMap() {
        // A read-only view, not a copy, so it changes as the tokenizer moves.
        return Collections.unmodifiableMap(prefixMap);


    }

    /**
     * {@inheritDoc}
     */
    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
        int localNamespacesStart = 0;
        int overwrittenStart = 0;
        int previousLocalNamespacesStart = 0;
        int index = 0;
        int localNamespacesSize;
        int overwrittenSize;
        int previousLocalNamespacesSize;
        boolean add;

        // At depth d after a start tag, nsPosStackLocal[d-1] is where the current element's
        // declarations begin. At depth 0 the range starts at 0 and covers every binding the
        // constructor collected.
        if (depth > 0) {
            localNamespacesStart = nsPosStackLocal[depth - 1];
            overwrittenStart = nsPosStackOverridden[depth - 1];
        }

        localNamespacesSize = localNamespacesPos - localNamespacesStart;
        overwrittenSize = overwrittenNamespacesPos - overwrittenStart;
        previousLocalNamespacesSize = -1;

        // The parent's own declarations. They are used below to skip a declaration repeated with
        // the same URI. At depth 0 the size stays -1 and nothing is compared.
        if (depth > 1) {
            previousLocalNamespacesStart = nsPosStackLocal[depth - 2];
            previousLocalNamespacesSize = localNamespacesStart - previousLocalNamespacesStart;
        }

        // At depth 1 the parent is the root, whose bindings are the constructor's, from index 0 up
        // to the current start.
        if (depth == 1) {
            previousLocalNamespacesSize = localNamespacesStart - previousLocalNamespacesStart;
        }

        //remember memory already used in prefixes
        int used = prefixes.used;
        //enlarge the size
        prefixes.enlarge(localNamespacesSize);

        // Room is made for every local declaration, though repeats of the parent's are skipped and
        // fewer may be written.
        for (int i = 0; i < localNamespacesSize; ++i) {
            add = true;
            for (int k = 0; k < previousLocalNamespacesSize; ++k) {
                if ((localNamespacesPrefix[localNamespacesStart + i].equals(localNamespacesPrefix[previousLocalNamespacesStart + k])) &&
                        (localNamespacesURI[localNamespacesStart + i].equals(localNamespacesURI[previousLocalNamespacesStart + k]))) {
                    add = false;
                    break;
                }
            }

            if (add) {
                prefixes.prefixes[index + used] = localNamespacesPrefix[localNamespacesStart + i];
                prefixes.prefixValues[index + used] = localNamespacesURI[localNamespacesStart + i];
                // Null marks a prefix that was unbound before. CachingTokenizer removes such a
                // prefix when replaying the end tag.
                prefixes.previousPrefixValues[index + used] = null;

                // The old URI is recorded only when it differs from the new one. A redeclaration
                // with the same URI keeps null.
                for (int j = 0; j < overwrittenSize; j++) {
                    if (overwrittenNamespacesPrefix[overwrittenStart + j].equals(prefixes.prefixes[index + used])) {
                        if (!overwrittenNamespacesURI[overwrittenStart + j].equals(prefixes.prefixValues[index + used])) {
                            //the prefix must be overwritten in previousPrefixValue
                            prefixes.previousPrefixValues[index + used] = overwrittenNamespacesURI[overwrittenStart + j];
                            break;
                        }
                    }
                }

                index++;
            }
        }

        //update the size
        prefixes.used += index;
        // used grew by the entries actually written, which is also the count returned.
        return index;
    }

    /**
     * Returns DOM representation of the current document state and position of this tokenizer.
     *
     * @param doc to create objects, can't be null
     * @return Element which represents this tokenizer state
     * @throws org.garnetor.xml.TokenizerException
     *
     */
    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        return TokenizerWrapper.getDOMRepresentation(this, doc);
    }

    /**
     * Checks to see if <code>ch</code> is a whitespace character.
     * Only the space (0x20), tab (0x09), carriage return (0x0D)
     * and line feed (0x0A) are considered whitespace.
     *
     * @param ch the test character
     */
    private boolean isS(char ch) {
        return ((ch == 0x20) || (ch == '\n') || (ch == '\t') || (ch == '\r'));
    }

    /**
     * Creates and returns a new array with different size which contains content from old array.
     *
     * @param array String array to resized
     * @param newSize new size of the array
     * @return new array with new size and maximal amount of the data from original array
     */
    private String[] resizeStringArray(String[] array, int newSize) {
        String[] newArr = new String[newSize];
        int oldSize = array.length;
        // Keeps as many entries as fit in the new size.
        if (newSize < oldSize) {
            System.arraycopy(array, 0, newArr, 0, newSize);
        } else {
            System.arraycopy(array, 0, newArr, 0, oldSize);
        }
        return newArr;
    }

    /**
     * Creates and returns a new array with different size which contains content from old array.
     *
     * @param array integer array to resized
     * @param newSize new size of the array
     * @return new array with new size and maximal amount of the data from original array
     */
    private int[] resizeIntArray(int[] array, int newSize) {
        int[] newArr = new int[newSize];
        int oldSize = array.length;
        if (newSize < oldSize) {
            System.arraycopy(array, 0, newArr, 0, newSize);
        } else {
            System.arraycopy(array, 0, newArr, 0, oldSize);
        }
        return newArr;
    }

    /**
     * Sets element properties - local name, uri and prefix. These properties are the same for both start and end tag,
     * thus this method can be used for both.
     *
     * @param name qName to set
     */
    private void setElementName(String name) {
        // A null or empty name leaves the previous name fields in place.
        if ((name == null) || ("".equals(name))) {
            return;
        }
        String prefix1;
        String uri1;
        int collonPos = name.indexOf(":");
        if (collonPos != -1) {
            localName = name.substring(collonPos + 1);
            prefix1 = name.substring(0, collonPos);
            // An undeclared prefix gives a null uri.
            uri1 = (String) prefixMap.get(prefix1);
            this.prefix = prefix1;
            this.uri = uri1;
        } else {
            localName = name;
            prefix1 = null;
            uri1 = (String) prefixMap.get("");
            this.prefix = prefix1;
            this.uri = uri1;
        }
    }
}
