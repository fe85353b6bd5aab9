/*
 * Builds readers that decode input streams as UTF-8 or a named encoding, and writers that encode
 * output streams as UTF-8, using the standard InputStreamReader and OutputStreamWriter. One
 * overload first wraps the stream so that a byte the caller has already taken from it is decoded
 * ahead of the remaining data. The release methods do nothing, because each reader or writer is
 * created fresh for each call.
 */
package com.garnetor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

class JavaImplementationStreamReaderWriterFactory
        implements StreamReaderWriterPool.StreamReaderWriterFactory {
    public Reader getInputStreamUTF8Reader(InputStream is)
            throws UnsupportedEncodingException {
        return new InputStreamReader(is, "UTF-8");
    }

    /**
     * The reader decodes pushBackByte first (for example 0x41, then the wrapped stream's bytes);
     * passing Integer.MAX_VALUE prepends nothing.
     */
    public Reader getInputStreamUTF8Reader(InputStream is, int pushBackByte)
            throws UnsupportedEncodingException {
        return getInputStreamUTF8Reader(new PushBackInputStream(is, pushBackByte));
    }

    public Reader getInputStreamReader(InputStream is, String encoding)
            throws UnsupportedEncodingException {
        return new InputStreamReader(is, encoding);
    }

    /**
     * Yields one extra byte before the wrapped stream's data. Integer.MAX_VALUE means no byte is
     * pending. The bulk read returns the pending byte on its own, then passes reads through to
     * the wrapped stream. Closing this stream does not close wrappedStream.
     */
    private static class PushBackInputStream extends InputStream {
        private InputStream wrappedStream;
        private int pushBackByte;

        public PushBackInputStream(InputStream wrappedStream, int pushBackByte) {
            this.wrappedStream         = wrappedStream;
            this.pushBackByte          = pushBackByte;
        }

        public int read() throws IOException {
            if (pushBackByte == Integer.MAX_VALUE) {
                return wrappedStream.read();
            } else {
                int retVal = pushBackByte;
                // Resetting the marker means the pending byte is returned exactly once, and every
                // later read goes to wrappedStream.
                pushBackByte = Integer.MAX_VALUE;
                return retVal;
            }
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (pushBackByte == Integer.MAX_VALUE) {
                return wrappedStream.read(b, off, len);
            } else if (len == 0) {
                return 0;
            }
            int retVal = read();
            if (retVal == -1) {
                return -1;
            }
            b[off] = (byte) retVal;
            return 1;
        }
    }

    /**
     * Nothing is held for a reader, so there is nothing to release.
     */
    public void releaseInputStreamUTFReader(Reader reader) {
    }

    public Writer getOutputStreamUTFWriter(OutputStream os)
            throws UnsupportedEncodingException {
        return new OutputStreamWriter(os, "UTF-8");
    }

    public void releaseOutputStreamUTFWriter(Writer writer) {
    }
}
