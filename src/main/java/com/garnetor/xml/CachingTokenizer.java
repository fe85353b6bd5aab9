/*
 * Presents one element of another Tokenizer through the same interface. It reads through the
 * wrapped tokenizer live, or after fillCache() replays the element's remaining tokens and text
 * from a list. While the wrapped tokenizer is attached, queries are delegated, and next() tracks
 * depth and each start element's newly declared prefixes in parallel entry arrays. Once the
 * element's end is read, the wrapped tokenizer is dropped and a snapshot prefix map answers
 * namespace queries. During replay each cached token steps through the same entry arrays, applying
 * bindings at a start and restoring earlier ones at an end. Tokens are taken from TokenPool and
 * handed back by releaseCache().
 */
package com.garnetor.xml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tokenizer wrapping another tokenizer. This tokenizer caches
 * a single element (which may still have more contents unread).
 */
public class
    CachingTokenizer
    implements Tokenizer
{
    /**
     * Non-null means live delegation; null means the element has been read to its end, and answers
     * come from currentToken, currentContent, the cache and prefix2ns.
     */
    private Tokenizer tokenizer;

    // Doc depth (root == 1)
    private int depth;

    // See Tokenizer.next()
    private byte type;

    // End of document reported to the outside world
    private boolean endReported;
    
    // Cache, if any: LinkedList of Token/String
    private LinkedList cache;

    // Prefix mappings
    private int[] cachePos = new int[10];
    /**
     * Parallel arrays, one entry per element event, indexed by cachedPrefixUsed: a start stores
     * its offset into cachedPrefixes and how many prefixes it declared; an end cached by fillCache
     * stores size -1 and minus the index of its start entry. cachePos maps depth-1 to the index of
     * that open element's start entry.
     */
    private int[] cachedPrefixPos;
    private int[] cachedPrefixSize;
    /**
     * While live this equals depth, one entry per open element; during replay it is the index of
     * the entry for the current token.
     */
    private int cachedPrefixUsed;
    private DeclaredPrefixesStack cachedPrefixes = new DeclaredPrefixesStack();

    // Current token / content
    private Token currentToken;
    private String currentContent;

    // Map of current prefixes, used once the wrapped tokenizer is released
    private HashMap prefix2ns;

    /**
     * Leaves the fields unset, so init() must be called before any other method; the pool's
     * factory builds instances this way.
     */
    public CachingTokenizer ()
    {
    }

    public
        CachingTokenizer (Tokenizer t)
    {
        init(t);
    }

    public void
        init (Tokenizer t)
    {
        // Initializes/reinitializes the tokenizer with the tokenizer to wrap
        tokenizer = t;
        // The element the wrapped tokenizer is on counts as depth 1, so its matching end element
        // brings depth to 0 and detaches.
        depth = 1;
        type = t.currentState();
        endReported = false;
        cache = null;

        // No prefix bindings cached
        cachedPrefixUsed = 0;
        prefix2ns = null;
        cachedPrefixes.used = 0;

        // A token kept from an earlier use is reused; releaseCache() nulls it before pooling.
        if (currentToken == null)
            currentToken = TokenPool.getToken();

        // A text item is complete by itself: the text and the bindings are captured and the
        // tokenizer is dropped, so the next call to next() reports END_OF_DOCUMENT.
        if (type == CONTENT)
        {
            try {
                currentContent = t.readContent();
            } catch (TokenizerException e) {
                throw new RuntimeException("Cannot get content from the tokenizer");
            }

            prefix2ns = new HashMap(t.getCurrentPrefixMap());
            tokenizer = null;
            return;
        }

        // Creates entry 0 for the starting element's own declarations, with cachePos[0] pointing
        // at it.
        ensurePrefixCacheSize();
        cachedPrefixPos[cachedPrefixUsed] = cachedPrefixes.used;
        cachedPrefixSize[cachedPrefixUsed] = t.pushNewlyDeclaredPrefixes(cachedPrefixes);
        cachePos[depth-1] = cachedPrefixUsed;
        cachedPrefixUsed++;
    }

    public String
        getLocalName ()
        throws TokenizerException
    {
        if (tokenizer != null)
            return tokenizer.getLocalName();
        
        if (type != START_ELEMENT && type != END_ELEMENT)
            throw new TokenizerException("Not available - bad state");

        return currentToken.localName;
    }

    public String
        getNamespace ()
        throws TokenizerException
    {
        if (tokenizer != null)
            return tokenizer.getNamespace();

        if (type != START_ELEMENT && type != END_ELEMENT)
            throw new TokenizerException("Not available - bad state");

        return currentToken.uri;
    }

    /**
     * Creates QName object for the supplied name, resolving its prefix
     * against the currently visible prefix bindings.
     */
    public QName
        parseQName(String qName)
    {
        // A name in "{uri}local" form already carries its namespace.
        if (qName.charAt(0) == '{')
            return QName.valueOf(qName);

        // "a:b" gives p=1, prefix "a", local "b"; "b" gives p=-1, so substring(0) keeps the whole
        // name and the prefix stays null; ":b" gives p=0 and is also treated as unprefixed.
        int p = qName.indexOf(':');
        String prefix = null;
        String localName = qName.substring(p+1);

        if (p > 0)
        {
            prefix = qName.substring(0, p);
        }
        return new QName(getNamespaceForPrefix(prefix), localName);
    }

    public byte
        next ()
        throws TokenizerException, IOException
    {
        if (tokenizer != null)
        {
            // Reading from the original tokenizer - track depth and prefixes here

            if (currentToken == null)
                currentToken = TokenPool.getToken();

            type = tokenizer.next();
            switch (type)
            {
                case START_ELEMENT:
                    depth++;

                    // Grows by 10 slots when depth reaches the length, e.g. depth 10 with length
                    // 10 gives 20 slots.
                    if (depth >= cachePos.length)
                    {
                        int[] p = new int[cachePos.length+10];
                        System.arraycopy(cachePos, 0, p, 0, cachePos.length);
                        cachePos = p;
                    }

                    ensurePrefixCacheSize();
                    // The offset is recorded before the push so the entry marks where this
                    // element's declarations begin in the shared stack.
                    cachedPrefixPos[cachedPrefixUsed] = cachedPrefixes.used;
                    cachedPrefixSize[cachedPrefixUsed] = tokenizer.pushNewlyDeclaredPrefixes(cachedPrefixes);
                    cachePos[depth-1] = cachedPrefixUsed;
                    cachedPrefixUsed++;
                    break;

                case END_ELEMENT:
                    depth--;
                    // Drops the closed element's entry and its prefixes; this works because
                    // entries and stack pushes are strictly nested.
                    cachedPrefixUsed--;
                    cachedPrefixes.used -= cachedPrefixSize[cachedPrefixUsed];

                    // Depth 0 means the wrapped element has closed; its end token is copied and
                    // the map captured so getters still answer after detaching.
                    if (depth == 0)
                    {
                        // Get the final token and null the tokenizer
                        tokenizer.readToken(currentToken);
                        prefix2ns = new HashMap(tokenizer.getCurrentPrefixMap());

                        tokenizer = null;
                        cache = null;
                    }
                    break;

                // The document ended before the element closed.
                case END_OF_DOCUMENT:
                    throw new TokenizerException("No matching end element found");
            }
            return type;
        }

        // After detaching with nothing cached, END_OF_DOCUMENT is returned exactly once and any
        // further call throws.
        if (cache == null)
        {
            // All done!

            if (endReported)
                throw new TokenizerException("Reading after end-of-document");

            endReported = true;
            return END_OF_DOCUMENT;
        }

        Object item = cache.removeFirst();
        
        if (item instanceof Token)
        {
            if (currentToken != null)
                TokenPool.releaseToken(currentToken);
            
            currentToken = (Token) item;
            type = currentToken.type;

            // Process the declared prefixes
            cachedPrefixUsed++;
            // fillCache leaves the index one below the first cached entry, so pre-incrementing
            // reaches this token's entry.
            int p = cachedPrefixPos[cachedPrefixUsed];
            int s = cachedPrefixSize[cachedPrefixUsed];

            // A positive size is a start element: its declarations are added to the running map.
            if (s > 0)
            {
                for (int i=0; i<s; i++)
                    prefix2ns.put(cachedPrefixes.prefixes[i+p],
                                  cachedPrefixes.prefixValues[i+p]);
            }
            else if (s < 0)
            {
                // A negative size is an end element: -p is the index of the matching start entry,
                // whose declarations are undone by restoring previous values, removing prefixes
                // that had none. E.g. a start at entry 3 that declared two prefixes at offset 5
                // has an end with pos -3, so offsets 5 and 6 are restored.
                s = cachedPrefixSize[-p];
                p = cachedPrefixPos[-p];

                for (int i=0; i<s; i++)
                {
                    if (cachedPrefixes.previousPrefixValues[i+p] == null)
                        prefix2ns.remove(cachedPrefixes.prefixes[i+p]);
                    else
                        prefix2ns.put(cachedPrefixes.prefixes[i+p],
                                      cachedPrefixes.previousPrefixValues[i+p]);
                }
            }

            // Nulling an emptied cache makes the following call report END_OF_DOCUMENT.
            if (cache.isEmpty())
                cache = null;

            // If it is an END_OF_DOCUMENT, release the token
            if (type == END_OF_DOCUMENT)
            {
                if (currentToken != null)
                {
                    TokenPool.releaseToken(currentToken);
                    currentToken = null;
                }
            }
        }
        else
        {
            // It is a string
            type = CONTENT;
            currentContent = (String) item;
            if (cache.isEmpty())
                cache = null;
        }
        return type;
    }

    public String
        readContent ()
        throws TokenizerException
    {
        if (tokenizer != null)
            return tokenizer.readContent();

        if (type == CONTENT)
        {
            return currentContent;
        }
        else
            throw new TokenizerException("No content available");
    }

    public void
        readToken (Token token)
        throws TokenizerException, IOException
    {
        if (tokenizer != null)
            tokenizer.readToken(token);
        else
        {
            if (type != START_ELEMENT && type != END_ELEMENT)
                throw new TokenizerException("No token available");

            // Copies the held token into the caller's token, so the caller's token stays
            // independent of the pool.
            currentToken.writeTo(token);
        }
    }

    /**
     * Completely fills the cache with document contents.
     */
    public void
        fillCache()
        throws TokenizerException, IOException
    {
        // Once detached there is nothing left to read.
        if (tokenizer == null)
            return;

        // The map is captured at the current position; replay then applies each cached element's
        // changes to it.
        prefix2ns = new HashMap(tokenizer.getCurrentPrefixMap());
        currentContent = null;

        // Store the current token
        if (currentToken != null)
        {
            TokenPool.releaseToken(currentToken);
            currentToken = null;
        }

        // The current event's token is kept so the getters still answer after detaching.
        if (type == START_ELEMENT || type == END_ELEMENT)
        {
            currentToken = TokenPool.getToken();
            tokenizer.readToken(currentToken);
        }

        // Processing loop
        cache = new LinkedList();
        // Counting from depth means the loop stops when the wrapped element's own end is read and
        // currDepth reaches 0.
        int currDepth = depth;
        Token token;

        while (true)
        {
            byte t = tokenizer.next();

            switch (t)
            {
                case UNKNOWN:
                    throw new RuntimeException("Internal tokenizer error: UNKNOWN element received");

                case END_OF_DOCUMENT:
                    throw new TokenizerException("No matching end element found");

                case START_ELEMENT:
                    currDepth++;
                    token = TokenPool.getToken();
                    tokenizer.readToken(token);
                    cache.add(token);
                    ensurePrefixCacheSize();
                    cachedPrefixPos[cachedPrefixUsed] = cachedPrefixes.used;
                    // Prefixes are pushed but never popped during caching, so every recorded
                    // offset stays valid for replay.
                    cachedPrefixSize[cachedPrefixUsed] = tokenizer.pushNewlyDeclaredPrefixes(cachedPrefixes);

                    // Grow the prefix array
                    if (currDepth >= cachePos.length)
                    {
                        int[] p = new int[cachePos.length+10];
                        System.arraycopy(cachePos, 0, p, 0, cachePos.length);
                        cachePos = p;
                    }

                    cachePos[currDepth-1] = cachedPrefixUsed;
                    cachedPrefixUsed++;
                    break;

                case END_ELEMENT:
                    currDepth--;

                    // Enlarge if necessary
                    ensurePrefixCacheSize();
                    // Points back to the start entry of the element being closed; e.g. a start at
                    // depth 3 saved entry 7 in cachePos[2], and its end drops currDepth to 2 and
                    // stores -7.
                    cachedPrefixPos[cachedPrefixUsed] = -cachePos[currDepth];
                    cachedPrefixSize[cachedPrefixUsed] = -1;
                    cachedPrefixUsed++;

                    token = TokenPool.getToken();
                    tokenizer.readToken(token);
                    cache.add(token);

                    if (currDepth == 0)
                    {
                        // Rewind the prefix entries for replaying the cache
                        cachedPrefixUsed = depth - 1;
                        tokenizer = null;
                        return;
                    }
                    break;

                case CONTENT:
                    // Text is stored as a String, which next() tells apart from Token items.
                    cache.add(tokenizer.readContent());
                    break;
            }
        }
    }

    /**
     * Returns the namespace currently bound to the specified prefix.
     */
    public String
        getNamespaceForPrefix (String prefix)
    {
        if (tokenizer != null)
            return tokenizer.getNamespaceForPrefix(prefix);
        // prefix2ns is set whenever the wrapped tokenizer is released, so this and
        // getCurrentPrefixMap() always have a map to read.
        return(String) prefix2ns.get(prefix);
    }

    /**
     * Returns a copy of the prefix <-> namespace mapping, currently
     * visible to this element. The keys are of type String, prefixes,
     * and the values are of type String, namespace names.
     */
    public Map
        getCurrentPrefixMap ()
    {
        if (tokenizer != null)
            return tokenizer.getCurrentPrefixMap();
        
        // A clone is returned so callers cannot alter the replay state.
        return (Map) prefix2ns.clone();
    }

    /**
     * Transfers namespace declarations that have occured
     * since the previous call to this method to inform the next element
     * about namespace declarations.
     *
     * @param prefixes Prefixes stack to updates with new prefixes
     * @return The number of prefixes pushed onto the stack
     */
    public int
        pushNewlyDeclaredPrefixes (DeclaredPrefixesStack prefixes)
    {
        if (tokenizer != null)
            return tokenizer.pushNewlyDeclaredPrefixes(prefixes);
        
        // Reads the entry for the current replayed token and appends its declarations to the
        // caller's stack after enlarging it.
        int pos = cachedPrefixPos[cachedPrefixUsed];
        int size = cachedPrefixSize[cachedPrefixUsed];
        if (size == 0)
            return 0;

        prefixes.enlarge(size);
        System.arraycopy(cachedPrefixes.prefixes, pos,
                         prefixes.prefixes, prefixes.used,
                         size);
        System.arraycopy(cachedPrefixes.prefixValues, pos,
                         prefixes.prefixValues, prefixes.used,
                         size);
        System.arraycopy(cachedPrefixes.previousPrefixValues, pos,
                         prefixes.previousPrefixValues, prefixes.used,
                         size);
        prefixes.used += size;
        return size;
    }

    /**
     * Determines whether content of the element is whitespace string.
     */
    public boolean
        whitespaceContent()
        throws TokenizerException
    {
        if (tokenizer != null)
            return tokenizer.whitespaceContent();
        
        if (type == CONTENT)
            return currentContent.trim().length() == 0;

        throw new TokenizerException("No content available");
    }

    public byte
        currentState()
    {
        if (tokenizer != null)
            return tokenizer.currentState();

        return type;
    }

    public Element
        getDOMRepresentation(Document doc)
        throws TokenizerException
    {
        if (tokenizer != null)
            return tokenizer.getDOMRepresentation(doc);
        
        // Detached content exists only as tokens and strings, not as DOM nodes.
        throw new UnsupportedOperationException("getDOMRepresentation not supported while caching");
    }
    
    private void
        ensurePrefixCacheSize()
    {
        // Allocated on first use; when full, each array grows to length*5/4+10, so 10 becomes 22,
        // then 37.
        if (cachedPrefixPos == null)
        {
            cachedPrefixPos = new int[10];
            cachedPrefixSize = new int[10];
        }
        else if (cachedPrefixUsed == cachedPrefixPos.length)
        {
            int[] newCachedPrefixPos = new int[cachedPrefixPos.length * 5 / 4 + 10];
            System.arraycopy(cachedPrefixPos, 0, newCachedPrefixPos, 0, cachedPrefixPos.length);
            cachedPrefixPos = newCachedPrefixPos;

            int[] newCachedPrefixSize = new int[cachedPrefixSize.length * 5 / 4 + 10];
            System.arraycopy(cachedPrefixSize, 0, newCachedPrefixSize, 0, cachedPrefixSize.length);
            cachedPrefixSize = newCachedPrefixSize;
        }
    }

    public void
        finalize ()
        throws Throwable
    {
        // Gives pooled tokens back if the instance is collected without being released.
        releaseCache();       
        super.finalize();
    }

    /**
     * Releases the current token and the cached tokens back to the token pool.
     */
    public void
        releaseCache()
    {
        // Only Token items go back to TokenPool; cached strings are dropped, and tokenizer and
        // prefix state stay as they are until the next init().
        if (currentToken != null)
        {
            TokenPool.releaseToken(currentToken);
            currentToken = null;
        }

        if (cache != null)
        {
            Iterator iterator = cache.iterator();
            while (iterator.hasNext())
            {
                Object o = iterator.next();
                if (o instanceof Token)
                    TokenPool.releaseToken((Token) o);
            }
            
            cache = null;
        }
    }
}
