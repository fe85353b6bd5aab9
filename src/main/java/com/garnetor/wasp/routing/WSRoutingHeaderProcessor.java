/*
 * Reads and writes the WS-Routing rp:path SOAP header and links it to the addressing headers kept
 * in the call context. On input, processInput and processInputFault remove the header from the
 * message and parse it with deserializePath into a Path; storeIncomingPath then turns that Path
 * into an AddressingHeaders object stored under "addressing.input". On output, processOutput
 * builds a Path from the "addressing.output" headers and adds it to the message as a
 * RoutingCreatingTokenizer, which streams the element one token at a time from fixed tables. A
 * one-time check of the default client handler chain sets bcMode, which drops the mustUnderstand
 * mark and skips outgoing headers that have no message ID.
 */
package com.garnetor.wasp.routing;

import com.garnetor.debug.Category;
import com.garnetor.wasp.HProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * HeaderProcessor class dealing with the &lt;rp:path&gt; headers.
 *
 * Tokenizer state codes: 1 end of document, 2 start element, 3 end element, 4 content.
 */
public class WSRoutingHeaderProcessor implements HProcessor {

    private static final Category log = Category.getCategory("com.garnetor.wasp.WSRoutingHeaderProcessor");

    /**
     * The namespace of WS-Routing.
     */
    public static final String ROUTING_HEADER_NS = "http://schemas.xmlsoap.org/rp";

    /**
     * The top-level element name, usually <tt>path</tt>
     */
    public static final String ROUTING_HEADER_NAME = "path";

    /**
     * The name under which the current Path value is stored in the call context.
     */
    public static final String CALL_CONTEXT_CURRENT_PATH_KEY = "routing.current.path";

    /**
     * Set to false at the start of each processOutput and to true only after msg.addHeader
     * returns, so it reports whether the latest output call actually wrote a header.
     */
    private boolean headerCreated;
    /**
     * True when detectBCMode finds the named addressing handler in the default client chain. Read
     * by processOutput and by the inner tokenizer when it writes its first token.
     */
    private boolean bcMode = false;
    /**
     * Makes detectBCMode scan the handler chain at most once per instance.
     */
    private boolean bcModeDetected = false;

    public boolean wasHeaderCreated() {
        return headerCreated;
    }

    /**
     * This is <pre>(Path)Current.getCallContext().getContextData().get(CALL_CONTEXT_CURRENT_PATH_KEY)</pre>.
     */
    static public Path getCurrentPath() {
        return getCurrentPath(Current.getCallContext().getContextData());
    }

    /**
     * Returns null both when the key is absent and when the stored value is not a Path. The second
     * case is logged as an error instead of letting the cast failure propagate.
     */
    static public Path getCurrentPath(Map callContext) {
        try {
            return (Path)callContext.get(CALL_CONTEXT_CURRENT_PATH_KEY);
        } catch (ClassCastException e) {
            log.error("CallContext contains non-Path as the current Path");
            return null;
        }
    }

    /**
     * Maps an incoming Path onto addressing input headers: to becomes the destination, id the
     * message ID and relatesTo the related message ID. Works on the thread's Current call context,
     * not a passed-in map, and expects path.rev, when set, to hold a non-null via array, which
     * deserializeVias always supplies.
     */
    static public void storeIncomingPath(Path path) {
        Map callContext = Current.getCallContext().getContextData();

        AddressingHeaders addrInput = new AddressingHeaders(new EndpointReference(path.to), path.id);
        addrInput.setRelatedMessageID(path.relatesTo, null);        

        if (path.rev != null && path.rev.via.length > 0) {
            addrInput.replyTo = new EndpointReference(path.rev.via[0].value);
        } else {
            addrInput.replyTo = new EndpointReference("http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous");

        }

        callContext.put("addressing.input", addrInput);
    }

    /**
     * The caller must make sure "addressing.output" is present in callContext, because its fields
     * are read directly in bc mode and in createPath.
     */
    public void processOutput(Message msg, Map callContext, String soapAction) throws HeaderProcessingException {
        headerCreated = false;

        // Must run before the bcMode test below, because bcMode is only set here.
        detectBCMode();

        AddressingHeaders addrOut = (AddressingHeaders)callContext.get(
            "addressing.output");
        // In bc mode, outgoing addressing without a message ID produces no routing header, and
        // headerCreated stays false.
        if (bcMode && addrOut.messageID == null) {
            return;
        }

        Path path = createPath(callContext);

        // only requests (no relatesTo) carry the SOAP action
        if (path.relatesTo == null) {
            path.action = soapAction;
        }

        // The tokenizer is built over the finished Path, so every change to path must happen
        // before this line. Its constructor already advances to the opening path element.
        Tokenizer t = new RoutingCreatingTokenizer(path, msg);
        try {
            msg.addHeader(t);
            headerCreated = true;
        } catch (IOException e) {
            log.error("an IOException occurred when adding the Routing header", e);
            throw new HeaderProcessingException("IOException when adding the Routing header.");
        } catch (TokenizerException e) {
            log.error("a tokenizer exception occurred when adding the Routing header", e);
            throw new HeaderProcessingException("Tokenizer exception when adding the Routing header.");
        } catch (MessageProcessingException e) {
            log.error("a MessageProcessingException occurred when adding the Routing header", e);
            throw new HeaderProcessingException("MessageProcessingException when adding the Routing header.");
        }
    }

    /**
     * Variant that uses the thread's Current call context. It does nothing without
     * "addressing.output", and it passes a null SOAP action, so a request written from here
     * carries an empty action element.
     */
    public void processOutput(Message msg) throws HeaderProcessingException {
        headerCreated = false;
        Map callContext = Current.getCallContext().getContextData();
        AddressingHeaders addrOut = (AddressingHeaders)callContext.get(
            "addressing.output");
        if (addrOut != null) {
            processOutput(msg, callContext, null);
        }
    }

    /**
     * Builds the outgoing Path: id comes from the output message ID and relatesTo from the
     * RESPONSE-related ID. Both via holders are allocated, but their arrays are filled only as
     * decided below.
     */
    private Path createPath(Map callContext) {
        AddressingHeaders addrOut = (AddressingHeaders)callContext.get(
            "addressing.output");

        Path pathOut = new Path();

        pathOut.id = addrOut.messageID;
        pathOut.relatesTo = addrOut.getRelatedMessageID(AddressingHeaders.Relationship.RESPONSE);
        pathOut.rev = new Path.Vias();
        pathOut.fwd = new Path.Vias();

        // A missing replyTo gives null here and is treated the same as the anonymous role address
        // below.
        String localURI = addrOut.replyTo != null ? addrOut.replyTo.getAddress() : null;

        if (localURI != null && !"http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous".equals(localURI)) {
            pathOut.rev.via = new Path.Via[1];
            pathOut.rev.via[0] = new Path.Via();
            pathOut.rev.via[0].value = localURI;

            pathOut.fwd.via = new Path.Via[1];
            pathOut.fwd.via[0] = new Path.Via();
            pathOut.fwd.via[0].vid = null;
        } else {
            pathOut.rev.via = new Path.Via[0];
        }
        return pathOut;
    }

    public void processOutputFault(Message msg) throws HeaderProcessingException {
        // no special ways for faults
        processOutput(msg);
    }

    /**
     * Works the same way as processInput: a fault message has its routing header removed, parsed
     * and stored like any other message.
     */
    public void processInputFault(Message msg) throws HeaderProcessingException {
        // no special ways for faults
        Tokenizer t;
        try {
            // Once fetched, the header is removed from the message so later processing does not
            // see it. getHeader signals more than one rp:path header with
            // MultipleHeadersException, which is reported as a header processing failure.
            t = msg.getHeader(new QName(ROUTING_HEADER_NS, ROUTING_HEADER_NAME));
            if (t != null) {
                msg.removeHeader(new QName(ROUTING_HEADER_NS, ROUTING_HEADER_NAME));
            }
        } catch (MultipleHeadersException e) {
            log.error("Too many Routing headers present in one message.");
            throw new HeaderProcessingException("Multiple Routing headers present in one message.");
        }

        // A message with no routing header leaves the call context untouched.
        if (t == null)
            return;

        Path p = deserializePath(t);
        storeIncomingPath(p);
    }

    /**
     * Messages without an rp:path header pass through unchanged. Otherwise the header is removed,
     * and "addressing.input" in the current call context is overwritten with values from it.
     */
    public void processInput(Message msg) throws HeaderProcessingException {
        Tokenizer t;
        try {
            t = msg.getHeader(new QName(ROUTING_HEADER_NS, ROUTING_HEADER_NAME));
            if (t != null) {
                msg.removeHeader(new QName(ROUTING_HEADER_NS, ROUTING_HEADER_NAME));
            }
        } catch (MultipleHeadersException e) {
            log.error("Too many Routing headers present in one message.");
            throw new HeaderProcessingException("Multiple Routing headers present in one message.");
        }

        if (t == null)
            return;

        Path p = deserializePath(t);
        storeIncomingPath(p);
    }

    /**
     * Expects t to be positioned on the opening path element. Each loop turn moves to the next
     * child start element and skips any text between children. After a child is consumed, the
     * tokenizer sits on that child's end element, and next() steps past it. Leaving the loop on
     * anything other than the path end element, such as end of document, is reported as malformed.
     */
    private Path deserializePath(Tokenizer t) throws HeaderProcessingException {
        Path p = new Path();

        try {
            byte state = t.next();
            while (state == Tokenizer.START_TOKEN || state == Tokenizer.CONTENT) {
                skipContent(t);
                state = t.currentState();
                if (state != Tokenizer.START_TOKEN) {
                    break;
                }

                // Children outside the routing namespace are skipped whole, including all their
                // descendants.
                if (!ROUTING_HEADER_NS.equals(t.getNamespace())) {
                    skipUnknownElement(t);
                    state = t.next();
                    continue;
                }

                String localname = t.getLocalName();

                if ("action".equals(localname)) {
                    p.action = readString(t);
                } else if ("to".equals(localname)) {
                    p.to = readString(t);
                } else if ("from".equals(localname)) {
                    p.from = readString(t);
                } else if ("id".equals(localname)) {
                    p.id = readString(t);
                } else if ("relatesTo".equals(localname)) {
                    p.relatesTo = readString(t);
                } else if ("req".equals(localname)) {
                    // A req element fills fwd and a rev element fills rev, both through
                    // deserializeVias.
                    p.fwd = deserializeVias(t);
                } else if ("rev".equals(localname)) {
                    p.rev = deserializeVias(t);
                } else if ("fault".equals(localname)) {
                    p.fault = deserializeFault(t);
                } else {
                    // Routing-namespace children with unrecognized names are skipped rather than
                    // rejected.
                    skipUnknownElement(t);
                }
                state = t.next();
            }
            if (state != Tokenizer.END_TOKEN) {
                throw new HeaderProcessingException("malformed <routing> element");
            }
        } catch (IOException e) {
            log.error("an IOException occurred when reading the Routing header", e);
            throw new HeaderProcessingException("IOException when trying to parse the Routing header.");
        } catch (TokenizerException e) {
            log.error("a tokenizer exception occurred when reading the Routing header", e);
            throw new HeaderProcessingException("Tokenizer exception when trying to parse the Routing header.");
        }
        return p;
    }

    /**
     * Collects the text of each addr or via child of a req or rev element, in document order, into
     * a Via array with vid left null. The loop mirrors deserializePath and must end on the
     * element's own end token. An element with no recognized children yields an empty array, never
     * null.
     */
    private Path.Vias deserializeVias(Tokenizer t) throws HeaderProcessingException {
        List v_vias = new ArrayList();
        try {
            byte state = t.next();
            while (state == Tokenizer.START_TOKEN || state == Tokenizer.CONTENT) {
                skipContent(t);
                state = t.currentState();
                if (state != Tokenizer.START_TOKEN) {
                    break;
                }

                if (!ROUTING_HEADER_NS.equals(t.getNamespace())) {
                    skipUnknownElement(t);
                    state = t.next();
                    continue;
                }

                String localName = t.getLocalName();
                if ("addr".equals(localName) || "via".equals(localName)) {
                    Path.Via via = new Path.Via();
                    via.value = readString(t);
                    v_vias.add(via);
                } else {
                    skipUnknownElement(t);
                }

                state = t.next();
            }

            if (state != Tokenizer.END_TOKEN) {
                String s = "malformed <routing> element";
                log.error(s);
                throw new HeaderProcessingException(s);
            }
        } catch (IOException e) {
            log.error("an IOException occurred when reading the Routing header", e);
            throw new HeaderProcessingException("IOException when trying to parse the Routing header.");
        } catch (TokenizerException e) {
            log.error("a tokenizer exception occurred when reading the Routing header", e);
            throw new HeaderProcessingException("Tokenizer exception when trying to parse the Routing header.");
        }

        Path.Vias vias = new Path.Vias();
        vias.via = (Path.Via[])v_vias.toArray(new Path.Via[0]);
        return vias;
    }

    /**
     * Skips the whole fault element and returns null, so a parsed Path never has a fault set.
     */
    private Path.Fault deserializeFault(Tokenizer t) throws HeaderProcessingException, TokenizerException, IOException {
        // fault details are not read, the element is skipped
        skipUnknownElement(t);
        return null;
    }

    /**
     * Reads the text of a leaf element and leaves the tokenizer on its end token. An empty element
     * gives "". A child element, or anything other than one content token followed by the end,
     * raises an error naming the unexpected token type.
     */
    private static String readString(Tokenizer t) throws HeaderProcessingException {
        try {
            String elementName = t.getLocalName();
            String ret = "";
            byte state = t.next();
            if (state == Tokenizer.CONTENT) {
                ret = t.readContent();
                state = t.next();
            }
            if (state != Tokenizer.END_TOKEN) {
                throw new HeaderProcessingException("Unexpected token " + Tokenizer.typeNames[state] + " in reading contents of element " + elementName);
            }
            return ret;
        } catch (TokenizerException e) {
            log.error("a TokenizerException occurred when reading the Routing header", e);
            throw new HeaderProcessingException("a TokenizerException occurred when reading the Routing header");
        } catch (IOException e) {
            log.error("an IOException occurred when reading the Routing header", e);
            throw new HeaderProcessingException("a TokenizerException occurred when reading the Routing header");
        }
    }

    /**
     * Advances past consecutive content tokens and stops on the first token that is not content.
     * It does not move at all if the current token is not content.
     */
    private static void skipContent(Tokenizer t) throws TokenizerException, IOException {
        int state = t.currentState();
        while (state == Tokenizer.CONTENT) {
            state = t.next();
        }
    }

    /**
     * Called on a start element. It counts nested starts and ends until the matching end element,
     * then returns with that end as the current token. Example: for <x><y/></x> the depth goes 1,
     * 2, 1, 0. Reaching end of document first is an error.
     */
    private static void skipUnknownElement(Tokenizer t) throws HeaderProcessingException, TokenizerException, IOException {
        int depth = 1;
        log.warn("skipping unknown element {" + t.getNamespace() + "}" + t.getLocalName());
        do {
            int currentState = t.next();

            switch (currentState) {
                case Tokenizer.START_TOKEN:
                    depth++;
                    break;
                case Tokenizer.END_TOKEN:
                    depth--;
                    break;
                case Tokenizer.END_DOCUMENT:
                    HeaderProcessingException e = new HeaderProcessingException("Unexpected tokenizer end of document in routing header.");
                    log.error(e);
                    throw e;
            }

        } while (depth > 0);
    }

    /**
     * Streams a Path as the tokens of an &lt;rp:path&gt; header.
     */
    class RoutingCreatingTokenizer implements Tokenizer {

        private Path path;
        /**
         * Code of the current token, which stays 0 until the constructor's first next().
         * getLocalName and getNamespace reject 0.
         */
        private byte state = 0;
        /**
         * Index into states and localNames of the next token to emit. It jumps forward to skip
         * absent optional elements.
         */
        private int count = 0;
        private String localName;
        /**
         * Text for the current content token. readContent returns "" when it is null.
         */
        private String content;
        /**
         * Attributes of the current token: mustUnderstand on the path start, vid on entry starts,
         * otherwise null.
         */
        private Attribute[] attrs;

        private Message message = null;

        RoutingCreatingTokenizer(Path path, Message msg) {
            message = msg;

            this.path = path;
            try {
                // Positions the tokenizer on the opening path element before it is handed to the
                // message, so the first token is already current.
                next();
            } catch (TokenizerException tExcp) { // cannot happen
            }
        }

        /**
         * Token codes by slot, using the class comment's codes. A leaf element takes three slots
         * (start, content, end), and a container takes one start slot and one end slot. Slot 0
         * opens path and slot 51 closes it. This table and localNames must both keep 52 entries
         * and stay in step with the case numbers in next().
         */
        private byte[] states = new byte[]{
            2,
            2, 4, 3,
            2, 4, 3,
            2,
            2, 4, 3,
            3,
            2,
            2, 4, 3,
            3,
            2, 4, 3,
            2, 4, 3,
            2, 4, 3,
            2,
            2, 4, 3,
            2, 4, 3,
            2, 4, 3,
            2,
            2, 4, 3,
            3,
            2, 4, 3,
            2, 4, 3,
            2, 4, 3,
            3,
            3
        };

        /**
         * Local name for each slot of states; content slots carry null. Example: slots 1 to 3 are
         * the action start, its text and its end.
         */
        private String[] localNames = new String[]{
            "path",
            "action",
            null,
            "action",

            "to",
            null,
            "to",

            "req",

            "addr",
            null,
            "addr",

            "req",

            "rev",

            "via",
            null,
            "via",

            "rev",
            "from",
            null,
            "from",

            "id",
            null,
            "id",

            "relatesTo",
            null,
            "relatesTo",

            "fault",

            "faultcode",
            null,
            "faultcode",

            "faultreason",
            null,
            "faultreason",

            "endpoint",
            null,
            "endpoint",

            "found",

            "at",
            null,
            "at",

            "found",

            "maxsize",
            null,
            "maxsize",

            "maxtime",
            null,
            "maxtime",

            "retryAfter",
            null,
            "retryAfter",

            "fault",

            "path"
        };

        /**
         * Position in the via array currently being written. It is reset to 0 when a list is
         * exhausted, so the next list starts at its first entry.
         */
        private int arrayPos = 0;

        /**
         * Emits one token per call by reading the current slot. A case for an optional element
         * either emits its start or moves count past the whole element and loops again, so each
         * call produces a token. Example with only to absent: after the action end, count jumps
         * from 4 to 7, then from 7 to 12 for rev.
         */
        public byte next() throws TokenizerException {
            boolean shouldLoop;

            do {
                shouldLoop = false;
                switch (count) {

                    // The path start is the only token given the mustUnderstand attribute, set to
                    // 1 under the message's own attribute name.
                    case 0:
                        theUsual();
                        // mark the header mustUnderstand unless in bc mode

                        if (!bcMode) {
                            Attribute mU = new Attribute();

                            QName muQName = message.getAttrQNameMustUnderstand();

                            mU.localName = muQName.getLocalPart();
                            mU.uri = muQName.getNamespaceURI();
                            mU.value = "1";
                            attrs = new Attribute[1];
                            attrs[0] = mU;
                        }

                        break;

                    // action
                    case 1:
                        // Clears the mustUnderstand attribute so it is not repeated on the action
                        // element.
                        attrs = null;
                        theUsual();
                        break;

                    // The action element is always written. When path.action is null, its text
                    // reads as "".
                    case 2:
                        theUsual();
                        content = path.action;
                        break;

                    case 3:
                        theUsual();
                        break;

                    // to
                    case 4:
                        // An absent to skips its three slots, 4 to 6.
                        if (path.to != null) {
                            theUsual();
                        } else {
                            count = 7;
                            shouldLoop = true;
                        }
                        break;

                    case 5:
                        theUsual();
                        content = path.to;
                        break;

                    case 6:
                        theUsual();
                        break;

                    // req is never written, continue with rev
                    case 7:

                        // Jumping to 12 passes over the whole req block, slots 7 to 11.
                        count = 12;
                        shouldLoop = true;
                        break;

                    // fwd's addr
                    case 8:
                        // Writes one addr start for each fwd entry, adding a vid attribute when
                        // that entry has one. When the list is done, or null, count jumps to the
                        // req end at slot 11.
                        if (path.fwd.via != null && path.fwd.via.length > arrayPos) {
                            theUsual();

                            if (path.fwd.via[arrayPos] != null &&  path.fwd.via[arrayPos].vid != null) {
                                Attribute vidattr = new Attribute();
                                vidattr.localName = "vid";
                                vidattr.uri = ROUTING_HEADER_NS;
                                vidattr.value = path.fwd.via[arrayPos].vid;
                                attrs = new Attribute[1];
                                attrs[0] = vidattr;
                            }

                            break;
                        }

                        arrayPos = 0;
                        count = 11;
                        shouldLoop = true;
                        break;

                    // Takes the entry's value and advances arrayPos. A null value falls through to
                    // slot 10, so the element is written as a start and an end with no content
                    // token.
                    case 9:
                        theUsual();
                        content = path.fwd.via[arrayPos++].value;

                        if (content != null) {
                            break;
                        }
                        // no content: emit the end element right away

                    case 10:
                        // Closing an entry clears the attributes and sends count back to 8 to look
                        // at the next entry.
                        theUsual();
                        attrs = null;
                        count = 8;
                        break;

                    case 11:
                        theUsual();
                        break;

                    // rev
                    case 12:
                        // An absent rev skips ahead to from at slot 17.
                        if (path.rev != null) {
                            theUsual();
                        } else {
                            count = 17;
                            shouldLoop = true;
                        }
                        break;

                    // rev's via
                    case 13:
                        if (path.rev.via != null && path.rev.via.length > arrayPos) {
                            theUsual();

                            if (path.fwd.via[arrayPos] != null && path.fwd.via[arrayPos].vid != null) {
                                Attribute vidattr = new Attribute();
                                vidattr.localName = "vid";
                                vidattr.uri = ROUTING_HEADER_NS;
                                vidattr.value = path.fwd.via[arrayPos].vid;
                                attrs = new Attribute[1];
                                attrs[0] = vidattr;
                            }

                            break;
                        }

                        arrayPos = 0;
                        count = 16;
                        shouldLoop = true;
                        break;

                    case 14:
                        theUsual();
                        content = path.rev.via[arrayPos++].value;

                        if (content != null) {
                            break;
                        }
                        // no content: emit the end element right away

                    case 15:
                        // Returns to slot 13 for the next reverse entry.
                        theUsual();
                        attrs = null;
                        count = 13;
                        break;

                    case 16:
                        theUsual();
                        break;

                    // from
                    case 17:
                        // from, id and relatesTo follow the same pattern as to: each is written
                        // only when non-null, otherwise count jumps past its three slots.
                        if (path.from != null) {
                            theUsual();
                        } else {
                            count = 20;
                            shouldLoop = true;
                        }
                        break;

                    case 18:
                        theUsual();
                        content = path.from;
                        break;

                    case 19:
                        theUsual();
                        break;

                    // id
                    case 20:
                        if (path.id != null) {
                            theUsual();
                        } else {
                            count = 23;
                            shouldLoop = true;
                        }
                        break;

                    case 21:
                        theUsual();
                        content = path.id;
                        break;

                    case 22:
                        theUsual();
                        break;

                    // relatesTo
                    case 23:
                        if (path.relatesTo != null) {
                            theUsual();
                        } else {
                            count = 26;
                            shouldLoop = true;
                        }
                        break;

                    case 24:
                        theUsual();
                        content = path.relatesTo;
                        break;

                    case 25:
                        theUsual();
                        break;

                    // fault 
                    case 26:
                        // Without a fault, slots 26 to 50 are skipped, and the path end at slot 51
                        // follows.
                        if (path.fault != null) {
                            theUsual();
                        } else {
                            count = 51;
                            shouldLoop = true;
                        }
                        break;

                    case 50:
                        theUsual();
                        break;

                    // Closes the path element; the next call reports end of document.
                    case 51:
                        theUsual();
                        break;

                    // end of document
                    case 52:
                        // End of document has no slot in the tables. count moves to 53, so any
                        // later next() throws.
                        state = Tokenizer.END_DOCUMENT;
                        count++;
                        break;


                    default:
                        throw new TokenizerException("next() after the end of the document!");
                }
            } while (shouldLoop);

            return state;
        }

        /**
         * Copies the code and name for the current slot and moves to the next slot. Callers set
         * content, attrs or count after this call.
         */
        private void theUsual() {
            state = states[count];
            localName = localNames[count];
            count++;
        }

        public String getLocalName() throws TokenizerException {
            if (state == 0)
                throw new TokenizerException("Invalid state.");

            return localName;
        }

        public String getNamespace() throws TokenizerException {
            if (state == 0)
                throw new TokenizerException("Invalid state.");

            return ROUTING_HEADER_NS;
        }

        public String getNamespaceForPrefix(String prefix) {
            return null;
        }

        public QName parseQName(String qname) {
            return null;
        }

        public byte currentState() {
            return state;
        }

        public String readContent() throws TokenizerException {
            if (state != Tokenizer.CONTENT)
                throw new TokenizerException("Invalid state.");

            if (content == null)
                return ("");
            else
                return content;
        }

        /**
         * Fills the token from the current state. attEnd is the attribute count, or 0 when there
         * are no attributes.
         */
        public void readToken(Token stoken) throws TokenizerException {
            if (stoken == null)
                throw new TokenizerException("Null token to fill.");

            stoken.clear();

            stoken.type = state;
            stoken.uri = ROUTING_HEADER_NS;
            stoken.localName = localName;
            stoken.attArr = attrs;

            if (attrs != null) {
                stoken.attEnd = attrs.length;
            } else {
                stoken.attEnd = 0;
            }
        }

        public boolean whitespaceContent() throws TokenizerException {
            if (state != Tokenizer.CONTENT)
                throw new TokenizerException("Invalid state.");
            return false;
        }
        public Map getCurrentPrefixMap() {
            return null;
        }
        public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack) {
            return 0;
        }



        public Element getDOMRepresentation(Document document) throws TokenizerException {
            throw new UnsupportedOperationException("not supported");
        }
    }


    /**
     * Runs its body once per processor instance. The instance lock means concurrent first calls
     * still scan the chain only once, and later calls return at once. bcMode becomes true only
     * when a handler of the named addressing class appears in the DefaultClientHandlers chain.
     */
    private synchronized void detectBCMode() {
        if (!bcModeDetected) {
            bcModeDetected = true;

            // Looks up the handler repository by name in the global Context.
            HandlerRepository handlerRepository = (HandlerRepository)Context.getInstance("wasp.core.jaxrpc_handler_repository");
            HandlerRepository.HandlerChainRepresentation chain = handlerRepository.getHandlerChain("DefaultClientHandlers");

            for (int i = 0; i < chain.getHandlersCount(); i++) {
                WaspHandlerInfo hi = chain.getHandler(i);
                if ("com.ixretia.wsaddressing.WSAddressingHandler".equals(hi.getHandlerClass().getName())) {
                    bcMode = true;
                    break;
                }
            }
        }
    }
}
