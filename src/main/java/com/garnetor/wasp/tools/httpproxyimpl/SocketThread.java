/*
 * Runs one proxied HTTP exchange per instance: the owner binds a client socket with set(), then
 * run() reads the request header through init(), connects to the target or to the upstream proxy
 * named by http.proxyHost, and forwards the rewritten header and any body. It then relays the
 * response header and body back to the client. While logging, request and response text builds up
 * in the two StringBuffers and is published through proxy.fireEvent on the shared HttpCallImpl in
 * comm. That happens after the request is sent, and again after the response is relayed or a
 * connect error occurs. reset() prepares a fresh comm and upstream-proxy settings before each use.
 */
package com.garnetor.wasp.tools.httpproxyimpl;

import com.garnetor.wasp.tools.httpproxy.HttpCall;
import com.garnetor.wasp.tools.httpproxy.HttpCallContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class SocketThread implements Runnable
{
  private Socket client = null;
  private Socket server = null;
  private InputStream from_client = null;
  private OutputStream to_client = null;

  public static String CL = "CONTENT-LENGTH:";

  private String firstString = null;
  private String host = null;
  private String completeURL;
  private String partURL;
  private int port = 0;
  /**
   * Single 2048-byte copy buffer shared by both directions of progressBody.
   */
  private byte [] client_buffer = null;
  private int ifirst = 0;
  private int ilast = 0;
  private String buffer = null;

  private String proxyHost;
  private int proxyPort;

  private InputStream from_server = null;
  private OutputStream to_server = null;

  private StringBuffer request = new StringBuffer();
  private StringBuffer response = new StringBuffer();

  public HttpCallImpl comm = null;

  /**
   * Gates event firing together with isLogging; starts as saveGET, which the constructor sets to
   * true.
   */
  private boolean processing;
  private boolean isLogging;
  private boolean saveGET;

  private HttpProxyImpl proxy;
  private HttpCallContainer container;

  public SocketThread(HttpProxyImpl proxy)
  {
    client_buffer = new byte[2048];

    this.proxy = proxy;
    isLogging = proxy.isLogging();
    saveGET = true;
    container = proxy.getContainer();

    processing = saveGET;

    reset();
  }

  public void reset() {
    client = null;
    server = null;
    firstString = null;
    // A new key per reset gives each exchange its own HttpCallImpl, taken from the container when
    // one exists, else from the global counter.
    long key;
    if (container != null) {
      key = container.getUniqueKey();
    }
    else {
      key = HttpCallContainerImpl.getGlobalUniqueKey();
    }
    comm = new HttpCallImpl(key);

    proxyHost = System.getProperty("http.proxyHost");
    // An empty property means no upstream proxy; when the property is unset, proxyHost stays null,
    // so run() connects directly.
    if(proxyHost != null && proxyHost.equals("")) {
      proxyHost = null;
      proxyPort = 0;
    }else{
      try{
        proxyPort = Integer.parseInt(System.getProperty("http.proxyPort") );

        // Pointing the JVM's proxy at this proxy itself would make requests loop back, so that
        // case falls back to direct connections.
        if(proxyPort == proxy.getProxyPort() &&                       //if my proxy address is here
            (proxyHost.equalsIgnoreCase("localhost") ||
             proxyHost.equalsIgnoreCase(proxy.getProxyHost()) ) ) {
          proxyPort = 0;
          proxyHost = null;
        }

      }catch(Exception e){
        proxyPort = 0;
        proxyHost = null;
      }
    }
  }

  public String getRequest()
  {
    return request.toString();
  }

  public String getResponse()
  {
    return response.toString();
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public void handleSocketError(Exception exception)
  {
    // Closing first frees the sockets; while logging, both a request and a response event are then
    // fired, so listeners still see a matching pair.
    close();

    if (isLogging && processing)
    {
      comm.setMessage(request.toString(), HttpCall.REQUEST);
      proxy.fireEvent(comm, HttpCall.REQUEST);
      comm.setMessage("no response, connection error" + System.getProperty("line.separator") + exception.toString(), HttpCall.RESPONSE);
      proxy.fireEvent(comm, HttpCall.RESPONSE);
    }
  }

  public void run()
  {
    boolean flag = true;
    init();
    // init() leaves firstString null when the request line can't be parsed, so this check covers
    // both an empty read and a malformed line.
    if (firstString == null || "".equals(firstString))
    {
      close();
      return;
    }

    //connect to server
    try {
      // Localhost targets skip the upstream proxy even when one is set.
      if(proxyHost != null && ! isLocalhostAddress(host) ) {
        server = new Socket( proxyHost, proxyPort );
      }else{
        server = new Socket(host, port);
      }
      from_server = server.getInputStream();
      to_server = server.getOutputStream();
    }
    catch (Exception exception)
    {
      handleSocketError(exception);
      close();
      return;
    }

    // send request
    if (flag) {
      try {
        String adjHead = adjustHTTP(buffer);
        to_server.write(adjHead.getBytes("ISO-8859-1"));

        if (saveGET && isLogging) {
          request.append(adjHead);
        }

        // Only a positive Content-Length sends a request body; with none, nothing after the header
        // is read from the client.
        long cl = getContentLength(adjHead);
        if (cl > 0) {
          processing = true;

          if (!saveGET && isLogging) {
            request.append(adjHead);
          }

          try {
            progressBody(from_client, cl, to_server, isLogging && processing ? request : null);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }

        to_server.flush();
      }
      catch (IOException ex) {
      }

      // process request
      if (isLogging && processing) {
        comm.setMessage(request.toString(), HttpCall.REQUEST);
        proxy.fireEvent(comm, HttpCall.REQUEST);
      }

      // send response
      try {
          String rheader = readHeader(from_server);
          if (isLogging && processing)
              response.append(rheader);

          to_client.write(rheader.getBytes("ISO-8859-1"));

          long cl = getContentLength(rheader);
          // With no Content-Length, the body is relayed until the server closes the stream or a
          // read returns 0.
          if (cl < 0) {
              cl = Long.MAX_VALUE;
          }

          progressBody(from_server, cl, to_client, isLogging && processing ? response : null);
      }
      catch (IOException ex) {
      }

      close();

      // process response
      if (isLogging && processing) {
        comm.setMessage(response.toString(), HttpCall.RESPONSE);
        proxy.fireEvent(comm, HttpCall.RESPONSE);
      }
    }
  }

  /**
   * Reads byte by byte up to the blank line that ends a header, with the terminator included. CRs
   * are skipped when detecting it, so "\r\n\r\n" and "\n\n" both end the header. Bytes map
   * one-to-one to chars, so writing the text back as ISO-8859-1 reproduces the original bytes.
   */
  public String readHeader(InputStream in) throws IOException {
    StringBuffer sbuffer = new StringBuffer();
    boolean hasNewLine = false;
    int chr = in.read();
    while (chr != -1) {
      final char chrr = (char) chr;
      sbuffer.append(chrr);
      if (chrr != '\r') {
        if (chrr == '\n') {
          if (hasNewLine) {
            break;
          } else {
            hasNewLine = true;
          }
        } else if (hasNewLine) {
          hasNewLine = false;
        }
      }
      chr = in.read();
    }
    return sbuffer.toString();
  }

  public void progressBody( InputStream in, long cl, OutputStream out, StringBuffer append) throws IOException {
    int now_read;
    long read = 0L;
    // Each read asks for min(2048, remaining). For cl = 5000 the reads are 2048, 2048, then 904.
    int maxRead = (2048 < (cl - read))?2048:(int)(cl - read);

    while ( read < cl &&
            (now_read = in.read( client_buffer, 0, maxRead) ) > 0) {
      out.write(client_buffer, 0, now_read);
      if (append != null) {
        // The bytes were already written to out, so rewriting control characters affects only the
        // logged copy.
        client_buffer = encodeBinary(client_buffer);
        final String part = new String(client_buffer, 0, now_read, "UTF-8");
        append.append(part);
      }

      read += now_read;
      maxRead = (2048 < (cl - read))?2048:(int)(cl - read);
    }
    out.flush();
  }

  /*
   * Control characters below 0x20 (other than LF and CR) are
   * substituted with the character '?'
   */
  public byte[] encodeBinary(byte[] source) {
      byte data[] = source;
      for (int i = 0; i < data.length; i++) {
          if (data[i] < 0x20 && data[i] != 0x0a && data[i] != 0x0d) {
              data[i] = (byte) '?';
          }
      }
      return data;
  }

  /**
   * Whitespace around the value is ignored. For "Content-Length: 42\r\n" the substring starts
   * after the colon and parses 42. Returns -1 when the header is absent, the line has no CRLF, or the
   * value is not a number.
   */
  public long getContentLength(String header) {
      // Uppercasing the header makes the search case-insensitive, since CL is already uppercase.
      int i = header.toUpperCase().indexOf(CL);
      if (i < 0) {
          return -1;
      }
      int j = header.indexOf("\r\n", i);
      try {
          return Long.parseLong(header.substring(i + CL.length(), j).trim());
      }
      catch (Exception e) {
      }
      return -1;
  }

  public boolean set(Socket socket)
  {
    try {
      from_client = socket.getInputStream();
      to_client = socket.getOutputStream();
      client = socket;
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  public boolean init()
  {
    try {
      buffer = readHeader(from_client);

      // get URL
      if (buffer.length() == 0) return false;
      ifirst = buffer.indexOf(" ");
      ilast = buffer.indexOf(" ", ifirst+2);
      if (ilast < 0 || ifirst < 0) return false;
      firstString = buffer.substring(0, ilast);
      completeURL = firstString.substring(ifirst).trim();
      URL url = new URL(completeURL);
      host = url.getHost();
      port = url.getPort();
      partURL = url.getFile();
      String temp = url.getRef();
      if (temp != null && temp.length() > 0) {
        partURL += "#" + temp;
      }
      if (port < 0)
        port = 80;

      comm.setProtocol(url.getProtocol());
      comm.setHostName(host);
      comm.setHostPort(port);
      comm.setUrlPath(partURL);
      comm.setURL(completeURL);
      return true;
    }
    catch (Exception exception) {
      // run() tests firstString rather than the return value, so it is cleared here to signal
      // failure.
      firstString = null;
      return false;
    }
  }

  public void closeAll()
  {
    close();
  }

  /**
   * Each close has its own try, so a stream that was never opened (null) or fails to close doesn't
   * stop the others.
   */
  private void close() {
    try {
      to_client.close();
    }
    catch (Exception e){}
    try {
      to_server.close();
    }
    catch (Exception e){}
    try {
      from_client.close();
    }
    catch (Exception e){}
    try {
      from_server.close();
    }
    catch (Exception e){}
    try {
      client.close();
    }
    catch (Exception e){}
    try {
      server.close();
    }
    catch (Exception e){}
  }


  private String adjustHTTP(String httpString)
  {
    String result;
    if (httpString.indexOf("HTTP/1.1") == -1)
    {
      result = httpString;
    }
    else
    {
      result = replaceInFirstLine(httpString, "HTTP/1.1", "HTTP/1.0");
    }

    if (result.indexOf("keep-alive") != -1)
    {
      result = replace(result, "keep-alive", "close");
    }

    if (result.indexOf(completeURL) > -1)
    {
      if (partURL == null | "".equals(partURL))
        partURL = "/";
      String addr;
      if(proxyHost == null)
        addr = partURL;
      else
        if(isLocalhostAddress(host))
          addr = partURL;
        else
          addr = "http://"+host+":"+port+partURL;
      result = replaceInFirstLine(result, completeURL, addr);
    }
    return result;
  }

  private String replace(String txt, String pat, String what)
  {
    int wl = what.length();
    int pl = pat.length();
    int ii = txt.indexOf(pat);
    while (ii >= 0)
    {
      txt = txt.substring(0, ii) + what + txt.substring(ii + pl);
      // The search resumes after the inserted text, so a replacement containing the pattern isn't
      // matched again.
      ii = txt.indexOf(pat, ii + wl);
    }
    return txt;
  }

  private String replaceInFirstLine(String txt, String pat, String what)
  {
    int wl = what.length();
    int pl = pat.length();

    int firstLineEnd = txt.indexOf('\n');
    int ii;
    if (firstLineEnd < 0)
    {
      ii = txt.indexOf(pat);
      while (ii >= 0)
      {
        txt = txt.substring(0, ii) + what + txt.substring(ii + pl);
        ii = txt.indexOf(pat, ii + wl);
      }
    }
    else
    {
      ii = txt.indexOf(pat);
      // Only matches that start before the first '\n' of the original text are replaced, which
      // keeps header values untouched.
      while (ii >= 0 && ii < firstLineEnd)
      {
        txt = txt.substring(0, ii) + what + txt.substring(ii + pl);
        ii = txt.indexOf(pat, ii + wl);
      }
    }

    return txt;
  }

  private boolean isLocalhostAddress(String addr){
    return addr.equalsIgnoreCase("localhost") || host.equals("127.0.0.1");
  }
}
