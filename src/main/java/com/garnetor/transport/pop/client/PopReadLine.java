/*
 * Reads one POP reply line and acts on its status sign. A '-' reply becomes an IOException
 * carrying the server's text after the first space. A '+' reply has its status word removed, so
 * callers see only the payload in buffer and count. Any other first byte leaves the line as it was
 * read.
 */
package com.garnetor.transport.pop.client;

import com.garnetor.transport.util.ReadLine;

import java.io.IOException;
import java.io.InputStream;

public class PopReadLine extends ReadLine
{
    public static byte PLUS = '+';
    public static byte MINUS = '-';
    public static byte SPACE = ' ';

    public PopReadLine(InputStream input)
    {
        super(input);
    }

    public int popRead() throws IOException
    {
        read();
        if (count > 0)
        {
            if (buffer[0] == MINUS)
            {
                int off = 1;
                for (; off < count; off++)
                {
                    if (buffer[off - 1] == SPACE)
                    {
                        break;
                    }
                }
                String strData = new String(buffer, off, count - off, "US-ASCII");
                throw new IOException("POP server returned error: " + strData);
            }
            else if (buffer[0] == PLUS)
            {
                // Example: a buffer holding "+OK 3 1200" stops with off at 4, just past the space,
                // so its 10 bytes shrink to "3 1200" with count 6.
                int off = 1;
                for (; off < count; off++)
                {
                    if (buffer[off - 1] == SPACE)
                    {
                        break;
                    }
                }
                System.arraycopy(buffer, off, buffer, 0, count - off);
                count -= off;
            }
        }
        return count;
    }
}
