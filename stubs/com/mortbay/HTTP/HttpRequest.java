// Stand-in for the Jetty 3 (com.mortbay) HTTP request used by com.garnetor.transport.http.server.Jetty*.
package com.mortbay.HTTP;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * HTTP request: method, path, query parameters, header fields and the body
 * stream (chunked or of Content-Length, already decoded).
 */
public class HttpRequest {

   private HttpConnection connection;
   private HttpExchange exchange;
   private Map parameters;

   HttpRequest(HttpConnection connection, HttpExchange exchange) {
      this.connection = connection;
      this.exchange = exchange;
   }

   public String getMethod() {
      return exchange.getRequestMethod();
   }

   /** @return the decoded request path */
   public String getPath() {
      String path = exchange.getRequestURI().getPath();
      return path == null || path.length() == 0 ? "/" : path;
   }

   /** @return the raw query string or null */
   public String getQuery() {
      return exchange.getRequestURI().getRawQuery();
   }

   public String getScheme() {
      return "http";
   }

   /** @return the host of the Host field, or the local address */
   public String getHost() {
      String host = getField("Host");
      if (host == null || host.length() == 0)
         return exchange.getLocalAddress().getAddress().getHostAddress();
      if (host.startsWith("[")) {
         int end = host.indexOf(']');
         return end == -1 ? host : host.substring(0, end + 1);
      }
      int colon = host.indexOf(':');
      return colon == -1 ? host : host.substring(0, colon);
   }

   /** @return the port of the Host field, or the local port */
   public int getPort() {
      String host = getField("Host");
      if (host != null) {
         int colon = host.lastIndexOf(':');
         if (colon != -1 && colon > host.lastIndexOf(']')) {
            try {
               return Integer.parseInt(host.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
               // fall back to the local port
            }
         }
      }
      return exchange.getLocalAddress().getPort();
   }

   public StringBuffer getRequestURL() {
      StringBuffer url = new StringBuffer();
      url.append(getScheme()).append("://").append(getHost()).append(':').append(getPort());
      url.append(exchange.getRequestURI().getRawPath());
      return url;
   }

   private Map parameters() {
      if (parameters == null) {
         parameters = new LinkedHashMap();
         String query = getQuery();
         if (query != null) {
            StringTokenizer tokens = new StringTokenizer(query, "&");
            while (tokens.hasMoreTokens()) {
               String token = tokens.nextToken();
               int eq = token.indexOf('=');
               String name = decode(eq == -1 ? token : token.substring(0, eq));
               String value = eq == -1 ? "" : decode(token.substring(eq + 1));
               List values = (List)parameters.get(name);
               if (values == null) {
                  values = new ArrayList(1);
                  parameters.put(name, values);
               }
               values.add(value);
            }
         }
      }
      return parameters;
   }

   private static String decode(String s) {
      try {
         return URLDecoder.decode(s, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         return s;
      } catch (IllegalArgumentException e) {
         return s;
      }
   }

   public Set getParameterNames() {
      return parameters().keySet();
   }

   /** @return the first value of the query parameter or null */
   public String getParameter(String name) {
      List values = (List)parameters().get(name);
      return values == null ? null : (String)values.get(0);
   }

   /** @return the values of the query parameter or null */
   public List getParameterValues(String name) {
      return (List)parameters().get(name);
   }

   public Collection getFieldNames() {
      return exchange.getRequestHeaders().keySet();
   }

   /** @return the (first) value of the header field, the name is not case sensitive */
   public String getField(String name) {
      return exchange.getRequestHeaders().getFirst(name);
   }

   public InputStream getInputStream() {
      return exchange.getRequestBody();
   }

   public HttpConnection getConnection() {
      return connection;
   }
}
