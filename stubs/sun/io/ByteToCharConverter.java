/* Stand-in for the JDK's removed sun.io converter API, over java.nio.charset (used by GarnetorImplementationStreamReaderWriterFactory). */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes to chars in a given encoding. convert() consumes all input, keeping an incomplete
 * trailing sequence for the next call; malformed input is replaced.
 */
public class ByteToCharConverter {

    protected int byteOff;
    protected int charOff;

    private final CharsetDecoder decoder;
    private byte[] left = new byte[16];
    private int leftLen;

    private ByteToCharConverter(Charset charset) {
        // Malformed and unmappable bytes are replaced here, so convert and flush never throw
        // MalformedInputException in this stub, unlike the JDK's sun.io converters, which throw it
        // on an illegal byte sequence.
        decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    public static ByteToCharConverter getDefault() {
        return new ByteToCharConverter(Charset.defaultCharset());
    }

    public static ByteToCharConverter getConverter(String encoding) throws UnsupportedEncodingException {
        try {
            return new ByteToCharConverter(Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    public String getCharacterEncoding() {
        return decoder.charset().name();
    }

    /** returns the number of chars written to output[outOff..outEnd) */
    public int convert(byte[] input, int inOff, int inEnd, char[] output, int outOff, int outEnd)
        throws MalformedInputException, ConversionBufferFullException {
        int lead = leftLen;
        ByteBuffer in;
        if (lead > 0) {
            byte[] src = new byte[lead + inEnd - inOff];
            System.arraycopy(left, 0, src, 0, lead);
            System.arraycopy(input, inOff, src, lead, inEnd - inOff);
            in = ByteBuffer.wrap(src);
            leftLen = 0;
        } else
            in = ByteBuffer.wrap(input, inOff, inEnd - inOff);
        CharBuffer out = CharBuffer.wrap(output, outOff, outEnd - outOff);
        CoderResult r = decoder.decode(in, out, false);
        charOff = out.position();
        int consumed = lead > 0 ? in.position() - lead : in.position() - inOff;
        if (r.isOverflow()) {
            if (consumed < 0) {
                // part of the kept bytes is still unread: keep it, no new input consumed
                keep(in, -consumed);
                consumed = 0;
            }
            byteOff = inOff + consumed;
            throw new ConversionBufferFullException();
        }
        keep(in, in.remaining());
        byteOff = inEnd;
        return charOff - outOff;
    }

    /** writes what the kept bytes still give at end of input */
    public int flush(char[] output, int outOff, int outEnd) throws MalformedInputException, ConversionBufferFullException {
        ByteBuffer in = ByteBuffer.wrap(left, 0, leftLen);
        CharBuffer out = CharBuffer.wrap(output, outOff, outEnd - outOff);
        CoderResult r = decoder.decode(in, out, true);
        if (!r.isOverflow())
            r = decoder.flush(out);
        charOff = out.position();
        if (r.isOverflow()) {
            keep(in, in.remaining());
            throw new ConversionBufferFullException();
        }
        leftLen = 0;
        byteOff = 0;
        decoder.reset();
        return charOff - outOff;
    }

    public int nextByteIndex() {
        return byteOff;
    }

    public int nextCharIndex() {
        return charOff;
    }

    private void keep(ByteBuffer in, int n) {
        if (left.length < n)
            left = new byte[n];
        in.get(left, 0, n);
        leftLen = n;
    }
}
