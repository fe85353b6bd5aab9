/*
 * Static entry points that supply UTF-8 and other encoded readers and writers over streams and
 * take them back. Each method forwards to whatever factory holds at the time of the call.
 */
package com.garnetor.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class StreamReaderWriterPool 
{
    /**
     * Readers from either getInputStreamUTF8Reader and writers from getOutputStreamUTFWriter have
     * matching release methods; a reader from getInputStreamReader has none here.
     */
    interface StreamReaderWriterFactory
    {
        Reader getInputStreamUTF8Reader(InputStream is) throws UnsupportedEncodingException;
        Reader getInputStreamUTF8Reader(InputStream is, int pushBackByte) throws UnsupportedEncodingException;
        Reader getInputStreamReader(InputStream is, String encoding) throws UnsupportedEncodingException;
        void releaseInputStreamUTFReader(Reader reader);
        Writer getOutputStreamUTFWriter(OutputStream os) throws UnsupportedEncodingException;
        void releaseOutputStreamUTFWriter(Writer writer);
    }

    /**
     * Package-visible and not final, so code in com.garnetor.util can replace it, and every static
     * method follows the replacement.
     */
    static StreamReaderWriterFactory factory = new GarnetorImplementationStreamReaderWriterFactory();

    public static Reader getInputStreamUTF8Reader(InputStream is) throws UnsupportedEncodingException
    {
        return factory.getInputStreamUTF8Reader(is);
    }

    /** UTF-8 reader that first returns the byte pushBackByte already read from is (-1 for none) */
    public static Reader getInputStreamUTF8Reader(InputStream is, int pushBackByte) throws UnsupportedEncodingException
    {
        return factory.getInputStreamUTF8Reader(is, pushBackByte);
    }

    /**
     * encoding is passed through unchanged, and a name the factory cannot use surfaces as the
     * declared UnsupportedEncodingException.
     */
    public static Reader getInputStreamReader(InputStream is, String encoding) throws UnsupportedEncodingException
    {
        return factory.getInputStreamReader(is, encoding);
    }

    /**
     * factory is read again on each call, so replacing it between a get and its release sends the
     * release to the new factory.
     */
    public static void releaseInputStreamUTFReader(Reader reader)
    {
        factory.releaseInputStreamUTFReader(reader);
    }

    public static Writer getOutputStreamUTFWriter(OutputStream os) throws UnsupportedEncodingException
    {
        return factory.getOutputStreamUTFWriter(os);
    }

    public static void releaseOutputStreamUTFWriter(Writer writer)
    {
        factory.releaseOutputStreamUTFWriter(writer);
    }
}
