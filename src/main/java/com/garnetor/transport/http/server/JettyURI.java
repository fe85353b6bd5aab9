/*
 * A read-only URI view of an incoming HttpRequest. Scheme, host, port, query and parameters come
 * straight from the request, while path and fragment are computed once in the constructor by
 * removing the context prefix and splitting at '#'. The location string and external form are
 * built on first use and then cached.
 */
package com.garnetor.transport.http.server;

import com.mortbay.HTTP.HttpRequest;

import java.util.List;
import java.util.Set;

import org.garnetor.transport.URI;

public class JettyURI implements URI
{
   private HttpRequest request;
   private String uri;
   private String context;
   private String location;
   private String path;
   private String fragment;

   /**
    * Throws IndexOutOfBoundsException when the request path is shorter than the context; the Jetty
    * handler swallows that case.
    */
   public JettyURI(HttpRequest request, String context) throws IndexOutOfBoundsException {
      this.request = request;
      this.context = context;
      parsePath(this.request.getPath());
   }

   /**
    * Copies every field, sharing the same request and the cached strings.
    */
   protected JettyURI(JettyURI src) {
      this.request = src.request;
      this.uri = src.uri;
      this.context = src.context;
      this.location = src.location;
      this.path = src.path;
      this.fragment = src.fragment;
   }

   /**
    * The context is removed by length alone, without checking that it matches. With context
    * "/ctx", "/ctx/svc#f" gives path "/svc" and fragment "f", and "/ctx/svc" gives path "/svc"
    * with no fragment.
    */
   private void parsePath(String requestPath) {
      path = null;
      fragment = null;

      int hash = requestPath.indexOf('#');
      if (hash != -1)
      {
         if (context != null)
            path = requestPath.substring(context.length(), hash);
         else
            path = requestPath.substring(0, hash);
         fragment = requestPath.substring(hash + 1);
         return;
      }
      if (context != null)
         path = requestPath.substring(context.length());
      else
         path = requestPath;
   }

   public String getScheme()
   {
      return request.getScheme();
   }

   public String getUserinfo()
   {
      return null;
   }

   public String getHost()
   {
      return request.getHost();
   }

   public int getPort()
   {
      return request.getPort();
   }

   public String getContextPath()
   {
      return context;
   }

   /**
    * Builds path, then "#fragment", then "?query", for example "/svc#f?a=1". An empty path adds
    * nothing, so the result may start with '#' or '?' or be empty.
    */
   public String getLocation()
   {
      if (location == null)
      {
         StringBuffer loc = new StringBuffer(500);

         if (path != null && path.length() > 0)
            loc.append(path);
         if (fragment != null && fragment.length() > 0)
         {
            loc.append('#');
            loc.append(fragment);
         }
         if (request.getQuery() != null)
         {
            loc.append('?');
            loc.append(request.getQuery());
         }
         location = loc.toString();
      }
      return location;
   }

   public String getPath() {
      return path;
   }

   public String getQuery()
   {
      return request.getQuery();
   }

   public Set getParameterNames() {
      return request.getParameterNames();
   }

   public String getParameter(String name)
   {
      return request.getParameter(name);
   }

   public String[] getParameters(String name)
   {
      // Returns null when the parameter is absent, otherwise all its values as an array.
      List p = request.getParameterValues(name);
      if (p == null)
         return null;
      return (String[])p.toArray(new String[0]);
   }

   public String getFragment()
   {
      return fragment;
   }

   public String toExternalForm() {
      if (uri == null) {
        // Taken from the full request URL on first call and then reused.
        uri = new String( request.getRequestURL() );
      }
      return uri;
   }
}
