package com.garnetor.transport.mime.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.util.Base64;

/**
 * Package private class wrapping together two wrappers to provide
 * base 64 encoding/decoding functionality.
 * The implementation is using <code>Base64</code> utility class to encode/decode
 * the buffers of data. The encoders guarantee that a line contains 76 characters at most.
 * <p/>
 * This is a non-blocking implementation, i.e. data can arrive in chunks of size lesser then 4.
 * <p/>
 * Characters that are not valid base 64 bytes are skipped when reading. If the last block of
 * available data (reading EOF) is of size!=4 then the <code>[EncodingStream].read()</code> method will throw
 * an <code>IOException</code>.
 *
 * @see Base64
 */
class Base64Encoding {

  /**
   * Base64 decoding InputMessage wrapper.
   */
  static final class InputMessageWrapper
      extends DecodingInputMessageWrapper {

    /**
     * Size of one base64 quantum; four encoded characters decode to at most three bytes.
     */
    public static final int FOUR = 4;

    /**
     * this array is used as a buffer to hold bytes that hasn't been processed yet.
     */
    private final byte[] encoded = new byte[FOUR];

    /**
     * buffer index - how many bytes are stored in encoded[]
     */
    private int index;

    /**
     * this array is used as a buffer to hold decoded bytes that hasn't been returned yet.
     */
    private final byte[] decoded = new byte[FOUR - 1];

    /**
     * buffer index - how many bytes are stored in decoded[]
     */
    private int indexd;

    /**
     * @param in - <code>InputMessage</code>, all data read from <code>InputMessageWrapper</code>
     *             will be implicitly obtained from <code>in</code> and decoded with use of <code>Base64</code>.
     */
    InputMessageWrapper(InputMessage in) {
      super(in);
      _init();
    }

    /**
     * Reads some number of bytes from the contained input stream and
     * stores them into the buffer array <code>b</code>. The number
     * of bytes actually read is returned as an integer.
     *
     * @param b the buffer into which the data is read.
     * @return the total number of bytes read into the buffer, or
     * <code>-1</code> is there is no more data because the end of
     * the stream has been reached.
     * @throws java.io.IOException If the first byte cannot be read for any reason
     *                             other than the end of the file, if the input stream has been closed, or
     *                             if some other I/O error occurs.
     * @throws NullPointerException If <code>b</code> is <code>null</code>.
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte b[]) throws IOException {
      return read(b, 0, b.length);
    }

    /**
     * Reads up to <code>len</code> bytes of data from the contained
     * input stream into an array of bytes.  An attempt is made to read
     * as many as <code>len</code> bytes, but a smaller number may be read.
     * The number of bytes actually read is returned as an integer.
     *
     * @param b   the buffer into which the data is read.
     * @param off the start offset of the data.
     * @param len the maximum number of bytes read.
     * @return the total number of bytes read into the buffer, or
     * <code>-1</code> if there is no more data because the end of
     * the stream has been reached.
     * @throws java.io.IOException If the first byte cannot be read for any reason
     *                             other than the end of the file, if the input stream has been closed, or
     *                             if some other I/O error occurs.
     * @throws NullPointerException      If <code>b</code> is <code>null</code>.
     * @throws IndexOutOfBoundsException If <code>off</code> is negative,
     *                                   <code>len</code> is negative, or <code>len</code> is greater than
     *                                   <code>b.length - off</code>
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte b[], int off, int len) throws IOException {
      if (b == null) {
        throw new NullPointerException();
      }
      if (len == 0) {
        return 0;
      }
      if ((off < 0) || (off >= b.length) || (len < 0) || (off + len > b.length)) {
        throw new IndexOutOfBoundsException();
      }

      int allreadyCopied = 0;
      if (indexd > 0){
        // there is something in decoded buffer that needs to be written first
        if (indexd >= len) {
          // copy desired number of bytes to b, return
          System.arraycopy(decoded, 0, b, off, len);
          // reduce indexd;
          indexd -= len;
          // overwrite data that has been written
          System.arraycopy(decoded, len, decoded, 0, indexd);
          return len;
        }
        // indexd = 1 or indexd = 2
        System.arraycopy(decoded, 0, b, off, indexd);
        off += indexd;
        len -= indexd;

        // number of bytes already copied to b
        allreadyCopied = indexd;
        indexd = 0;
      }

      // calculate buffer length
      int binLen = len * FOUR / 3 + index;
      // At least one full quantum of space is needed so a pending remainder plus new input can
      // complete a block even when len is 1 or 2.
      binLen = binLen < FOUR ? FOUR : binLen;
      byte buf[] = new byte[binLen];

      // copy the old data to new buffer
      if (index > 0) {
        System.arraycopy(encoded, 0, buf, 0, index);
      }
      // read the next data
      int read = _normalize(getWrappedMessage(), buf, index, binLen - index);
      // EOF with a partial quantum pending means the input length is not a multiple of four.
      if (read == -1) {
        // EOF
        if (index > 0) {
          // data has not been written correctly to base64 encoder
          throw new IOException("The length of the BASE64 encoded stream is not divisible by 4, length of the remainder is: "+index);
        }
        // Bytes already served from decoded[] must be reported even though the wrapped stream hit
        // EOF.
        if (allreadyCopied > 0){
          // we have also returned something from the decoded[] array
          return allreadyCopied;
        }
        return -1;      //EOF
      }
      // The carried-over remainder counts toward the quantum split below.
      read += index; // read is the "true" number of bytes read
      // Only whole quanta are decoded; e.g. read 10 gives blockLen 8 and leftLen 2.
      int blockLen = (read / FOUR) * FOUR;
      int leftLen = read % FOUR;
      byte[] res = Base64.decode(buf, blockLen);
      if (leftLen > 0) {
        // we have some bytes left and we need to store them - until the next read
        System.arraycopy(buf, blockLen, encoded, 0, leftLen);
      }
      // From here on encoded[] holds exactly leftLen pending characters, always fewer than four.
      index = leftLen;

      // have we the sufficient number of bytes?
      if (len < res.length) {
        System.arraycopy(res, 0, b, off, len);
        System.arraycopy(res, len, decoded, indexd, res.length-len);
        indexd = res.length-len;
        return len+allreadyCopied;
      }
      System.arraycopy(res, 0, b, off, res.length);

      // May return 0 when all input read was a partial quantum or skipped characters; read() loops
      // on that.
      return res.length+allreadyCopied;
    }


    // Reads up to len bytes into b and drops bytes that are not valid base64 bytes;
    // returns the number of valid bytes kept, or -1 on EOF when nothing was read
    private static final int _normalize(InputStream in, byte b[], int off, int len) throws IOException{
      int read = 0;
      int ret;

      // Repeats until a pass over the newly read bytes finds no invalid byte; ret stays -1 only on
      // a clean pass.
      do{
        int begin = off+read;
        // Blocks until len bytes are gathered or the wrapped stream reports EOF.
        while (read < len) {
          int r = in.read(b, off + read, len - read);
          if (r != -1) {
            read += r;
          } else {
            // Returns -1 only when this pass read nothing; bytes gathered earlier are still
            // counted in read.
            if (read == 0) {
              return -1;
            }
            break;
          }
        }

        int end = off+read;
        ret = -1;
        for (int j = begin; j < end; j++) {
          if (!Base64.isValidBase64Byte(b[j])) {
            // searching for valid base64 bytes starting from index j+1
            int k = j+1;
            while (k < end
                && !Base64.isValidBase64Byte(b[k])) {
              k++;
            }
            // number of invalid bytes to skip:
            int cp = k - j;
            // shift the data to override invalid xn (where n = 0,1,...,cp-1)
            System.arraycopy(b, k, b, j, end - k);
            // update read that holds the number of read bytes
            read -= cp;
            // update end
            end -= cp;
            ret = 0;
          }
        }
      } while(ret!=-1);

      // Excludes all skipped bytes, so it may be less than what the wrapped stream delivered.
      return read;
    }

    /**
     * Reads the next byte of data from the contained input stream.
     *
     * @return the next byte of data, or <code>-1</code> if the end of the
     * stream is reached.
     * @throws IOException if an I/O error occurs.
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
      // try to return a byte if we have something in the decoded array
      if (indexd >0){
        // Masked so byte values 128..255 are not returned as negative and mistaken for EOF.
        int r = decoded[0] & 0xff;
        // shift the buffer
        indexd--;
        System.arraycopy(decoded, 1, decoded, 0, indexd);
        return r;
      }

      // assigns 0 if it hasn't read any data, but still sth in [encoded] buffer
      int r = 0;
      byte buff[] = new byte[1];
      // A read of 0 means input was consumed without a full quantum; retry until a byte or EOF
      // appears.
      while (r==0){
        r = read(buff);
      }
      if (r == -1) { // end of the file
        return -1;
      }
      return buff[0] & 0xFF;
    }

    private void _init() {
      index = 0;
      indexd = 0;
    }

    /**
     * Sets the wrapped message to the argument provided.
     *
     * @param msg - InputMessage to wrap
     */
    public final synchronized void setWrappedMessage(InputMessage msg) {
      super.setWrappedMessage(msg);
      // Buffered state belongs to the previous source and would corrupt output from the new one.
      _init();
    }

    /**
     * Sets the wrapped message to the stream provided.
     *
     * @param msg - Stream to wrap
     */
    public void setWrappedStream(InputStream msg) {
      super.setWrappedStream(msg);
      // Pending encoded and decoded bytes must not carry over to the new stream.
      _init();
    }

  }

  /**
   * BASE64 encoding <code>OutputMessageWrapper</code>.
   *
   * @see EncoderDecoderFactory#newEncodingStream
   */
  static final class OutputMessageWrapper
      extends EncodingOutputMessageWrapper {


    /**
     * Holds at most two unencoded bytes between calls, so every encode call except the final flush
     * gets a multiple of three.
     */
    private final byte[] buff = new byte[THREE];

    private int index;

    /**
     * 57 input bytes encode to exactly 76 characters, the line limit; a multiple of three keeps
     * quanta whole within a line.
     */
    private final static int LINE_SIZE = 57;
    /**
     * Input bytes already placed on the current unfinished line, always less than LINE_SIZE.
     */
    private int bytesWritten;

    /**
     * Creates new instance of BASE64 encoding <code>OutputMessageWrapper</code>.
     *
     * @param msg <code>OutputMessage</code> to wrap with encoding output stream
     */
    public OutputMessageWrapper(OutputMessage msg) {
      super(msg);
      _init();
    }

    //takes maximum 57 chars - transformed by Base64 to - max. 76 bytes long line
    private byte[] _encode(byte[] buff,
                           int off,
                           int len) {

      // The line is completed exactly, or a fresh line takes whole lines, so every produced line
      // ends with a break.
      if (bytesWritten+len==LINE_SIZE ||
          (bytesWritten==0 && len % LINE_SIZE ==0)){
        bytesWritten = 0;
        return Base64.encode(buff, off, len, true);
      }

      if (bytesWritten+len < LINE_SIZE){
        // write it
        bytesWritten += len;
        return Base64.encode(buff, off, len, false);
      }

      // MAIN CODE:
      // write what you can to the same line
      int lenFirst = LINE_SIZE-bytesWritten;
      byte[] first = Base64.encode(buff, off, lenFirst, true);

      // (bytesWritten+len-line_size) bytes left to write
      off = off+lenFirst;
      len = len - lenFirst;
      int cycles = len/LINE_SIZE;

      // bytes written on the last (current) line:
      bytesWritten = len % LINE_SIZE;

      int resultSize = first.length;

      // variable "first" now holds a new line
      byte[][] mid = new byte[cycles][];
      for (int i=0; i<cycles; i++){
        mid[i] = Base64.encode(buff, off, LINE_SIZE, true);
        off += LINE_SIZE;
        resultSize +=mid[i].length;
      }

      // Remainder starts a new line without a break; it may be empty.
      byte[] last = Base64.encode(buff, off, bytesWritten, false);
      resultSize +=last.length;

      byte[] res = new byte[resultSize];
      System.arraycopy(first, 0, res, 0, first.length);

      off = first.length;
      for (int i=0; i<cycles; i++){
        len = mid[i].length;
        System.arraycopy(mid[i], 0, res, off, len);
        off +=len;
      }

      System.arraycopy(last, 0, res, off, last.length);

      return res;

    }

    /**
     * This method writes one byte to the output stream.
     * The byte is buffered until three bytes are available for encoding.
     * see <A HREF="http://www.cis.ohio-state.edu/cgi-bin/rfc/rfc2045.html#sec-6.8">RFC 2045 6.8  Base64 Content-Transfer-Encoding</A><br>
     * for more informations
     *
     * @param b
     * @throws java.io.IOException if invocation of <code>out.write(byte[])</code> method throws an IOException
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(int b) throws IOException {
      buff[index] = (byte) (b);
      index++;
      // Encodes as soon as a full quantum is buffered so no padding appears mid-stream.
      if (index == THREE) {
        _flush();
      }
    }

    /**
     * Writes all bytes from <code>b</code> to output stream.
     * Implementation calls <code>write(byte[], int, int)</code> method.
     *
     * @param b
     * @throws java.io.IOException if invocation of <code>out.write(byte[], int, int)</code> method throws an IOException
     * @see #write(byte[], int, int)
     */
    public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }

    /**
     * Writes <code>len</code> bytes from <code>b</code> starting at <code>off</code> to output stream.
     *
     * @param b
     * @throws java.io.IOException if invocation of <code>out.write(byte[])</code> method throws an IOException
     * @throws java.lang.IndexOutOfBoundsException if (b.length - off < len)
     */
    public void write(byte[] b,
                      int off,
                      int len) throws IOException {
      if (b == null) {
        throw new NullPointerException();
      }
      if (len == 0) {
        return;
      }
      if ((off < 0) || (off >= b.length) || (len < 0) || (off + len > b.length)) {
        throw new IndexOutOfBoundsException();
      }

      //some bytes where read to <code>buff</code> (0, 1 or 2)
      if (index > 0) {
        //how many bytes do we need to write the whole <code>buff</code>?
        int dl = THREE - index;
        //do we need more bytes to write the whole <code>buff</code>?
        //this is indeed to protect agains <code>off+dl</code> getting out of bounds
        if (len < dl) {
          // write the whole b to buff
          System.arraycopy(b, off, buff, index, len);
          index += len;
          return;
        }
        else {
          //we need more bytes to write the whole <code>buff</code>? - copy than <code>dl</code> bytes
          System.arraycopy(b, off, buff, index, dl);
          off += dl;
          index = THREE;
          len -= dl;
          //now the whole <code>buff</code> is full - write it with <code>_encode</code> method to encoded stream
          _flush();
          if (len == 0) {
            //nothing more to write
            return;
          }
        }
      }

      //find the closest to <code>len</code> number divisible by 3
      int last = (len / THREE) * THREE;
      int rest = len % THREE;
      if (last > 0) {
        //if there's enough bytes to write encoded stream write them
        getWrappedMessage().write(_encode(b, off, last));
      }
      //keep the remaining bytes in <code>buff</code> until the next write
      off += last;
      // index is 0 here, so the rest lands at the start of buff.
      System.arraycopy(b, off, buff, index, rest);
      index += rest;
    }

    /**
     * Closes this output message. Overriden <code>OutputMessageWrapper.close</code> method to perform buffered bytes encoding.
     *
     * @throws java.io.IOException if writing to the wrapped message throws one.
     */
    public void close() throws IOException {
      // The only place a partial quantum of 1 or 2 bytes is encoded, producing padding; writing
      // after this would place padding mid-stream.
      _flush();
    }

    private void _flush() throws IOException {
      getWrappedMessage().write(_encode(buff, 0, index));
      index = 0;
    }

    /**
     * Encodes the buffered bytes if the buffer is full and flushes the wrapped message.
     *
     * @throws java.io.IOException - as the result of <code>out.write(byte[])</code> method invokation.
     */
    public void flush() throws IOException {
      // A partial quantum is left buffered so that flush never inserts padding mid-stream.
      if (index == THREE) {
        _flush();
      }
      getWrappedMessage().flush();
    }

    private void _init() {
      index = 0;
      // Starts a fresh line for a newly wrapped message.
      bytesWritten = 0;
    }

    /**
     * Sets the wrapped message to the argument provided.
     *
     * @param msg - OutputMessage to wrap
     */
    public final synchronized void setWrappedMessage(OutputMessage msg) {
      super.setWrappedMessage(msg);
      _init();
    }

    /**
     * Sets the wrapped message to the stream provided.
     *
     * @param msg - Stream to wrap
     */
    public void setWrappedStream(OutputStream msg) {
      super.setWrappedStream(msg);
      _init();
    }

    /**
     * number of bytes to read
     */
    public static final int THREE = 3;
  }

}
