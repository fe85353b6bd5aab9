/*
 * Turns a stream of XML tokens from a Tokenizer into SOAP-encoding events (array and structure
 * starts, primitives, references, nulls and ends) that a caller pulls one at a time. setInput or
 * setInputMessage reads the first start element into the shared token buffer. Each next call
 * classifies the element held there by its SOAP encoding and XML Schema instance attributes. A
 * plain element stays UNKNOWN_START until getCurrentToken or getPrimitiveTokenValue reads what
 * follows it and decides between primitive and structure. The getters read fields filled by the
 * latest next call, so they must be used before the next advance, and each state-checked getter
 * throws IllegalStateException unless the current token is one it accepts.
 */
package com.garnetor.soap.encoding;

import com.garnetor.wasp.Constants;
import com.garnetor.xmlrpc.encoding.EncodingRepository;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessagePart;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads RPC calls using soap encoding.
 */
public class SOAPEncodingTokenizer implements EncodingTokenizer {
    protected Message message;

    /**
     * Source of XML tokens; next, goToNextToken and processUnknownEncodingToken advance it, and a
     * sub-encoding tokenizer is handed this same instance.
     */
    protected Tokenizer currentTokenizer;
    /**
     * Single reusable buffer: every readToken overwrites it, so the name and attribute reads in
     * next always refer to the element read most recently.
     */
    protected Token token = new Token();
    /**
     * Open-container count: starts at 1, rises when an array or structure opens and falls on each
     * END_TOKEN; at 0 the next call to next reports END_OF_ENCODING. Primitive, null and reference
     * elements consume their own end tag without changing it.
     */
    protected int nestingDepth;

    /**
     * Set only when an element names an encodingStyle outside SOAP encoding; while set, most
     * getters forward to it instead of reading this object's fields.
     */
    protected EncodingTokenizer subEncodingTokenizer;
    protected String encodingId;
    protected String subEncodingStyle;

    protected String soapStructureName;
    protected String soapStructureNamespace;
    protected QName soapStructureType;
    /**
     * Sizes and offsets of the current array; both share the capacity arraySizesSize, only the
     * first arraySizesUsed entries are meaningful, and -1 is the size of an unsized dimension.
     */
    protected int[] arraySizes;
    protected int[] arrayOffset;

    /** Part of the arraySizes array in use */
    protected int arraySizesUsed;
    /**
     * Allocated length of arraySizes and arrayOffset; it is 0 until ensureArraySizeNoCopy first
     * grows them.
     */
    protected int arraySizesSize;

    protected String referenceURL;
    protected String ID;
    protected String content;

    /**
     * EncodingToken code last returned or resolved; the getters check it to decide which fields
     * are valid.
     */
    protected int currentToken;

    /**
     * True between setInput and the first next, so that call decodes the start token setInput
     * already read instead of advancing past it.
     */
    private boolean first;
    /**
     * Prefix and namespace found in the last primitive's text by processUnknownEncodingToken and
     * used by convertToQName; next clears the prefix, so they apply only to the current primitive.
     */
    private String currentQNamePrefix;
    private String currentQNameNamespace;
    /**
     * Raw soapenc position attribute of the current element, parsed on demand by getArrayPosition.
     */
    private String currentArrayPos;

    /**
     * True when this.token already holds the element after the current one; false means the
     * current element is still open and getCurrentToken must still read past it or into it.
     */
    private boolean alreadyOnNextToken;

    /**
     * Reused result buffer of parseArrayPositions; it can be longer than the number of dimensions
     * requested.
     */
    protected int[] parsedArrayPositions;

    /**
     * Looked up from Context when the object is built; it may be null, and next turns that into a
     * RuntimeException only when a foreign encodingStyle appears.
     */
    protected EncodingRepository encodingRepository = (EncodingRepository) Context.getInstance(EncodingRepository.class);

     /**
      * Sets the input for encoding tokenizer.
      * First skips the leading tokens of the message body.
      *
      * @param message Message to read from
      * @param encodingId Encoding ID to use to decode the encoding
      * @throws MessageProcessingException throw it if input cannot be set
      */
    public void setInputMessage( Message message, String encodingId ) throws MessageProcessingException {
        try {
            this.message = message;

            // Read past all tokens that are before the encoded message
            MessagePart part = message.getBody();
            Tokenizer tokenizer = part.getTokenizer();

            // Skip message
            while( tokenizer.next() == Tokenizer.CONTENT );

            // The loop stopped on the first non-content token; setInput reads it and fails unless
            // it is a start element.
            this.setInput( tokenizer, encodingId );
            this.nestingDepth = 1;
        }
        catch( Exception e ) {
            throw new MessageProcessingException( e );
        }
    }

    /**
     * Set the input.
     * This method reads the root element token.
     *
     * @param parser Tokenizer to get tokens from
     * @param encodingId the encodingId to used with encoding repository if sub-encoding is needed
     * @throws MessageProcessingException thrown if setting tokenizer fails
     */
    public void setInput( Tokenizer parser, String encodingId ) throws MessageProcessingException {
        try {
            // Together with first being true, this makes the next call to next decode the token
            // read below without moving the tokenizer.
            this.alreadyOnNextToken = true;
            this.encodingId = encodingId;
            this.currentTokenizer = parser;
            this.nestingDepth = 1;
            this.first = true;

            // Any earlier sub-encoding tokenizer is dropped, so the getters read this object's
            // fields again.
            this.subEncodingTokenizer = null;
            this.subEncodingStyle = null;

            // Copies the parser's current token into the buffer; anything but a start element is
            // rejected.
            this.currentTokenizer.readToken( this.token );

            if( this.token.getType() != Tokenizer.START_TOKEN )
            throw new MessageProcessingException( "Bad token type" );
        }
        catch( TokenizerException e ) {
            throw new MessageProcessingException( e );
        }
        catch( IOException e ) {
            throw new MessageProcessingException( e );
        }
    }

    /**
     * Advances and then resolves the result through getCurrentToken, so an UNKNOWN_START comes
     * back as PRIMITIVE or STRUCTURE_START and the tokenizer has moved on to the following
     * element.
     */
    public int nextToken() throws MessageProcessingException {
        next();
        return getCurrentToken();
    }

    /**
     * Goes to next token
     *
     * @throws MessageProcessingException thrown if reading the next token fails
     */
    public int next() throws MessageProcessingException {
        // Per-element results are cleared so that a type, id or QName prefix of the previous
        // element does not carry over.
        this.soapStructureType = Constants.nullQName;
        this.currentQNamePrefix = null;
        this.ID = null;

        try {
            // Go to next token
            if( !this.first ) {
                // If the caller never resolved the previous element, it is resolved now: a pending
                // UNKNOWN_START is read as primitive or structure, and the tokenizer moves onto
                // the next element, e.g. from an ARRAY_START into its first item.
                if( !this.alreadyOnNextToken ) getCurrentToken();

                // At the end of structure, report end of document
                if( this.nestingDepth == 0 ) {
                    // The first call at depth 0 returns END_OF_ENCODING; a second call finds that
                    // value already current and throws.
                    if( this.currentToken == EncodingToken.END_OF_ENCODING )
                    throw new IllegalStateException( "Attempt to read beyond end of document" );

                    return this.currentToken = EncodingToken.END_OF_ENCODING;
                }
            }
            else this.first = false;

            // Forwarding to a sub encoding tokenizer is not supported here
            if( this.subEncodingTokenizer != null ) throw new UnsupportedOperationException( "todo" );

            // The buffered token is now being consumed; branches that return without reading
            // further leave this false so that getCurrentToken advances later.
            this.alreadyOnNextToken = false;

            // An end tag closes a structure or array: the depth drops and the following token is
            // buffered at once.
            if( this.token.getType() == Tokenizer.END_TOKEN ) {
                // end element token

                this.nestingDepth--; // End element
                goToNextToken();
                return this.currentToken = EncodingToken.TOKEN_END;
            }
            else {
                // start element token

                // Get id attribute, if exists
                this.ID = this.token.getAttributeValue( null, "id" );

                // Check if there is encoding style

                // if encoding style is of a known type, then handle it, otherwise forward to a new tokenizer.
                String encodingStyle  = this.token.getAttributeValue( "http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle" );
                // Only an encodingStyle outside the SOAP encoding namespace switches decoding; a
                // missing attribute, or any value starting with the SOAP encoding URI, keeps
                // decoding here.
                if( encodingStyle != null && !encodingStyle.startsWith( "http://schemas.xmlsoap.org/soap/encoding/" )) {
                    if( this.encodingRepository == null ) {
                        throw new RuntimeException( "No repository when trying to get encoding tokenizer for " +
                                                    encodingStyle );
                    }
                    else {
                        // The repository picks a tokenizer for the encoding id and style; it
                        // shares currentTokenizer, and its first result becomes this object's
                        // current token.
                        this.subEncodingTokenizer = this.encodingRepository.getEncodingTokenizer( this.encodingId, encodingStyle );
                        this.subEncodingStyle = encodingStyle;
                        this.subEncodingTokenizer.setInput( this.currentTokenizer, this.encodingId );
                        return this.currentToken = this.subEncodingTokenizer.next();
                    }
                }

                // Get element name
                this.soapStructureName = this.token.getLocalName();

                // Name and namespace default to the empty string, so the getters return "" rather
                // than null for elements that lack them.
                if( this.soapStructureName == null ) this.soapStructureName = "";
                this.soapStructureNamespace = this.token.getNamespace();
                if( this.soapStructureNamespace == null ) this.soapStructureNamespace = "";

                byte tokenType;

                // Array element position, if any
                this.currentArrayPos = this.token.getAttributeValue( "http://schemas.xmlsoap.org/soap/encoding/", "position" );

                // arrayType is checked before href and nil, so an element carrying both is
                // reported as an array.
                String arrayType = getSoapEncAttribute( "arrayType" );

                if( arrayType != null ) {
                    // parseArrayType must run first: it sets arraySizesUsed and allocates
                    // arrayOffset, which parseArrayOffset then fills and checks against.
                    parseArrayType( arrayType );
                    parseArrayOffset();

                    // The tokenizer stays on the array's start tag; the next advance in
                    // getCurrentToken or next moves it onto the first item.
                    this.nestingDepth++;
                    this.currentToken = EncodingToken.ARRAY_START;
                    return EncodingToken.ARRAY_START;
                }

                // An href without namespace takes precedence over the reference location
                // attribute.
                this.referenceURL = this.token.getAttributeValue( null, "href" );
                if( this.referenceURL == null )
                this.referenceURL = this.token.getAttributeValue( "http://schemas.xmlsoap.org/ws/2002/04/reference/", "location" );

                if( this.referenceURL != null ) {
                    // The very next XML token must be the element's own end tag, so any other
                    // token inside a reference fails; goToNextToken then buffers the element after
                    // it.
                    tokenType = this.currentTokenizer.next();

                    if( tokenType != Tokenizer.END_TOKEN )
                    throw new MessageProcessingException( "Reference must not contain content" );

                    goToNextToken();
                    this.currentToken = EncodingToken.REFERENCE;
                    return EncodingToken.REFERENCE;
                }

                // Four attributes from three XML Schema instance namespaces are accepted; any of
                // them equal to "1" or "true" marks a null, while other values such as "false" are
                // ignored.
                String nil2001 = this.token.getAttributeValue( "http://www.w3.org/2001/XMLSchema-instance", "nil" );
                String null2001 = this.token.getAttributeValue( "http://www.w3.org/2001/XMLSchema-instance", "null" );
                String null2000 = this.token.getAttributeValue( "http://www.w3.org/2000/10/XMLSchema-instance", "null" );
                String null1999 = this.token.getAttributeValue( "http://www.w3.org/1999/XMLSchema-instance", "null" );

                // Any of the nil/null attributes set to true marks a null value
                if( ( nil2001 != null && ( "1".equals( nil2001 ) || "true".equals( nil2001 ) ) ) ||
                    ( null2001 != null && ( "1".equals( null2001 ) || "true".equals( null2001 ) ) ) ||
                    ( null2000 != null && ( "1".equals( null2000 ) || "true".equals( null2000 ) ) ) ||
                    ( null1999 != null && ( "1".equals( null1999 ) || "true".equals( null1999 ) ) ) ) {
                    // As with references, the end tag must follow at once and the depth stays
                    // unchanged.
                    tokenType = this.currentTokenizer.next();

                    if( tokenType != Tokenizer.END_TOKEN )
                    throw new MessageProcessingException( "Null must not contain content" );

                    goToNextToken();
                    this.currentToken = EncodingToken.NULL;
                    return EncodingToken.NULL;
                }

                String typeName;

                // xsi:type is looked up in the 2001, 2000/10 and 1999 namespaces in that order,
                // and the first one found wins.
                typeName = this.token.getAttributeValue( "http://www.w3.org/2001/XMLSchema-instance", "type" );

                if( typeName == null )
                typeName = this.token.getAttributeValue( "http://www.w3.org/2000/10/XMLSchema-instance", "type" );

                if( typeName == null )
                typeName = this.token.getAttributeValue( "http://www.w3.org/1999/XMLSchema-instance", "type" );

                if( typeName != null ) {
                    // convertToQName sees a null currentQNamePrefix here because next cleared it,
                    // so the type's prefix is resolved through the tokenizer's current bindings.
                    this.soapStructureType = convertToQName( typeName );

                }
                else if( "http://www.w3.org/2001/XMLSchema".equals( this.soapStructureNamespace ) ) {
                    // Without xsi:type, an element in the XML Schema namespace names its own type,
                    // e.g. <xsd:int> gives type {XMLSchema}int.
                    this.soapStructureType = new QName( this.soapStructureNamespace, this.soapStructureName );

                    // Its name and namespace are cleared, so getTokenName and getTokenNamespaceURI
                    // return null for such elements.
                    this.soapStructureName = null;
                    this.soapStructureNamespace = null;
                }
                else {
                    this.soapStructureType = Constants.nullQName;
                }

                // Whether the element holds text or children is unknown until more tokens are
                // read, so classification is deferred to processUnknownEncodingToken.
                this.currentToken = EncodingToken.UNKNOWN_START;
                return EncodingToken.UNKNOWN_START;
            }
        }
        catch( TokenizerException e ) {
            throw new MessageProcessingException( e );
        }
        catch( IOException e ) {
            throw new MessageProcessingException( e );
        }
        catch( NoSuchEncodingException e ) {
            throw new MessageProcessingException( e );
        }
    }

    /**
     * Skips content tokens to the next start or end tag and buffers it, or marks the buffer
     * END_DOCUMENT when input runs out; either way the buffer then holds the element after the
     * current one.
     */
    private void goToNextToken() throws MessageProcessingException {
        try {
            byte tokenType;
            do {
                tokenType = this.currentTokenizer.next();
            }
            while( tokenType == Tokenizer.CONTENT );
            if( tokenType != Tokenizer.END_DOCUMENT ) {
                 this.currentTokenizer.readToken(this.token);
            } else {
                this.token.type = Tokenizer.END_DOCUMENT;
            }
            this.alreadyOnNextToken = true;
        }
        catch( TokenizerException e ) {
            throw new MessageProcessingException( e );
        }
        catch( IOException e ) {
            throw new MessageProcessingException( e );
        }
    }

    /**
     * Resolves an UNKNOWN_START by reading what follows its start tag. Text followed directly by
     * the end tag makes a PRIMITIVE whose value is all content tokens joined; anything else makes
     * a STRUCTURE_START with depth raised. For <v>42</v> content is "42" and the token after </v>
     * is buffered; for <v><a/></v> the <a> start is buffered. An empty <v></v> becomes an empty
     * structure whose end tag next reports as TOKEN_END.
     */
    private void processUnknownEncodingToken() throws MessageProcessingException {
        byte tokenType;
        try {
            tokenType = this.currentTokenizer.next();
        if( tokenType == Tokenizer.CONTENT ) {
            // Defaults for text without a colon: the empty prefix bound to the default namespace,
            // so a value like "Foo" later resolves against it.
            this.currentQNamePrefix = "";

            this.currentQNameNamespace = this.currentTokenizer.getNamespaceForPrefix( null );

            this.content = this.currentTokenizer.readContent();

            // The first colon in the accumulated text defines the prefix, and while none is found
            // the search repeats after each appended chunk. For "tns:Foo" the prefix is "tns" and
            // its namespace is captured while the element is still open. A colon at position 0
            // ends the search without setting a prefix.
            for( int colonPos = -1; ; ) {
                if( colonPos < 0 ) {
                    colonPos = this.content.indexOf( ':' );

                    if( colonPos > 0 ) {
                        this.currentQNamePrefix = this.content.substring( 0, colonPos );

                        this.currentQNameNamespace = this.currentTokenizer.getNamespaceForPrefix( this.currentQNamePrefix );
                    }
                }

                tokenType = this.currentTokenizer.next();

                if( tokenType != Tokenizer.CONTENT ) break;

                 this.content += this.currentTokenizer.readContent();
            }

            // Text followed by a start tag is mixed content; the text is dropped and the element
            // is handled as a structure below.
            if( tokenType == Tokenizer.END_TOKEN ) {
                goToNextToken();
                this.currentToken = EncodingToken.PRIMITIVE;
                return;
            }
        }

        // The token reached, a child start tag or the element's end tag, is buffered, and marking
        // alreadyOnNextToken keeps getCurrentToken from advancing past it.
        this.currentTokenizer.readToken( this.token );

        this.nestingDepth++; // Start element
        this.currentToken = EncodingToken.STRUCTURE_START;
        this.alreadyOnNextToken = true;
        }
        catch( TokenizerException e ) {
            throw new MessageProcessingException( e );
        }
        catch( IOException e ) {
            throw new MessageProcessingException( e );
        }
    }

    /**
     * Gets the current token as an Element.
     * The token must be an element token.
     *
     * @param doc The <code>Document</code> to use when creating the
     * <code>Element</code>
     */
    public Element getElementTokenValue( Document doc ) throws MessageProcessingException {
        // Forces the current token to STRUCTURE_START and builds the DOM element from the
        // tokenizer's present position; unlike nextAsElement, it does not advance first.
        this.currentToken = EncodingToken.STRUCTURE_START;

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.nextAsElement( doc );

        try {
            return this.currentTokenizer.getDOMRepresentation( doc );
        }
        catch( TokenizerException e ) {
            throw new MessageProcessingException( e );
        }
    }

    /**
     * Goes to the next token and returns it as an Element.
     * The token must be an element token.
     *
     * @param doc The <code>Document</code> to use when creating the
     * <code>Element</code>
     */
    public Element nextAsElement( Document doc ) throws MessageProcessingException {
        // next runs first so the buffered element is decoded and its attributes recorded; the DOM
        // then comes from the tokenizer position, or from the sub-encoding tokenizer when one was
        // selected.
        next(); // Go to start element
        this.currentToken = EncodingToken.STRUCTURE_START;

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.nextAsElement( doc );

        try {
            return this.currentTokenizer.getDOMRepresentation( doc );
        }
        catch( TokenizerException e ) {
            throw new MessageProcessingException( e );
        }
    }

    /**
     * Repeated calls return the same code without reading, because after the first call
     * currentToken is no longer UNKNOWN_START and alreadyOnNextToken is true.
     */
    public int getCurrentToken() throws MessageProcessingException {
        if( this.currentToken == EncodingToken.UNKNOWN_START ) processUnknownEncodingToken();
        if( !this.alreadyOnNextToken ) goToNextToken();
        return this.currentToken;
    }

    public String getTokenName() throws MessageProcessingException {
        // Accepted for every element-level token; TOKEN_END and END_OF_ENCODING carry no element
        // and fail here, with the state's name in the message.
        if(
            this.currentToken != EncodingToken.UNKNOWN_START &&
            this.currentToken != EncodingToken.STRUCTURE_START &&
            this.currentToken != EncodingToken.ARRAY_START &&
            this.currentToken != EncodingToken.REFERENCE &&
            this.currentToken != EncodingToken.PRIMITIVE &&
            this.currentToken != EncodingToken.NULL
        )
        throw new IllegalStateException( "Bad state: " + EncodingToken.tokenNames[ this.currentToken ] );

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.getTokenName();

        // The empty string when the element had no name, and null when it was an XML Schema
        // element named after its type.
        return this.soapStructureName;
    }

    public String getTokenNamespaceURI() throws MessageProcessingException {
        if(
            this.currentToken != EncodingToken.UNKNOWN_START &&
            this.currentToken != EncodingToken.STRUCTURE_START &&
            this.currentToken != EncodingToken.ARRAY_START &&
            this.currentToken != EncodingToken.REFERENCE &&
            this.currentToken != EncodingToken.PRIMITIVE &&
            this.currentToken != EncodingToken.NULL
        )
        throw new IllegalStateException( "Bad state" );

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.getTokenNamespaceURI();

        return this.soapStructureNamespace;
    }

    public String getTokenTypeName() throws MessageProcessingException {
        if(
            this.currentToken != EncodingToken.UNKNOWN_START &&
            this.currentToken != EncodingToken.STRUCTURE_START &&
            this.currentToken != EncodingToken.ARRAY_START &&
            this.currentToken != EncodingToken.REFERENCE &&
            this.currentToken != EncodingToken.PRIMITIVE &&
            this.currentToken != EncodingToken.NULL
        )
        throw new IllegalStateException( "Bad state" );

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.getTokenTypeName();

        // Identity comparison with Constants.nullQName, which next assigns whenever no type was
        // found.
        if( this.soapStructureType != Constants.nullQName )
        return this.soapStructureType.getLocalPart();

        return null;
    }

    public String getTokenTypeNamespaceURI() throws MessageProcessingException {
        if(
            this.currentToken != EncodingToken.UNKNOWN_START &&
            this.currentToken != EncodingToken.STRUCTURE_START &&
            this.currentToken != EncodingToken.ARRAY_START &&
            this.currentToken != EncodingToken.REFERENCE &&
            this.currentToken != EncodingToken.PRIMITIVE &&
            this.currentToken != EncodingToken.NULL
        )
        throw new IllegalStateException( "Bad state" );

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.getTokenTypeNamespaceURI();

        if( this.soapStructureType != Constants.nullQName ) {
            return this.soapStructureType.getNamespaceURI();
        }
        return null;
    }

    public int[] getArrayDimensions() throws MessageProcessingException {
        if( this.currentToken != EncodingToken.ARRAY_START )
        throw new IllegalStateException( "Bad state" );

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.getArrayDimensions();

        // A fresh array trimmed to the used dimensions, so callers cannot alter the stored sizes;
        // e.g. arrayType "xsd:int[2,3]" gives {2,3} and "xsd:int[]" gives {-1}.
        int[] arr = new int[this.arraySizesUsed];
        System.arraycopy( this.arraySizes, 0, arr, 0, this.arraySizesUsed );

        return arr;
    }

    public int[] getArrayOffset() throws MessageProcessingException {
        if( this.currentToken != EncodingToken.ARRAY_START )
        throw new IllegalStateException( "Bad state : " + EncodingToken.tokenNames[currentToken] );

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.getArrayOffset();

        // Offsets are copied the same way; without a soapenc offset attribute every entry is 0.
        int[] arr = new int[this.arraySizesUsed];
        System.arraycopy( this.arrayOffset, 0, arr, 0, this.arraySizesUsed );

        return arr;
    }

    public int[] getArrayPosition( int expectedDimensions ) throws MessageProcessingException {
        if(
            this.currentToken != EncodingToken.UNKNOWN_START &&
            this.currentToken != EncodingToken.STRUCTURE_START &&
            this.currentToken != EncodingToken.ARRAY_START &&
            this.currentToken != EncodingToken.REFERENCE &&
            this.currentToken != EncodingToken.PRIMITIVE &&
            this.currentToken != EncodingToken.NULL
        )
        throw new IllegalStateException( "Bad state " + EncodingToken.tokenNames[this.currentToken] );

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.getArrayPosition( expectedDimensions );

        // Null when the element has no position attribute; otherwise the shared buffer from
        // parseArrayPositions, valid until that method runs again.
        return parseArrayPositions( expectedDimensions, this.currentArrayPos );
    }

    public String getPrimitiveTokenValue() throws MessageProcessingException {
        // A pending UNKNOWN_START is resolved first, so this works directly after next; an element
        // that turns out to be a structure then fails the PRIMITIVE check.
        if( this.currentToken == EncodingToken.UNKNOWN_START ) processUnknownEncodingToken();

        if( this.currentToken != EncodingToken.PRIMITIVE )
        throw new IllegalStateException( "Bad state" );

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.getPrimitiveTokenValue();

        return this.content;
    }

    public String getID() throws MessageProcessingException {
        if(
            this.currentToken != EncodingToken.UNKNOWN_START &&
            this.currentToken != EncodingToken.STRUCTURE_START &&
            this.currentToken != EncodingToken.ARRAY_START &&
            this.currentToken != EncodingToken.REFERENCE &&
            this.currentToken != EncodingToken.PRIMITIVE &&
            this.currentToken != EncodingToken.NULL
        )
        throw new IllegalStateException( "Bad state" );

        // Not forwarded to a sub-encoding tokenizer: the id comes from the start element this
        // object read before any encodingStyle switch, and it is null after an end tag.
        return this.ID;
    }

    /**
     * Valid only for REFERENCE; the value is the href, or else the reference location attribute.
     */
    public String getReference() throws MessageProcessingException {
        if( this.currentToken != EncodingToken.REFERENCE )
        throw new IllegalStateException( "Bad state" );

        if( this.subEncodingTokenizer != null )
        return this.subEncodingTokenizer.getReference();

        return this.referenceURL;
    }

    /**
     * Converts string to QName.
     */
    public final QName convertToQName( String qname ) {
        // Splits at the first colon; text without one gets the empty prefix, e.g. "int" becomes
        // prefix "" and local name "int".
        int localOffset = qname.indexOf( ':' );

        String prefix = null;

        String localName = null;

        if( localOffset >= 0 ) {
            prefix = qname.substring( 0, localOffset );
            localName = qname.substring( localOffset + 1 );
        }
        else {
            prefix = "";
            localName = qname;
        }

        // A prefix matching the one captured from the last primitive uses the namespace recorded
        // while that element was open; other prefixes are resolved through the tokenizer's
        // bindings at its present position.
        if(( prefix != null ) && prefix.equals( this.currentQNamePrefix ) )
            return new QName( this.currentQNameNamespace, localName );

        return new QName( this.currentTokenizer.getNamespaceForPrefix( prefix ), localName );
    }

    /**
     * Parses array type.
     */
    protected final void parseArrayType( String type ) throws MessageProcessingException {
        // The last bracket pair holds the dimensions, and everything before the last '[' is the
        // item type, e.g. "xsd:int[][3]" gives dims "3" and type "xsd:int[]".
        int openBracket = type.lastIndexOf( '[' );
        int closeBracket = type.lastIndexOf( ']' );

        if(( openBracket < 0 ) || ( closeBracket < 0 ) )
        throw new MessageProcessingException( "array type does not contain [ ]" );

        String dims = type.substring( openBracket + 1, closeBracket );

        type = type.substring( 0, openBracket );

        this.soapStructureType = convertToQName( type );

        StringTokenizer st = new StringTokenizer( dims, ", \t" );

        // Sizes are separated by commas, spaces or tabs, so "2, 3" gives two dimensions; a
        // non-numeric size makes Integer.parseInt throw NumberFormatException.
        this.arraySizesUsed = st.countTokens();

        if( this.arraySizesUsed > 0 ) {
            ensureArraySizeNoCopy( this.arraySizesUsed );

            for( int i = 0; i < this.arraySizesUsed; i++ )
            this.arraySizes[i] = Integer.parseInt( st.nextToken() );
        }
        else {
            // Special case -- just [] on datatype
            this.arraySizesUsed = 1;

            // An empty bracket pair counts as one dimension of unknown size, recorded as -1.
            ensureArraySizeNoCopy( this.arraySizesUsed );

            this.arraySizes[0] = -1;
        }
    }

    /**
     * Parses array positions.
     */
    protected final int[] parseArrayPositions( int expectedDimensions, String pos ) throws MessageProcessingException {
        // No position attribute means null, not an error.
        if( pos == null ) return null;

        // The first and last characters are dropped without checking that they are brackets, e.g.
        // "[1,2]" becomes "1,2".
        pos = pos.substring( 1, pos.length() - 1 ); // single '[' and ']'

        StringTokenizer st = new StringTokenizer( pos, ", \t" );
        int dimensions = st.countTokens();
        // The count must match the caller's expectation exactly: expecting 2 dimensions with "[4]"
        // fails.
        if( dimensions != expectedDimensions ) {
            throw new MessageProcessingException( "Bad array position [bad number of dimensions: expected "
                                                  + expectedDimensions + ", got " + dimensions );
        }

        // The buffer only grows, so after a 3-dimensional position a 2-dimensional result comes
        // back in a length-3 array; this call sets only the first expectedDimensions entries.
        if( this.parsedArrayPositions == null || this.parsedArrayPositions.length < dimensions ) {
            // Parsed array position values are only valid until next call to this method.
            this.parsedArrayPositions = new int[dimensions];
        }

        for( int i = 0; i < dimensions; i++ )
        this.parsedArrayPositions[i] = Integer.parseInt( st.nextToken() );

        return this.parsedArrayPositions;
    }

    /**
     * Parses array offset.
     */
    protected final void parseArrayOffset() throws MessageProcessingException {
        // Unlike position, offset is found through getSoapEncAttribute, which matches the
        // namespace by prefix.
        String offset = getSoapEncAttribute( "offset" );

        // A missing offset resets the first arraySizesUsed entries to 0, so values from an earlier
        // array are not reported.
        if( offset == null ) {
            for( int i = 0; i < this.arraySizesUsed; i++ )
            this.arrayOffset[i] = 0;

            return;
        }

        // Both brackets are required: "[2,0]" becomes "2,0", while "2,0" is rejected.
        if( !offset.startsWith( "[" ) )
        throw new MessageProcessingException( "Offset should start with '['" );

        offset = offset.substring( 1 );

        if( !offset.endsWith( "]" ) )
        throw new MessageProcessingException( "Offset should end with ']'" );

        offset = offset.substring( 0, offset.length() - 1 );
        StringTokenizer st = new StringTokenizer( offset, ", \t" );
        int dimensions = st.countTokens();
        // The offset needs exactly one value per dimension from parseArrayType; for "xsd:int[]"
        // that is one value.
        if( dimensions != this.arraySizesUsed ) {
            throw new MessageProcessingException( "Bad array offset [bad number of dimensions: expected "
                                                  + this.arraySizesUsed + ", got " + dimensions );
        }

        for( int i = 0; i < dimensions; i++ )
        this.arrayOffset[i] = Integer.parseInt( st.nextToken() );
    }

    /**
     * Makes sure the array sizes array is large enough to hold the given
     * dimensions. */
    protected final void ensureArraySizeNoCopy( int dims ) {
        // Grows both arrays together to dims + 5 without copying, so old sizes and offsets are
        // lost; callers overwrite the entries they use right after. E.g. a first call with 2
        // allocates 7, and later arrays of up to 7 dimensions reuse them.
        if( dims > this.arraySizesSize ) {
            this.arraySizesSize = dims + 5;
            this.arraySizes = new int[ this.arraySizesSize ];
            this.arrayOffset = new int[ this.arraySizesSize ];
        }
    }

    /**
     * Returns SOAP Encoding attribute value.
     *
     * @param attr Attribute name in SOAP encoding namespace.
     * @return Attribute value or null, if no such attribute.
     */
    protected final String getSoapEncAttribute( String attr ) {
        // Attributes are matched by local name, then by a namespace that merely starts with the
        // SOAP encoding URI; the first match in attribute order is returned.
        int count = this.token.getAttributeCount();

        for( int i = 0; i < count; i++ ) {
            if( this.token.getAttributeLocalName( i ).equals( attr ) ) {
                String ns = this.token.getAttributeNamespace( i );

                if(( ns != null ) && ns.startsWith( "http://schemas.xmlsoap.org/soap/encoding/" ) )
                    return this.token.getAttributeValue( i );
            }
        }

        return null;
    }

    /**
     * Configuration is accepted but ignored.
     */
    public void init(Configurable conf) {
    }

}
