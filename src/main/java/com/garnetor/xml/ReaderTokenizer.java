/*
 * Turns the raw tokens of a lower-level character tokenizer into pull events. The raw tokens are
 * start-tag name, attribute name and value, end of start tag, empty element, end-tag name, content
 * and end of input; the events are START_TOKEN, END_TOKEN, CONTENT and END_DOCUMENT. next() keeps
 * a stack of reusable ElementContent records indexed by elStackDepth, and prefix2Ns maps the
 * prefixes in scope to their URIs. Each element stores the bindings it overrode, and the call
 * after its END_TOKEN rolls them back. Accessors, readToken, pushNewlyDeclaredPrefixes and
 * getDOMRepresentation read this state between calls to next(). Tag and attribute names go through
 * a 256-slot string cache in getString.
 */
package com.garnetor.xml;

import com.garnetor.util.StreamReaderWriterPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * XmlPull XML tokenizer implemented over java.io.Reader
 */
public final class ReaderTokenizer implements Tokenizer {

    /** create a new Tokenizer without any input source */
    public ReaderTokenizer () {
    }


    /** create a new Tokenizer and assign given input Reader as it input source, namespace support is turned on by default */
    public ReaderTokenizer (Reader reader) {
        // Delegates to setInput(Reader), which resets all parse state before the reader is handed
        // to the inner tokenizer.
        setInput(reader);
    }

    /** create a new Tokenizer and assign given input Stream as it input source, namespace support is turned on by default. */
    public ReaderTokenizer (InputStream stream) throws IOException {
        // The stream's first bytes are read here to pick a decoding; see setInput(InputStream).
        setInput(stream);
    }


    /** The underlying real tokenizer */
    private XmlTokenizer tokenizer = new XmlTokenizer();

    /** property specifying what is current type of parsed xml content */
    private byte eventType;

    /** last token code returned by the underlying tokenizer */
    private byte token;

    /**
     * When false, names are not split at a colon and element URIs stay null; it starts as true.
     */
    private boolean supportNs = true;
    /**
     * Holds only prefixed bindings; the default namespace lives in ElementContent.defaultNs.
     * Entries are added at each xmlns:p attribute and undone on the call after the declaring
     * element's END_TOKEN.
     */
    private HashMap prefix2Ns = new HashMap(29, 0.75f);

    /**
     * Set when a pending empty root element is reported at end of input. The next raw token is
     * then taken as END_DOCUMENT without reading from the tokenizer again.
     */
    private boolean onEnd = false;

    /**
     * Count of ordinary attributes collected for the current start tag; reset at each start-tag
     * name. attrPosSize is the capacity of attrPos.
     */
    private int attrPosEnd;
    private int attrPosSize;
    private Attribute[] attrPos;  /** attributes of the current start tag */

    /**
     * Compile-time switch for the duplicate checks on xmlns prefixes and on attribute names.
     */
    private static final boolean CHECK_ATTRIB_UNIQ = true;

    /**
     * Number of open elements. After START_TOKEN the current element is at depth-1; after
     * END_TOKEN the ended element is at depth, still holding its data because records are reused,
     * not cleared.
     */
    int elStackDepth;

    /** stack of open elements */
    private int elStackSize;
    /**
     * Slots are preallocated by ensureCapacity and reused, so fields left from an earlier element
     * stay until STAG_NAME overwrites them.
     */
    private ElementContent[] elStack;

    /**
     * Event codes returned by next() and currentState(); before the first next() the state is -1,
     * which matches none of them.
     */
    public static final byte UNKNOWN = 0;
    public static final byte END_DOCUMENT = 1;
    public static final byte START_TOKEN = 2;
    public static final byte END_TOKEN = 3;
    public static final byte CONTENT = 4;

    /**
     * Set whenever END_TOKEN is returned. The rollback of the ended element's prefixes is delayed
     * to the next call, so the caller can still resolve that element's prefixes while handling
     * END_TOKEN.
     */
    private boolean restoreDeclaredNamespaces;

    /**
     * An empty tag yields START_TOKEN first; this flag makes the following call return the
     * matching END_TOKEN without reading input.
     */
    private boolean emptyElement;

    /**
     * Becomes true when depth returns to 0; from then on any start or end tag is rejected.
     */
    private boolean seenRootElement;

    /**
     * Lazily built text of the current CONTENT event, cleared each time new content is returned.
     */
    private String elContent;


    /** Method allowing to abandon SAX parser event based handling and enter to token based mode.
        It sets start of element in situation when element is already startted. */
    public final void insertFakeTag (String uri, String prefix, String localName, String fqName, String defaultNs, String[] nsPrefixes, String[] nsNs, int nsLen) {
        // ensureCapacity(0) maps to the default size, so this only guarantees that at least 25
        // records exist. The record at elStackDepth is then pushed, making it the current
        // START_TOKEN element for the accessors.
        ensureCapacity(0);
        ElementContent el = elStack[elStackDepth++];
        // Grows the record's prefix arrays to twice nsLen, or to 25 when nsLen is 0, if they are
        // smaller.
        el.ensureCapacity(nsLen);
        el.defaultNs = defaultNs;
        el.localName = localName;
        el.prefix = prefix;
        el.qName = fqName;
        el.uri = uri;
        el.prefixesEnd = nsLen;
        System.arraycopy(nsPrefixes, 0, el.prefixes, 0, nsLen); System.arraycopy(nsNs, 0, el.prefixValues, 0, nsLen);
        // Previous bindings are null, so when this element's end is processed the rollback in
        // next() removes these prefixes from prefix2Ns instead of restoring outer values.
        java.util.Arrays.fill(el.prefixPrevNs, 0, nsLen, null);
        // Cancels any rollback still pending from an earlier END_TOKEN, so the next call to next()
        // does not read the record at the new depth as an ended element.
        restoreDeclaredNamespaces = false;
        // Adds the given bindings to prefix2Ns, so prefixed names met later resolve against them.
        for (int i = 0; i < nsLen; i++)
            prefix2Ns.put(nsPrefixes[i], nsNs[i]);
        eventType = START_TOKEN;
    }



    /** NameLocalPart of element.
         Result is only defined when type of parse events is START_TOKEN or END_TOKEN */
    public final String getLocalName () throws TokenizerException {
        // START_TOKEN reads the record just pushed at depth-1. END_TOKEN reads the one at depth,
        // because the end tag decremented depth but left the record intact. Any other state
        // throws.
        int offset = 0;
        if (eventType == START_TOKEN) offset = 1;
        else
            if (eventType == END_TOKEN) offset = 0;
            else
                throw new TokenizerException ("Not available - not in token");
        ElementContent el = elStack[elStackDepth - offset];
        return el.localName;
    }

    /** QName of element.
         Result is only defined when type of parse events is START_TOKEN or END_TOKEN */
    public final String getQName () throws TokenizerException {
        int offset = 0;
        if (eventType == START_TOKEN) offset = 1;
        else
            if (eventType == END_TOKEN) offset = 0;
            else
                throw new TokenizerException ("Not available - not in token");
        // Same depth-offset rule as getLocalName.
        ElementContent el = elStack[elStackDepth - offset];
        return el.qName;
    }

    /**
     * Returns the record for the current START_TOKEN or END_TOKEN element, using the same offset
     * rule as the public accessors.
     */
    private final ElementContent getElementContent() throws TokenizerException {
        int offset = 0;
        if (eventType == START_TOKEN) offset = 1;
        else
            if (eventType == END_TOKEN) offset = 0;
            else
                throw new TokenizerException ("Not available - not in token");
        return elStack[elStackDepth - offset];
    }

    /** backChain - 0 means actual element, 1 parent e.t.c. */
    private final ElementContent getElementContent(int backChain) throws TokenizerException {
        int offset = 0;
        if (eventType == START_TOKEN) offset = 1;
        else
            if (eventType == END_TOKEN) offset = 0;
            else
                throw new TokenizerException ("Not available - not in token");
        // Returns null when walking back would fall below index 0. Example: START_TOKEN at depth 1
        // with backChain 1 gives 1+1 > 1, so the root has no parent. After the root's END_TOKEN at
        // depth 0, 0+1 > 0 also gives null.
        if (offset + backChain > elStackDepth)
            return null;
        return elStack[elStackDepth - offset - backChain];
    }

    /** Namespace URI of element, may be null.
         Result is only defined when type of parse events is START_TOKEN or END_TOKEN */
    public final String getNamespace () throws TokenizerException {
        int offset = 0;
        if (eventType == START_TOKEN) offset = 1;
        else
            if (eventType == END_TOKEN) offset = 0;
            else
                throw new TokenizerException ("Not available - not in token");
        // The URI is resolved in onStartTag when the start tag completes; it is null when no
        // namespace applies or supportNs is off.
        ElementContent el = elStack[elStackDepth - offset];
        return el.uri;
    }

    /** Return prefix of current element, or null if it has none.
         Result is only defined when type of parse events is START_TOKEN or END_TOKEN */
    public final String getPrefix () throws TokenizerException {
        int offset = 0;
        if (eventType == START_TOKEN) offset = 1;
        else
            if (eventType == END_TOKEN) offset = 0;
            else
                throw new TokenizerException ("Not available - not in token");
        ElementContent el = elStack[elStackDepth - offset];
        return el.prefix;
    }

    /** return number of prefixes declared by element */
    public final int getPrefixesEnd () throws TokenizerException {
        int offset = 0;
        if (eventType == START_TOKEN) offset = 1;
        else
            if (eventType == END_TOKEN) offset = 0;
            else
                throw new TokenizerException ("Not available - not in token");
        ElementContent el = elStack[elStackDepth - offset];
        // Counts only xmlns:p declarations made on this element, not the default-namespace
        // declaration. The rollback after END_TOKEN resets it to 0.
        return el.prefixesEnd;
    }

    /**
     * Returns the record's own reused array, which is usually longer than the declared count; only
     * the first getPrefixesEnd() entries are meaningful.
     */
    public final String[] getPrefixes () throws TokenizerException {
        int offset = 0;
        if (eventType == START_TOKEN) offset = 1;
        else
            if (eventType == END_TOKEN) offset = 0;
            else
                throw new TokenizerException ("Not available - not in token");
        ElementContent el = elStack[elStackDepth - offset];
        return el.prefixes;
    }

    /**
     * Parallel to getPrefixes: index i holds the URI bound to prefixes[i] by this element.
     */
    public final String[] getPrefixValues () throws TokenizerException {
        int offset = 0;
        if (eventType == START_TOKEN) offset = 1;
        else
            if (eventType == END_TOKEN) offset = 0;
            else
                throw new TokenizerException ("Not available - not in token");
        ElementContent el = elStack[elStackDepth - offset];
        return el.prefixValues;
    }

    /** null prefix means the default namespace of the current element */
    public final String getNamespaceForPrefix (String prefix) {
        // Unlike the other accessors this never throws on state. Outside END_TOKEN, including
        // CONTENT, it uses the record at depth-1, the innermost open element.
        int offset = 1;
        if (eventType == END_TOKEN)
            offset = 0;
        if (prefix == null) {
            // onStartTag copies an inherited default into each record, so this is the effective
            // default. Example: text inside <a xmlns="u"> at depth 1 reads elStack[0].defaultNs,
            // which is "u".
            return elStack[elStackDepth - offset].defaultNs;
        }
        else {
            // prefix2Ns already contains every binding in scope. The xml prefix is never required
            // to be declared, so it falls back to the XML namespace URI.
            String ret = (String)prefix2Ns.get(prefix);
            if (ret == null && "xml".equals(prefix))
                return XMLConstants.XML_NS_URI;
            else
                return ret;
        }
    }

    /**
     * Resolves a qualified name against the bindings in scope. A leading brace means the
     * {uri}local form, parsed by QName.valueOf. Otherwise the name is split at the first colon:
     * "p:x" gives prefix p and local x. "x" has index -1, so substring(0) keeps it whole and the
     * prefix stays null, selecting the default namespace. ":x" has index 0, so the prefix stays
     * null too. An empty string fails on charAt(0).
     */
    public final QName parseQName(final String qName) {
        if (qName.charAt(0) == '{')
            return QName.valueOf(qName);

        final int p = qName.indexOf(':');
        String prefix = null;
        final String localName = qName.substring(p + 1);
        if (p > 0)
            prefix = qName.substring(0, p);
        return new QName(getNamespaceForPrefix(prefix), localName);
    }

    /** Return clone of current HashMap of prefixes */
    public final Map getCurrentPrefixMap() {
        // The clone is a shallow copy, so changes to it do not reach prefix2Ns.
        Map ret = (HashMap)prefix2Ns.clone();
        // The default namespace is added under the key "" from the record at depth-1.
        if (elStack[elStackDepth - 1].defaultNs != null)
            ret.put("", elStack[elStackDepth - 1].defaultNs);
        return ret;
    }

    /** advance to the next parsing event and return its type */
    public final byte next() throws TokenizerException, IOException {
        // el is local to one call. STAG_NAME sets it and the attribute and STAG_END cases use it,
        // because all raw tokens of one start tag are consumed within a single call to next().
        ElementContent el = null;
        Attribute ap = null;
        if (restoreDeclaredNamespaces) {
            // restore prefixes overridden by the element that has just ended
            restoreDeclaredNamespaces = false;
            // The END_TOKEN that set the flag left elStackDepth pointing at the ended element's
            // record.
            el = elStack[elStackDepth];  // elStackDepth will point to this END_TOKEN level, because parent is previeous line
            if (supportNs && el.prefixes != null) {
                // Each declaration is undone by restoring the binding it replaced, or by removing
                // the prefix when it had none. Example: an outer p→A with an inner p→B stores A as
                // previous, so p→A comes back.
                for (int i = el.prefixesEnd - 1; i >= 0; i--) {
                    if (el.prefixPrevNs[ i ] != null)
                        prefix2Ns.put(el.prefixes[ i ], el.prefixPrevNs[ i ]);
                    else
                        prefix2Ns.remove(el.prefixes[ i ]);
                }
                // Clearing the count stops the accessors from reporting the undone declarations
                // and makes a repeated rollback a no-op.
                el.prefixesEnd = 0;
            }
        }
        // The start tag was already reported by the previous call. The record stays at index depth
        // after the decrement, as for a normal end tag.
        if (emptyElement) { // an empty element is reported as START_TOKEN followed by END_TOKEN
            elStackDepth--;
            if (elStackDepth == 0)
                seenRootElement = true;
            emptyElement = false;
            // at end of endTag, current prefixes are declarations with references to 'previous' scope,
            restoreDeclaredNamespaces = true;
            eventType = END_TOKEN;
            return END_TOKEN;
        }
        try {
            do {
                // Set after a pending empty root element was reported at end of input. By now its
                // END_TOKEN has also been returned, so END_DOCUMENT is produced from depth 0.
                if (onEnd) {
                    token = XmlTokenizer.END_DOCUMENT;
                    onEnd = false;
                }
                else
                    token = tokenizer.next();
                switch (token) {

                    case XmlTokenizer.ETAG_NAME: // end tag name
                        // Any tag after the root element closes is an error.
                        if (seenRootElement)
                            throw new TokenizerException("no markup allowed outside root element"+
                                                        tokenizer.getPosDesc());
                        // getString returns a cached String when the same name was seen recently
                        // in the same slot.
                        String tagQName = getString(tokenizer.buf, tokenizer.posStart, tokenizer.posEnd - tokenizer.posStart);
                        // Depth is decremented before the name check, so the record at the new
                        // depth is the one being closed. Example: with open [a,b] at depth 2, </b>
                        // gives depth 1 and is compared with elStack[1].qName, "b". A negative
                        // depth means no element was open.
                        elStackDepth--;
                        if (elStackDepth == 0)
                            seenRootElement = true;
                        if (elStackDepth < 0)
                            throw new TokenizerException("end tag without start stag" + tokenizer.getPosDesc());
                        if (!tagQName.equals(elStack[elStackDepth].qName))
                            throw new TokenizerException("end tag name should be "+(Object)elStack[elStackDepth].qName+
                                                        " not "+tagQName+tokenizer.getPosDesc());
                       // at end of endTag, current prefixes are declarations with references to 'previous' scope,
                        restoreDeclaredNamespaces = true;
                        eventType = END_TOKEN;
                        return END_TOKEN;


                    // Only sets the flag; the loop continues to the end of the start tag, and the
                    // END_TOKEN follows on the next call.
                    case XmlTokenizer.EMPTY_ELEMENT: // empty element
                        emptyElement = true; // END_TOKEN is reported on the call after START_TOKEN
                        break;


                    // All attributes of the tag are known now, so namespace resolution can run.
                    case XmlTokenizer.STAG_END: // end of start tag
                        // finish the start tag and return START_TOKEN
                        onStartTag(el);
                        eventType = START_TOKEN;
                        return START_TOKEN;


                    // A new start tag resets the empty flag left by an earlier tag.
                    case XmlTokenizer.STAG_NAME: // start tag name
                        if (seenRootElement)
                            throw new TokenizerException("no markup allowed outside root element"+
                                                        tokenizer.getPosDesc());
                        emptyElement = false;
                        // ensureCapacity doubles the requested size; for example, depth 25 with 25
                        // slots grows the stack to 50.
                        if (elStackDepth >= elStackSize)
                            ensureCapacity(elStackDepth);
                        el = elStack[elStackDepth];
                        // The reused record still holds the previous element's values, so every
                        // field the later steps rely on is cleared or overwritten here.
                        el.prefixesEnd = 0;
                        this.attrPosEnd = 0;
                        el.defaultNs = null;
                        el.qName = getString(tokenizer.buf, tokenizer.posStart,
                                     tokenizer.posEnd - tokenizer.posStart);

                        // posNsColon is a buffer position, so posStart is subtracted to index into
                        // qName. Example: "a:b" starting at 10 with the colon at 11 gives prefix
                        // "a" and local "b". More than one colon is rejected.
                        if (supportNs && tokenizer.posNsColon >= 0) {
                            if (tokenizer.nsColonCount > 1)
                                throw new TokenizerException("only one colon allowed in prefixed element name"+
                                                            tokenizer.getPosDesc());
                            el.prefix = el.qName.substring(0, tokenizer.posNsColon - tokenizer.posStart);
                            el.localName = el.qName.substring(tokenizer.posNsColon - tokenizer.posStart + 1);
                        }
                        else {
                            el.prefix = null;
                            el.localName = el.qName;
                        }
                        // Resolved in onStartTag, after all xmlns attributes of this tag have been
                        // seen.
                        el.uri = null;

                        // Depth now counts the new element, so it sits at depth-1 as the accessors
                        // expect for START_TOKEN.
                        elStackDepth++; // new element
                        // wait for ATTRIBUTE events

                        break;


                    // Fills the next free slot without counting it. attrPosEnd only advances at
                    // the value for ordinary attributes, so the slot of an xmlns declaration is
                    // overwritten by the next attribute.
                    case XmlTokenizer.ATTR_NAME: // attribute name - save a new attribute
                        // Requests attrPosEnd+1; ensureAttribs then allocates twice that.
                        if (attrPosEnd >= attrPosSize)
                            ensureAttribs(attrPosEnd + 1);
                        // ap is kept across loop iterations so the following ATTR_CONTENT token
                        // fills this same slot.
                        ap = attrPos[attrPosEnd];
                        ap.qName = getString(tokenizer.buf, tokenizer.posStart, tokenizer.posEnd - tokenizer.posStart);
                        // Cleared because slots are reused; onStartTag resolves it once the whole
                        // tag is read.
                        ap.uri = null;
                        if (supportNs) {
                            if (tokenizer.posNsColon >= 0) {
                                if (tokenizer.nsColonCount > 1)
                                    throw new TokenizerException("only one colon allowed in prefixed attribute name"+
                                                                tokenizer.getPosDesc());
                                ap.prefix = ap.qName.substring(0, tokenizer.posNsColon - tokenizer.posStart);
                                ap.localName = ap.qName.substring(tokenizer.posNsColon - tokenizer.posStart + 1);
                            }
                            else {
                                ap.prefix = null;
                                ap.localName = ap.qName;
                            }
                        }
                        break;


                    case XmlTokenizer.ATTR_CONTENT: // attribute value
                        // When parsedContent is set, the value is taken from the tokenizer's
                        // separate pc buffer rather than the raw buffer. Only raw values go
                        // through the getString cache.
                        if (tokenizer.parsedContent)
                            ap.value = new String(tokenizer.pc, tokenizer.pcStart, tokenizer.pcEnd - tokenizer.pcStart);
                        else
                            ap.value = getString(tokenizer.buf, tokenizer.posStart, tokenizer.posEnd - tokenizer.posStart);
                        // In namespace mode xmlns attributes become declarations rather than
                        // attributes, and uniqueness is checked later in onStartTag by local name
                        // and URI.
                        if (supportNs) {
                            // Attribute names may contain the namespace prefix `xmlns'.
                            if ("xmlns".equals(ap.prefix)) {
                                // This is NsPrefix definition...
                                if (el.prefixesEnd >= el.prefixesSize)
                                    el.ensureCapacity(el.prefixesEnd);
                                // Stores the declared prefix, its URI and the binding it replaces,
                                // in parallel slots at prefixesEnd.
                                el.prefixes[ el.prefixesEnd ] = ap.localName;
                                el.prefixValues[ el.prefixesEnd ] = ap.value;
                                // Null when the prefix was unbound; for xml the implicit URI is
                                // stored instead, so the rollback restores rather than removes it.
                                el.prefixPrevNs[ el.prefixesEnd ] = (String)prefix2Ns.get(ap.localName); // null if not previously declared
                                if (el.prefixPrevNs[ el.prefixesEnd ] == null && "xml".equals(ap.localName))
                                    el.prefixPrevNs[ el.prefixesEnd ] = XMLConstants.XML_NS_URI;
                                // The new entry is already written at prefixesEnd, but only
                                // earlier indices are compared, so it is not matched against
                                // itself.
                                if (CHECK_ATTRIB_UNIQ) {
                                    for (int i = 0; i < el.prefixesEnd; i++) {
                                        if (ap.localName.equals(el.prefixes[ i ]))
                                            throw new TokenizerException("duplicate xmlns declaration name '"+
                                                                        (Object)ap.localName+"'"+tokenizer.getPosDesc());
                                    }
                                }
                                // The binding takes effect at once, so the element's own prefix
                                // and the other attributes on this tag resolve against it at
                                // STAG_END.
                                el.prefixesEnd++;
                                // set new prefix mapping
                                prefix2Ns.put(ap.localName, ap.value);
                            }
                            else
                                if ("xmlns".equals(ap.qName)) {
                                    // This is Default PrefixMapping definition...
                                    if (el.defaultNs != null)
                                        throw new TokenizerException("default namespace was alredy declared by xmlns attribute"+
                                                                    tokenizer.getPosDesc());
                                    // A second bare xmlns on the same tag is rejected just above.
                                    el.defaultNs = ap.value;
                                }
                                else {
                                    // This is Attribute Definition...
                                    attrPosEnd++;
                                }
                        }
                        else {
                            // Without namespace support, duplicates are detected by exact qName.
                            if (CHECK_ATTRIB_UNIQ) {
                                for (int i = 0; i < this.attrPosEnd; i++) {
                                    if (ap.qName.equals(this.attrPos[i].qName)) {
                                        throw new TokenizerException("duplicate attribute name '"+
                                                        (Object)ap.qName+"'"+tokenizer.getPosDesc());
                                    }
                                }
                            }
                            this.attrPosEnd++;
                        }
                        break;


                    // Inside an element, content is returned unless its length is zero; text made
                    // only of whitespace but non-empty is still CONTENT. At depth 0,
                    // non-whitespace text is an error and whitespace is skipped.
                    case XmlTokenizer.CONTENT: // content - return CONTENT unless it is empty
                        boolean onlyWhite = false;
                        if (elStackDepth > 0) {
                            if (tokenizer.parsedContent) {
                                if (tokenizer.pcEnd - tokenizer.pcStart == 0)
                                    onlyWhite = true;
                            }
                            else if (tokenizer.posEnd - tokenizer.posStart == 0)
                                onlyWhite = true;
                            if (!onlyWhite) {
                                // Drops the cached text of the previous content so readContent
                                // rebuilds it.
                                elContent = null;
                                eventType = CONTENT;
                                return CONTENT;
                            }
                        }
                        else if (tokenizer.seenContent) {
                            // only whitespace content is allowed outside root element
                            eventType = CONTENT;
                            // eventType was set to CONTENT just before, because readContent() in
                            // this message throws in any other state.
                            throw new TokenizerException("only whitespace content allowed outside root element, found >>"+
                                                        readContent()+"<< on pos "+tokenizer.getPosDesc());
                        }
                        break;


                    case XmlTokenizer.END_DOCUMENT: // end of document
                        // An empty root tag reached end of input before STAG_END. Its START_TOKEN
                        // is reported now, its END_TOKEN on the next call, and END_DOCUMENT after
                        // that through onEnd.
                        if (emptyElement && elStackDepth == 1) {
                            // pending empty root element: report its START_TOKEN, end of document comes again next time
                            onStartTag(el);
                            onEnd = true;
                            eventType = START_TOKEN;
                            return START_TOKEN;
                        }
                        // Any element still open at end of input is an error naming the innermost
                        // missing end tag.
                        if (elStackDepth > 0) {
                            // EOF reached but expecting some closing tag
                            throw new TokenizerException("expected element end tag '"+
                                                        (Object)elStack[elStackDepth - 1].qName+"' not end of document"+
                                                        tokenizer.getPosDesc());
                        }
                        eventType = END_DOCUMENT;
                        return END_DOCUMENT;
                    // Any raw token code not handled above is rejected.
                    default:
                        throw new TokenizerException("unknown token "+token);
                } // switch
            } while (token != XmlTokenizer.STAG_END);
        } catch (XmlTokenizerException tex) {
            // Errors of the inner tokenizer are wrapped so callers only see TokenizerException and
            // IOException.
            throw new TokenizerException("tokenizer exception", tex);
        }
        throw new TokenizerException ("invalid state of tokenizer token="+token);
    } // end of next()


    /** Completes the start tag: resolves namespaces of the element and its attributes
        and checks that attribute names are unique. */
    private final void onStartTag (ElementContent el) throws TokenizerException {
        if (supportNs) {
            // An element without its own xmlns takes the parent's effective default from depth-2,
            // since this element is at depth-1. The root gets null.
            if (el.defaultNs == null) {
                if (elStackDepth > 1)
                    el.defaultNs = elStack[elStackDepth - 2].defaultNs;
                else
                    el.defaultNs = null;
            }
            // For a prefixed element, the uri set here is replaced by the prefix lookup below.
            if (el.uri == null)
                el.uri = el.defaultNs;
            if (el.prefix != null) {
                // prefix2Ns already holds this tag's own declarations, so <p:a xmlns:p="u">
                // resolves to u.
                el.uri = (String)prefix2Ns.get(el.prefix);
                if (el.uri == null && "xml".equals(el.prefix))
                    el.uri = XMLConstants.XML_NS_URI;
                if (el.uri == null)
                    throw new TokenizerException("no namespace for prefix '"+(Object)el.prefix+"'"+
                                tokenizer.getPosDesc());
            }
            else {
                // Unprefixed elements take the effective default namespace.
                el.uri = el.defaultNs;
                el.localName = el.qName;
            }
            // attributes may never have default namespace ! only have explicit prefix definition !!!
            for (int j = 0; j < this.attrPosEnd; j++) {
                // Unprefixed attributes keep a null URI; the default namespace never applies to
                // them.
                Attribute ap = this.attrPos[j];
                if (ap.uri == null) {
                    if (ap.prefix != null) {
                        ap.uri = (String)prefix2Ns.get(ap.prefix);
                        if (ap.uri == null && "xml".equals(ap.prefix))
                            ap.uri = XMLConstants.XML_NS_URI;
                        if (ap.uri == null)
                            throw new TokenizerException("no namespace for prefix "+ap.prefix+
                                        tokenizer.getPosDesc());
                    }
                }
            }
            // Pairwise check on local name plus URI, so a:x and b:x clash when a and b are bound
            // to the same URI, even though their qNames differ.
            if (CHECK_ATTRIB_UNIQ)
                for (int j = 1; j < this.attrPosEnd; j++) {
                    Attribute ap = this.attrPos[j];
                    for (int i = 0; i < j; i++) {
                         if (ap.localName.equals(this.attrPos[i].localName)
                                && ((ap.uri != null && ap.uri.equals(this.attrPos[i].uri)) ||
                                    (ap.uri == null && this.attrPos[i].uri == null))) {
                             throw new TokenizerException(new StringBuffer(64).append("duplicate attribute name '").append(ap.qName).append("'")
                                         .append(ap.uri != null ? new StringBuffer(64).append(" (with namespace '").append(ap.uri).append("')").toString() : "").append(" and ")
                                         .append(ap.uri != null ? new StringBuffer(64).append(" (with namespace '").append(ap.uri).append("')").toString() : "")
                                         .append(tokenizer.getPosDesc()).toString());
                        }
                    }
               }
        }
        else {
            // Without namespace support the element keeps only its qName; attributes are left as
            // collected.
            el.prefix = null;
            el.localName = el.qName;
            el.uri = null;
            // attributes have qNames, namespace URIS are not used
        }
    }

    /**
     * Returns the text of the current CONTENT event, built once and cached in elContent until the
     * next content arrives.
     */
    public final String readContent() throws TokenizerException {
        if (eventType != CONTENT)
            throw new TokenizerException("no content available to read");
        if (elContent == null) {
            if (tokenizer.parsedContent)
                elContent = new String(tokenizer.pc, tokenizer.pcStart,
                                       tokenizer.pcEnd - tokenizer.pcStart);
            else
                elContent = new String(tokenizer.buf, tokenizer.posStart,
                                       tokenizer.posEnd - tokenizer.posStart);
        }
        return elContent;
    }

    /**
     * Copies the current start or end tag into a caller-owned Token.
     */
    public final void readToken(Token cur) throws TokenizerException, IOException {
        // Reset first, so an END_TOKEN or a throw leaves the token with no attributes.
        cur.attEnd = 0;
        ElementContent el ;
        if (eventType == START_TOKEN) {
            // For START_TOKEN the element was just pushed, so it is at depth-1.
            el = elStack[elStackDepth - 1];
            cur.type = START_TOKEN;
            cur.uri = el.uri;
            cur.localName = el.localName;
            cur.prefix = el.prefix;
            // Makes sure cur.attArr has room for all collected attributes.
            cur.ensureCapacity(attrPosEnd);
            cur.attEnd = attrPosEnd;
            for (int i = 0; i < attrPosEnd; i++) {
                Attribute ap = attrPos[i];
                // Fields are copied into the token's own Attribute objects, so later calls to
                // next() that refill attrPos do not change the token.
                Attribute att = cur.attArr[i];
                att.prefix = ap.prefix;
                att.qName = ap.qName;
                att.localName = ap.localName;
                att.value = ap.value;
                att.uri = ap.uri;
            }
        }
        else
            if (eventType == END_TOKEN) {
                // After END_TOKEN the ended element's record is still at index depth.
                el = elStack[elStackDepth];
                cur.uri = el.uri;
                cur.localName = el.localName;
                cur.type = END_TOKEN;
            }
        else
            throw new TokenizerException("no token to be read");
    }


    /** Sets state of XMLPull accordingly to given Reader */
    public void setInput (Reader reader) {
        tokenizer.reset();
        // -1 matches no event code, so the state-checked accessors throw until the first next().
        this.eventType = -1;
        this.token = -1;
        this.elStackDepth = 0;
        // No bindings carry over from a previous document.
        prefix2Ns.clear();
        this.emptyElement = false;
        this.seenRootElement = false;
        this.onEnd = false;
        // The inner tokenizer is switched into mixed-content mode for each new input.
        tokenizer.setMixedContent(true);
        tokenizer.setInput(reader);
    }

    /** Sets state of XMLPull accordingly to given Stream */
    public void setInput (InputStream is) throws IOException {
        // Hands the previous reader back to the pool before a new one is taken.
        if (tokenizer != null) {
            StreamReaderWriterPool.releaseInputStreamUTFReader(tokenizer.getReader());
        }
        // A byte-order mark selects the decoding: FF FE for UTF-16LE, FE FF for UTF-16BE, EF BB BF
        // for UTF-8. A wrong second or third byte throws.
        int c1 = is.read();
        switch (c1) {
            case 255: // le
                if (is.read() != 254)
                    throw new IOException("Wrong UTF-16 BOM for little endian");
                setInput(StreamReaderWriterPool.getInputStreamReader(is, "UTF-16LE"));
                break;
            case 254:  // be
                if (is.read() != 255)
                    throw new IOException("Wrong UTF-16 BOM for big endian");
                setInput(StreamReaderWriterPool.getInputStreamReader(is, "UTF-16BE"));
                break;
            case 239: // UTF-8
                if (is.read() != 187)
                    throw new IOException("Wrong UTF-8 BOM 2nd char");
                if (is.read() != 191)
                    throw new IOException("Wrong UTF-8 BOM 3rd char");
                setInput(StreamReaderWriterPool.getInputStreamUTF8Reader(is));
                break;
            default:
                // Without a mark the first byte is already consumed, so it is passed to the UTF-8
                // reader factory with the stream. An empty stream gives -1 and also lands here.
                setInput(StreamReaderWriterPool.getInputStreamUTF8Reader(is, c1));

        }
    }


    public int pushNewlyDeclaredPrefixes (DeclaredPrefixesStack prefixes) {
        if (eventType != START_TOKEN)
            throw new IllegalStateException("Method pushNewlyDeclaredPrefixes can be call only when Tokenizer is in START_TOKEN state.");
        // Only valid at START_TOKEN, where the current element is at depth-1.
        ElementContent el = elStack[elStackDepth - 1];
        // Appends this element's xmlns:p declarations, plus the default namespace when it changed,
        // to the caller's stack. Returns how many entries were added.
        if (el.prefixes != null && el.prefixesEnd != 0) {
            int off = 0;    // 1 when a changed default NS declaration is added after the prefixes
            // off is 1 when the default namespace must be pushed after the prefixes: always at the
            // root, otherwise only when it differs from the parent's.
            if (el.defaultNs != null) {
                if (elStackDepth > 1) {
                    ElementContent parent = elStack[elStackDepth - 2];
                    // The comparison is by reference. An inherited default is the parent's own
                    // String, copied in onStartTag, so it counts as unchanged.
                    if (el.defaultNs != parent.defaultNs)
                        off = 1;
                }
                else
                    off = 1; // only for level 1, and when default NS was declared
            }
            // The stack is enlarged by the entry count; the arrays are then filled from index
            // used.
            prefixes.enlarge(el.prefixesEnd + off);
            System.arraycopy(el.prefixes, 0, prefixes.prefixes, prefixes.used, el.prefixesEnd);
            System.arraycopy(el.prefixValues, 0, prefixes.prefixValues, prefixes.used, el.prefixesEnd);
            System.arraycopy(el.prefixPrevNs, 0, prefixes.previousPrefixValues, prefixes.used, el.prefixesEnd);
            prefixes.used += el.prefixesEnd;
            if (off > 0) {
                // A null prefix entry stands for the default namespace.
                prefixes.prefixes[ prefixes.used ] = null;
                prefixes.prefixValues[ prefixes.used ] = el.defaultNs;
                if (elStackDepth > 1)
                    prefixes.previousPrefixValues[ prefixes.used ] = elStack[elStackDepth - 2].defaultNs;
                else
                    prefixes.previousPrefixValues[ prefixes.used ] = null;
                prefixes.used++;
            }
            // Example: <a xmlns:p="u" xmlns="v"> as root pushes (p,u,prev) and (null,v,null) and
            // returns 2.
            return el.prefixesEnd + off;
        }
        else if (el.defaultNs != null) {
                // With no prefixed declarations, only a changed or root default namespace produces
                // an entry; the rule is the same as for off above.
                boolean takeIt = false;
                if (elStackDepth > 1) {
                    ElementContent parent = elStack[elStackDepth - 2];
                    if (el.defaultNs != parent.defaultNs)
                        takeIt = true;
                }
                else
                    takeIt = true;
                if (takeIt) {
                    // Example: root <a xmlns="u"> pushes (null,"u",null) and returns 1.
                    prefixes.enlarge(1);
                    prefixes.prefixes[ prefixes.used ] = null;
                    prefixes.prefixValues[ prefixes.used ] = el.defaultNs;
                    if (elStackDepth > 1)
                        prefixes.previousPrefixValues[ prefixes.used ] = elStack[elStackDepth - 2].defaultNs;
                    else
                        prefixes.previousPrefixValues[ prefixes.used ] = null;
                    prefixes.used++;
                    return 1;
                }
        }
        return 0;
    }



    /** true if the current content consists of whitespace only */
    public boolean whitespaceContent() throws TokenizerException {
        if (eventType != CONTENT)
            throw new TokenizerException("no content available to read");
        // Returns the negation of the tokenizer's seenContent flag; next() relies on the same flag
        // to reject non-whitespace text outside the root.
        return !tokenizer.seenContent;
    }



    /** Return the current state of the event
     * that can be: END_DOCUMENT, START_TOKEN, END_TOKEN or CONTENT
     */
    public byte currentState() {
        return eventType;
    }


    /** Build a DOM Element from the current element, reading until that element ends */
    public Element getDOMRepresentation(Document doc) throws TokenizerException
    {
        // Expected to start on a START_TOKEN. Events are pulled with next() until that element's
        // END_TOKEN, and the method returns there without advancing, so the caller resumes from
        // that END_TOKEN.
        try {
            Element ret = null;
            // Number of open elements in the copy; reaching 0 ends it.
            int depth = 0;
            Stack nodeStack = new Stack();

            // The current event is handled first, so the element whose START_TOKEN is current
            // becomes the root of the copy.
            int tok = currentState();
            do {
                switch (tok) {
                    case CONTENT: {
                        Text text = doc.createTextNode(readContent());
                        if (nodeStack.empty())
                            nodeStack.push(text);
                        else
                            ((Element)nodeStack.peek()).appendChild(text);
                        break;
                    }

                    case START_TOKEN: {
                        final ElementContent elContent = getElementContent();
                        final Element el = doc.createElementNS(elContent.uri, elContent.qName);
                        // The root of the copy receives every binding in scope plus its default
                        // namespace, so the detached subtree keeps resolvable prefixes.
                        if (depth == 0) {
                            ret = el;
                            if (elContent.defaultNs != null)
                                el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", elContent.defaultNs);

                            // prefix2Ns also holds the root's own declarations. The loop below
                            // sets them again under the same name, which replaces the value rather
                            // than duplicating it.
                            Iterator i = prefix2Ns.entrySet().iterator();
                            while(i.hasNext()) {
                                Map.Entry e = (Map.Entry)i.next();
                                if (e.getValue() != null) {
                                    String prefix = (String)e.getKey();
                                    String ns     = (String)e.getValue();
                                    // The xml prefix is implicitly bound and is not written as a
                                    // declaration.
                                    if (!"xml".equals(prefix)) {
                                        el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:"+prefix, ns);
                                    }
                                }
                            }
                        }
                        else {
                            // declare the default namespace only if it differs from the parent's
                            if (elContent.defaultNs != null) {
                                // For nested elements a default declaration is written only when
                                // it differs by equals from the parent's, or when no parent record
                                // exists.
                                final ElementContent parentElement = getElementContent(1);
                                if (parentElement == null || !elContent.defaultNs.equals(parentElement.defaultNs ))
                                    el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", elContent.defaultNs);
                            }
                        }
                        // The element's own declarations; an empty or null prefix is written as a
                        // plain xmlns attribute.
                        for (int i = 0; i < elContent.prefixesEnd; i++) {
                            final String prefix = elContent.prefixes[i];
                            if (!"xml".equals(prefix)) {
                                // Entries from the xmlns:p path always have a prefix, but an empty
                                // or null one is handled anyway.
                                if (prefix != null && prefix.length() > 0)
                                    el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:"+prefix, elContent.prefixValues[i]);
                                else
                                    el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", elContent.prefixValues[i]);
                            }
                        }

                        // Ordinary attributes use the URIs resolved in onStartTag; unprefixed ones
                        // have a null URI.
                        for (int i = 0; i < attrPosEnd; i++) {
                            final Attribute ap = attrPos[i];
                            el.setAttributeNS(ap.uri, ap.qName, ap.value);
                        }

                        nodeStack.push(el);
                        depth++;
                        break;
                    }

                    case END_TOKEN: {
                        // Closes the innermost copied element and attaches it to its parent; when
                        // depth reaches 0 the finished root is returned.
                        depth--;
                        final Element el = (Element)nodeStack.pop();
                        if (depth > 0) {
                            ((Element)nodeStack.peek()).appendChild(el);
                        }
                        else
                            return ret;
                        break;
                    }

                    default:
                        break;
                }
                // IOException from reading ahead is wrapped into TokenizerException below.
                tok = next();
            } while (depth > 0);
            return ret;
        } catch (IOException e) {
            throw new TokenizerException(e);
        }
    } // end getDOMRepresentation




    /**
     * Grows the element stack to twice the requested size, or to 25 when the size is 0, only if it
     * is currently smaller.
     */
    private void ensureCapacity (int size) {
        int newSize = size * 2;
        if (newSize == 0)
            newSize = 25;
        // Existing records are kept, so their prefix arrays are reused; only the new slots get
        // fresh records.
        if (elStackSize < newSize) {
            ElementContent[] newStack = new ElementContent[newSize];
            if (elStack != null)
                System.arraycopy(elStack, 0, newStack, 0, elStackSize);
            for (int i = elStackSize; i < newSize; i++)
                newStack[i] = new ElementContent();
            elStack = newStack;
            elStackSize = newSize;
        }
    }

    private void ensureAttribs (int size) {
        // Same growth rule as ensureCapacity, but callers pass attrPosEnd+1. The first call
        // allocates 2 slots, then 6 when two are full, then 14.
        int newSize = size * 2;
        if (newSize == 0)
            newSize = 25;
        // Because callers pass attrPosEnd+1, the doubled size always exceeds attrPosEnd, so every
        // call allocates.
        if (attrPosEnd < newSize) {
            Attribute[] newAttrPos = new Attribute[newSize];
            if (attrPos != null)
                System.arraycopy(attrPos, 0, newAttrPos, 0, attrPosSize);
            for (int i = attrPosSize; i < newSize; i++)
                newAttrPos[i] = new Attribute();
            attrPos = newAttrPos;
            attrPosSize = newSize;
        }
    }


    /**
     * Per-element record: qName, split name, resolved URI and effective default namespace. It also
     * holds three parallel arrays: each declared prefix, its URI, and the binding it replaced in
     * prefix2Ns.
     */
    private class ElementContent {

        /** element QName, URI, local name, prefix and default namespace */
        String qName, uri, localName, prefix, defaultNs;

        /** number of declared prefixes and capacity of the prefix arrays */
        int prefixesEnd, prefixesSize;
        /**
         * Only the first prefixesEnd entries are valid; the arrays are allocated lazily by
         * ensureCapacity.
         */
        String[] prefixes, prefixValues, prefixPrevNs;

        private void ensureCapacity (int size) {
            int newSize = size * 2;
            if (newSize == 0)
                newSize = 25;
            // Same doubling rule as the outer ensureCapacity; only the first prefixesEnd entries
            // are copied into the new arrays.
            if (prefixesSize < newSize) {
                String[] newPrefixes = new String[newSize];
                String[] newPrefixValues = new String[newSize];
                String[] newPrefixPrevNs = new String[newSize];
                if (prefixes != null) {
                    System.arraycopy(prefixes, 0, newPrefixes, 0, this.prefixesEnd);
                    System.arraycopy(prefixValues, 0, newPrefixValues, 0, this.prefixesEnd);
                    System.arraycopy(prefixPrevNs, 0, newPrefixPrevNs, 0, this.prefixesEnd);
                }
                prefixes = newPrefixes;
                prefixValues = newPrefixValues;
                prefixPrevNs = newPrefixPrevNs;
                prefixesSize = newSize;
            }
        }
    } // End of the class-definition




  // string storage

    static final int TABLE_SIZE = 256;
    /**
     * TABLE_MASK keeps the low 8 bits of the hash to select one of 256 slots.
     */
    static final int TABLE_MASK = TABLE_SIZE-1 ;

    /**
     * Per instance, each slot holds the characters of the last name stored there together with the
     * matching String.
     */
    final char[][] charTable = new char[TABLE_SIZE][];
    final String[] translatedString = new String[TABLE_SIZE];

    /**
     * Mixes the first character shifted left, the last character, and for lengths above 3 the
     * middle and second-to-last characters, then the length. Example "ab": 97<<1 = 194, 194 ^ 98 =
     * 160, 160 ^ 2 = 162.
     */
    static final int shash (char[] chr, int off, int l) {
        int hv;
        hv = ((int)chr[off]) << 1;
        if ( l > 1) {
            hv ^= ((int)chr[off+l-1]);
            if ( l > 3) {
                hv ^= ((int)chr[off + (l >> 1)]) << 2;
                hv ^= ((int)chr[off+l-2]);
            }
        }
        hv ^= l;

        return hv;
    }


    /**
     * Each slot keeps a single entry with no chaining. A hit returns the stored String; a miss
     * replaces the slot. Repeated names then share one String while differing names that collide
     * evict each other.
     */
    private final String getString(char[] chr, int off, int l) {
        int hv = shash(chr, off, l);
        hv &= TABLE_MASK;
        char[] p = charTable[hv];
        // Empty slot: the characters are copied and a new String is stored.
        if (p == null) {
            charTable[hv] = p = new char[l];
            System.arraycopy(chr, off, p, 0, l);
            return translatedString[hv] = new String(chr, off, l);
        }
        else {
            // A length mismatch means a different name, so the slot is replaced without comparing
            // characters.
            if (l != p.length) {
                charTable[hv] = p = new char[l];
                System.arraycopy(chr, off, p, 0, l);
                return translatedString[hv] = new String(chr, off, l);
            }
            else {
                // Characters are compared from the end backwards; the first mismatch replaces the
                // slot.
                for (int i = l - 1, chrp = off + l - 1; i >= 0; i--, chrp--)
                    if (p[ i ] != chr[ chrp ]) {
                        charTable[hv] = p = new char[l];
                        System.arraycopy(chr, off, p, 0, l);
                        return translatedString[hv] = new String(chr, off, l);
                    }
                // All characters matched, so the String already stored for this slot is returned
                // without allocating.
                return translatedString[hv];
            }
        }
    }

}
