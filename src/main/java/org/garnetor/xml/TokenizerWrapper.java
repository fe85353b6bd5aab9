package org.garnetor.xml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * <p/>
 * The intention of this class is to provide API for building wrappers
 * for Tokenizer.</p>
 * <p/>
 * This is done by the means of Tokenizer methods that provides Dynamic
 * binding to methods of underlying Tokenizer (setTokenizer).  Subclasses can
 * override methods and inspect/return values of their own or just
 * defer to default implementation using the getTokenizer method.</p>
 */

public class TokenizerWrapper implements Tokenizer {

    /**
     * Token used for all content tokens
     */
    private final static Token CONTENT_TOKEN = new Token();

    static {
        // Shared by every content override. Only its type is used, and the text itself lives in
        // the state's content field.
        CONTENT_TOKEN.type = CONTENT;
    }


    /**
     * Holds one position's override: a token and, for CONTENT, its text, plus optional prefix
     * data. Any field may be null.
     */
    public static class DefaultTokenizerState implements TokenizerState {

        /**
         * Constructor
         */
        private DefaultTokenizerState(Token currentToken, String content,
                                      Map prefixMap, String[] newPrefixes,
                                      Map newNamespaceDeclarations) {
            this.currentToken = currentToken;
            this.content = content;
            this.namespaceDeclarations = prefixMap;
            this.newNamespaceDeclarations = newNamespaceDeclarations;
            this.newPrefixes = newPrefixes;
        }

        /**
         * Constructor
         */
        public DefaultTokenizerState() {}

        /**
         * Constructor
         */
        public DefaultTokenizerState(Token currentToken) {
            this(currentToken, null, null, null, null);
        }

        /**
         * Utility constructor
         */
        public DefaultTokenizerState(String content) {
            this(CONTENT_TOKEN, content, null, null, null);
        }

        /**
         * Utility constructor
         */
        public DefaultTokenizerState(Token currentToken,
                                     Map newNamespaceDeclarations) {
            this(currentToken, null, null, null, newNamespaceDeclarations);
        }

        /**
         * Utility constructor
         */
        public DefaultTokenizerState(Token currentToken,
                                     Map namespaceDeclarations,
                                     String[] newPrefixes) {
            this(currentToken, null, namespaceDeclarations,
                 newPrefixes, null);
        }

        /**
         * Returns current token for this state
         */
        public Token getToken() {
            return currentToken;
        }

        /**
         * Sets current token for this state
         */
        public void setToken(Token currentToken) {
            this.currentToken = currentToken;
        }

        /**
         * Returns current content for this state
         */
        public String getContent() {
            return content;
        }

        /**
         * Sets current content for this state
         */
        public void setContent(String content) {
            this.content = content;
        }

        /**
         * Returns namespace declarations (prefix to uri mapping)
         * for this state
         */
        public Map getNamespaceDeclarations() {
            return namespaceDeclarations;
        }

        /**
         * Returns new namespace declarations for this state
         * They override existing declarations found in currently
         * wrapped tokenizer.
         */
        public Map getNewNamespaceDeclarations() {
            return newNamespaceDeclarations;
        }

        /**
         * Sets namespace declarations for this state
         */
        public void setNamespaceDeclarations(Map namespaceDeclarations) {
            this.namespaceDeclarations = namespaceDeclarations;
        }

        /**
         * Returns newly declared prefixes even if caller provides
         * only SetOfPrefixes
         */
        public String[] getNewPrefixes() {
            return newPrefixes;
        }

        /**
         * Sets newly declared prefixes even if caller provides
         * only SetOfPrefixes
         */
        public void setNewPrefixes(String[] newPrefixes) {
            this.newPrefixes = newPrefixes;
        }

        private Token currentToken;
        private String content;
        private Map namespaceDeclarations;
        private Map newNamespaceDeclarations;
        private String[] newPrefixes;
    }

    /**
     * Non-null when returned from getCurrentState means the wrapper answers from it instead of the
     * wrapped tokenizer.
     */
    public static interface TokenizerState {
        Token getToken();
        String getContent();
        Map getNamespaceDeclarations();
        Map getNewNamespaceDeclarations();
        String[] getNewPrefixes();
    }

    private Tokenizer tokenizer;
    private TokenizerState state;

    /**
     * Cache
     */
    private DefaultTokenizerState defaultState;

    /**
     * Constructor
     */
    public TokenizerWrapper(final Tokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    /**
     * Returns current tokenizer state
     */
    protected TokenizerState getCurrentState() {
        return state;
    }

    /**
     * Sets tokenizer state for this wrapper effectively
     * dynamically rebinding all tokenizer methods to
     * this state
     */
    protected void setCurrentState(TokenizerState state) {
        this.state = state;
    }

    /**
     * Utility setCurrentState method. Useful for changing
     * tokenizer state of underlying tokenizer
     */
    private void setCurrentState(Token currentToken, String content,
                                 Map prefixMap, String[] newPrefixes) {
        // One cached state object is reused for every setCurrentToken/setCurrentContent call. A
        // TokenizerState obtained earlier from getCurrentState changes when the wrapper is
        // rebound. Its newNamespaceDeclarations is never set, so it stays null.
        if (defaultState == null) {
            defaultState = new DefaultTokenizerState();
        }
        defaultState.setToken(currentToken);
        defaultState.setContent(content);
        defaultState.setNamespaceDeclarations(prefixMap);
        defaultState.setNewPrefixes(newPrefixes);
        setCurrentState(defaultState);
    }

    /**
     * Utility method that rebinds tokenizer methods to
     * specified token. Thus currentToken represents
     * dynamically bound token for wrapper instance.
     */
    protected void setCurrentToken(Token currentToken) {
        setCurrentState(currentToken, null, null, null);
    }

    /**
     * Utility method that rebinds tokenizer methods to
     * specified content. Thus currentToken represents
     * dynamically bound token for wrapper instance.
     */
    protected void setCurrentContent(String content) {
        setCurrentState(CONTENT_TOKEN, content, null, null);
    }

    /**
     * Utility setCurrentToken method. Useful for changing
     * tokenizer state of underlying token that establishes total
     * prefixMap Map via prefixMap and newly declared prefix set via
     * newPrefixes array
     */
    protected void setCurrentToken(Token currentToken, Map prefixMap,
                                   String[] newPrefixes) {
        setCurrentState(currentToken, null, prefixMap, newPrefixes);
    }

    /**
     * Returns currently used tokenizer instance
     */
    protected Tokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * Sets currently used tokenizer instance
     */
    protected void setTokenizer(final Tokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    /**
     * Returns name that is encountered in this record.
     * For element records this will be the name of start_token.
     *
     * @return - the current element name
     * @exception TokenizerException when not on START_TOKEN or END_TOKEN
     */
    public String getLocalName() throws TokenizerException {
        // A null state means no override is active, and every accessor delegates to the wrapped
        // tokenizer. Otherwise the answer comes only from the state's token.
        TokenizerState state = getCurrentState();
        if (state == null) {
            return tokenizer.getLocalName();
        }
        Token t = state.getToken();
        if (t.type != START_TOKEN && t.type != END_TOKEN) {
            throw new TokenizerException("Not available - "  +
                                         "not in token");
        }
        return t.localName;
    }

    /**
     * Returns namespace that is in scope for the current token for this
     * record.
     * For element records this will be the namespace of start_token.
     *
     * @return - the current element namespace
     * @exception TokenizerException when not on START_TOKEN or END_TOKEN
     */
    public String getNamespace() throws TokenizerException {
        TokenizerState state = getCurrentState();
        if (state == null) {
            return tokenizer.getNamespace();
        }
        Token t = state.getToken();
        if (t.type != START_TOKEN && t.type != END_TOKEN) {
            throw new TokenizerException("Not available - "  +
                                         "not in token");
        }
        return t.uri;
    }

    /**
     * Returns namespace for specified prefix name
     */
    public String getNamespaceForPrefix(final String prefix) {
        TokenizerState state = getCurrentState();
        if (state == null) {
            return tokenizer.getNamespaceForPrefix(prefix);
        }
        // New declarations shadow the full prefix map. If the state carries neither, the lookup
        // goes to the wrapped tokenizer.
        Map namespaceDeclarations = state.getNewNamespaceDeclarations();
        if (namespaceDeclarations == null) {
            namespaceDeclarations = state.getNamespaceDeclarations();
        }
        if (namespaceDeclarations == null) {
            return tokenizer.getNamespaceForPrefix(prefix);
        }
        return (String)namespaceDeclarations.get(prefix);
    }

    /**
     * <p>Returns DOM representation of XML subtree under current
     * tokenizer state. Factor is supplied for creating DOM objects</p>
     *
     * @param factory specifies factory for creation of DOM objects
     * @return DOM representation of XML subtree.
     * @exception org.garnetor.xml.TokenizerException
     */
    public Element getDOMRepresentation(final Document factory)
        throws TokenizerException {
        TokenizerState state = getCurrentState();
        if (state == null) {
            return tokenizer.getDOMRepresentation(factory);
        }
        // No DOM can be built from an overriding state; only the delegate path works.
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * Returns DOM representation for any tokenizer instance.
     * All prefix mappings in scope are declared on the root element,
     * newly declared prefixes on the nested elements.
     *
     * @param factory instance of DOM Document for creating DOM
     * objects
     * @return DOM Element created from factory for this tokenizer
     * @exception TokenizerException when I/O or syntax errors occur
     */
    public static Element getDOMRepresentation(Tokenizer tokenizer,
                                               Document factory)
        throws TokenizerException {
        try {
            // Only the root element uses this map, and it is taken before the root's start tag is
            // read.
            Map prefix2Ns = tokenizer.getCurrentPrefixMap();

            Element ret = null;
            int depth = 0;
            Stack nodeStack = new Stack();

            // The walk starts from whatever the tokenizer is on. Starting on START_TOKEN, it
            // returns at the matching END_TOKEN without advancing past it. Starting on CONTENT,
            // the loop runs once, advances one step and returns null.
            int tok = tokenizer.currentState();
            Token token = new Token();
            DeclaredPrefixesStack prefixStack = new DeclaredPrefixesStack();
            do {
                switch (tok) {
                case CONTENT: {
                    Text text = factory.createTextNode(tokenizer.readContent());
                    // A text node met at depth 0 has no parent to attach to, so it is never part
                    // of the result.
                    if (nodeStack.empty()) {
                        nodeStack.push(text);
                    } else {
                        ((Element) nodeStack.peek()).appendChild(text);
                    }
                    break;
                }
                case START_TOKEN: {
                    tokenizer.readToken(token);
                    String qName;
                    if (token.prefix == null ||
                        token.prefix.length() == 0) {
                        qName = token.getLocalName();
                    }
                    else {
                        qName = token.prefix + ':' + token.getLocalName();
                    }

                    Element el = factory.createElementNS(token.getNamespace(),
                                                         qName);
                    // The root receives every in-scope binding so the detached subtree keeps its
                    // namespaces. Nested elements get only the prefixes they newly declare.
                    if (depth == 0) {
                        // root element
                        ret = el;
                        // dump ns2prefix mappings
                        for (Iterator i = prefix2Ns.entrySet().iterator();
                             i.hasNext(); ) {
                            Map.Entry e = (Map.Entry)i.next();
                            // Entries with a null URI are skipped rather than written as empty
                            // declarations.
                            if (e.getValue() == null) {
                                continue;
                            }
                            String prefix = (String) e.getKey();
                            String ns = (String) e.getValue();
                            addPrefixDeclaration(prefix, el, ns);
                        }
                    } else {
                        // The stack object is reused as a buffer. Resetting used makes only this
                        // element's own declarations get copied.
                        prefixStack.used = 0;
                        tokenizer.pushNewlyDeclaredPrefixes(prefixStack);
                        for (int i = 0; i < prefixStack.used; i++) {
                            String prefix = prefixStack.prefixes[i];
                            String ns = prefixStack.prefixValues[i];
                            addPrefixDeclaration(prefix, el, ns);
                        }
                    }

                    // insert attributes
                    for (int i = 0; i < token.getAttributeCount(); i++) {
                        Attribute ap = token.getAttribute(i);
                        el.setAttributeNS(ap.uri,
                                          ap.qName,
                                          ap.value);
                    }
                    nodeStack.push(el);
                    // incr depth
                    depth++;
                }
                break;
                case END_TOKEN: {
                    // Depth is decremented before the check, so 0 means the root's end tag was
                    // just read.
                    depth--;
                    Element el = (Element) nodeStack.pop();
                    if (depth > 0) {
                        ((Element) nodeStack.peek()).appendChild(el);
                    }
                    else {
                        // root element closed
                        return ret;
                    }
                }
                break;
                } // end of switch
                tok = tokenizer.next();
            } while (depth > 0);
            return ret;
        } catch (IOException e) {
            throw new TokenizerException(e);
        }
    }

    /**
     * Private utility method
     */
    private static void addPrefixDeclaration(String prefix, Element el,
                                             String ns)
    {
        // A null or empty prefix is the default namespace and becomes a plain xmlns attribute. The
        // xml prefix is predefined by XML Namespaces and is never declared.
        if (prefix == null || prefix.length() == 0) {
            el.setAttribute("xmlns", ns);
        } else if (!"xml".equals(prefix)) {
            el.setAttributeNS("http://www.w3.org/2000/xmlns/",
                              "xmlns:" + prefix,
                              ns);
        }
    }

    public QName parseQName(String qName) {
        TokenizerState state = getCurrentState();
        if (state == null) {
            return tokenizer.parseQName(qName);
        }
        // A name starting with '{' is taken as {uri}localName. An empty string throws from charAt.
        if (qName.charAt(0) == '{') {
            return QName.valueOf(qName);
        }

        // With no colon, p is -1 and the whole string is the local name. With a leading colon, p
        // is 0 and the prefix stays null. For example, "ns:item" gives p=2, prefix "ns" and local
        // name "item".
        int p = qName.indexOf(':');
        String prefix = null;
        String localName = qName.substring(p+1);
        if (p > 0) {
            prefix = qName.substring(0, p);
        }
        return new QName(getNamespaceForPrefix(prefix),
                         localName);

    }

    /**
     * Reposition to next token of document.  Returns after reading token
     * off queue/stream.
     *
     * @return - the next state. Legal values are any of the
     *           tokenizer defines.
     *
     * @exception - see class description for exceptions that
     *              may be thown.
     */
    public byte next() throws TokenizerException, IOException {
        // Clearing the override here makes every method delegate to the wrapped tokenizer again.
        // Without it, a token or content set for the previous position would keep hiding the real
        // stream after advancing.
        setCurrentState(null);
        return tokenizer.next();
    }

    /**
     * Utility method that move to next document element.
     * Skips content tokens until the next non content
     * token is encountered. Skips tokenizer in document order.
     *
     * @exception - see class description for exceptions that
     *              may be thown.
     */
    public static byte nextElement(Tokenizer tokenizer)
        throws IOException, TokenizerException {
        byte state;
        // Returns the first non-content state, which may be END_DOCUMENT.
        while ((state = tokenizer.next()) == CONTENT) {}
        return state;
    }

    /**
     * Utility method that move to next sibling element.
     * Skips content tokens until the next non content
     * token is encountered.  Skips tokenizer in document order
     * until sibling element is encountered. If sibling is encountered
     * parent close might be closed terminating sibling search.
     *
     * @exception - see class description for exceptions that
     *              may be thown.
     */
    public static byte nextSibling(Tokenizer tokenizer)
        throws TokenizerException, IOException, IllegalStateException {
        byte tok;
        // Sibling search counts depth relative to the element the tokenizer is on, so it must
        // start on a start tag.
        if (tokenizer.currentState() != START_TOKEN) {
            throw new IllegalStateException("Tokenizer MUST be on START_TOKEN");
        }

        int depth = 0;
        while (true) {
            tok = nextElement(tokenizer);
            switch (tok) {
            case END_DOCUMENT:
                return END_DOCUMENT;
            case START_TOKEN:
                depth++;
                break;
            case END_TOKEN:
                // The END_TOKEN that takes depth below zero is the current element's own end tag.
                // For <p><a><b/></a><c/></p> on a: b opens (1), b closes (0), a closes (-1), then
                // the result is c's START_TOKEN. If a were last, it would be p's END_TOKEN.
                if (--depth < 0) {
                    return nextElement(tokenizer);
                }
                break;
            default:
                // Only element boundaries and END_DOCUMENT can come back from nextElement here.
                // Any other state, such as UNKNOWN, aborts.
                throw new TokenizerException("Unexpected Token - " +
                                             tokenToString(tok));
            }
        }
    }

    /**
     * Returns the current state of the tokenizer. No read
     * is performed on the stream.
     *
     * @return - the current state.
     * @see UNKNOWN for statement on unknown state.
     */
    public byte currentState() {
        TokenizerState state = getCurrentState();
        if (state == null) {
            return tokenizer.currentState();
        }
        Token t = state.getToken();
        if (t == null) {
            // A non-null state must carry a token. The message reports the wrapped tokenizer's
            // position to locate which override broke this.
            throw new RuntimeException("Error: TokenizerWrapper " +
                                       getClass() + " returned " +
                                       "state != null but state.getToken()" +
                                       " == null! (wrapped tokenizer==" + tokenizer + ","  +
                                       " wrapped tokenizer.currentState() ==" +
                                       tokenizer.currentState() +
                                       ")");
        }
        return t.type;
    }

    /**
     * Reads the content encountered within the token. Returns the content of the
     * token if one is available. If a token is not available this
     * method throws an exception.
     *
     * @return the content of a token
     * @exception org.garnetor.xml.TokenizerException
     */
    public String readContent() throws TokenizerException {
        TokenizerState state = getCurrentState();
        if (state == null) {
            return tokenizer.readContent();
        }
        Token t = state.getToken();
        if (t.type != CONTENT) {
            throw new TokenizerException("no content available to"
                                         + " read");
        }
        return state.getContent();
    }

    /**
     * Reads the token encountered in the stream at current position
     * into the passed in Token instance. If no token is available an
     * exception is thrown. If a token is available but the state is
     * not START_TOKEN or END_TOKEN, an exception is thrown.
     *
     * @param stoken - previously instantiated Token that will be
     *  populated with token info.
     * @exception org.garnetor.xml.TokenizerException
     */
    public void readToken(final Token stoken) throws TokenizerException,
    IOException {
        TokenizerState state = getCurrentState();
        if (state == null) {
            tokenizer.readToken(stoken);
            return;
        }
        Token t = state.getToken();
        // For an end tag only uri, localName and type are copied. The prefix and attributes in
        // stoken are left as they were.
        if (t.type == END_TOKEN) {
            stoken.uri       = t.uri;
            stoken.localName = t.localName;
            stoken.type      = END_TOKEN;
            return;
        }
        if (t.type != START_TOKEN) {
            throw new TokenizerException("no token to be read");
        }
        stoken.type = START_TOKEN;
        stoken.uri = t.uri;
        stoken.localName = t.localName;
        stoken.prefix = t.prefix;

        // Capacity is ensured before the loop, which writes into attArr slots by index up to
        // attEnd.
        stoken.ensureCapacity(t.attEnd);
        stoken.attEnd = t.attEnd;

        // Clone attributes
        for (int i = 0; i < t.attEnd; i++) {
            Attribute ap = t.attArr[i];
            Attribute att = stoken.attArr[i];
            att.prefix = ap.prefix;
            att.qName = ap.qName;
            att.localName = ap.localName;
            att.value = ap.value;
            att.uri = ap.uri;
        }
    }

    /**
     * Reads content encountered for token and compares it with
     * content tested by String.trim() to determine if content has only
     * whitespace in it.
     *
     * @return - returns boolean indicating whether the content has
     *           only whitespace in it.
     *
     * @exception - see class description for exceptions that
     *              may be thown.
     */
    public boolean whitespaceContent() throws TokenizerException {
        TokenizerState state = getCurrentState();
        if (state == null) {
            return tokenizer.whitespaceContent();
        }
        Token t = state.getToken();
        if (t.type != CONTENT) {
            throw new TokenizerException("No content available");
        }
        // trim removes every character up to U+0020, so content made only of such characters
        // counts as whitespace.
        String content = state.getContent().trim();
        // check if content only whitespace
        return content.length() == 0;
    }

    /**
     * Returns set of prefixes encountered in scope until now.
     * Returned map is not thread safe and is not modifiable by underlying
     * tokenizer.
     *
     * @return Map instance containing prefix to uri mapping
     */
    public Map getCurrentPrefixMap() {
        TokenizerState state = getCurrentState();
        if (state == null) {
            return tokenizer.getCurrentPrefixMap();
        }
        Map namespaceDeclarations = state.getNewNamespaceDeclarations();
        if (namespaceDeclarations == null) {
            return state.getNamespaceDeclarations();
        }
        // A new map is built from the wrapped tokenizer's bindings and the state's new
        // declarations are put over it. For a prefix present in both maps, the new declaration
        // is what remains.
        Map merged = new HashMap(tokenizer.getCurrentPrefixMap());
        merged.putAll(namespaceDeclarations);
        return merged;
    }

    /**
     * Returns arrays of currently declared prefixes.
     * This method should be called after reading of
     * START_TOKEN or END_TOKEN and represents set of
     * newly declared prefixes that were declared
     * in current state of tokenizer.
     * Strings put into arrays by this method must be used
     * immediately or cloned first since underlying tokenizer
     * might reuse them after execution of next method
     *
     * @param prefixes Instance of DeclaredPrefixesStack that will
     * be used for returning declared prefixes
     * @return returns total count of prefixes inserted into prefixes.
     */
    public int pushNewlyDeclaredPrefixes(final DeclaredPrefixesStack prefixes) {
        TokenizerState state = getCurrentState();
        if (state == null) {
            return tokenizer.pushNewlyDeclaredPrefixes(prefixes);
        }
        Map namespaceDeclarations = state.getNewNamespaceDeclarations();
        // New declarations take precedence and are appended in the map's iteration order.
        // previousPrefixValues is nulled because the override carries no earlier binding.
        if (namespaceDeclarations != null) {
            // defaults to new namespace declarations in this case
            int newPrefixCount = namespaceDeclarations.size();
            // Room is made before writing, because the loop writes newPrefixCount entries starting
            // at index used.
            prefixes.enlarge(newPrefixCount);
            int l = prefixes.used + newPrefixCount;
            // copy newly declared prefixes
            Iterator it = namespaceDeclarations.entrySet().iterator();
            for (int i = prefixes.used ; i < l; i++) {
                Map.Entry entry = (Map.Entry)it.next();
                prefixes.prefixes[i] = (String)entry.getKey();
                prefixes.prefixValues[i] = (String)entry.getValue();
                prefixes.previousPrefixValues[i] = null;
            }
            // increase prefixes counter
            prefixes.used += newPrefixCount;
            return newPrefixCount;
        }
        namespaceDeclarations = state.getNamespaceDeclarations();
        String[] newPrefixes = state.getNewPrefixes();

        // Defer to the wrapped tokenizer only when the override supplies no prefix data and the
        // wrapped tokenizer itself sits on a start or end tag. Otherwise a missing newPrefixes
        // yields 0.
        if (namespaceDeclarations == null &&
            newPrefixes == null &&
            tokenizer != null) {
            byte token = tokenizer.currentState();
            if (token == START_TOKEN || token == END_TOKEN) {
                return tokenizer.pushNewlyDeclaredPrefixes(prefixes);
            }
        }

        if (newPrefixes == null) {
            return 0;
        }

        // Filling from newPrefixes requires namespaceDeclarations to be set, since each prefix's
        // URI is looked up there. Entries are appended after the existing ones.
        prefixes.enlarge(newPrefixes.length);
        // Fill the preexisting set of declared prefixes
        int l = prefixes.used + newPrefixes.length;
        for (int i = prefixes.used ; i < l; i++) {
            // Slots are offset by the count already used. For example, used=3 and two new prefixes
            // fill slots 3 and 4 from newPrefixes[0] and [1].
            String newPrefix = newPrefixes[i - prefixes.used];
            prefixes.prefixes[i] = newPrefix;
            prefixes.prefixValues[i] = (String)namespaceDeclarations.get(newPrefix);
            prefixes.previousPrefixValues[i] = null;
        }
        // increase prefixes counter
        prefixes.used += newPrefixes.length;
        return newPrefixes.length;
    }

    /**
     * Returns String representation of token type.
     */
    public static String tokenToString(byte token) {
        switch (token) {
        case START_TOKEN: return "START_TOKEN";
        case END_TOKEN: return "END_TOKEN";
        case CONTENT: return "CONTENT";
        case END_DOCUMENT: return "END_DOCUMENT";
        case UNKNOWN: return "UNKNOWN";
        // Unknown codes are shown by their numeric value.
        default: return "Token=" + token;
        }
    }
}
