/*
 * Keeps logged-in POP sessions for SocketPool. hello runs the greeting, USER, PASS and STAT
 * exchange on a fresh socket. It records the message count and the next index in a PopSocketData
 * attached to the socket, which PopMessage later reads and updates. quit ends a session with QUIT.
 */
package com.garnetor.transport.pop.client;

import com.garnetor.transport.util.SocketEx;
import com.garnetor.transport.util.SocketPool;
import com.garnetor.transport.util.WriteLine;

import java.io.IOException;

public class PopPool extends SocketPool
{
    private static String USER = "USER ";
    private static String PASS = "PASS ";
    private static String QUIT = "QUIT";
    private static String STAT = "STAT";

    public class PopSocketData
    {
        public PopReadLine readLine;
        public WriteLine writeLine;
        public int length;
        /**
         * Next message number to retrieve, starting at 1 because POP numbers messages from 1.
         * length holds the count that STAT reports.
         */
        public int index;
        public PopSocketData(PopReadLine readLine, WriteLine writeLine)
        {
            this.readLine = readLine;
            this.writeLine = writeLine;
            length = 0;
            index = 1;
        }
    }

    public PopPool(int initialSize)
    {
        super(initialSize);
    }

    protected void hello(SocketEx socket, String userinfo, String host, int port) throws IOException
    {
        PopReadLine readLine = new PopReadLine(socket.input);
        WriteLine writeLine = new WriteLine(socket.output);
        socket.ext = new PopSocketData(readLine, writeLine);
        if (userinfo == null || userinfo.length() == 0)
        {
            throw new IOException("Username is not specified");
        }
        String user = USER + userinfo;
        String pass = PASS + socket.getProperties().get("mail.input.password");
        try
        {
            readLine.popRead();
            writeLine.write(user, true);
            socket.output.flush();
            readLine.popRead();
            writeLine.write(pass, true);
            socket.output.flush();
            readLine.popRead();
            writeLine.write(STAT, true);
            socket.output.flush();
            readLine.popRead();
            // Once popRead has stripped the status word, the STAT reply starts with the message
            // count, and this loop stops one past the first space. Example: for "3 1200" the loop
            // breaks at off 2, so byte 0 gives "3" and length becomes 3.
            int off = 1;
            for (; off < readLine.count; off++)
            {
                if (readLine.buffer[off - 1] == PopReadLine.SPACE)
                {
                    break;
                }
            }
            int len = Integer.parseInt(new String(readLine.buffer, 0, off - 1, "US-ASCII"));
            ((PopSocketData)socket.ext).length = len;
        }
        catch (IOException e)
        {
            // Any IOException in the exchange closes the socket before being rethrown.
            try
            {
                socket.close();
            }
            catch (IOException ex)
            {
                ;
            }
            throw e;
        }
    }
    
    protected void quit(SocketEx socket)  throws IOException
    {
        PopReadLine readLine = ((PopSocketData)socket.ext).readLine;
        WriteLine writeLine = ((PopSocketData)socket.ext).writeLine;
        // Sends QUIT and waits for the server's reply; a "-" reply surfaces as an IOException from
        // popRead.
        if (readLine != null)
        {
            writeLine.write(QUIT, true);
            socket.output.flush();
            readLine.popRead();
        }
    }
}
