package org.garnetor.transport;

import java.util.Set;

/**
 * Parts of a resource address: scheme://userinfo@host:port contextPath path?query#fragment.
 * The location is the path with its query and fragment.
 */
public interface URI {

   public String getScheme();

   public String getUserinfo();

   public String getHost();

   /** @return the port or -1 when it is not set */
   public int getPort();

   /**
    * In the external form it sits between host:port and the location, with no separator added.
    */
   public String getContextPath();

   /**
    * The location is the path plus "?query" and "#fragment" when those are set, as Endpoint
    * rebuilds it.
    */
   public String getLocation();

   public String getPath();

   public String getQuery();

   /** @return names (Strings) of the query parameters */
   public Set getParameterNames();

   /** @return the first value of the query parameter or null */
   public String getParameter(String name);

   /** @return all values of the query parameter or null */
   public String[] getParameters(String name);

   public String getFragment();

   public String toExternalForm();
}
