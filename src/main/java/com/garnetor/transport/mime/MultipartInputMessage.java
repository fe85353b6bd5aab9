package com.garnetor.transport.mime;

import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.ReadLine;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Set;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;

/**
 * Track the boundaries of each part within a 
 * Multipart Mime type.
 *
 */
public class MultipartInputMessage extends InputMessageWrapper
{

    protected byte[] boundary = null;

    private ReadLine line;

    protected Headers headers;

    private byte[] boundaryString;

    private boolean firstPart = true;

    private String multipartType;

    private short numMaxOmit = 1;

    private short numOmit = 0;

    private boolean endOfPart = false;

    private boolean endOfStream = false;

    /**
     *
     * @param message The message to wrap
     */
    public MultipartInputMessage(InputMessage message)
    {
        super(message);
    }

    /**
     * Return the header names
     *
     * @return The header names
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public Set getHeaderNames() throws IOException
    {
        if (boundary == null || firstPart)
        {
            return super.getHeaderNames();
        }
        return headers.getNames();
    }

    /**
     * Return the content type
     *
     * @return The ContentType
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public String getContentType() throws IOException
    {
        if (boundary == null || firstPart)
        {
            return super.getContentType();
        }

        return headers.get("content-type");
    }

    /**
     * Return the given string header
     *
     * @param name The header name
     *
     * @return The header value
     * @throws IOException  Signals that an I/O exception has occurred.
     */
    public String getStringHeader(String name) throws IOException
    {
        if (boundary == null || firstPart)
        {
            return super.getStringHeader(name);
        }

        if ("content-id".equalsIgnoreCase(name))
        {
            String contentID = headers.get(name);

            if ((contentID != null)
                && (contentID.charAt(0) == '<')
                && (contentID.charAt(contentID.length() - 1) == '>'))
            {
                return contentID.substring(1, contentID.length() - 1);
            }
            else
            {
                return contentID;
            }
        }

        return headers.get(name);
    }

    /**
     * Return the given integer header
     *
     * @param name The header name
     *
     * @return The header value
     * @throws IOException  Signals that an I/O exception has occurred.
     */
    public int getIntHeader(String name) throws IOException
    {
        if (boundary == null || firstPart)
        {
            return super.getIntHeader(name);
        }
        String value = headers.get(name);
        if (value == null)
        {
            return -1;
        }
        return Integer.parseInt(value);
    }

    /**
     * Return the given date header
     *
     * @param name The header name
     *
     * @return The header value
     * @throws IOException  Signals that an I/O exception has occurred.
     */
    public long getDateHeader(String name) throws IOException
    {
        if (boundary == null || firstPart)
        {
            return super.getDateHeader(name);
        }
        return headers.getDate(name);
    }

    /**
     * Return the Multipart type for the body
     *
     * @return The MultipartType
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public String getMultipartType() throws IOException
    {
        if (multipartType != null)
        {
            return multipartType;
        }

        multipartType = super.getMultipartType();

        String contentType = multipartType != null ? multipartType : super.getContentType();
        if (contentType == null)
        {
            return null;
        }

        // The lowercased copy is only used for matching; substrings are cut from the original so
        // the boundary keeps its case.
        String contentTypeLC = contentType.toLowerCase();

        // Check for Multipart specs
        if (contentTypeLC.startsWith("multipart/"))
        {
            int index = contentType.indexOf(';');
            if (index == -1)
            {
                throw new IOException("Multipart invalid content-type declaration");
            }

            multipartType = contentType.substring(0, index);

            int boundeIdx = contentTypeLC.indexOf("boundary=", index);
            if (boundeIdx == -1)
            {
                throw new IOException("Multipart invalid content-type declaration: boundary string is missing");
            }

            int endIdx = contentType.indexOf(';', boundeIdx);
            if (endIdx == -1)
            {
                endIdx = contentType.length();
            }

            // 9 is the length of "boundary=". Example: "multipart/related; boundary=abc" gives
            // boundeIdx 19, so the value starts at 28 and needs endIdx above 28.
            if (boundeIdx + 9 >= endIdx)
            {
                throw new IOException("Multipart invalid content-type declaration: boundary string is corrupted");
            }

            if (contentType.charAt(boundeIdx + 9) == '"')
            {
                // A quoted value ends at the next quote; if none is found, everything up to the
                // next ';' or the end of the string is taken.
                int quoteIdx = contentType.indexOf('"', boundeIdx + 10);
                if (quoteIdx == -1)
                {
                    boundary = new byte[endIdx - (boundeIdx + 10)];
                    contentType.getBytes(boundeIdx + 10, endIdx, boundary, 0);
                }
                else
                {
                    boundary = new byte[quoteIdx - (boundeIdx + 10)];
                    contentType.getBytes(boundeIdx + 10, quoteIdx, boundary, 0);
                }
            }
            else
            {
                boundary = new byte[endIdx - (boundeIdx + 9)];
                contentType.getBytes(boundeIdx + 9, endIdx, boundary, 0);
            }

            if (headers == null)
            {
                headers = new Headers(0);
            }
            else
            {
                headers.clear();
            }
            // The first boundary has no leading CRLF, so before the first part the match pattern
            // is only "--" plus the boundary.
            boundaryString = new byte[boundary.length + 2];

            // 45 is the code for '-' in ASCII
            boundaryString[0] = 45;
            boundaryString[1] = 45;
            System.arraycopy(boundary, 0, boundaryString, 2, boundary.length);

            // Limit the bytes omitted in read() to the position of the first CR in the boundary
            while (numMaxOmit < boundaryString.length)
            {
                if (boundaryString[numMaxOmit] == 13)
                {
                    break;
                }
                else
                {
                    numMaxOmit++;
                }
            }

            // Leave room to push back a partially matched boundary
            setWrappedStream(new PushbackInputStream(getWrappedStream(), boundaryString.length + 4));

        }
        return multipartType;
    }

    /**
     * If boundary is not null (that is a MIME multi part message) move to the next boundary
     *
     * @return Return true if there is another boundary
     * @throws IOException  Signals that an I/O exception has occurred.
     */
    public boolean nextPart() throws IOException
    {
        if (boundary != null)
        {

            // Bytes left over from the previous part's partial match are dropped when moving on.
            numOmit = 0;

            // An unfinished part is drained so the stream is positioned just after its closing
            // boundary before headers are read.
            if (!endOfPart)
            {
                while (read() >= 0) ;
            }

            if (endOfStream)
            {
                return false;
            }

            endOfPart = false;

            if (line == null)
            {
                line = new ReadLine(this);
            }

            // Part headers are read through this object, so header parsing also stops at a
            // boundary.
            headers.read(line);

            // After the first part every boundary is preceded by CRLF, so the pattern switches to
            // CRLF + "--" + boundary and the CRLF is not returned as body data.
            if (firstPart)
            {
                // Next part
                boundaryString = new byte[boundary.length + 4];

                // 13 and 10 are the ASCII codes for CR and LF
                boundaryString[0] = 13;
                boundaryString[1] = 10;
                // 45 is the code for '-' in ASCII
                boundaryString[2] = 45;
                boundaryString[3] = 45;
                System.arraycopy(boundary, 0, boundaryString, 4, boundary.length);

                firstPart = false;
            }

            return true;
        }
        return super.nextPart();
    }

    /**
     *
     * @param b The buffer to read into
     * @return The actual number of bytes read, or -1 if the end of the stream has been reached.
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public int read(byte[] b) throws IOException
    {

        if (boundary == null)
        {
            return super.read(b);
        }

        return read(b, 0, b.length);

    }

    /**
     *
     * @param b The buffer to read into
     * @param off The start offset in the buffer
     * @param len The maximum number of bytes to read
     * @return The actual number of bytes read, or -1 if the end of the stream has been reached.
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {

        if (boundary == null)
        {
            return super.read(b, off, len);
        }

        int num = 0;

        int c = read();

        if (c != -1)
        {
            b[off] = (byte) c;
            num++;
            // An IOException after at least one byte has been stored is swallowed, and the bytes
            // read so far are returned.
            try
            {
                while (num < len && (c = read()) != -1)
                {
                    b[off + (num++)] = (byte) c;
                }
            }
            catch (IOException e)
            {
            	
            }
        }
        else
        {
            return -1;
        }
        return num;
    }

    /**
     *
     * @return The value
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public int read() throws IOException
    {

        if (boundary == null)
        {
            return super.read();
        }

        if (endOfPart || endOfStream)
        {
            return -1;
        }

        // A positive numOmit means pattern bytes were pushed back after a failed match; they are
        // returned as plain data without being matched again.
        if (numOmit > 0)
        {
            int val = super.read();
            if (val >= 0)
            {
                if (numOmit > numMaxOmit)
                {
                    numOmit = numMaxOmit;
                }
                numOmit--;
            }
            return val;
        }

        int c;
        while (true)
        {
            c = super.read();
            // Each byte that continues the pattern is held back; the first byte that breaks the
            // match ends the loop.
            if (numOmit < boundaryString.length)
            {
                if (boundaryString[numOmit] == c)
                {
                    numOmit++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                // The full pattern has matched; c and e are the two bytes after it. "--" marks the
                // end of the whole stream, and otherwise a CRLF is consumed.
                int e = super.read();

                // 45 is the code for '-' in ASCII
                numOmit = 0;
                if (c == 45 && e == 45)
                {
                    endOfStream = true;
                }
                else
                {
                    // Bytes after the boundary that are not the expected CR or LF are pushed back
                    // so the next part's headers still see them.
                    if (c >= 0 && c != 13)
                    {
                        ((PushbackInputStream)getWrappedStream()).unread(c);
                        numOmit++;
                    }
                    if (e >= 0 && e != 10)
                    {
                        ((PushbackInputStream)getWrappedStream()).unread(e);
                        numOmit++;
                    }
                }

                endOfPart = true;

                return -1;
            }
        }

        // On a partial match, the held-back pattern bytes and the breaking byte are pushed back in
        // stream order, and the first of them is returned.
        if (numOmit > 0)
        {
            ((PushbackInputStream)getWrappedStream()).unread(c);
            ((PushbackInputStream)getWrappedStream()).unread(boundaryString, 0, numOmit);
            int val = super.read();
            if (val >= 0)
            {
                numOmit--;
            }
            return val;
        }

        if (c < 0)
        {
            endOfStream = true;
        }

        return c;
    }

    /**
     * Close this stream
     *
     * @throws IOException  Signals that an I/O exception has occurred.
     *
     */
    public void close() throws IOException
    {
        super.close();
    }
}
