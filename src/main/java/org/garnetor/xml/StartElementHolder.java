package org.garnetor.xml;

/** A start element recorded by XMLWriterReader: name, attributes, declared namespaces and stack links. */
class StartElementHolder {
    String localname;
    String namespace;

    /** writer and reader parent element index */
    int parentElementPos;
    int rParentElementPos;
    /** writer and reader namespace stack positions of the parent (local, overwritten) */
    int[] parentNSStackPos = new int[2];
    int[] rParentNSStackPos = new int[2];

    Attribute[] attributes;
    int attributesCount;

    /** prefix/URI pairs in adjacent slots; namespacesCount counts strings */
    String[] definedNamespaces;
    int namespacesCount;

    StartElementHolder(String localname, String namespace) {
        this.localname = localname;
        this.namespace = namespace;
    }

    void addAttribute(String localName, String uri, String prefix, String value) {
        if (attributes == null) {
            attributes = new Attribute[4];
        } else if (attributesCount == attributes.length) {
            // Starts at 4 slots and doubles when full, copying the existing attributes.
            Attribute[] tmp = new Attribute[attributesCount * 2];
            System.arraycopy(attributes, 0, tmp, 0, attributesCount);
            attributes = tmp;
        }
        Attribute a = new Attribute();
        a.localName = localName;
        a.uri = uri;
        a.prefix = prefix;
        // With prefix "ns" and local name "id", qName is "ns:id"; a null prefix gives "id".
        a.qName = prefix != null ? prefix + ":" + localName : localName;
        a.value = value;
        attributes[attributesCount++] = a;
    }

    void addNamespace(String prefix, String uri) {
        if (definedNamespaces == null) {
            definedNamespaces = new String[4];
        } else if (namespacesCount + 2 > definedNamespaces.length) {
            String[] tmp = new String[definedNamespaces.length * 2];
            System.arraycopy(definedNamespaces, 0, tmp, 0, namespacesCount);
            definedNamespaces = tmp;
        }
        definedNamespaces[namespacesCount++] = prefix;
        definedNamespaces[namespacesCount++] = uri;
    }
}
