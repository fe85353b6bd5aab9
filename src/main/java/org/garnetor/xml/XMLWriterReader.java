/*
 * Records a stream of XML events written through the writer methods (enter, writeAttribute,
 * writeContent, leave) into in-memory arrays, then replays them through the reader methods (next,
 * getLocalName, readToken, readContent, parseQName). The shared states list holds one state code
 * per event, start elements sit in elements and text in contentArray, and the reader walks these
 * with its own cursors in the same order they were written. Each side keeps its own prefix maps
 * plus a local stack and an overwritten stack of prefix/namespace pairs, so ending an element
 * restores the prefixes that were in scope at its parent. Reading may run while writing continues,
 * but next throws if it uses up the recorded states before END_DOCUMENT was written.
 */
package org.garnetor.xml;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Basic implementation of {@link Tokenizer} and {@link TokenWriter} interfaces.
 * Should be used when first are states of token writer and reader synchronized (the most common
 * usage).
 * States used: 1 = end of document, 2 = start element, 3 = end element, 4 = content.
 */
public class XMLWriterReader implements Tokenizer, TokenWriter {

	private final static int INITIAL_NSR_STACK_SIZE = 8;
	/**
	 * Stacks hold prefix/namespace pairs in two slots each, so they are sized and grown by twice
	 * this, that is room for 8 more pairs.
	 */
	private final static int NSR_STACK_INCREMENT = 8;

	/**
	 * Filled in the order of CONTENT states, so the reader can index it with a plain counter of
	 * the CONTENT states it has read.
	 */
	private StringArray contentArray = new StringArray(); // for contents of PCDATA nodes
	/**
	 * Holds one holder per enter call, in call order; since START_TOKEN states appear in that same
	 * order, the reader consumes holders sequentially through rNextElementPos.
	 */
	private StartElementArray	elements = new StartElementArray();
    /**
     * Counter for generated prefixes; it is never reset, so generated names are ns0, ns1 and so on
     * for the writer's whole life.
     */
    int nextPrefix = 0;
    /**
     * Gates attribute and namespace writes: set by enter, cleared by writeContent and at the end
     * of leave.
     */
    boolean inElement;
    
    /**
     * One state code per recorded event; the reader's only source of event order.
     */
    private IntArray states = new IntArray();   
    
    /**
     * Each stack starts with room for 16 slots, that is 8 prefix/namespace pairs.
     */
    public XMLWriterReader () {
        localNamespaces = new String[NSR_STACK_INCREMENT*2];
        overwrittenNamespaces = new String[NSR_STACK_INCREMENT*2];
        rLocalNamespaces = new String[NSR_STACK_INCREMENT*2];
        rOverwrittenNamespaces = new String[NSR_STACK_INCREMENT*2];
    }
               
    /**
     * Index of the writer's open element in elements; -1 before the first enter, -2 once the
     * top-level element has been left.
     */
    int currentElementPos = -1;  
	/** STACK containing namespaces (as tag cannot overwrite prefix it is easier to record original prefix and start new namespace) */
	String[] localNamespaces;
	/** pointer to next free element in the array */
	int localNamespacesPos;
	/** STACK containing namespaces of overwritten namespaces */
	String[] overwrittenNamespaces;
	/** pointer to next free element in the array */
	int overwrittenNamespacesPos;
    
    /**
    * Writer's namespace to prefix and prefix to namespace mappings.
    */
    public Map namespaceMap = new HashMap();
    /**
     * Kept as the inverse of namespaceMap, prefix to namespace; setPrefixForNamespace and leave
     * update both together.
     */
    public Map prefixMap = new HashMap();
    
 /// Reader part
    
    private byte rCurrentState;
    /**
     * Index of the next state to read from states.
     */
    private int rCurrentStatePos;
	private int rCurrentElementPos = -1;
	/**
	 * Advanced before each read, so it starts at -1 and points at the content of the current
	 * CONTENT state.
	 */
	private int rCurrentContentPos = -1;   
	private int rNextElementPos;
	/**
	 * Set once END_DOCUMENT has been returned, after which next throws.
	 */
	private boolean reportedEnd;
 
    
    private String[] rLocalNamespaces;
    int rLocalNamespacesPos;
    private String[] rOverwrittenNamespaces;
    int rOverwrittenNamespacesPos; 
    /**
     * Reader's prefixes in scope at the current position, separate from the writer's maps so both
     * can move independently.
     */
    private Map rPrefixMap = new HashMap();
    /**
     * Cached because on END_TOKEN rCurrentElementPos already moves to the parent, so the ended
     * element's name can no longer be found through it.
     */
    private String rEndElementName;
    private String rEndElementNamespace;
    
// writer

	/**
	 * Does nothing
	 */
    public void flush() {
    }
            
	/**
	 * Starts a new element
	 */
    public void enter(String namespace, String name) {
        // Only one top-level element is allowed; after it is left, currentElementPos is -2 and no
        // further element can start.
        if (currentElementPos == -2) {
            throw new IllegalStateException("Cannot create new element, top level element is already closed");
        }
        inElement = true;
                      
        StartElementHolder el = new StartElementHolder(name, namespace);
        // Saving the stack heights at entry lets leave drop exactly the declarations made while
        // this element was open.
        el.parentElementPos = currentElementPos;
        el.parentNSStackPos[0] = localNamespacesPos;
        el.parentNSStackPos[1] = overwrittenNamespacesPos;
        elements.add(el);
        currentElementPos = elements.getLength() - 1;         
		
		states.add(START_TOKEN);
    }   
    
    
    /**
     * Do not start element name with xml*, prefix in this case will be ignored 
     * (use writeXMLAttribute instead)
     */ 
    public void writeAttribute(String namespace, String localname, String value) throws IllegalStateException {
        // Attributes are accepted only between enter and the first writeContent or leave on that
        // element.
        if (!inElement) {
            throw new IllegalStateException("Not in element");
        }
        String prefix;
        // A null or empty namespace gets no prefix; any other may make getPrefixForNamespace
        // declare a new prefix on the current element.
        if (namespace != null && namespace.length() > 0) {
        	prefix = getPrefixForNamespace(namespace);
        } else {
        	prefix = null;
        }
        
        
        StartElementHolder el = elements.get(currentElementPos);
        el.addAttribute(localname, namespace, prefix, value);
    }
        
    
    /**
     * Special method for easy adding of attribute in xml namespace
     */
    public void writeXmlAttribute(String name, String value) throws IllegalStateException { 
        if (!inElement) {
            throw new IllegalStateException("Not in element");
        }
        
        StartElementHolder el = elements.get(currentElementPos);
        el.addAttribute(name, "http://www.w3.org/XML/1998/namespace", "xml", value);
    }
    
    
    /**
     * This should check whether the content does not contain some bad content for checked conversion
     */
    public void writeContent(String content) throws IOException, IllegalStateException {
        // Content needs an open element: -1 means none started yet and -2 means the top-level
        // element has already been left.
        if (currentElementPos < 0) {
            throw new IllegalStateException("Not in element");
        }
		
		inElement = false;
			            
        contentArray.add(content);
        states.add(CONTENT);
    }
        
    public void leave() throws IOException, IllegalStateException {
        if (currentElementPos == -2) {
            throw new IllegalStateException("Already left top level element");
        }                
                
		states.add(END_TOKEN);    
                
        // setPrefixForNamespace throws unless inElement is set; currentElementPos still points at
        // the element being left, so the declaration below is attached to it.
        inElement = true; // to allow to add namespaces to element just ended (quite wrong)      
                
        StartElementHolder el = elements.get(currentElementPos);
        if (el.namespace != null && el.namespace.length() > 0) {        
	       // make sure namespace mapping is written (no attributes with explicit prefix existed)
	       getPrefixForNamespace(el.namespace);
        } 
        // set current element to parent element
        currentElementPos = el.parentElementPos;
        if (currentElementPos == -1) {
            currentElementPos = -2; // so we can distinguish that the top-level element was already closed (end of document) 
        }
        
        
        // return namespaces (remove all declaration of current element 
        // and reinsert overwritten values)
        for (int i = el.parentNSStackPos[0]; i < localNamespacesPos; i+=2) {
            // Each pushed pair is prefix at i and namespace at i+1; both bindings declared under
            // this element are removed.
            prefixMap.remove(localNamespaces[i]);
            namespaceMap.remove(localNamespaces[i+1]);
        }
        localNamespacesPos = el.parentNSStackPos[0];
        
        for (int i = el.parentNSStackPos[1]; i < overwrittenNamespacesPos; i+=2) {
            // Re-adding the saved pairs restores the parent's bindings, e.g. prefix a rebound
            // inside the element goes back to the namespace it had before.
            prefixMap.put(overwrittenNamespaces[i], overwrittenNamespaces[i+1]);
            namespaceMap.put(overwrittenNamespaces[i+1], overwrittenNamespaces[i]);
        }
        overwrittenNamespacesPos = el.parentNSStackPos[1];
        inElement = false; 
        //XXX this should be done at place where missing token to continue is asked (before this)
        if (el.parentElementPos == -1) {
        	// set last token
        	states.add(END_DOCUMENT);
			if (localNamespacesPos != 0 || overwrittenNamespacesPos != 0) {
	        	return;
			}
        }              
    }
    
    
    public String getPrefixForNamespace(String namespace) throws IllegalStateException {
        // For example, the first new namespace urn:x gets ns0 and a later distinct one gets ns1,
        // while repeated calls for urn:x return ns0 again.
        String prefix = (String)namespaceMap.get(namespace);
        if (prefix != null) {
            return prefix;
        } else {
            prefix = "ns" + nextPrefix++;
            setPrefixForNamespace(prefix, namespace);
            return prefix;
        }        
    }

    public void setPrefixForNamespace(String prefix, String namespace) throws IllegalStateException {
        if (!inElement) {
            throw new IllegalStateException("Not in element");
        }
        // A null prefix is stored as the empty string, the default namespace.
        if (prefix == null) prefix = ""; //default namespace
        
        // check for overflow of local namespaces stack
        if (localNamespacesPos >= localNamespaces.length) {
            // Positions and lengths are always even, so one check before writing covers both slots
            // of the pair.
            localNamespaces = resizeStringArray(localNamespaces, localNamespaces.length+NSR_STACK_INCREMENT*2);
        }
        
        if (overwrittenNamespacesPos >= overwrittenNamespaces.length) {
            overwrittenNamespaces = resizeStringArray(overwrittenNamespaces, overwrittenNamespaces.length+NSR_STACK_INCREMENT*2);
        }
        
        localNamespaces[localNamespacesPos++] = prefix;
        localNamespaces[localNamespacesPos++] = namespace;
            
        // A prefix already bound has its old binding saved for leave, and its old namespace is
        // dropped from namespaceMap so that namespace no longer maps to a prefix now bound
        // elsewhere.
        if (prefixMap.containsKey(prefix)) {
            overwrittenNamespaces[overwrittenNamespacesPos++] = prefix;
            overwrittenNamespaces[overwrittenNamespacesPos++] = (String)prefixMap.get(prefix);
            namespaceMap.remove(prefixMap.get(prefix));
        }
        prefixMap.put(prefix, namespace);
        namespaceMap.put(namespace, prefix);
        // The declaration is also stored on the element holder so the reader can replay it in
        // next.
        StartElementHolder el = elements.get(currentElementPos);
        el.addNamespace(prefix, namespace);
    }

    /* reader */
  
    public String getLocalName() throws TokenizerException {
        if (rCurrentState != START_TOKEN && rCurrentState != END_TOKEN) {
            throw new TokenizerException("Must be in START_TOKEN or END_TOKEN state");
        }        		
		
		// END_TOKEN uses the cached name because the element cursor has already moved to the
		// parent.
		if (rCurrentState == END_TOKEN) return rEndElementName;
		return elements.get(rCurrentElementPos).localname;
    }
    

    public String getNamespace() throws TokenizerException {
        if (rCurrentState != START_TOKEN && rCurrentState != END_TOKEN) {
            throw new TokenizerException("Must be in START_TOKEN or END_TOKEN state");
        }
		if (rCurrentState == END_TOKEN) return rEndElementNamespace;
		return elements.get(rCurrentElementPos).namespace;
    }   
        
    public String getNamespaceForPrefix(String prefix) {
    	return (String)rPrefixMap.get(prefix);
    }

    
	/**
	 * A Clark name such as {urn:x}b goes to QName.valueOf; a prefixed name such as a:b resolves a
	 * through the reader's prefixes in scope, giving QName(urn:x, b) when a is bound to urn:x.
	 */
	public QName parseQName(String qName) {
		if (qName == null || "".equals(qName)) {
			return null;
		} else if (qName.charAt(0) == '{') {
           return QName.valueOf(qName);
        } else {
            QName retval;
            // convert from prefixed qname to an clark, qName
            int index = qName.indexOf(":");
            if (index != -1) {
                String localName = qName.substring(index + 1, qName.length());
                String prefix = qName.substring(0, index);
                String uri = (String) rPrefixMap.get(prefix);
                // An unbound prefix is an error rather than an empty namespace.
                if (uri == null) throw new RuntimeException("Unknown prefix "+prefix);
                retval = new QName(uri, localName);
            } else {
                // A name without a colon takes the default namespace, which is null when no
                // default is bound.
                String uri = (String) rPrefixMap.get("");
                // default namespace            
                retval = new QName(uri, qName);
            }
            return retval;        
        }
    }
    
    
 	/**
 	 * Reader's next method
 	 * Also stacks namespaces and deletes them from stack on corresponding END_ELEMENT
 	 */   
    public byte next() throws TokenizerException, IOException {
        if (reportedEnd) {
            throw new TokenizerException("Already at the end of document");
        }
        // All recorded states are used up; with some already read and END_DOCUMENT not yet
        // reached, the writer's open element is named in the error.
        if (states.getLength() == rCurrentStatePos) {        	
			// reached end of recorded tokens
			if (rCurrentStatePos != 0) {
                StartElementHolder el = elements.get(currentElementPos);
                throw new TokenizerException("Missing end of ["+el.namespace+":"+el.localname+"] element");
			}
        	// With nothing recorded at all, END_DOCUMENT is returned without setting reportedEnd,
        	// so later calls can still read tokens written afterwards.
        	return END_DOCUMENT;       
        }
        
        rCurrentState = (byte)states.get(rCurrentStatePos++);               
        
        switch (rCurrentState) {
        	case END_DOCUMENT:
        		reportedEnd = true;
        		break;
        	case START_TOKEN:
        		{
		        	StartElementHolder el = elements.get(rNextElementPos);
		            // The parent link lets END_TOKEN restore the element cursor without a separate
		            // stack.
		            el.rParentElementPos = rCurrentElementPos;
		            rCurrentElementPos = rNextElementPos++;
		            
		             
		            // remember stack positions of the parent
		            el.rParentNSStackPos[0] = rLocalNamespacesPos;
		            el.rParentNSStackPos[1] = rOverwrittenNamespacesPos;
                    // check for overflow
                    if (rLocalNamespaces.length < rLocalNamespacesPos + el.namespacesCount) {
                        // namespacesCount counts slots, two per pair; the stack grows by at least
                        // 16 slots or by that count, e.g. position 14, length 16 and 4 slots give
                        // a new length of 32.
                        int max = (el.namespacesCount > NSR_STACK_INCREMENT*2 ? el.namespacesCount : NSR_STACK_INCREMENT*2);                    
                        rLocalNamespaces = resizeStringArray(rLocalNamespaces, rLocalNamespaces.length+max);
                    }                    
	
                    for (int i = 0; i < el.namespacesCount; i+=2) {		                    
		                    // check whether overwritten prefix exist
		                    String prefix = el.definedNamespaces[i];
		                    // As on the writer side, a rebound prefix saves its current namespace
		                    // so END_TOKEN can restore it.
		                    if (rPrefixMap.containsKey(prefix)) {                           
								// push overwritten
								if (rOverwrittenNamespacesPos >= rOverwrittenNamespaces.length) {
									rOverwrittenNamespaces = resizeStringArray(rOverwrittenNamespaces, rOverwrittenNamespaces.length+NSR_STACK_INCREMENT*2);
								}
								String uri = (String)rPrefixMap.get(prefix);
								rOverwrittenNamespaces[rOverwrittenNamespacesPos++] = prefix;
								rOverwrittenNamespaces[rOverwrittenNamespacesPos++] = uri;								
		                    }
							// push to stack anyway
							rLocalNamespaces[rLocalNamespacesPos++] = prefix;
							rLocalNamespaces[rLocalNamespacesPos++] = el.definedNamespaces[i+1];                       
							rPrefixMap.put(prefix, el.definedNamespaces[i+1]);
                    }
        		}    
	            break;
        	case END_TOKEN:
        		{        		
	            	// Mirrors leave: drop this element's declarations, then restore the
	            	// overwritten ones, using the heights saved at its START_TOKEN.
	            	StartElementHolder el = elements.get(rCurrentElementPos);        
		            rCurrentElementPos = el.rParentElementPos;                                        
		             
                    // return namespaces (remove all declaration of current element 
                    // and reinsert overwritten values)
                    for (int i = el.rParentNSStackPos[0]; i < rLocalNamespacesPos; i+=2) {
                        rPrefixMap.remove(rLocalNamespaces[i]);
                    }
                    rLocalNamespacesPos = el.rParentNSStackPos[0];
		            
                    for (int i = el.rParentNSStackPos[1]; i < rOverwrittenNamespacesPos; i+=2) {
                        rPrefixMap.put(rOverwrittenNamespaces[i], rOverwrittenNamespaces[i+1]);
                    }
                    rOverwrittenNamespacesPos = el.rParentNSStackPos[1];		            
		            
		            rEndElementName = el.localname;
		            rEndElementNamespace = el.namespace;
        		}
	            break;
        	case CONTENT:
        		// Counts CONTENT states read so readContent and whitespaceContent index the
        		// matching text.
        		rCurrentContentPos++;
        		break;
        	default:
        		break;
        }             
        
        return rCurrentState;
    }
    
    
    public byte currentState() {
        return rCurrentState;
    }
    
        
    public String readContent() throws TokenizerException {
        if (rCurrentState != CONTENT) {
            throw new TokenizerException("Not in CONTENT state");
        }        
        return contentArray.get(rCurrentContentPos);
    }   
    
    
    public void readToken(Token token) throws TokenizerException {
    	// Attributes are copied field by field into the token's own Attribute objects, which
    	// ensureCapacity allocates when needed, so the token does not share holders with this
    	// reader.
    	if (rCurrentState == START_TOKEN) {
    		StartElementHolder el = elements.get(rCurrentElementPos);
    		token.localName = el.localname;
    		token.uri = el.namespace;
    		token.type = START_TOKEN;
    		token.ensureCapacity(el.attributesCount);
    		token.attEnd = el.attributesCount;
    		for (int i = 0; i < el.attributesCount; i++) {
    			Attribute att = token.attArr[i];
    			Attribute attS = el.attributes[i];
    			att.localName = attS.localName;
    			att.prefix = attS.prefix;
    			att.qName = attS.qName;
    			att.uri = attS.uri;
    			att.value = attS.value;    			    			
    		}
    	} else if (rCurrentState == END_TOKEN){
    		token.type = END_TOKEN;
    		token.localName = rEndElementName;
    		token.uri = rEndElementNamespace;    		
    	} else {
    		throw new TokenizerException("Invalid state");
    	}    	
    }
      
    
    public boolean whitespaceContent() throws TokenizerException {
        if (rCurrentState != CONTENT) {
            throw new TokenizerException("Not in CONTENT state");
        }
        // Whitespace follows the XML S characters, space, line feed, tab and carriage return;
        // empty content counts as whitespace.
        char[] content = contentArray.get(rCurrentContentPos).toCharArray();
        for (int i = 0; i < content.length; i++) {
            if (!isS(content[i])) {
                return false;
            }
        }
        return true;
    }
    
    public Map getCurrentPrefixMap() {
    	// A read-only view over the live map, so it reflects later calls to next.
    	return Collections.unmodifiableMap(rPrefixMap);
    }
    
    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
    	if (prefixes == null) return 0;
    	int added = 0;
    	StartElementHolder el = elements.get(rCurrentElementPos);
    	// namespacesCount holds two slots per pair, so 4 slots add 2 prefixes; after an END_TOKEN
    	// the element used is the parent.
    	added = el.namespacesCount/2;
    	prefixes.enlarge(prefixes.used + added);
    	int aux = prefixes.used + added;
    	for (int i = prefixes.used, j=0; i < aux; i++, j++) {
    		prefixes.prefixes[i] = el.definedNamespaces[j*2];
    		prefixes.prefixValues[i] = el.definedNamespaces[j*2+1];
    	}
    	prefixes.used = aux;
    	return added;    	    	
    }
    
    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        throw new UnsupportedOperationException("not supported");
    }
    
	/**
	 * Copies as many entries as fit in the smaller of the two sizes.
	 */
	private String[] resizeStringArray(String[] array, int newSize) {
		String[] newArr = new String[newSize];
		int oldSize = array.length;
		if (newSize < oldSize) {
			System.arraycopy(array, 0, newArr, 0, newSize);
		} else {
			System.arraycopy(array, 0, newArr, 0, oldSize); 
		}
		return newArr;
	}
	
	private boolean isS(char ch) {
		return (ch == 0x20 || ch == 0x0A || ch == 0x09 || ch == 0x0D);
	}	
}
