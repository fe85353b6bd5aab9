package com.garnetor.util;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.garnetor.util.RuntimeWrappedException;

import sun.io.ByteToCharConverter;
import sun.io.CharToByteConverter;
import sun.io.ConversionBufferFullException;
import sun.io.MalformedInputException;

/**
 * Keeps pooled UTF-8 readers and writers so their 8 KB buffers and converters are reused; any
 * other encoding gets a new InputStreamReader each time.
 */
class GarnetorImplementationStreamReaderWriterFactory implements StreamReaderWriterPool.StreamReaderWriterFactory
{
    Pool inputStreamPool = new ObjectPool();
    Pool outputStreamPool;

    GarnetorImplementationStreamReaderWriterFactory()
    {
        // The second argument of init is passed as 10 for both pools.
        inputStreamPool.init( new InputStreamReaderPoolFactory(), 10 );
        outputStreamPool = new ObjectPool();
        outputStreamPool.init( new OutputStreamWriterPoolFactory(), 10 );
    }

    public Reader getInputStreamUTF8Reader( java.io.InputStream is ) throws UnsupportedEncodingException
    {
        // The pooled reader is bound to the new stream here; if it was closed before release it is
        // usable again.
        GarnetorInputStreamReader reader = (GarnetorInputStreamReader)inputStreamPool.get();
        reader.setInputStream( is );
        return reader;
    }

    public Reader getInputStreamUTF8Reader( java.io.InputStream is, int pushBackByte )
    {
        GarnetorInputStreamReader reader = (GarnetorInputStreamReader)inputStreamPool.get();
        reader.setInputStream( is, pushBackByte );
        return reader;
    }

    public Reader getInputStreamReader( java.io.InputStream is, String encoding ) throws UnsupportedEncodingException
    {
        return new InputStreamReader( is, encoding );
    }

    public void releaseInputStreamUTFReader( Reader reader )
    {
        // Only pooled reader instances are returned to the pool; other readers are ignored.
        if ( reader instanceof GarnetorInputStreamReader )
            inputStreamPool.release( reader );
    }

    public Writer getOutputStreamUTFWriter( java.io.OutputStream os ) throws UnsupportedEncodingException
    {
        GarnetorOutputStreamWriter writer = (GarnetorOutputStreamWriter)outputStreamPool.get();
        writer.setOutputStream( os );
        return writer;
    }

    public void releaseOutputStreamUTFWriter( Writer writer )
    {
        if ( writer instanceof GarnetorOutputStreamWriter )
            outputStreamPool.release( writer );
    }

    static class InputStreamReaderPoolFactory implements Pool.Factory
    {
        public Object getNewInstance()
        {
            try
            {
                return new GarnetorInputStreamReader( "UTF-8" );
            }
            catch ( UnsupportedEncodingException e )
            {
                throw new RuntimeWrappedException( e );
            }
        }
    }

    static class OutputStreamWriterPoolFactory implements Pool.Factory
    {
        public Object getNewInstance()
        {
            try
            {
                return new GarnetorOutputStreamWriter( "UTF-8" );
            }
            catch ( UnsupportedEncodingException e )
            {
                throw new RuntimeWrappedException( e );
            }
        }
    }

    static class GarnetorInputStreamReader extends Reader
    {
        // Input stream
        private InputStream in;

        // Byte-to-character converter
        private ByteToCharConverter byteToChar;

        // Byte buffer size
        private static final int defaultByteBufferSize = 8192;

        // Byte buffer
        private byte[] byteBuffer;

        // Number of bytes in the buffer
        private int nBytes = 0;

        // Next byte to be read in buffer
        // (If the next byte is == nBytes then the buffer will be filled)
        private int nextByte = 0;

        /**
         * Creates an InputStreamReader that uses the default character encoding.
         */
        public GarnetorInputStreamReader()
        {
            this( ByteToCharConverter.getDefault() );
        }

        /**
         * Creates an InputStreamReader that uses the specified character encoding.
         *
         * @param  enc	The name of a supported character encoding
         */
        public GarnetorInputStreamReader( String enc ) throws UnsupportedEncodingException
        {
            this( ByteToCharConverter.getConverter( enc ) );
        }

        /**
         * Create an InputStreamReader using the given converter.
         */
        private GarnetorInputStreamReader( ByteToCharConverter bc )
        {
            byteToChar = bc;
            this.byteBuffer = new byte[ defaultByteBufferSize ];
        }

        public void setInputStream( InputStream is )
        {
            this.in = is;
            // Locking on the stream means readers sharing one stream also serialise on it.
            this.lock = is;
            nBytes = 0;
            nextByte = 0;
        }

        public void setInputStream( InputStream is, int pushBackByte )
        {
            if ( pushBackByte == -1 )
                setInputStream( is );
            else
            {
                this.in = is;
                this.lock = is;
                // The byte already taken from the stream is put back as the first buffered byte;
                // -1 means there is none.
                nBytes = 1;
                nextByte = 0;
                byteBuffer[0] = (byte)pushBackByte;
            }
        }

        /**
         * Returns the name of the character encoding being used by this stream.
         *
         * @return The historical name of this encoding.
         */
        public String getEncoding()
        {
            synchronized ( lock )
            {
                return byteToChar != null ? byteToChar.getCharacterEncoding() : null;
            }
        }

        private void malfunction()
        {
            // Reached only when the converter claims it finished but stopped at a different byte
            // index.
            throw new InternalError( "Converter malfunction (" + byteToChar.getCharacterEncoding() + ") -- please submit a bug report via " + System.getProperty( "java.vendor.url.bug" ) );
        }

        private int convertInto( char[] cbuf, int off, int end ) throws IOException
        {
            int nc = 0;
            if ( (nextByte < nBytes) )
            {
                try
                {
                    // On success all bytes are consumed; on a full char buffer the converter's
                    // indices tell how far it got.
                    nc = byteToChar.convert( byteBuffer, nextByte, nBytes, cbuf, off, end );
                    nextByte = nBytes;
                    if ( byteToChar.nextByteIndex() != nextByte )
                        malfunction();
                }
                catch ( ConversionBufferFullException x )
                {
                    nextByte = byteToChar.nextByteIndex();
                    // Chars written so far, measured from off, not from 0.
                    nc = byteToChar.nextCharIndex() - off;
                }
            }
            return nc;
        }

        private int flushInto( char[] cbuf, int off, int end ) throws IOException
        {
            int nc = 0;
            try
            {
                nc = byteToChar.flush( cbuf, off, end );
            }
            catch ( ConversionBufferFullException x )
            {
                nc = byteToChar.nextCharIndex() - off;
            }
            return nc;
        }

        private int fill( char[] cbuf, int off, int end ) throws IOException
        {
            int nc = 0;
            if ( (nextByte < nBytes) )
            {
                nc = convertInto( cbuf, off, end );
            }
            while ( (off + nc) < end )
            {
                if ( nBytes != -1 )
                {
                    // Once some chars are ready, returns instead of blocking on a read the stream
                    // cannot satisfy at once.
                    if ( (nc > 0) && (!inReady()) )
                        return nc;
                    // A return of 0 from the stream just loops again; -1 marks end of stream.
                    nBytes = in.read( byteBuffer );
                }
                if ( nBytes != -1 )
                {
                    nextByte = 0;
                    nc += convertInto( cbuf, off + nc, end );
                    continue;
                }
                // At end of stream the converter is flushed; the result is -1 only if it yields no
                // chars at all.
                nBytes = 0;
                nc += flushInto( cbuf, off + nc, end );
                if ( nc == 0 )
                    return -1;
                break;
            }

            return nc;
        }

        private boolean inReady()
        {
            try
            {
                return (in.available() > 0);
            }
            catch ( IOException x )
            {
                return false;
            }
        }

        private void ensureOpen() throws IOException
        {
            if ( in == null )
                throw new IOException( "Stream closed" );
        }

        /**
         * Reads a single character.
         *
         * @return The character read, or -1 if the end of the stream has been
         *         reached
         *
         * @exception  IOException  If an I/O error occurs
         */
        public int read() throws IOException
        {
            char[] cb = new char[1];
            // A fresh one-char array per call keeps this method free of shared state.
            return ( read( cb, 0, 1 ) == -1 ? -1 : cb[0] );
        }

        /**
         * Reads characters into a portion of an array.
         *
         * @param      cbuf    Destination buffer
         * @param      offset  Offset at which to start storing characters
         * @param      length   Maximum number of characters to read
         *
         * @return     The number of characters read, or -1
         *             if the end of the stream has been reached
         *
         * @exception  IOException  If an I/O error occurs
         */
        public int read( char cbuf[], int offset, int length ) throws IOException
        {
            synchronized ( lock )
            {
                ensureOpen();
                // The last test catches int overflow of offset plus length.
                if ( (offset < 0) || (offset > cbuf.length) || (length < 0) || ((offset + length) > cbuf.length) || ((offset + length) < 0) )
                    throw new IndexOutOfBoundsException();
                else if ( length == 0 )
                    return 0;
                return fill( cbuf, offset, offset + length );
            }
        }

        /**
         * Tells whether this stream is ready to be read.  An InputStreamReader is
         * ready if its input buffer is not empty, or if bytes are available to be
         * read from the underlying byte stream.
         *
         * @exception  IOException  If an I/O error occurs
         */
        public boolean ready() throws IOException
        {
            synchronized ( lock )
            {
                ensureOpen();
                return ((nextByte < nBytes) || inReady());
            }
        }

        public void close() throws IOException
        {
            synchronized ( lock )
            {
                if ( in == null )
                    return;
                // Leaves the reader closed for later reads until setInputStream rebinds it.
                in.close();
                in = null;
            }
        }

    }

    private static class CharToByteUTF8 extends CharToByteConverter
    {
        public CharToByteUTF8()
        {
        }

        public int flush( byte[] output, int outStart, int outEnd ) throws MalformedInputException
        {
            // A high surrogate left pending at flush has no partner, so it is reported as
            // malformed input.
            if ( highHalfZoneCode != 0 )
            {
                highHalfZoneCode = 0;
                badInputLength = 0;
                throw new MalformedInputException();
            }
            charOff = byteOff = 0;
            return 0;
        }

        private byte[] tmpBytes = new byte[6];
        private char highHalfZoneCode;

        public int convert( char[] input, int inOff, int inEnd, byte[] output, int outOff, int outEnd ) throws ConversionBufferFullException, MalformedInputException
        {
            charOff = inOff;
            byteOff = outOff;

            int c;
            int u;
            byte[] tmp = tmpBytes;
            // convert any leftover surrogate
            if ( highHalfZoneCode != 0 )
            {
                c = highHalfZoneCode;
                highHalfZoneCode = 0;

                // Reads input without checking inOff < inEnd; the pending surrogate pairs with the
                // first char of this call.
                u = input[charOff];

                if ( (u >= 0xdc00) && (u <= 0xdfff) )
                {
                    if ( byteOff + 4 > outEnd )
                    {
                        // keep the pending high surrogate for the next call
                        highHalfZoneCode = (char)c;
                        throw new ConversionBufferFullException();
                    }
                    // Surrogate pair to code point, e.g. D83D DE00 gives 0x3D*0x400 + 0x200 +
                    // 0x10000 = 0x1F600.
                    int uc = (((c - 0xd800) * 0x0400) + (u - 0xdc00)) + 0x00010000;

                    output[byteOff++] = (byte)(0xf0 | ((uc >> 18) & 0x07));
                    output[byteOff++] = (byte)(0x80 | ((uc >> 12) & 0x3f));
                    output[byteOff++] = (byte)(0x80 | ((uc >> 6) & 0x3f));
                    output[byteOff++] = (byte)(0x80 | (uc & 0x3f));
                    charOff++;
                    highHalfZoneCode = 0;
                }
                else
                {
                    badInputLength = 0;
                    throw new MalformedInputException();
                }
            }

            // get the character, which can either be one Java Unicode
            // character,  or the first half of a supplementary character.
            OUTER:
            while ( charOff < inEnd )
            {
                int b = 0;
                c = input[charOff];
                if ( c < 0x80 )
                {
                    tmp[0] = (byte)c;
                    b = 1;
                }
                else if ( c < 0x800 )
                {
                    tmp[0] = (byte)(0xC0 | ((c >> 6) & 0x1F));
                    tmp[1] = (byte)(0x80 | (c & 0x3F));
                    b = 2;
                }
                else
                {
                    // level is 3
                    if ( c < 0xD800 || c > 0xDBFF )
                    {
                        // normal case
                        tmp[0] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                        tmp[1] = (byte)(0x80 | ((c >> 6) & 0x3F));
                        tmp[2] = (byte)(0x80 | (c & 0x3F));
                        b = 3;
                    }
                    else
                    {
                        // if it is a Surrogate high zone code, it can't be last.
                        if ( (charOff + 1) >= inEnd )
                        {
                            // remember the high surrogate until the next call
                            highHalfZoneCode = (char)c;
                            break OUTER;
                        }
                        else
                        {
                            char u2 = input[charOff + 1];
                            // should be a low surrogate
                            if ( u2 >= 0xdc00 && u2 <= 0xdfff )
                            {
                                int uc = ((c - 0xd800) * 0x0400) + (u2 - 0xdc00) + 0x00010000;
                                tmp[0] = (byte)(0xF0 | ((uc >> 18) & 0x07));
                                tmp[1] = (byte)(0x80 | ((uc >> 12) & 0x3F));
                                tmp[2] = (byte)(0x80 | ((uc >> 6) & 0x3F));
                                tmp[3] = (byte)(0x80 | (uc & 0x3F));
                                b = 4;
                            }
                            else
                            {
                                badInputLength = 1;   // high and low and 1 bad
                                throw new MalformedInputException();
                            }

                        }
                    }

                }

                // Nothing is written unless the whole sequence fits, so the char index stays at
                // the start of a character.
                if ( byteOff + b > outEnd )
                {
                    throw new ConversionBufferFullException();
                }

                for ( int n = 0; n < b; n++ )
                    output[byteOff++] = tmp[n];
                // a surrogate pair consumes two input characters
                charOff += ((b == 4) ? 2 : 1);
            }

            return (byteOff - outOff);
        }

        public boolean canConvert( char c )
        {
            return true;
        }

        public int getMaxBytesPerChar()
        {
            // A surrogate pair makes 4 bytes, but that is 2 bytes per input char, so 3 is still
            // the most bytes one char can need.
            return 3;
        }

        public void reset()
        {
            charOff = byteOff = 0;
            highHalfZoneCode = 0;
        }

        public String getCharacterEncoding()
        {
            return "UTF8";
        }
    }

    static class GarnetorOutputStreamWriter extends Writer
    {
        // Output stream
        private OutputStream out;

        // Character-to-byte converter
        private CharToByteConverter charToByte;

        // Byte buffer size
        private static final int defaultByteBufferSize = 8192;

        // Byte buffer
        private byte[] byteBuffer;

        // Number of bytes in the buffer
        private int nextByte = 0;

        // Usable size of the byte buffer
        private int nBytes = 0;

        public GarnetorOutputStreamWriter( String enc ) throws UnsupportedEncodingException
        {
            // Only the exact name "UTF-8" selects the local encoder; other spellings go to the
            // platform lookup.
            if ( enc.equals( "UTF-8" ) )
                this.charToByte = new CharToByteUTF8();
            else
                this.charToByte = CharToByteConverter.getConverter( enc );
            byteBuffer = new byte[ defaultByteBufferSize ];
            nBytes = defaultByteBufferSize;

        }

        public GarnetorOutputStreamWriter()
        {
            this( new CharToByteUTF8() );
        }

        private GarnetorOutputStreamWriter( CharToByteConverter bc )
        {
            this.charToByte = bc;
            byteBuffer = new byte[ defaultByteBufferSize ];
            nBytes = defaultByteBufferSize;
        }

        public void setOutputStream( OutputStream out )
        {
            this.out = out;
            // As in the reader, writers on the same stream share one lock.
            this.lock = out;
            nextByte = 0;
        }

        /**
         * Returns the name of the character encoding being used by this stream.
         *
         * @returns The historical name of the character encoding, or
         *          <code>null</code> if the encoding has no historical name
         */
        public String getEncoding()
        {
            synchronized ( lock )
            {
                return charToByte != null ? charToByte.getCharacterEncoding() : null;
            }
        }

        /* Check to make sure that the stream has not been closed */
        private void ensureOpen() throws IOException
        {
            if ( out == null )
                throw new IOException( "Stream closed" );
        }

        // Scratch buffer for single characters and string parts
        char[] bfr = new char[10];

        /**
         * Not under the lock, so concurrent single-char writes share bfr.
         */
        public void write( int c ) throws IOException
        {
            bfr[0] = (char)c;
            write( bfr, 0, 1 );
        }

        /**
         * Write a portion of an array of characters.
         *
         * @param  cbuf  Buffer of characters to be written
         * @param  off   Offset from which to start reading characters
         * @param  len   Number of characters to be written
         *
         * @exception  IOException  If an I/O error occurs
         */
        public void write( char cbuf[], int off, int len ) throws IOException
        {
            synchronized ( lock )
            {
                ensureOpen();
                if ( (off < 0) || (off > cbuf.length) || (len < 0) || ((off + len) > cbuf.length) || ((off + len) < 0) )
                    throw new IndexOutOfBoundsException();
                else if ( len == 0 )
                    return;

                int ci = off; /* Index of first char to write		     */
                int end = off + len; /* Index after last char to write	     */
                boolean flushed = false;
                while ( ci < end )
                {
                    boolean eof = false;
                    try
                    {
                        nextByte += charToByte.convertAny( cbuf, ci, end, byteBuffer, nextByte, nBytes );
                        ci = end;
                    }
                    catch ( ConversionBufferFullException x )
                    {
                        int nci = charToByte.nextCharIndex();
                        // No progress right after a flush means even an empty buffer cannot hold
                        // the next character.
                        if ( (nci == ci) && flushed )
                            throw new CharConversionException( "Output buffer too small" );
                        ci = nci;

                        // Marks that the buffer must be flushed now, even when it is not yet full.
                        eof = true;
                        nextByte = charToByte.nextByteIndex();
                    }
                    if ( nextByte >= nBytes || eof )
                    {
                        out.write( byteBuffer, 0, nextByte );
                        nextByte = 0;
                        flushed = true;
                    }
                }
            }
        }

        /**
         * Write a portion of a String.
         *
         * @param  str	String to be written
         * @param  off	Offset from which to start reading characters
         * @param  len	Number of characters to be written
         *
         * @exception  IOException  If an I/O error occurs
         */
        public void write( String str, int off, int len ) throws IOException
        {
            if ( len < 0 )
                throw new IndexOutOfBoundsException();

            // bfr grows to the longest string written and is never shrunk. getChars runs outside
            // the lock.
            if ( bfr.length < len )
                bfr = new char[len];
            str.getChars( off, off + len, bfr, 0 );
            write( bfr, 0, len );
        }

        void flushBuffer() throws IOException
        {
            synchronized ( lock )
            {
                ensureOpen();

                byte[] tmp = byteBuffer;
                while ( true )
                {
                    try
                    {
                        nextByte += charToByte.flushAny( tmp, nextByte, nBytes );
                    }
                    catch ( ConversionBufferFullException x )
                    {
                        nextByte = charToByte.nextByteIndex();
                    }
                    // The loop ends only when a flush produces no bytes; any leftover bytes are
                    // written and the flush is tried again.
                    if ( nextByte == 0 )
                        return;
                    else if ( nextByte > 0 )
                    {
                        out.write( tmp, 0, nextByte );
                        nextByte = 0;
                    }
                }
            }
        }

        /**
         * Flush the stream.
         *
         * @exception  IOException  If an I/O error occurs
         */
        public void flush() throws IOException
        {
            synchronized ( lock )
            {
                flushBuffer();
                out.flush();
            }
        }

        public void close() throws IOException
        {
            synchronized ( lock )
            {
                if ( out == null )
                    return;
                flush();
                out.close();
                out = null;
                // After close the writer keeps its buffer and a reset converter, so it can be
                // rebound with setOutputStream and reused.
                nextByte = 0;
                charToByte.reset();
            }
        }

    }
}
