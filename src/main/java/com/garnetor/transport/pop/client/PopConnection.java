/*
 * Pairs a pooled POP socket with the URI and method it was opened for, and exposes the retrieved
 * message as its input. Only GET is accepted, so there is no output message unless one is set.
 */
package com.garnetor.transport.pop.client;

import com.garnetor.transport.util.SocketEx;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;

public class PopConnection implements ClientConnection
{
    private SocketEx socket;
    private URI endpoint;
    private TransportMethod method;
    private InputMessage response;
    private OutputMessage request;

    public PopConnection(SocketEx socket, URI endpoint, TransportMethod method) throws IOException
    {
        // Building the PopMessage here sends RETR at once. A constructed connection therefore
        // already has its headers parsed, or has a 404 status when the mailbox has nothing left.
        if (method == TransportMethod.GET)
        {
            this.response = new PopMessage(socket);
            this.request = null;
        }
        else
        {
            throw new IOException("Method " + method + " isn't supported for POP transport");
        }
        this.socket = socket;
        this.endpoint = endpoint;
        this.method = method;
    }

    public void setTimeout(int time) throws IOException
    {
        // Applies the timeout to the underlying socket, so it also governs reads of the message
        // body.
        socket.setTimeout(time);
    }

    public InputMessage getInputMessage()
    {
        return response;
    }

    public void setInputMessage(InputMessage message)
    {
        this.response = message;
    }

    public OutputMessage getOutputMessage()
    {
        return request;
    }

    public void setOutputMessage(OutputMessage message)
    {
        this.request = message;
    }

    public TransportMethod getMethod()
    {
        return method;
    }

    public URI getURI()
    {
        return endpoint;
    }
}
