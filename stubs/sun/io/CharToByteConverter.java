/* Stand-in for the JDK's removed sun.io converter API, over java.nio.charset (used by GarnetorImplementationStreamReaderWriterFactory). */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Encodes chars to bytes. Subclasses implement convert/flush and keep charOff/byteOff at the
 * progress made; convertAny/flushAny put '?' in place of malformed input.
 */
public abstract class CharToByteConverter {

    protected int charOff;
    protected int byteOff;
    protected int badInputLength;

    public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException {
        try {
            // Any charset that java.nio knows is accepted here. The converter replaces malformed
            // and unmappable chars with the charset's replacement bytes instead of throwing for
            // malformed input, as the sun.io converters did. So with this converter, convertAny
            // and flushAny never reach their catch blocks.
            return new Nio(Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    public abstract int convert(char[] input, int inOff, int inEnd, byte[] output, int outOff, int outEnd)
        throws MalformedInputException, ConversionBufferFullException;

    public abstract int flush(byte[] output, int outOff, int outEnd)
        throws MalformedInputException, ConversionBufferFullException;

    public abstract boolean canConvert(char c);

    public abstract int getMaxBytesPerChar();

    public abstract void reset();

    public abstract String getCharacterEncoding();

    public int nextCharIndex() {
        return charOff;
    }

    public int nextByteIndex() {
        return byteOff;
    }

    /** convert, writing '?' for malformed input; returns the bytes written from outOff */
    public int convertAny(char[] input, int inOff, int inEnd, byte[] output, int outOff, int outEnd)
        throws ConversionBufferFullException {
        int in = inOff;
        int out = outOff;
        while (true) {
            try {
                convert(input, in, inEnd, output, out, outEnd);
                return byteOff - outOff;
            } catch (MalformedInputException e) {
                out = byteOff;
                if (out + 1 > outEnd)
                    throw new ConversionBufferFullException();
                output[out++] = (byte) '?';
                in = charOff + badInputLength;
                charOff = in;
                byteOff = out;
                if (in >= inEnd)
                    return out - outOff;
            }
        }
    }

    /** flush, writing '?' for a malformed rest */
    public int flushAny(byte[] output, int outOff, int outEnd) throws ConversionBufferFullException {
        try {
            return flush(output, outOff, outEnd);
        } catch (MalformedInputException e) {
            if (outOff + 1 > outEnd)
                throw new ConversionBufferFullException();
            output[outOff] = (byte) '?';
            reset();
            return 1;
        }
    }

    /** converter of any java.nio charset */
    private static class Nio extends CharToByteConverter {
        private final CharsetEncoder encoder;
        private char pending;

        Nio(Charset charset) {
            encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        }

        public int convert(char[] input, int inOff, int inEnd, byte[] output, int outOff, int outEnd)
            throws ConversionBufferFullException {
            CharBuffer in;
            int lead = pending != 0 ? 1 : 0;
            if (lead > 0) {
                char[] src = new char[1 + inEnd - inOff];
                src[0] = pending;
                System.arraycopy(input, inOff, src, 1, inEnd - inOff);
                in = CharBuffer.wrap(src);
                pending = 0;
            } else
                in = CharBuffer.wrap(input, inOff, inEnd - inOff);
            ByteBuffer out = ByteBuffer.wrap(output, outOff, outEnd - outOff);
            CoderResult r = encoder.encode(in, out, false);
            byteOff = out.position();
            int consumed = lead > 0 ? in.position() - 1 : in.position() - inOff;
            if (r.isOverflow()) {
                if (consumed < 0) {
                    pending = in.get();
                    consumed = 0;
                }
                charOff = inOff + consumed;
                throw new ConversionBufferFullException();
            }
            if (in.hasRemaining())
                pending = in.get();
            charOff = inEnd;
            return byteOff - outOff;
        }

        public int flush(byte[] output, int outOff, int outEnd) throws ConversionBufferFullException {
            CharBuffer in = pending != 0 ? CharBuffer.wrap(new char[] {pending}) : CharBuffer.allocate(0);
            ByteBuffer out = ByteBuffer.wrap(output, outOff, outEnd - outOff);
            CoderResult r = encoder.encode(in, out, true);
            if (!r.isOverflow())
                r = encoder.flush(out);
            byteOff = out.position();
            if (r.isOverflow())
                throw new ConversionBufferFullException();
            pending = 0;
            encoder.reset();
            charOff = 0;
            return byteOff - outOff;
        }

        public boolean canConvert(char c) {
            return encoder.canEncode(c);
        }

        public int getMaxBytesPerChar() {
            return (int) Math.ceil(encoder.maxBytesPerChar());
        }

        public void reset() {
            encoder.reset();
            pending = 0;
            charOff = byteOff = 0;
        }

        public String getCharacterEncoding() {
            // Returns the java.nio canonical name, such as UTF-8, where sun.io converters returned
            // their own historical names, such as UTF8.
            return encoder.charset().name();
        }
    }
}
