/*
 * Runs a local HTTP proxy and records the exchanges it relays. The single SOAPSpy from getInstance
 * owns the proxy, the shared HTTPCallList and the HTTPCallFactory. While it is started, its
 * listener turns each proxied call whose response has arrived into a parsed HTTPCall and appends
 * it to the list, which notifies list listeners. The two send methods write a raw SOAP POST to the
 * proxy port on the local host, so while the spy runs the message passes through the proxy and is
 * captured like any other traffic.
 */
package com.garnetor.wasp.tools.soapspy;

import com.garnetor.wasp.Constants;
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

public class SOAPSpy {
    private boolean isProxyStarted = false;
    private HTTPCallList callList = null;
    private HttpProxy httpProxy = null;
    private HTTPCallFactory httpCallFactory = null;
    private SOAPSpyProxyListener soapSpyProxyListener = new SOAPSpyProxyListener();
    private static SOAPSpy instance = null;
    /**
     * This is the default port handed to the proxy at construction. setProxyPort keeps it in step,
     * so sendSOAPRequest connects to the port the proxy was last given.
     */
    int proxyPort = 3128;


    protected SOAPSpy() {
        callList = HTTPCallList.getInstance();
        // The proxy is created once, here, and is reused across start and stop cycles.
        httpProxy = HttpProxyFactoryImpl.create(null, proxyPort, true);
        httpCallFactory = HTTPCallFactory.getInstance();
    }


    class SOAPSpyProxyListener implements HttpProxyListener {
        /**
         * Called for each proxy event. Only type 1, the value of MessageConstants.RESPONSE,
         * becomes a list entry, and its raw request and response text is parsed into a WSDL, SOAP
         * or plain HTTP call before it is stored.
         */
        public void messageChanged(HttpProxyEvent ev) {
            // message type 1: the response has arrived
            if (ev.getHttpCall().getMessageType() == 1) {
                HttpCall comm = ev.getHttpCall();
                HTTPCall call = httpCallFactory.createHTTPCall(comm.getRequestMessage(), comm.getResponseMessage(), comm.getURL());
                callList.addHTTPCall(call);
            }
        }
    }

    public void start() {
        // The flag only mirrors calls to start and stop and is never read back from the proxy.
        isProxyStarted = true;
        httpProxy.startHTTPProxy();
        httpProxy.addProxyListener(soapSpyProxyListener);
    }

    public void stop() {
        isProxyStarted = false;
        httpProxy.stopHTTPProxy();
        httpProxy.removeProxyListener(soapSpyProxyListener);
    }

    public boolean isStarted() {
        return isProxyStarted;
    }

    public String getProxyHost() {
        return httpProxy.getProxyHost();
    }

    public int getProxyPort() {
        return httpProxy.getProxyPort();
    }

    public void setProxyPort(int port) {
        httpProxy.setProxyPort(port);
        proxyPort = port;
    }

    public HTTPCallList getCallList() {
        return callList;
    }

    /**
     * Sends requestString as an HTTP/1.0 POST to the proxy at proxyPort on the local host, with
     * headers written by hand. It then reads the reply to the end of the stream without keeping
     * it, so any record of the reply comes from the proxy listener while the spy is started.
     */
    public static void resendRequest(String requestString, String address, String soapAction, int proxyPort) throws IOException {
        byte[] request;
        try {
            request = requestString.getBytes(Constants.UTF_8);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee.getMessage());
        }
        // SOAP 1.2 is detected only by the envelope namespace appearing anywhere in the text. It
        // selects the application/soap+xml header, with the action added as a content-type
        // parameter when it is non-empty.
        boolean is12 = (requestString.indexOf("http://www.w3.org/2003/05/soap-envelope") != -1);

        URL url = new URL(address);

        String host = url.getHost();
        int port = url.getPort();
        String hostPortString = host;
        if (port != -1) {
            hostPortString = host + ":" + String.valueOf(port);
        }

        Socket client = new Socket(InetAddress.getLocalHost(), proxyPort);
        PrintStream out = new PrintStream(client.getOutputStream());
        // The full address goes in the request line, the form a proxy expects, rather than just
        // the path.
        out.print("POST " + address.trim() + " HTTP/1.0");
        out.print("\r\n");
        if (is12) {
            if (soapAction != null && soapAction.length() > 0) {
                out.print("Content-type: application/soap+xml;charset=utf-8;action=" + soapAction);
            } else {
                out.print("Content-type: application/soap+xml;charset=utf-8");
            }
            out.print("\r\n");
        } else {
            out.print("SOAPAction: " + soapAction);
            out.print("\r\n");
            out.print("Content-type: text/xml; charset=utf-8");
            out.print("\r\n");
        }
        out.print("Host: " + hostPortString);
        out.print("\r\n");
        // The length is the UTF-8 byte count, not the character count: a body of "é" is one
        // character but two bytes, so this writes Content-length 2.
        out.print("Content-length: " + request.length);
        out.print("\r\n");
        out.print("\r\n");

        out.write(request);
        // Half-closing the output marks the end of the request for the other side and leaves the
        // input open for the reply.
        client.shutdownOutput();

        byte[] buffer = new byte[4096];
        int ret = -1;
        InputStream in = client.getInputStream();
        // Reading until -1 blocks until the far side closes the stream, so the method returns only
        // after the whole reply has passed through the proxy.
        while ((ret = in.read(buffer)) != -1) {

        }
        client.shutdownInput();
        client.close();
    }


    /**
     * Uses the same wire format as resendRequest, but connects to this instance's proxyPort and
     * sends the SOAP 1.1 content type with no charset parameter.
     */
    public void sendSOAPRequest(String address,
                                String soapAction,
                                String soapRequest) throws IOException {
        byte[] request;
        try {
            request = soapRequest.getBytes(Constants.UTF_8);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee.getMessage());
        }

        boolean is12 = (soapRequest.indexOf("http://www.w3.org/2003/05/soap-envelope") != -1);
        URL url = new URL(address);

        String host = url.getHost();
        int port = url.getPort();
        String hostPortString = host;
        if (port != -1) {
            hostPortString = host + ":" + String.valueOf(port);
        }

        Socket client = new Socket(InetAddress.getLocalHost(), proxyPort);
        PrintStream out = new PrintStream(client.getOutputStream());
        out.print("POST " + address.trim() + " HTTP/1.0");
        out.print("\r\n");
        if (is12) {
            if (soapAction != null && soapAction.length() > 0) {
                out.print("Content-type: application/soap+xml;charset=utf-8;action=" + soapAction);
            } else {
                out.print("Content-type: application/soap+xml;charset=utf-8");
            }
            out.print("\r\n");
        } else {
            out.print("SOAPAction: " + soapAction);
            out.print("\r\n");
            out.print("Content-type: text/xml");
            out.print("\r\n");
        }
        out.print("Host: " + hostPortString);
        out.print("\r\n");
        out.print("Content-length: " + request.length);
        out.print("\r\n");
        out.print("\r\n");

        out.write(request);
        client.shutdownOutput();

        byte[] buffer = new byte[4096];
        int ret = -1;
        InputStream in = client.getInputStream();
        while ((ret = in.read(buffer)) != -1) {

        }
        client.shutdownInput();
        client.close();
    }

    /**
     * Creates the shared instance lazily on the first call, and that also creates the proxy on
     * port 3128.
     */
    public static SOAPSpy getInstance() {
        if (instance == null) {
            instance = new SOAPSpy();
        }
        return instance;
    }
}
