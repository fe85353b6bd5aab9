/*
 * Streams one mailbox message from a pooled POP socket as an input message. The constructor sends
 * RETR for the socket's current index and parses the headers. read then returns the body with the
 * POP terminator and dot-stuffing removed. When the terminator is reached, endOfStream sends DELE
 * and advances the index, so the next message built on the same socket fetches the following one.
 * close drains any unread body so that DELE is sent before the socket goes back to the pool.
 */
package com.garnetor.transport.pop.client;

import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.ReadLine;
import com.garnetor.transport.util.SocketEx;
import com.garnetor.transport.util.WriteLine;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Set;

import org.garnetor.transport.RawInputMessage;
import org.garnetor.util.RuntimeWrappedException;

public class PopMessage extends RawInputMessage
{
    private SocketEx socket;
    private Headers headers;
    private int statusCode = -1;
    private boolean endOfStream = false;
    /**
     * Number of bytes of "\r\n." matched so far. A negative value -k means the k matched bytes are
     * being replayed from DOT_BYTES after a failed match; missedByte holds the byte that broke the
     * match.
     */
    private int reachedFromDot = 0;
    private int missedIndex = 0;
    private int missedByte = -1;
    
    private static String RETR = "RETR ";
    private static String DELE = "DELE ";
    private static String DOT = "\r\n.";
    private static byte[] DOT_BYTES;
    
    static {
        try
        {
            DOT_BYTES = DOT.getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeWrappedException(e);
        }
    }

    public PopMessage(SocketEx s) throws IOException
    {
        super(s.input);
        socket = s;
        int len = ((PopPool.PopSocketData)s.ext).length;
        int index = ((PopPool.PopSocketData)s.ext).index;
        // Index counts up from 1 to the length that PopPool's STAT recorded. With an empty
        // mailbox, or with every message already taken, the message reports 404, returns no data
        // and closes the socket.
        if (len <= 0 || index > len)
        {
            statusCode = 404;
            endOfStream = true;
            socket.close();
            socket = null;
            return;
        }
        // Two attempts are made. A first failure closes and reopens the socket and rewraps the
        // input stream before retrying; a second failure propagates. The reader and writer are
        // fetched from ext on each pass.
        for (int i = 0; i < 2; i++)
        {
            PopReadLine readLine = ((PopPool.PopSocketData)s.ext).readLine;
            WriteLine writeLine = ((PopPool.PopSocketData)s.ext).writeLine;
            try
            {
                String retr = RETR + index;
                writeLine.write(retr, true);
                s.output.flush();
                readLine.popRead();
                break;
            }
            catch (IOException e)
            {
                if (i == 0)
                {
                    try
                    {
                        s.close();
                    }
                    catch (IOException ex) {}
                    socket.open();
                    setWrappedStream(socket.input);
                    continue;
                }
                else
                {
                    throw e;
                }
            }
        }
        headers = new Headers(13);
        headers.read(new ReadLine(this));
    }

    public int getStatusCode() throws IOException
    {
        if (headers != null)
        {
            // Headers are present only once RETR succeeded. The status then comes from an
            // x-wasp-sc header, or is 200 when that header is absent.
            int sc = getIntHeader("x-wasp-sc");
            if (sc == -1)
            {
                sc = 200;
            }
            return sc;
        }
        return statusCode;
    }

    public Set getHeaderNames()
    {
        if (headers != null)
        {
            return headers.getNames();
        }
        return null;
    }

    public String getStringHeader(String name)
    {
        if (headers != null)
        {
            return headers.get(name);
        }
        return null;
    }

    public int read() throws IOException
    {
        if (endOfStream)
        {
            return -1;
        }
        if (reachedFromDot < 0)
        {
            reachedFromDot++;
            return DOT_BYTES[missedIndex++];
        }
        int next = -1;
        if (missedByte >= 0)
        {
            next = missedByte;
            missedByte = -1;
        }
        else
        {
            next = getWrappedStream().read();
        }
        // Example: body bytes "ab\r\n.\r\n" return 'a' and 'b'. Then "\r", "\n" and "." raise the
        // count to 3, and the CR (with its LF consumed) ends the stream. Neither the terminator
        // nor the CRLF before it is returned.
        if (reachedFromDot == DOT_BYTES.length)
        {
            if (next == ReadLine.CR || next == ReadLine.LF)
            {
                if (next == ReadLine.CR)
                {
                    next = getWrappedStream().read();
                }
                reachedFromDot = 0;
                endOfStream();
                return -1;
            }
            else if (next == DOT_BYTES[2])
            {
                reachedFromDot = -DOT_BYTES.length;
                missedIndex = 0;
                return read();
            }
            else
            {
                throw new IOException("Malformed escape sequence: " + DOT + (char)next);
            }
        }
        else 
        {
            if (next == DOT_BYTES[reachedFromDot])
            {
                reachedFromDot++;
                return read();
            }
            // Example: "x\r\ny" matches "\r\n" and fails on 'y'. The count becomes -2, 'y' is held
            // back, and reads return '\r', '\n', then 'y'.
            if (reachedFromDot > 0)
            {
                reachedFromDot = -reachedFromDot;
                missedIndex = 0;
                missedByte = next;
                return read();
            }
            reachedFromDot = 0;
            return next;
        }
    }

    public void endOfStream() throws IOException
    {
        endOfStream = true;
        PopReadLine readLine = ((PopPool.PopSocketData)socket.ext).readLine;
        WriteLine writeLine = ((PopPool.PopSocketData)socket.ext).writeLine;
        // The post-increment deletes the message just read and moves the shared index on for later
        // messages on this socket.
        int index = ((PopPool.PopSocketData)socket.ext).index++;
        String dele = DELE + index;
        writeLine.write(dele, true);
        socket.output.flush();
        readLine.popRead();
    }

    public int read(byte[] b) throws IOException
    {
        if (endOfStream)
        {
            return -1;
        }
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (endOfStream)
        {
            return -1;
        }
        // Fills the buffer byte by byte through read, so unescaping stays in one place. An
        // IOException after the first byte stops the fill, and the bytes already stored are
        // returned.
        int ch = read();
        if (ch == -1)
        {
            return -1;
        }
        b[off] = (byte)ch;
        int num = 1;
        try
        {
            for (; num < len; num++)
            {
                if ((ch = read()) == -1)
                {
                    break;
                }
                b[off + num] = (byte)ch;
            }
        }
        catch (IOException ex) {}
        return num;
    }

    public void close() throws IOException
    {
        if (socket != null)
        {
            while (read() >= 0) ;
            socket.release();
        }
    }
}
