package org.garnetor.xml;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;
import com.garnetor.xml.Element2Tokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import org.garnetor.util.RuntimeWrappedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
*
* Tokenizer source provides unified way how to treat tokenizers and dom nodes 
* in the data processing chain. 
*
*/
public class TokenizerSource extends DOMSource {
        /**
         * DocumentBuilder instances are not guaranteed thread-safe, so each is borrowed from this
         * shared pool and returned after use.
         */
        static private ObjectPool documentBuilderPool =
                new ObjectPool(
                        new Pool.Factory() {
                                public Object getNewInstance() {
                                        try {
                                                return DocumentBuilderFactory
                                                                .newInstance()
                                                                .newDocumentBuilder();
                                        }
                                        catch (ParserConfigurationException e) {
                                                // Configuration failures are wrapped as unchecked
                                                // because getNewInstance cannot declare them.
                                                throw new RuntimeWrappedException(e);
                                        }
                                        catch (FactoryConfigurationError factoryConfigurationError) {
                                                throw new RuntimeWrappedException(factoryConfigurationError);
                                        }
                                }
                        },
                        11);

	Tokenizer tokenizer;
	
	public TokenizerSource() {
	}
	
	public TokenizerSource(Tokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}
	
	/**
	 * Returns a tokenizer. If the tokenizer is not defined, 
	 * it tries to create one using dom representation. If valid tokenizer is not provided 
	 * and it is not possible to create one from dom representation null will be returned
	 * @return tokenizer or null
	 */
	public Tokenizer getTokenizer() {
		if (tokenizer == null) {
			Node node = getNode();
			if (node != null) {
				// The cast relies on setNode accepting only ELEMENT_NODE values.
				this.tokenizer = new Element2Tokenizer((Element)node);
			}
		}
		return this.tokenizer;
	}

	public void setTokenizer(Tokenizer tokenizer) {
		this.tokenizer = tokenizer;
		super.setNode(null);
	}
	
	public void setNode(Node node) {
		super.setNode(node);
		
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			throw new UnsupportedOperationException("Tokenizer source can contain only Elements. Node parameter was:" + (node == null ? "" : node.getClass().getName()));	
		}
		
		//tokenizer is not actual -> reset it
		this.tokenizer = null;
	}
	
	public Node getNode() {
		Node node = super.getNode();
		if (node != null) {
			return node;
		}	else {
			if (this.tokenizer == null) {
				return null;
			}
			// With only a tokenizer set, a Document is built from its DOM representation and
			// cached through super.setNode. This bypasses this class's setNode, so the tokenizer
			// is kept and the Element-only check is not applied.
			DocumentBuilder	documentBuilder = null;			
			try {
				documentBuilder = (DocumentBuilder)documentBuilderPool.get();
				Document document = documentBuilder.newDocument();
				Element element = this.tokenizer.getDOMRepresentation(document);
				document.appendChild(element);
				super.setNode(document);
				return document;
			} catch (TokenizerException e) {
				// TokenizerException is checked, and getNode cannot declare it.
				throw new RuntimeWrappedException(e);
			} finally {
				// The builder goes back to the pool even when getDOMRepresentation fails; the null
				// check covers a failed pool.get.
				if (documentBuilder != null) {
					documentBuilderPool.release(documentBuilder);
				}
			}	
		}
	}
	
}
