package com.garnetor.xml;

import com.garnetor.wasp.InitialReferencesRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.TokenWriterFactory;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerFactory;

/** <code>ReaderWriterFactory</code> creates default reader and writer. */
public class ReaderWriterFactory implements TokenizerFactory, TokenWriterFactory, Module {

    /* TokenizerFactory implementation */

    /**
     * Creates <code>Tokenizer</code> object from certain source.
     *
     * @param from <code>InputStream</code> where to get respective bytes.
     *
     * @return <code>Tokenizer</code> positioned to respective input.
     *
     * @exception IOException If an error occurs during processing.
     * @exception TokenizerException If a bad input occurs.
     */
    public Tokenizer getTokenizer(InputStream from) throws IOException, TokenizerException {
        // The tokenizer comes from a shared pool; callers must hand it back through
        // releaseTokenizer and must not use it after that.
        ReaderTokenizer ret = ReaderTokenizerPool.getReaderTokenizer();
 
        ret.setInput(from);
        return ret;
    }

    /**
     * Returns the <code>Tokenizer</code> to the pool.
     *
     * @param tokenizer Source of <code>Tokenizer</code>.
     */
    public void releaseTokenizer(Tokenizer tokenizer) {
        // Only tokenizers from this factory can be released here; any other Tokenizer fails the
        // cast with ClassCastException.
        ReaderTokenizerPool.releaseReaderTokenizer((ReaderTokenizer)tokenizer);
    }


    /* TokenWriterFactory implementation */

    /**
     * Creates <code>TokenWriter</code> that writes data to the <code>OutputStream</code>.
     *
     * @param to <code>OutputStream</code> where to write respective bytes.
     *
     * @return <code>TokenWriter</code> writes data to the <code>OutputStream</code>.
     *
     * @exception IOException If an error occurs during processing.
     * @exception TokenizerException If a bad input occurs.
     */
    public TokenWriter getTokenWriter(OutputStream to) throws IOException, TokenizerException {
        // The writer also comes from a shared pool and must be returned through releaseTokenWriter
        // once the output is complete.
        XmlWriter ret = XmlWriterPool.getXmlWriter();

        ret.setOutput(to, true);
        return ret;
    }

    /**
     * Returns the <code>TokenWriter</code> to the pool.
     *
     * @param writer Target of <code>TokenWriter</code>. 
     */
    public void releaseTokenWriter(TokenWriter writer) {
        // Only writers from this factory can be released here; any other TokenWriter fails the
        // cast with ClassCastException.
        XmlWriterPool.releaseXmlWriter((XmlWriter)writer);
    }


    /* Module implementation */

    /**
     * The configurable object passed to this function allow
     * the Module to get its configuration information.
     *
     * @param config the <code>Configurable</code> object.
     * @exception WaspInternalException if it is a fatal error.
     */
    public void load(Configurable config) throws WaspInternalException {
        // The same instance is registered under both names, so lookups for either factory return
        // this one object.
        InitialReferencesRegistrar.addInitialReference("org.garnetor.xml.TokenizerFactory", this);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.xml.TokenWriterFactory", this);
    }

    /**
     * Init the Module. This method is called after all modules are loaded.
     * @exception WaspInternalException if it is a fatal error.
     */
    public void init() throws WaspInternalException {
    }

    /**
     * Destroys the Module.
     */
    public void destroy() {
    }
}
