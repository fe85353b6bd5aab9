package com.garnetor.soap.encoding;

import com.garnetor.Namespaces;
import com.garnetor.util.xml.DOM2XMLWriter;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.w3c.dom.Element;

/**
 * SOAP 1.2 Encoder
 */
public class SOAP12EncodingTokenWriter implements EncodingTokenWriter {

    /**
     * Nesting is tracked as a depth plus two parallel stacks. At each depth, arrayPositionStack
     * counts members written so far and arraySizesStack holds that level's array dimensions, or
     * null when the level is not an array.
     */
    Message message;
    TokenWriter currentWriter;
    int currentDepth;
    /**
     * Prefix bindings that arrive before any writer exists are queued here as alternating prefix,
     * URI pairs. namespaceMapUsed is always even.
     */
    String[] namespaceMap = null;
    int namespaceMapUsed = 0;

    public SOAP12EncodingTokenWriter() {}

    // Configurable
    /**
     * This method initializes this object after creating it
     * with no-argument constructor or when new configuration is
     * set.
     */
    public void init(Configurable conf) {
    }
    /**
     * Set encodingURI as the URI of encoding to use; only the SOAP 1.2 encoding is supported.
     */
    public void setEncoding(String encodingURI)
    throws NoSuchEncodingException {
        // Any URI other than SOAP 1.2 encoding is refused, including null. Note that the exception
        // thrown is the unchecked one, not NoSuchEncodingException.
        if (!Namespaces.SOAP12_ENC_NS.equals(encodingURI))
            throw new UnsupportedOperationException("encodingTransitions are not implemented");
    }

    /**
     * Set message as the message to write.
     * Subsequent write methods should write the parameter, return value
     * or any other contents of the message that this message encoder
     * is responsible for.
     */
    public void setMessage(Message message)
    throws MessageCreatingException {
        // Resets the nesting state to the top level before a body writer is obtained. Any failure,
        // including one from createBody, is wrapped in MessageCreatingException.
        try {
            this.message = message;
            currentDepth = 0;
            ensureArrayStacksSize(currentDepth);
            arrayPositionStack[currentDepth] = 0;
            arraySizesStack[currentDepth] = null;
            currentWriter = message.createBody().getContentTokenWriter();
            flushQueuedPrefixes();
        }catch(Exception ex) {
            throw new MessageCreatingException(ex);
        }
    }
    /**
     * This methods makes, if necessary, buffered message
     * contents available to the client
     */
    public void flush()
    throws IOException {
    }

    /**
     * Set writer that we are writing into
     */
    public void setTokenWriter(TokenWriter writer) {
        // Switching writers restarts at depth 0, so calling this in the middle of a structure
        // would lose track of the open elements.
        currentWriter = writer;
        currentDepth = 0;
        ensureArrayStacksSize(currentDepth);
        arrayPositionStack[currentDepth] = 0;
        arraySizesStack[currentDepth] = null;
        try {
            flushQueuedPrefixes();
        }catch(MessageCreatingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Hands the queued prefix bindings to the current writer, if there is one.
     */
    private void flushQueuedPrefixes()
    throws MessageCreatingException {
        if (currentWriter == null || namespaceMap == null) return;
        String[] map = namespaceMap;
        int used = namespaceMapUsed;
        namespaceMap = null;
        namespaceMapUsed = 0;
        for (int i = 0; i + 1 < used; i += 2)
            setPrefixForNamespace(map[i], map[i + 1]);
    }

    /**
     * Writes a primitive value wit QName nodeName, QName typeName and value valueString.
     * If idString is not null, it is written as the value's id attribute. arrayPos is the
     * explicit position of this value in the enclosing array, or null.
     */
    public void writePrimitive(QName nodeName, QName typeName, String valueString,
            int[] arrayPos, String idString)
    throws MessageCreatingException {
        try {
            // Padding for an explicit position must be written before this member's element is
            // entered. Otherwise the nil placeholders would end up nested inside the member.
            writeArrayPos(arrayPos);
            ensureArrayStacksSize(currentDepth);
            arrayPositionStack[currentDepth]++;
            currentWriter.enter(nodeName.getNamespaceURI(), nodeName.getLocalPart());
            // Only top-level elements carry encodingStyle. Nested members inherit it from their
            // ancestor.
            if (currentDepth == 0)
                currentWriter.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", Namespaces.SOAP12_ENC_NS);
            if (typeName != null && typeName.getLocalPart().length() > 0)
                currentWriter.writeAttribute(XSI_NS, "type",
                    currentWriter.getPrefixForNamespace(typeName.getNamespaceURI())+":"+typeName.getLocalPart());
            if (idString != null) {
                currentWriter.writeAttribute(null, "id", idString);
            }
            if (valueString != null)
                currentWriter.writeContent(valueString);
            else {
                // A null value is written as xsi:nil="1" with no content.
                currentWriter.writeAttribute(XSI_NS, XML_NULL, "1");
            }
            currentWriter.leave();
        }catch(IOException ex) {
            throw new MessageCreatingException(ex);
        }
    }
    /**
     * Writes a QName value to node specified with nodeName. Value is specified
     * by valueName, nodeType specifies the type of this QName node. If nodeType is null no type
     * attribute is written. arrayPos and ID work in the same fashion as in write* methods above.
     *
     * @exception MessageCreatingException is thrown if the value cannot be encoded
     */
    public void writeQName(QName nodeName, QName nodeType, QName valueName,
        int[] arrayPos, String id)
    throws MessageCreatingException {
        try {
            writeArrayPos(arrayPos);
            ensureArrayStacksSize(currentDepth);
            arrayPositionStack[currentDepth]++;
            currentWriter.enter(nodeName.getNamespaceURI(), nodeName.getLocalPart());
            if (currentDepth == 0)
                currentWriter.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", Namespaces.SOAP12_ENC_NS);
            if (nodeType != null && nodeType.getLocalPart().length() > 0) {
                currentWriter.writeAttribute(XSI_NS, "type", currentWriter
                        .getPrefixForNamespace(nodeType.getNamespaceURI())
                        + ":" + nodeType.getLocalPart());
            }
            if (id != null) {
                currentWriter.writeAttribute(null, "id", id);
            }
            if (valueName != null) {
                String prefix;
                /* If the namespace part of the QName is not specified set prefix to empty string and make
                sure the default namespace uri is also assigned to empty string */
                if (valueName.getNamespaceURI() == null || valueName.getNamespaceURI().length() == 0) {
                    prefix = "";
                    // We might need to bind prefix "" to empty string in namespace enumeration.
                    currentWriter.getPrefixForNamespace("");
                }
                else
                    prefix = currentWriter.getPrefixForNamespace(valueName.getNamespaceURI())+":";
                currentWriter.writeContent(prefix + valueName.getLocalPart());
            }
            else {
                currentWriter.writeAttribute(XSI_NS, XML_NULL, "1");
            }
            currentWriter.leave();
        }catch(IOException ex) {
            throw new MessageCreatingException(ex);
        }
    }
    /**
     * Writes a null element with name nodeQName
     */
    public void writeNil(QName nodeQName, int[] arrayPosition)
    throws MessageCreatingException {
        try {
            writeArrayPos(arrayPosition);
            ensureArrayStacksSize(currentDepth);
            arrayPositionStack[currentDepth]++;
            currentWriter.enter(nodeQName.getNamespaceURI(), nodeQName.getLocalPart());
            if (currentDepth == 0)
                currentWriter.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", Namespaces.SOAP12_ENC_NS);
            currentWriter.writeAttribute(XSI_NS, XML_NULL, "1");
            currentWriter.leave();
        }catch(IOException ex) {
            throw new MessageCreatingException(ex);
        }
    }
    /**
     * Writes a structure with name nodeName, structure type structName and id id.
     * structName may be null, in which case no type attribute is written. arrayPos specifies
     * the position when this value is an array member (for structs nested in arrays). Other structure's
     * members are written by nested write calls and structure is concluded
     * with writeStructureEnd call.
     */
    public void writeStructureStart(QName nodeName, QName structName, int[] arrayPos, String id)
    throws MessageCreatingException {
        try {
            writeArrayPos(arrayPos);
            // Reserves a slot for the child level, which is initialised below once the depth
            // increases.
            ensureArrayStacksSize(currentDepth + 1);
            arrayPositionStack[currentDepth]++;
            currentWriter.enter(nodeName.getNamespaceURI(), nodeName.getLocalPart());
            if (currentDepth == 0)
                currentWriter.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", Namespaces.SOAP12_ENC_NS);
            if (structName != null && structName.getLocalPart().length() > 0)
                currentWriter.writeAttribute(XSI_NS, "type",
                    currentWriter.getPrefixForNamespace(structName.getNamespaceURI())+":"+structName.getLocalPart());
            if (id != null)
                currentWriter.writeAttribute(null, "id", id);
            // The depth increases only after the start tag and its attributes are complete.
            // Members then count at the new level, starting from 0, with no array size.
            currentDepth++;
            arrayPositionStack[currentDepth] = 0;
            arraySizesStack[currentDepth] = null;
        }catch(IOException ex) {
            throw new MessageCreatingException(ex);
        }
    }
    /**
     * Writes a closing element of the last calling writeStructureStart.
     */
    public void writeStructureEnd()
    throws MessageCreatingException {
        // Clears the closing level before stepping back up, so a sibling later opened at the same
        // depth does not inherit stale counters or sizes.
        if (currentDepth > 0) {
            ensureArrayStacksSize(currentDepth);
            arrayPositionStack[currentDepth] = 0;
            arraySizesStack[currentDepth] = null;
            currentDepth--;
            try {
                currentWriter.leave();
            }catch(IOException ex) {
                throw new MessageCreatingException(ex);
            }
        }
        else
            throw new MessageCreatingException("writeStructureEnd has been called before writeStructureStart");
    }
    /**
     * Writes an array start with nodeName as the name of the element, arrayType as the
     * type of the values in the array, arrayDim the array that maps the structure
     * of the array (subarrays) and id serves as an ID tag.
     * The actual values are contained in subsequent write calls, which are concluded
     * with writeArrayEnd. arrayPos specifies this values' position in the array.
     */
    public void writeArrayStart(QName nodeName, QName arrayType, int[] arrayDim, int[] arrayPos, String id)
    throws MessageCreatingException {
        try {
            writeArrayPos(arrayPos);
            ensureArrayStacksSize(currentDepth + 1);
            arrayPositionStack[currentDepth]++;
            currentWriter.enter(nodeName.getNamespaceURI(), nodeName.getLocalPart());
            if (currentDepth == 0)
                currentWriter.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", Namespaces.SOAP12_ENC_NS);

            // Write the itemType attribute with a proper namespace prefix,
            // if the array's element type is specified.
            if (arrayType != null)
                currentWriter.writeAttribute(Namespaces.SOAP12_ENC_NS, "itemType",
                    currentWriter.getPrefixForNamespace(arrayType.getNamespaceURI()) +
                    ":" + arrayType.getLocalPart());

            // Write the size of the array. It is an XML attribute (= not
            // an array member QName) even though it includes spaces due to
            // multiple dimensions.
            currentWriter.writeAttribute(Namespaces.SOAP12_ENC_NS, "arraySize", formatDimensions(arrayDim));

            if (id != null) {
                currentWriter.writeAttribute(null, "id", id);
            }
            currentDepth++;
            arrayPositionStack[currentDepth] = 0;
            // Storing the dimensions marks the new level as an array. This is what lets
            // writeArrayPos and writeRemainingArrayMembers accept members at this level.
            arraySizesStack[currentDepth] = arrayDim;
        }catch(IOException ex) {
            throw new MessageCreatingException(ex);
        }
    }
    /**
     * Closes the array started by writeArrayStart, padding missing members with nil elements.
     */
    public void writeArrayEnd()
    throws MessageCreatingException {
        if (currentDepth > 0) {
            ensureArrayStacksSize(currentDepth);
            // Padding must happen while the depth still points at the array's own level, before
            // that level is cleared and left.
            writeRemainingArrayMembers();
            arrayPositionStack[currentDepth] = 0;
            arraySizesStack[currentDepth] = null;
            currentDepth--;
            try {
                currentWriter.leave();
            }catch(IOException ex) {
                throw new MessageCreatingException(ex);
            }
        }
        else
            throw new MessageCreatingException("writeArrayEnd has been called before writeArrayStart");
    }
    /**
     * Write a reference to value.
     */
    public void writeReference(QName nodeQName, int[] arrayPos, String idRef)
    throws MessageCreatingException {
        writeSoapReference(null, "ref", nodeQName, arrayPos, idRef);
    }
    /**
     * Write a reference to value.
     *
     * @param refNamespaceURI namespace URI of the XML attribute for the reference
     * @param refLocalName local name of the XML attribute for the reference
     */
    public void writeSoapReference(String refNamespaceURI, String refLocalName,
            QName nodeQName, int[] arrayPos, String idRef)
    throws MessageCreatingException {
        try {
            writeArrayPos(arrayPos);
            // Only "#id" forms are accepted, and the "#" is stripped when the attribute is
            // written. An empty idRef fails with StringIndexOutOfBoundsException rather than this
            // message.
            if (idRef.charAt(0) != '#')
                throw new MessageCreatingException("In SOAP 1.2 Encoding only IDREF references are allowed "+
                    "(invalid reference: \""+idRef+"\")");
            ensureArrayStacksSize(currentDepth);
            arrayPositionStack[currentDepth]++;
            currentWriter.enter(nodeQName.getNamespaceURI(), nodeQName.getLocalPart());
            if (currentDepth == 0)
                currentWriter.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", Namespaces.SOAP12_ENC_NS);
            // With the default call this writes an unqualified ref="id" attribute.
            currentWriter.writeAttribute(refNamespaceURI, refLocalName, idRef.substring(1));
            currentWriter.leave();
        }catch(IOException ex) {
            throw new MessageCreatingException(ex);
        }
    }

    /**
     * Write a DOM subtree
     */
    public void writeElement(Element value)
    throws MessageCreatingException {
        try {
            // DOM subtrees take an array slot but accept no explicit position, so they cannot
            // leave gaps.
            ensureArrayStacksSize(currentDepth);
            arrayPositionStack[currentDepth]++;
            // A DOM level 1 node has no local name, so the node name is used without a namespace.
            String name = value.getLocalName();
            if (name != null) {
                currentWriter.enter(value.getNamespaceURI(), name);
            }
            else
                currentWriter.enter(null, value.getNodeName());
            if (currentDepth == 0)
                currentWriter.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", Namespaces.SOAP12_ENC_NS);
            DOM2XMLWriter.writeElementContent(value, currentWriter);
            currentWriter.leave();
        }catch(IOException ex) {
            throw new MessageCreatingException(ex);
        }
    }
    /**
     * Sets the namespace prefix to map. This method is called to cause the prefix
     * to be set.
     */
    public void setPrefixForNamespace(String prefix, String namespaceURI)
    throws MessageCreatingException {
        try {
            // Bindings are queued only when there is no writer yet. Otherwise they go straight to
            // the writer.
            if (currentWriter == null) {
                // Add the prefix and namespaceURI to the queue
                if(namespaceMap == null)
                    namespaceMap = new String[20];
                // The queue grows by 20 entries. Because pairs are always added, a length that is
                // a multiple of 20 leaves room for both entries of a pair.
                if(namespaceMap.length == namespaceMapUsed) {
                    // Make the queue larger
                    int oldSize = namespaceMap.length;
                    String[] newMap = new String[oldSize + 20];
                    System.arraycopy(namespaceMap, 0, newMap, 0, oldSize);
                    namespaceMap = newMap;
                }
                namespaceMap[namespaceMapUsed++] = prefix;
                namespaceMap[namespaceMapUsed++] = namespaceURI;
            }
            else {
                // Set the prefix immediately.
                currentWriter.setPrefixForNamespace(prefix, namespaceURI);
            }
        }catch(Exception ex) {
            throw new MessageCreatingException(ex);
        }
    }
    /**
     * Formats an int[] array into a string with spaces separating the numbers.
     */
    private String formatDimensions(int[] dim) {
        // For {3, 4} this produces "3 4". An empty array produces "".
        StringBuffer d = new StringBuffer();
        for (int i = 0; i < dim.length; i++) {
            if (i > 0)
                d.append(' ');
            d.append(dim[i]);
        }
        return d.toString();
    }

    protected static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    protected static final String XML_NULL = "nil";
    /**
     * Padding members use this unqualified name "x".
     */
    public static final QName NIL_ARRAY_MEMBER_QNAME = new QName(null, "x");

    int[][] arraySizesStack = null;
    int[] arrayPositionStack = null;

    /**
     * Moves to an explicit array member position, writing nil members for the skipped positions.
     * The first index of arrayPos is the lowest-order dimension.
     */
    private void writeArrayPos(int[] arrayPos)
    throws MessageCreatingException {
        if (arrayPos == null) return;
        ensureArrayStacksSize(currentDepth);
        if (arraySizesStack[currentDepth] == null)
            throw new MessageCreatingException("setting explicit array member position "+
                    "on a non-array member");
        // Flattens arrayPos into one linear index, with index 0 varying fastest. For arraySize "3
        // 4" and arrayPos {2,1}, pos = 2*1 + 1*3 = 5. The last dimension's size is multiplied in
        // but never used.
        int lowerOrderDimension = 1;
        int pos = 0;
        for (int i = 0; i < arrayPos.length; i++) {
            pos += arrayPos[i] * lowerOrderDimension;
            lowerOrderDimension *= arraySizesStack[currentDepth][i];
        }
        // Members must be written in non-decreasing position order. Going backwards is rejected
        // because the elements already written cannot be reordered.
        if (pos < arrayPositionStack[currentDepth])
            throw new MessageCreatingException("setting array member position lower than the "+
                    "previous member's");
        // Every position skipped between the last written member and pos gets a nil placeholder
        // named "x". writeNil increments arrayPositionStack itself, so the loop bound is read only
        // once at the start.
        for (int i = arrayPositionStack[currentDepth]; i < pos; i++)
            writeNil(NIL_ARRAY_MEMBER_QNAME, null);
        // This sets the position to pos itself, not pos+1. The caller's own increment then counts
        // the member being written, so position = number of members already emitted.
        arrayPositionStack[currentDepth] =  pos;
        return ;
    }

    /**
     * Writes nil array members to pad the array to match the arrayDim length
     */
    private void writeRemainingArrayMembers()
    throws MessageCreatingException {
        if (arraySizesStack[currentDepth] == null)
            throw new MessageCreatingException("writeArrayEnd() called when not in an array");
        // Computes the index of the last member, the sum of (size-1)*stride, and then adds 1 to
        // get the total count. For "3 4" that is 2 + 3*3 = 11, so the total is 12. With a
        // zero-sized dimension the count becomes 0 or negative and no padding is written.
        int lowerOrderDimension = 1;
        int pos = 0;
        for (int i = 0; i < arraySizesStack[currentDepth].length; i++) {
            pos += (arraySizesStack[currentDepth][i] - 1) * lowerOrderDimension;
            lowerOrderDimension *= arraySizesStack[currentDepth][i];
        }
        pos++;
        // Pads every position from the current one up to the total with nil members. An array
        // already filled to its size gets nothing added.
        for (int i = arrayPositionStack[currentDepth]; i < pos; i++)
            writeNil(NIL_ARRAY_MEMBER_QNAME, null);
        return;
    }

    /**
     * Guarantees that index size is valid in both stacks, so the capacity needed is size+1. Both
     * stacks always grow together with 10 spare slots, and they never shrink.
     */
    private void ensureArrayStacksSize(int size) {
        size++;
        if (arraySizesStack == null) {
            arraySizesStack = new int[size + 10][];
            arrayPositionStack = new int[size + 10];
        }
        // Growth copies the old contents, so the position and size entries for enclosing levels
        // survive deeper nesting.
        if (arraySizesStack.length < size) {
            int[][] newStack = new int[size + 10][];
            System.arraycopy(arraySizesStack, 0, newStack, 0, arraySizesStack.length);
            arraySizesStack = newStack;
            int[] newPosStack = new int[size + 10];
            System.arraycopy(arrayPositionStack, 0, newPosStack, 0, arrayPositionStack.length);
            arrayPositionStack = newPosStack;
        }
    }
}
