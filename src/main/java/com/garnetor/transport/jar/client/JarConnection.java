/*
 * Opens one entry of a JAR that is fetched through another transport. The endpoint, minus its
 * scheme, is split at the first "!/" into a nested endpoint and an entry name. A connection is
 * opened on the nested endpoint, and its input is read as a JAR stream that is advanced to that
 * entry. The response then reads the entry's bytes, while its status and headers come from the
 * nested input message.
 */
package com.garnetor.transport.jar.client;

import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;

public class JarConnection implements ClientConnection {
  protected URI endpoint;
  protected TransportMethod method;
  protected OutputMessage request;
  protected InputMessage response;
  private static String SEPARATOR="!/";

  public JarConnection(URI endpoint, TransportMethod method) throws java.io.IOException {
    if (method==TransportMethod.GET) {
      // Drops the scheme and its colon, e.g. an external form of "jar:file:/a.jar!/x/y.txt" leaves
      // "file:/a.jar!/x/y.txt".
      String nestedString=endpoint.toExternalForm().substring(endpoint.getScheme().length()+1);
      String entryName="";
      // Only the first "!/" counts; without one the entry name stays empty and the whole string is
      // the nested endpoint.
      int separator=nestedString.indexOf(SEPARATOR);
      if (separator!=-1) {
      	// separator+2 skips both characters of "!/", so the example gives entry "x/y.txt" and
      	// nested endpoint "file:/a.jar".
      	entryName=nestedString.substring(separator+2);
        nestedString=nestedString.substring(0,separator);
      }
      Endpoint nestedEndpoint=new Endpoint(nestedString);
      Connection connection=nestedEndpoint.newConnection(method);
      request=connection.getOutputMessage();
      JarInputStream jarStream=new JarInputStream(connection.getInputMessage());
      // The loop below reads entries until one's name equals entryName exactly; if none matches it
      // stops when getNextJarEntry returns null, leaving the stream past its last entry.
      response=new JarResponse(connection.getInputMessage(),jarStream);
      // position the stream at the requested entry
      for (JarEntry entry=jarStream.getNextJarEntry(); entry!=null && !entry.getName().equals(entryName); entry=jarStream.getNextJarEntry());
      this.endpoint = endpoint;
      this.method = method;
    } else {
      // The method is checked before any parsing, so a non-GET request opens no nested connection.
      throw new java.io.IOException("Method "+method+" isn't supported for JAR transport");
    }
  }

  public void setTimeout(int time) {
  }

  public InputMessage getInputMessage() {
    return response;
  }

  public void setInputMessage(InputMessage message) {
    response=message;
  }

  public OutputMessage getOutputMessage() {
    return request;
  }

  public void setOutputMessage(OutputMessage message) {
    request=message;
  }

  public TransportMethod getMethod() {
    return method;
  }

  public URI getURI() {
    return endpoint;
  }

}
