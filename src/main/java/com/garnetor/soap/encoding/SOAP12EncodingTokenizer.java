package com.garnetor.soap.encoding;

import com.garnetor.Namespaces;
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
 * Pull-style reader that turns a SOAP 1.2 encoded XML body into encoding tokens. It keeps one
 * element of lookahead in token, and alreadyOnNextToken records whether that lookahead has been
 * filled yet.
 */
public class SOAP12EncodingTokenizer implements EncodingTokenizer
{
    /** the message being read */
    protected Message message;
    protected Tokenizer currentTokenizer;
    protected Token token = new Token();
    /** number of currently open elements */
    protected int nestingDepth;
    /** the current encoding tokenizer (not nec. soapenc) */
    protected EncodingTokenizer subEncodingTokenizer;
    /** id of the encoding (xmlrpc, soap, ...)*/
    protected String encodingId;
    /** the current sub-encoding style */
    protected String subEncodingStyle;
    /**
     * Name and namespace of the current element. For built-in XML Schema elements both are set to
     * null and the element is described by soapStructureType instead.
     */
    protected String soapStructureName;
    protected String soapStructureNamespace;
    protected QName soapStructureType;
    /** dimensions of the last array read */
    protected int[] arraySizes;
    /**
     * Count of dimensions valid in arraySizes. The array itself may be longer, because it is
     * reused between calls.
     */
    protected int arraySizesUsed;
    /**
     * Allocated length of arraySizes. It is tracked separately so ensureArraySizeNoCopy can
     * compare against it without a null check.
     */
    protected int arraySizesSize;
    /** referenceID != null => the current element represents a reference */
    protected String referenceID;
    /** referenceIDisDIME is true if this reference is a DIME attachment */
    protected boolean referenceIDisDIME;
    /** ID != null <=> the current element has an ID */
    protected String ID;
    /** if != null this is the content of the current 'primitive' element */
    protected String content;
    /** the current token */
    protected int currentToken;
    /** indicates whether the <next> method is called the first time.
     *  It is needed because we are initially on the first token of
     *  the document or on the XML-RPC body. The first <next> call
     *  will be only a quantifier of the current token.
     */
    private boolean first;
    /** The prefix of the soap sructure type, if there is an explicit type.
     *  It is used to cache the namespace-prefix mapping and so to prevent
     *  extra stack traversals while resolving namespace prefixes.
     */
    private String currentQNamePrefix;
    /** Namespace associated with current SOAP structure type prefix
     */
    private String currentQNameNamespace;
    /** indicates whether the next token is already read from the source document.
     *  It's needed to support the double <getCurrentToken> usage.
     */
    private boolean alreadyOnNextToken;

    protected EncodingRepository encodingRepository;

    public SOAP12EncodingTokenizer()
    {
        encodingRepository = (EncodingRepository)Context.getInstance(EncodingRepository.class);
    }

    public void setInputMessage(Message message, String encodingId)
        throws MessageProcessingException
    {
        try
        {
            this.message = message;

            // get the message body
            MessagePart body = message.getBody();
            // get the parser of the message
            Tokenizer parser = body.getTokenizer();

            // skip leading character content
            while( parser.next() == Tokenizer.CONTENT);

            // make the parser available to encodingtokenizer
            setInput( parser, encodingId );
            // The body element was already consumed as the opening start tag, so depth starts at 1
            // instead of the 0 set by setInput. Its matching end tag then brings depth to 0 and
            // produces the end-of-document token.
            nestingDepth = 1;
        }
        catch (Exception e)
        {
            throw new MessageProcessingException(e);
        }
    }

    public void setInput( Tokenizer parser , String encodingId )
        throws MessageProcessingException
    {
        try
        {
            // The start tag is read eagerly below, so the first getCurrentToken must not advance
            // past it.
            alreadyOnNextToken = true;
            this.encodingId = encodingId;
            currentTokenizer = parser;
            nestingDepth = 0; // the field is used to count depth beyond the scope of this parser.
            first = true;

            subEncodingTokenizer = null;
            subEncodingStyle = null;

            currentTokenizer.readToken( token );

            // Input must start on a start tag. Anything else is rejected before any token is
            // returned.
            if ( token.getType() != Tokenizer.START_TOKEN )
            {
                throw new MessageProcessingException( "Bad token type" );
            }
        }
        catch (TokenizerException te)
        {
            throw new MessageProcessingException(te);
        }
        catch (IOException ioe)
        {
            throw new MessageProcessingException(ioe);
        }
    }

    // *********************************************************************************
    // *************                  encoding tokenizer interface ************
    // ********************************************************************************

    /**
     * Reads the next token and returns its type.
     * @return one of the tokens defined in EncodingTokenizer interface
     */
    public int nextToken() throws MessageProcessingException
    {
        next();
        return getCurrentToken();
    }

    /** Moves to the next token and returns its type.
     *
     * @return      token type
     */
    public int next() throws MessageProcessingException
    {
        // Per-element state is cleared up front so values from the previous element never leak
        // into getters. Reference and content are not cleared; they are only read in states that
        // set them.
        soapStructureType = Constants.nullQName;
        currentQNamePrefix = null;
        ID = null;

        try
        {
            // The first call only classifies the start tag already loaded by setInput. Every later
            // call first forces any pending advance of the lookahead.
            if ( ! first )
            {
                if ( ! alreadyOnNextToken ) // don't do unnecessery devide
                {
                    getCurrentToken();
                }

                // Depth 0 means the outermost element has closed. One end token (0) is returned,
                // and a second call throws instead of reading past the input.
                if (nestingDepth == 0) // set end token at the end of the document
                {
                    if (currentToken == EncodingToken.END_OF_ENCODING) // check if already returned
                        throw new IllegalStateException("Attempt to read beyond end of document");

                    currentToken = EncodingToken.END_OF_ENCODING;
                    return EncodingToken.END_OF_ENCODING;
                }
            }
            else
            {
                first = false;
            }

            if ( subEncodingTokenizer != null ) // if we have sub-encoding
            {
                throw new UnsupportedOperationException("todo");
            }

            alreadyOnNextToken = false;
            // handle end tag
            if ( token.getType() == Tokenizer.END_TOKEN )
            {
                // End tags are handled before attribute inspection because end tags carry no
                // attributes. Depth drops and the next start or end tag is loaded as lookahead.
                nestingDepth --;
                goToNextToken();

                currentToken = EncodingToken.TOKEN_END;
                return EncodingToken.TOKEN_END;
            }

            // here we are at beginning of new element
            // now we get the name ...
            ID = token.getAttributeValue( null , "id" );
            String alternateRPCEncodingStyle = token.getAttributeValue( Namespaces.SOAP12_ENV_NS , "encodingStyle" );
            if ( alternateRPCEncodingStyle != null &&
                ! Namespaces.SOAP12_ENC_NS.equals( alternateRPCEncodingStyle )
                )
            // if sub-encoding token is found we get the according sub-encoding
            // tokenizer from the repository
            {
                if ( encodingRepository == null ) {
                    throw new RuntimeException( "No repository when trying to get encoding tokenizer for " + alternateRPCEncodingStyle );
                }
                subEncodingTokenizer =
                    encodingRepository.getEncodingTokenizer( encodingId , alternateRPCEncodingStyle );

                subEncodingStyle = alternateRPCEncodingStyle;
                subEncodingTokenizer.setInput( currentTokenizer , encodingId );
                return currentToken = subEncodingTokenizer.next();
            }

            soapStructureName = token.getLocalName();

            // Name and namespace are normalised to empty strings so callers can compare them
            // without null checks.
            if ( soapStructureName == null ) 
            {
                soapStructureName = "";
            }

            //soapStructureNamespace is the namespace of the element we are
            //currently processing
            soapStructureNamespace = token.getNamespace();

            if ( soapStructureNamespace == null )
            {
                soapStructureNamespace = "";
            }

            String itemType = getSoapEncAttribute( "itemType" );
            String arraySize = getSoapEncAttribute( "arraySize" );
            // Either SOAP 1.2 array attribute marks an array. Without itemType the element type is
            // nullQName, so getTokenTypeName returns null for it.
            if ( itemType != null || arraySize != null )
            // if itemType or arraySize is present then we have an array
            {
                parseArraySize( arraySize );
                if ( itemType != null )
                {
                    soapStructureType = convertToQName( itemType );
                }
                else
                {
                    soapStructureType = Constants.nullQName;
                }

                currentToken = EncodingToken.ARRAY_START;
                nestingDepth ++;
                return EncodingToken.ARRAY_START;
            }

            referenceID = token.getAttributeValue( null, "ref");
            referenceIDisDIME = false;

            // A SOAP "ref" wins over a DIME "location". getReference adds '#' only to the SOAP
            // form.
            if (referenceID == null)
            {
                // read the DIME reference location
                referenceID = token.getAttributeValue("http://schemas.xmlsoap.org/ws/2002/04/reference/",
                                                      "location");
                if (referenceID != null)
                {
                    referenceIDisDIME = true;
                }
            }

            int b;

            if (referenceID != null )
            // the element has a "ref" or "location" attribute => the current
            // token represents a reference.
            {
                // After a reference start tag the very next raw item must be its end tag, so even
                // whitespace content is rejected.
                b = currentTokenizer.next();
                if ( b != Tokenizer.END_TOKEN )
                    throw new MessageProcessingException ("Reference must not contain content");

                goToNextToken();

                currentToken = EncodingToken.REFERENCE;
                return EncodingToken.REFERENCE;
            }

            String xsiNil= token.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
            String xsiNull= token.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "null");
            String xsiNull2000= token.getAttributeValue("http://www.w3.org/2000/10/XMLSchema-instance", "null");
            String xsiNull1999= token.getAttributeValue("http://www.w3.org/1999/XMLSchema-instance", "null");
            // Nil is accepted under all XML Schema instance namespaces, with either "1" or "true"
            // as the value. "false", "0" and an absent attribute all fall through to a normal
            // element.
            if ((xsiNil != null && ("1".equals(xsiNil) || "true".equals(xsiNil))) ||
                (xsiNull != null && ("1".equals(xsiNull) || "true".equals(xsiNull))) ||
                (xsiNull2000 != null && ("1".equals(xsiNull2000) || "true".equals(xsiNull2000))) ||
                (xsiNull1999 != null && ("1".equals(xsiNull1999) || "true".equals(xsiNull1999))))
            {
                // An empty end tag is required immediately, as for references.
                b = currentTokenizer.next();
                if ( b != Tokenizer.END_TOKEN )
                    throw new MessageProcessingException ("Null must not contain content");

                goToNextToken();

                currentToken = EncodingToken.NULL;
                return EncodingToken.NULL;
            }

            // discover xsi:type (optional)
            String type = token
                .getAttributeValue("http://www.w3.org/2001/XMLSchema-instance",
                                   "type");

            if (type == null)
            {
                // look in 2000/10
                type = token
                    .getAttributeValue("http://www.w3.org/2000/10/XMLSchema-instance",
                                       "type");

                if (type == null)
                {
                    // look in 1999
                    type = token
                        .getAttributeValue("http://www.w3.org/1999/XMLSchema-instance",
                                           "type");
                }
            }

            // An explicit xsi:type, looked up in 2001, then 2000/10, then 1999, takes precedence
            // over detecting built-in types from the element namespace.
            if (type != null)
            {
                soapStructureType = convertToQName(type);
            }
            else if ("http://www.w3.org/2001/XMLSchema".equals(soapStructureNamespace))
            {
                // XML-Schema built-in type detection
                soapStructureType = new QName(soapStructureNamespace,
                                              soapStructureName);
                soapStructureName = null;
                soapStructureNamespace = null;
            }

            // everything else is resolved later by processUnknownEncodingToken
            currentToken = EncodingToken.UNKNOWN_START;
            // Classification is deferred. Token 7 means the content has not been inspected yet,
            // and getCurrentToken or getPrimitiveTokenValue resolves it to 4 (simple content) or 1
            // (compound).
            return EncodingToken.UNKNOWN_START;
        }
        catch ( TokenizerException te ) {
            throw new MessageProcessingException(te);
        }
        catch ( IOException ie ) {
            throw new MessageProcessingException(ie);
        }
        catch (NoSuchEncodingException enc) {
            throw new MessageProcessingException(enc);
        }
    }

    /**
     * Skips character content and reads the following token.
     */
    private void goToNextToken() throws MessageProcessingException
    {
        try {
            byte t;
            do {
                t = currentTokenizer.next();
            } while (t == Tokenizer.CONTENT);
            // Type 1 gets no readToken call here, so the lookahead is marked by type only and its
            // attributes are left stale.
            if (t != Tokenizer.END_DOCUMENT)
                currentTokenizer.readToken(token);
            else
                token.type = Tokenizer.END_DOCUMENT;
            alreadyOnNextToken = true;
        }
        catch ( TokenizerException te )
        {
            throw new MessageProcessingException ( te );
        }
        catch ( IOException ioe)
        {
            throw new MessageProcessingException ( ioe );
        }
    }

    /**
     * This method is called if a token with unknown namespaceURI has to be parsed.
     */
    private void processUnknownEncodingToken ()
        throws MessageProcessingException
    {
        try
        {
            byte currentByte = currentTokenizer.next();

            if (currentByte == Tokenizer.CONTENT)
            {
                // process namespace
                currentQNamePrefix = "";
                // Default namespace is cached in case the text is an unprefixed QName such as a
                // type name.
                currentQNameNamespace = currentTokenizer.getNamespaceForPrefix(null);

                content = currentTokenizer.readContent();

                int i = -1;
                while (true)
                {
                    // The prefix is examined only once, on the first text chunk. For "xs:int" this
                    // gives prefix "xs", resolved while the element's scope is still open.
                    if (i < 0)      // check for prefixed namespace (incl. "type")
                    {
                        i = content.indexOf(':');
                        if (i > 0)  // evaluate prefixed namespace
                        {
                            currentQNamePrefix = content.substring(0, i);
                            currentQNameNamespace = currentTokenizer.getNamespaceForPrefix(currentQNamePrefix);
                        }
                    }

                    // Adjacent text chunks are concatenated until a non-text item appears. An end
                    // tag makes this a primitive value (4); anything else makes it a structure.
                    if ((currentByte = currentTokenizer.next()) != Tokenizer.CONTENT)
                    {
                        if (currentByte == Tokenizer.END_TOKEN)
                        {
                            goToNextToken();
                            currentToken = EncodingToken.PRIMITIVE;
                            return;
                        }
                        break;
                    }

                    content = content + currentTokenizer.readContent();
                }
            }

            // content contains not only simple data
            currentTokenizer.readToken(token);

            // treat as StartTag
            nestingDepth++;
            currentToken = EncodingToken.STRUCTURE_START;
            alreadyOnNextToken = true;
            return;
        }
        catch (TokenizerException te)
        {
            throw new MessageProcessingException (te);
        }
        catch (IOException ioe)
        {
            throw new MessageProcessingException (ioe);
        }
    }

    /** Generates a DOM tree which represents the structure on which
     * the tokenizer is currently positioned.
     * @return        DOM tree (Node)
     */
    public Element getElementTokenValue(Document doc)
        throws MessageProcessingException
    {
        // Returning the whole subtree as DOM consumes the element, so the state becomes a plain
        // start tag.
        currentToken = EncodingToken.STRUCTURE_START;

        if ( subEncodingTokenizer != null )
        {
            return subEncodingTokenizer.nextAsElement (doc);
        }
        try
        {
            return currentTokenizer.getDOMRepresentation(doc);
        }
        catch ( TokenizerException te )
        {
            throw new MessageProcessingException(te);
        }
    }

    public Element nextAsElement(Document doc)
        throws MessageProcessingException
    {
        next();

        currentToken = EncodingToken.STRUCTURE_START;

        if ( subEncodingTokenizer != null )
        {
            return subEncodingTokenizer.nextAsElement (doc);
        }
        try {
            return currentTokenizer.getDOMRepresentation(doc);
        }
        catch ( TokenizerException te ) {
            throw new MessageProcessingException(te);
        }
    }

    /** This method gives the current token
     *
     * @return                token type
     *
     * @see                Tokenizer
     */
    public int getCurrentToken() throws MessageProcessingException
    {
        // Order matters: deferred classification may itself load the lookahead, and the second
        // check then avoids advancing twice.
        if (currentToken == EncodingToken.UNKNOWN_START) // if unknown-namespace tag
        {
            processUnknownEncodingToken();
        }

        if (!alreadyOnNextToken) // don't do unnecessery devide. getCurrentToken is also called before <next> first call
        {
            goToNextToken();
        }

        return currentToken;
    }

    /** This method returns the name (local part) of the current token
     *
     * @return                token's name
     */
    public String getTokenName() throws MessageProcessingException
    {
        // Valid only while positioned on an element-level token. The end (0) and end-tag (2)
        // states have no name.
        if (currentToken != EncodingToken.UNKNOWN_START &&
            currentToken != EncodingToken.STRUCTURE_START &&
            currentToken != EncodingToken.ARRAY_START &&
            currentToken != EncodingToken.REFERENCE &&
            currentToken != EncodingToken.PRIMITIVE &&
            currentToken != EncodingToken.NULL)
            throw new IllegalStateException("Bad state: "+EncodingToken.tokenNames[currentToken]);

        if (subEncodingTokenizer != null)
            return subEncodingTokenizer.getTokenName();

        return soapStructureName;
    }

    /** This method returns the namespace URI of the current xml element
     *
     * @return                Namespace
     */
    public String getTokenNamespaceURI() throws MessageProcessingException
    {
        if (currentToken != EncodingToken.UNKNOWN_START &&
            currentToken != EncodingToken.STRUCTURE_START &&
            currentToken != EncodingToken.ARRAY_START &&
            currentToken != EncodingToken.REFERENCE &&
            currentToken != EncodingToken.PRIMITIVE &&
            currentToken != EncodingToken.NULL)
            throw new IllegalStateException("Bad state");

        if (subEncodingTokenizer != null)
            return subEncodingTokenizer.getTokenNamespaceURI();

        return soapStructureNamespace;
    }

    /** This method returns the name of the requested type
     *
     * @return                token's type name
     */
    public String getTokenTypeName() throws MessageProcessingException
    {
        if (currentToken != EncodingToken.UNKNOWN_START &&
            currentToken != EncodingToken.STRUCTURE_START &&
            currentToken != EncodingToken.ARRAY_START &&
            currentToken != EncodingToken.REFERENCE &&
            currentToken != EncodingToken.PRIMITIVE &&
            currentToken != EncodingToken.NULL)
            throw new IllegalStateException("Bad state");

        if (subEncodingTokenizer != null)
            return subEncodingTokenizer.getTokenTypeName();

        // nullQName is compared by identity, so only the exact constant set in next() means "no
        // type".
        if (soapStructureType != Constants.nullQName)
            return soapStructureType.getLocalPart();

        return null;
    }

    /** This method returns the namespace URI of the requested type
     *
     * @return                Namespace
     */
    public String getTokenTypeNamespaceURI() throws MessageProcessingException
    {
        if (currentToken != EncodingToken.UNKNOWN_START &&
            currentToken != EncodingToken.STRUCTURE_START &&
            currentToken != EncodingToken.ARRAY_START &&
            currentToken != EncodingToken.REFERENCE &&
            currentToken != EncodingToken.PRIMITIVE &&
            currentToken != EncodingToken.NULL)
            throw new IllegalStateException("Bad state");

        if (subEncodingTokenizer != null)
            return subEncodingTokenizer.getTokenTypeNamespaceURI();

        if (soapStructureType != Constants.nullQName)
            return soapStructureType.getNamespaceURI();

        return null;
    }

    /** Following convenience method has been added for servers and
     * WSDL utilities.
     *
     * @exception     MessageProcessingException - when the method is called
     *                in wrong encoding tokenizer state.
     * @return        The size of each array dimension
     */
    public int[] getArrayDimensions()
        throws MessageProcessingException
    {
        if (currentToken != EncodingToken.ARRAY_START)
            throw new IllegalStateException("Bad state");

        if (subEncodingTokenizer != null)
            return subEncodingTokenizer.getArrayDimensions();

        // A copy is returned so callers cannot alter the reused buffer. A "*" dimension appears as
        // -1.
        int arr[] = new int[arraySizesUsed];
        System.arraycopy (arraySizes, 0, arr, 0, arraySizesUsed);
        return arr;
    }

    /**
     * Returns all zeros, as the arrayOffset attribute is not supported.
     *
     * @return
     * @exception MessageProcessingException
     */
    public int[] getArrayOffset()
        throws MessageProcessingException
    {
        if (currentToken != EncodingToken.ARRAY_START)
            throw new IllegalStateException("Bad state : "+EncodingToken.tokenNames[currentToken]);

        if (subEncodingTokenizer != null)
            return subEncodingTokenizer.getArrayOffset();

        return new int[arraySizesUsed];
    }

    /** Following convenience method has been added for servers and
     * WSDL utilities.
     *
     * @param         expectedDimensions -- number of array dimensions
     *                the position of the encoding tokenizer should have.
     * @exception     MessageProcessingException - when the method is called
     *                in wrong encoding tokenizer state.
     * @return        the position from the sub-encoding tokenizer, otherwise null
     */
    public int[] getArrayPosition (int expectedDimensions)
        throws MessageProcessingException
    {
        if (currentToken != EncodingToken.UNKNOWN_START &&
            currentToken != EncodingToken.STRUCTURE_START &&
            currentToken != EncodingToken.ARRAY_START &&
            currentToken != EncodingToken.REFERENCE &&
            currentToken != EncodingToken.PRIMITIVE &&
            currentToken != EncodingToken.NULL)
            throw new IllegalStateException("Bad state "+EncodingToken.tokenNames[currentToken]);

        if (subEncodingTokenizer != null)
            return subEncodingTokenizer.getArrayPosition (expectedDimensions);

        return null;
    }

    /** This method returns the value of the current token.
     *
     * The methos works ONLY if the current token is a primitive content token
     *
     * @return                value of an element
     */
    public String getPrimitiveTokenValue() throws MessageProcessingException
    {
        if (currentToken == EncodingToken.UNKNOWN_START) // If unknown-namespace tag
            processUnknownEncodingToken();

        if ( currentToken != EncodingToken.PRIMITIVE)
            throw new IllegalStateException("Bad state");

        if (subEncodingTokenizer != null) // If sub-encoding => use it's content
            return subEncodingTokenizer.getPrimitiveTokenValue();
        return content;
    }

    /** This method is used to check whether a token has id and what it is.
     *
     * @return                ID of the current element
     */
    public String getID() throws MessageProcessingException
    {
        if (currentToken != EncodingToken.UNKNOWN_START &&
            currentToken != EncodingToken.STRUCTURE_START &&
            currentToken != EncodingToken.ARRAY_START &&
            currentToken != EncodingToken.REFERENCE &&
            currentToken != EncodingToken.PRIMITIVE &&
            currentToken != EncodingToken.NULL)
            throw new IllegalStateException("Bad state");

        return ID;
    }

    /** This method is used to get the reference of the current element.
     *
     * @return                reference of the current element
     */
    public String getReference() throws MessageProcessingException
    {
        if (currentToken != EncodingToken.REFERENCE) // only reference tokens have references
            throw new IllegalStateException("Bad state");

        if (subEncodingTokenizer != null)
            return subEncodingTokenizer.getReference();
        // SOAP refs are returned as fragment references ("#id"). DIME locations are returned
        // unchanged.
        return referenceIDisDIME ? referenceID : "#"+referenceID;
    }

    // ***************** helper methods **************************************

    /** Converts a type name with possible namespace prefix into
     * a fully/globally qualified type
     */
    final public QName convertToQName(String name)
    {
        String nsURI;
        String typeName;
        String prefix;
        int i =  name.indexOf(':');

        if (i >= 0)
        {
            prefix = name.substring(0, i);
            typeName  = name.substring(i + 1);
        }
        else
        {
            prefix = "";
            typeName = name;
        }

        // Reuses the prefix-to-namespace mapping cached while reading content. This avoids a scope
        // lookup when the value's prefix matches, as in xsi:type-like text.
        if (prefix != null && prefix.equals(currentQNamePrefix))
            return new QName(currentQNameNamespace, typeName);

        nsURI = currentTokenizer.getNamespaceForPrefix(prefix);

        return new QName(nsURI, typeName);
    }

    // following methods handle arrays ...

    final protected void parseArraySize (String arrayTypeSize)
        throws MessageProcessingException
    {
        // a missing arraySize is treated like an empty one
        StringTokenizer st = new StringTokenizer (arrayTypeSize == null ? "" : arrayTypeSize);
        arraySizesUsed = st.countTokens();
        if (arraySizesUsed > 0)
        {
            ensureArraySizeNoCopy (arraySizesUsed);
            int i=0;
            String t;
            try
            {
                for (; i < arraySizesUsed; i++)
                {
                    t = st.nextToken();
                    // "*" (unknown size) is allowed only as the first dimension, for example "* 3"
                    // gives {-1,3}. "3 *" is rejected.
                    if ("*".equals (t)) // Any size for an array
                    {
                        if (i != 0)
                            throw new MessageProcessingException
                                ("Invalid array size: \""+arrayTypeSize+"\"");
                        // "*" (unknown size) is allowed only as the first dimension, for example
                        // "* 3" gives {-1,3}. "3 *" is rejected.
                        arraySizes [i] = -1;
                    }
                    else
                    {
                        // Negative or non-numeric sizes are rejected. Numbers beyond int range
                        // also fail parseInt.
                        arraySizes [i] = Integer.parseInt (t);
                        if (arraySizes [i] < 0)
                            throw new MessageProcessingException ("Invalid array size: \""+arrayTypeSize+"\"");
                    }
                }
            }
            catch (NumberFormatException nfe)
            {
                throw new MessageProcessingException ("Invalid array size: \""+arrayTypeSize+"\"");
            }
        }
        else
        {
            // String is empty, treated as a single '*'
            arraySizesUsed = 1;
            // A missing or blank arraySize becomes one dimension of unknown size, {-1}.
            ensureArraySizeNoCopy (arraySizesUsed);
            arraySizes [0] = -1;
        }
    }

    /** Makes sure <arraySizes[]> is large enough to hold
     * the provided number of dimensions; the old contents are
     * not kept when it is reallocated.
     */
    final protected void ensureArraySizeNoCopy (int size)
    {
        if (size > arraySizesSize)
        {
            // Extra capacity of 5 means small growth in dimension count does not reallocate every
            // time. Existing contents are discarded, so callers must refill it.
            arraySizesSize = size+5;
            arraySizes = new int [arraySizesSize];
        }
    }

    // ************** some default interface methods ****************

    final protected String getSoapEncAttribute (String name)
    {
        int s = token.getAttributeCount();
        for (int i=0; i < s; i++)
        {
            // Only attributes in the SOAP 1.2 encoding namespace match. The first match wins.
            if (token.getAttributeLocalName(i).equals (name) &&
                Namespaces.SOAP12_ENC_NS.equals (token.getAttributeNamespace (i)))
                {
                    return token.getAttributeValue (i);
                }
        }
        return null;
    }

    /**
     * Method init
     *
     * @param config
     *
     * @see org.garnetor.config.Configurable
     */
    public void init(final Configurable config ) {
    }
}
