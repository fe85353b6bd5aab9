package com.garnetor.wasp.tools.soapspy;

import com.garnetor.wasp.tools.httpproxy.HttpCall;
import com.garnetor.wasp.tools.httpproxy.HttpProxy;
import com.garnetor.wasp.tools.httpproxy.HttpProxyEvent;
import com.garnetor.wasp.tools.httpproxy.HttpProxyListener;
import com.garnetor.wasp.tools.httpproxyimpl.HttpProxyFactoryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Singleton implementation of the SOAP spying functionality. 
 * The provided APIs allow starting collecting SOAP messages, retrieving them and stopping the SOAP spying. 
 * That allows you to record SOAP traffic before sending SOAP messages to the endpoint or allows you to record only part of the traffic. 
 * 
 *
 */
public class SOAPSpy
{

    private boolean isProxyStarted = false;
    private HTTPCallList callList = null;
    private HttpProxy httpProxy = null;
    private HTTPCallFactory httpCallFactory = null;

    /**
     * A single listener object is used for both adding and removing, so removeProxyListener gets
     * the same instance that was registered.
     */
    private SOAPSpyProxyListener soapSpyProxyListener = new SOAPSpyProxyListener();

    class SOAPSpyProxyListener implements HttpProxyListener
    {

        /**
         * Builds a call from the proxied request, response and URL and appends it to the shared
         * call list.
         */
        public void messageChanged(HttpProxyEvent ev)
        {
            // only response events are recorded as a call; the call's own message type is
            // already RESPONSE when its request event is read late
            if (ev.getType() == HttpCall.RESPONSE && ev.getHttpCall().getMessageType() == HttpCall.RESPONSE)
            {
                HttpCall comm = ev.getHttpCall();
                HTTPCall call = httpCallFactory.createHTTPCall(comm.getRequestMessage(),
                    comm.getResponseMessage(), comm.getURL());
                callList.addHTTPCall(call);
            }
            //TODO: forward errors too?
        }
    }

    /**
     * Method to call to start capturing SOAP messages.
     */
    public void start()
    {
        // The flag is set before the proxy starts, so isStarted reads true even if startHTTPProxy
        // throws.
        this.isProxyStarted = true;
        httpProxy.startHTTPProxy();
        // The listener is attached only after the proxy has started, so traffic arriving in
        // between is not recorded.
        httpProxy.addProxyListener(soapSpyProxyListener);
    }

    /**
     * Method to call to stop capturing SOAP messages.
     */
    public void stop()
    {
        this.isProxyStarted = false;
        httpProxy.stopHTTPProxy();
        httpProxy.removeProxyListener(soapSpyProxyListener);
    }

    /**
     * Returns a <code>boolean</code> indicating whether the SOAP spying is started or not.
     * @return <code>true</code> if the SOAP spying has been started and not been stopped yet or <code>false</code> otherwise. 
     */
    public boolean isStarted()
    {
        return this.isProxyStarted;
    }

    /**
     * Returns proxy host.
     * @return proxy host
     */
    public String getProxyHost()
    {
        return httpProxy.getProxyHost();
    }

    /**
     * Returns proxy port.
     * @return proxy port
     */
    public int getProxyPort()
    {
        return httpProxy.getProxyPort();
    }

    /**
     * Changes the proxy's port and the proxyPort field read by sendSOAPRequest.
     */
    public void setProxyPort(int port)
    {
        httpProxy.setProxyPort(port);
        this.proxyPort = port;
    }

    /**
     * List to use to retrieve the recorded SOAP messages.
     * @return the <code>HTTPCallList</code> containing the recorded SOAP messages.
     */
    public HTTPCallList getCallList()
    {
        return this.callList;
    }

    /**
     * The provided method has been developed to allow the resending of a 
     * request from the application. It has to be used carefully, becuase it is very easy to break the SOAP validity 
     * of the SOAP request. Also it is not necessary to call this method to send requests caught by the validation proxy already running.   
     * @param requestString
     * @param address
     * @param soapAction
     * @param proxyPort
     * @throws IOException
     */
    public static void resendRequest(
        String requestString, // new request (body only)
        String address,        // address of the target endpoint
        String soapAction,
        int proxyPort        // TODO: get from somewhere?
    )
        throws IOException
    {

        byte[] request;
        try
        {
            // Every Java runtime supports UTF-8, so the catch below is not expected to run. It
            // would rethrow as an unchecked exception.
            request = requestString.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getMessage());
        }

        // SOAP 1.2 is assumed if the 1.2 envelope namespace appears anywhere in the text.
        // Otherwise SOAP 1.1 headers are sent.
        boolean is12 = (requestString.indexOf("http://www.w3.org/2003/05/soap-envelope") != -1);

        // get host and port
        URL url = new URL(address);
        String host = url.getHost();
        // getPort gives -1 when the URL has no explicit port. A URL with port 8080 gives a Host
        // header of host:8080, and one without a port gives just host.
        int port = url.getPort();
        String hostPortString = host;
        if (port != -1)
        {
            hostPortString = host + ":" + String.valueOf(port);
        }

        Socket proxy;
        // Connects to the local host on proxyPort, not to address, so the request passes through
        // the proxy.
        proxy = new Socket(InetAddress.getLocalHost(), proxyPort);

        PrintStream out = new PrintStream(proxy.getOutputStream());

        // A request sent to a proxy carries the absolute URL in the request line.
        out.print("POST " + address.trim() + " HTTP/1.0");
        out.print("\r\n");

        if (is12)
        {
            // SOAP 1.2 carries the action as a Content-Type parameter. SOAP 1.1 uses a separate
            // SOAPAction header.
            if (soapAction != null && soapAction.length() > 0)
            {
                out.print("Content-Type: application/soap+xml;charset=utf-8;action=" + soapAction);
            }
            else
            {
                out.print("Content-Type: application/soap+xml;charset=utf-8");
            }
            out.print("\r\n");
        }
        else
        {
            // A null soapAction is printed as the text "null".
            out.print("SOAPAction: " + soapAction);
            out.print("\r\n");
            out.print("Content-Type: text/xml; charset=utf-8");
            out.print("\r\n");
        }

        out.print("Host: " + hostPortString);
        out.print("\r\n");
        // This is the byte length of the UTF-8 encoding, not the character count. For example, "é"
        // counts as 2.
        out.print("Content-Length: " + request.length);
        out.print("\r\n");
        out.print("\r\n"); // end of headers
        out.write(request);

        // Half-closing the socket marks the end of the request while still allowing the response
        // to be read.
        proxy.shutdownOutput();

        // read the response
        byte[] buffer = new byte[4096];
        InputStream in = proxy.getInputStream();
        int ret;
        // The response is read to end of stream and discarded. The call blocks until the other
        // side closes the connection.
        while ((ret = in.read(buffer)) != -1)
        {
        }

        proxy.shutdownInput();
        proxy.close();
    }

    /**
     * Same exchange as resendRequest, but it uses this instance's proxyPort. For SOAP 1.1 it sends
     * Content-Type without a charset.
     */
    public void sendSOAPRequest(String address, String soapAction, String soapRequest)
        throws IOException
    {
        byte[] request;
        try
        {
            request = soapRequest.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getMessage());
        }

        boolean is12 = (soapRequest.indexOf("http://www.w3.org/2003/05/soap-envelope") != -1);

        // get host and port
        URL url = new URL(address);
        String host = url.getHost();
        int port = url.getPort();
        String hostPortString = host;
        if (port != -1)
        {
            hostPortString = host + ":" + String.valueOf(port);
        }

        Socket proxy;
        proxy = new Socket(InetAddress.getLocalHost(), proxyPort);

        PrintStream out = new PrintStream(proxy.getOutputStream());

        out.print("POST " + address.trim() + " HTTP/1.0");
        out.print("\r\n");

        if (is12)
        {
            if (soapAction != null && soapAction.length() > 0)
            {
                out.print("Content-Type: application/soap+xml;charset=utf-8;action=" + soapAction);
            }
            else
            {
                out.print("Content-Type: application/soap+xml;charset=utf-8");
            }
            out.print("\r\n");
        }
        else
        {
            out.print("SOAPAction: " + soapAction);
            out.print("\r\n");
            out.print("Content-Type: text/xml");
            out.print("\r\n");
        }

        out.print("Host: " + hostPortString);
        out.print("\r\n");
        out.print("Content-Length: " + request.length);
        out.print("\r\n");
        out.print("\r\n"); // end of headers
        out.write(request);

        proxy.shutdownOutput();

        // read the response
        byte[] buffer = new byte[4096];
        InputStream in = proxy.getInputStream();
        int ret;
        while ((ret = in.read(buffer)) != -1)
        {
        }

        proxy.shutdownInput();
        proxy.close();
    }

    /**
     * Singleton.
     * 
     */
    protected SOAPSpy()
    {
        this.callList = HTTPCallList.getInstance();

        // proxyPort is declared further down, but field initializers run before the constructor
        // body, so it is already 3128 here.
        this.httpProxy = HttpProxyFactoryImpl.create(null, proxyPort, true);
        this.httpCallFactory = HTTPCallFactory.getInstance();

    }

    private static SOAPSpy instance = null;

    /**
     * Method to get access to the SOAP spying functionality. 
     * In order to have the hooking mechanism work, only one instance of this class can exist.
     * @return an object to access the SOAP spying functionality.
     */
    public static SOAPSpy getInstance()
    {
        if (instance == null)
        {
            instance = new SOAPSpy();
        }
        return instance;
    }

    /**
     * Default port, read by the constructor and by sendSOAPRequest.
     */
    int proxyPort = 3128;

}
