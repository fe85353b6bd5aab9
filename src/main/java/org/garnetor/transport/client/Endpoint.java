package org.garnetor.transport.client;

import com.garnetor.transport.URIPathNormalizer;
import com.garnetor.transport.util.URLDecoder;
import com.garnetor.transport.util.URLEncoder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.URI;
import org.garnetor.wasp.Context;

/**
 * Endpoint that represents any resource on the Internet.
 * It extends URI and adds support of resolving scheme to Transport. Then
 * user can create connection for the specified with <I><B>newConnection()</B></I>
 *
 * @see org.garnetor.transport.Transport
 */
public class Endpoint
   implements URI
{

   /**
    * Scheme searched when no client transport is registered for the endpoint's own scheme.
    */
   private final static String DEFAULT_CLIENT_SCHEME = "default";

   private String              endpoint;
   private URI                 context;
   private String              scheme;
   private String              userinfo;
   private String              host;
   /**
    * -1 means unset, so getPort falls back to the context.
    */
   private int                 port         = -1;
   private String              context_path;
   private String              location;
   private String              path;
   private String              query;
   private Map                 paramMap;
   private String              fragment;

   /** comment flag that protect regenerating endpoint string if not necessary */
   private boolean             dirty        = false;

   /** comment flag that protect regenerating query string if not necessary */
   private boolean             dirtyQuery   = false;

   /** comment flag that protect regenerating location string if not necessary */
   private boolean             dirtyLocation = false;


   /**
    * Constucts endpoint from the specified string.
    *
    * @param endpoint string endpoint representation
    * @exception MalformedURLException error during parsing string
    */
   public Endpoint( String endpoint )
      throws MalformedURLException
   {
      // dirty stays false, so toExternalForm returns this string verbatim rather than a rebuilt
      // one.
      parse( endpoint );
      this.endpoint = endpoint;
   }

   /**
    * Constructor for setting parameters as string. But it is recomended to use
    * fields and the other constructor
    *
    * @param scheme
    * @param userinfo
    * @param host
    * @param port
    * @param context_path
    * @param location
    */
   public Endpoint( String scheme,
                    String userinfo,
                    String host,
                    int port,
                    String context_path,
                    String location )
   {
      this.scheme = scheme;
      this.userinfo = userinfo;
      this.host = host;
      this.port = port;
      this.context_path = context_path;
      this.location = location;

      // dirtyLocation stays false, so getLocation returns the given location unchanged while path,
      // query and fragment come from parsing it.
      parseLocation( this.location );

      this.dirty = true;
   }

   /**
    * Constructor for initializing endpoint from the URI's fields
    *
    * @param scheme
    * @param userinfo
    * @param host
    * @param port
    * @param context_path
    * @param path
    * @param fragment
    * @param query
    * 
    */
   public Endpoint( String scheme,
                    String userinfo,
                    String host,
                    int port,
                    String context_path,
                    String path,
                    String fragment,
                    String query )
   {
      this.scheme = scheme;
      this.userinfo = userinfo;
      this.host = host;
      this.port = port;
      this.context_path = context_path;
      this.path = path;
      this.query = query;
      this.fragment = fragment;

      // dirtyQuery is not set, so the given query string is kept as is while paramMap is filled
      // from it.
      parseQuery( this.query );

      this.dirty = true;
      this.dirtyLocation = true;
   }

   /**
    * Constructor
    * 
    * @param scheme
    * @param userinfo
    * @param host
    * @param port
    * @param context_path
    * @param path
    * @param fragment
    * @param paramMap
    * 
    */
   public Endpoint( String scheme,
                    String userinfo,
                    String host,
                    int    port,
                    String context_path,
                    String path,
                    String fragment,
                    Map    paramMap )
   {
      this.scheme = scheme;
      this.userinfo = userinfo;
      this.host = host;
      this.port = port;
      this.context_path = context_path;
      this.path = path;
      // The caller's map is kept by reference, so later setParameter calls change it too. Its
      // values must be ArrayLists of Strings, as createQuery casts them.
      this.paramMap = paramMap;
      this.fragment = fragment;

      this.dirty = true;
      this.dirtyQuery = true;
      this.dirtyLocation = true;
   }
   /**
    * Constructs an endpoint with previously specified context.
    *
    * @param relativeTo context of the endpoint
    */
   public Endpoint( URI relativeTo )
   {
      // All parts are unset, so every getter and toExternalForm return the context's values.
      this.context = relativeTo;
   }


   /**
    * Constructs an endpoint relative to other endpoint.
    * 
    * @param spec specification for the endpoint
    * @param relativeTo context of the endpoint
    * @exception MalformedURLException error during parsing this endpoint
    */
   public Endpoint( URI     relativeTo,
                    String  spec  )
      throws MalformedURLException
   {

      this.context = relativeTo;
      // An empty spec leaves every part unset, so this endpoint reads exactly like relativeTo.
      if (spec == null || spec.length() == 0 ) return;

      //check absolute endpoint specification (i.e. with scheme)
      int curColon = spec.indexOf(':');
      int oldColon = -1;
      // oldColon == 1 marks a drive letter in the context path.
      if (relativeTo.getPath()!=null) {
           oldColon = relativeTo.getPath().indexOf(':');
      }
      // A colon at index 2 or later is read as a scheme end, so the whole spec is parsed on its
      // own and every getter delegates to it. A colon at index 1 is read as a drive letter, as in
      // "c:\dir".
      if (curColon != -1 && curColon > 1 )
       {
         //specified endpoint is absolute
         this.context = new Endpoint( spec );
         return;
       } else if ( spec.charAt(0) != '/' &&
                    (curColon != 1 || 
                      ((spec.length() <= 2 || (spec.charAt(2) != '\\' &&
                                               spec.charAt(2) != '/')) &&
                       (oldColon != 1 || relativeTo.getPath().charAt(0) == spec.charAt(0)))
                    )
                )

       {
         //relative URI which is relative to current context
         //get last folder
         int lastSl = relativeTo.getPath() == null ? -1 : relativeTo.getPath().lastIndexOf('/');
         int lastBas = relativeTo.getPath() == null ? -1 : relativeTo.getPath().lastIndexOf('\\');

         //set last separator index so that last separator
         //is the nearest to the end of string 
         if (lastSl == -1 || (lastBas != -1 && lastBas > lastSl)) {
             lastSl = lastBas;
         }

         if (lastSl == -1 ) {
            //no separator in the context path
            this.location = spec;
         } else {
             // "c:x.xsd" becomes "x.xsd" before it is appended to the context folder.
             if (curColon == 1 ) {
                 //strip the drive letter prefix
                 spec = spec.substring(2);
             }

             // A context path ending in a separator is kept whole. Otherwise its last segment is
             // dropped, so "/svc/a.wsdl" plus "b.xsd" gives "/svc/b.xsd".
             if (lastSl+1 == relativeTo.getPath().length()){
                //get folder
                this.location = relativeTo.getPath()+spec;
             } else {
                //get folder
                this.location = relativeTo.getPath().substring(0, lastSl + 1) + spec;
             }
         }
      } else {
          //absolute URI relative to host
          this.location = spec;
      }
      
      // When the spec has no '?' or '#', query and fragment stay null, so the getters and the
      // rebuilt location take them from the context.
      parseLocation( this.location );


      this.dirty = true;
      this.dirtyLocation = true;
   }


   /**
    * Parses specification string and creates this endpoint
    *
    * @param spec specification for the endpoint
    * @exception MalformedURLException error during parsing this endpoint
    */
   private void parse( String spec ) throws MalformedURLException
   {
      scheme = null;
      userinfo = null;
      host = null;
      port = -1;
      location = null;

      int index = 0;

      try {
         //get scheme
         int temp;
         // The first colon ends the scheme.
         if((temp = spec.indexOf(':', index)) == -1) {
            throw new MalformedURLException("No scheme is specified.");
         }
         if(temp == index) {
            throw new MalformedURLException("Scheme can't be empty string.");
         }
         scheme = spec.substring(index, temp);
                  
         index = temp + 1;
         // Doesn't contain host
         boolean net_path = false;
         // Without "//" there is no authority, and host stays null. "mailto:a@b" gives location
         // "a@b". Reading past the end of a short spec such as "x:/" lands in the catch below.
         if(spec.charAt(index) == '/' && spec.charAt(index + 1) == '/'){
              net_path = true;
              index += 2;
         }
         if(net_path == false){
            location = spec.substring(index);

            parseLocation( location );
            return;
         }
         int pathIndex = spec.indexOf('/', index);
         if(pathIndex == -1 && spec.charAt(index + 1) == ':') {
            pathIndex = index;
         }

         //get userinfo
         if((temp = spec.indexOf('@', index))!= -1 && ( pathIndex == -1 || temp < pathIndex ) ) {
            userinfo = URLDecoder.decode(spec.substring(index, temp));
            index = temp + 1;
         }

         //get host
         if(pathIndex != -1) {
            host = spec.substring(index, pathIndex);
            index = pathIndex;
         }
         else {
            host = spec.substring(index);
         }
         // A non-numeric or non-positive port becomes -1 (unset). "h:8080" gives 8080, while
         // "h:abc" and "h:0" give -1.
         if((temp = host.indexOf(':')) != -1) {
            try {
               port = Integer.parseInt(host.substring(temp + 1));
            } catch(NumberFormatException e) {
            	port = 0;
            }
            host = host.substring(0, temp);
            if(port <= 0) {
            	port = -1;
            }
         }

         //get location
         if(pathIndex == -1) {
          return;
         }
         location = spec.substring(index);
         parseLocation( location );
      }
      catch(IndexOutOfBoundsException e) {
         // truncated specification: the remaining parts stay unset
      }
   }


   /**
    * Parses endpoint location and separates it to the path, query and fragment parts
    *
    * @param location location string to parse
    */
   private void parseLocation( String location )
   {
      path = null;
      query = null;
      fragment = null;
      paramMap = null;
      dirtyQuery = false;

      try{
         if (location == null ) return;

         int queryIndex = location.indexOf('?');
         int fragIndex = location.indexOf('#');
         // Only a present '?' reaches parseQuery. Otherwise paramMap stays null, so parameters
         // come from the context.
         if(queryIndex == -1 && fragIndex == -1) {
            path = location;
            return;
         }

         if (queryIndex != -1 && fragIndex != -1 ) {
            // Whichever of '?' and '#' comes first ends the path. "a#f?q" gives fragment "f" and
            // query "q".
            if (queryIndex < fragIndex ){
               path = location.substring(0, queryIndex);
               query = location.substring(queryIndex+1, fragIndex);
               fragment =  location.substring(fragIndex+1);
            } else {
               path = location.substring(0, fragIndex);
               fragment = location.substring(fragIndex+1, queryIndex);
               query =  location.substring(queryIndex+1);
            }
            parseQuery( query );
            return;
         }

         if( queryIndex != -1 ) {
            path = location.substring(0, queryIndex);
            query = location.substring(queryIndex+1);
            parseQuery( query );
            return;
         }

         if( fragIndex != -1 ) {
            path = location.substring(0, fragIndex);
            fragment = location.substring(fragIndex+1);
            return;
         }
      }
      catch(IndexOutOfBoundsException e) {
         // malformed location: the remaining parts stay unset
      }
   }


   /**
    * Parses query string and creates list of query parameters
    *
    * @param query string to parse
    */
   private void parseQuery( String query )
   {
      if(paramMap == null) {
         paramMap = new HashMap(13);
      }
      else {
         //unassigns all mappings for reinitialization
         paramMap.clear();
      }
      
      // A null query still leaves an empty, non-null map, so parameter lookups stop falling back
      // to the context.
      if( query == null ) return;

      // StringTokenizer skips empty tokens, so "a=1&&b" yields two entries.
      StringTokenizer   tokenizer = new StringTokenizer(query, "&");

      while(tokenizer.hasMoreTokens()) {

         String name = null;
	      String value = null;

         //gets next token
         String token = tokenizer.nextToken();

         int equal = token.indexOf('=');
         if(equal != -1) {
            name = URLDecoder.decode(token.substring(0, equal));
            value = URLDecoder.decode(token.substring(equal + 1));
         } else {
            name = URLDecoder.decode(token);
         }
                  
         // Repeated names accumulate in order. "a=1&a=2" gives a -> [1, 2].
         ArrayList values  = (ArrayList)paramMap.get(name);
         if (values == null){
            values = new ArrayList(1);
         }
         values.add(value);
         paramMap.put(name,values);
      }
   }


   /**
    * Initializes <I><B>endpoint</B></I> string field by all known
    * endpoint parts.
    */
   private void create()
   {
      StringBuffer buffer = new StringBuffer(255);

      buffer.append(getScheme());
      if(getHost() != null) {
         buffer.append("://");
         if(getUserinfo() != null) {
            buffer.append(URLEncoder.encode(getUserinfo()));
            buffer.append('@');
         }
         buffer.append(getHost());
         if(getPort() > 0) {
            buffer.append(':');
            buffer.append(getPort());
         }
      }
      else {
         buffer.append(':');
      }

      if(getContextPath() != null) {
         buffer.append(getContextPath());
      }
      if(getLocation() != null) {
         buffer.append(getLocation());
      }

      endpoint = new String(buffer);
      // The cached string does not follow later changes made to the context.
      dirty = false;
   }


   /**
    * Initializes <I><B>location</B></I> string field by all known
    * location parts.
    */
   private void createLocation()
   {
      StringBuffer buffer = new StringBuffer(255);

      if (getPath() != null){
         buffer.append(getPath());
      }

      if (getQuery() != null) {
         buffer.append('?');
         buffer.append(getQuery());
      }

      if ( getFragment() != null) {
         buffer.append('#');
         buffer.append(getFragment());
      }

      // The result is never null, even with all parts null, so getLocation stops falling back to
      // the context.
      location = new String(buffer);
      dirtyLocation = false;
   }


   /**
    * Initializes <I><B>query</B></I> string field by specified parameters.
    */
   private void createQuery()
   {
      StringBuffer buffer = new StringBuffer(255);

      if (paramMap != null){
         boolean first = true;
         Iterator iterator  = paramMap.entrySet().iterator();

         while(iterator.hasNext()) {

            if (first == false) {
               buffer.append('&');
            } else first = false;

            // The order follows HashMap iteration, so a rebuilt query may not keep the original
            // parameter order. Each value repeats its name, so a -> [1, 2] gives "a=1&a=2".
            Map.Entry entry = (Map.Entry)iterator.next();
            String name =  (String)entry.getKey();
            ArrayList values = (ArrayList)entry.getValue();
            for (int j=0; j<values.size(); j++) {
               if (j > 0) buffer.append('&');

               buffer.append(URLEncoder.encode(name));
               buffer.append('=');
               buffer.append(URLEncoder.encode((String)values.get(j)));
            }
         }
      }
      // Never null, even for an empty map, so getQuery stops falling back to the context.
      query =   new String(buffer);
      dirtyQuery = false;
   }

   /******************** get/set functions ****************************/

   /**
    * Gets scheme part of the URI.
    * If context is specified and scheme isn't specified then
    * returns scheme of the context. If context is not
    * specified but scheme isn't specified then null is returned.
    *
    * @return scheme part of the URI.
    */
   public String getScheme()
   {
      if(scheme != null) return scheme;
      if(context != null) return context.getScheme();

      return null;
   }


   /**
    * Sets scheme part of the URI.
    *
    * @param scheme part of the URI.
    */
   public void setScheme( String scheme )
   {
      this.scheme = scheme;
      this.dirty = true;
   }


   /**
    * Gets user info part of the URI.
    * If context is specified and user info isn't specified then
    * returns user info of the context. If context is not
    * specified but user info isn't specified then null is returned.
    *
    * @return user info part of the URI.
    */
   public String getUserinfo()
   {
      if(userinfo != null) return userinfo;
      if(context != null) return context.getUserinfo();

      return null;
   }


   /**
    * Sets user info part of the URI.
    *
    * @param userinfo part of the URI.
    */
   public void setUserinfo( String userinfo )
   {
      this.userinfo = userinfo;
      this.dirty = true;
   }


   /**
    * Gets host part of the URI.
    * If context is specified and host isn't specified then
    * returns host of the context. If context is not
    * specified but host isn't specified then null is returned.
    *
    * @return host part of the URI.
    */
   public String getHost()
   {
      if(host != null) return host;
      if(context != null) return context.getHost();

      return null;
   }


   /**
    * Sets host part of the URI.
    *
    * @param host part of the URI.
    */
   public void setHost( String host )
   {
      this.host = host;
      this.dirty = true;
   }


   /**
    * Gets port part of the URI.
    * If context is specified and port isn't specified then
    * returns port of the context. If context is not
    * specified but port isn't specified then -1 is returned.
    *
    * @return port part of the URI.
    */
   public int getPort()
   {
      if(port != -1) return port;
      if(context != null) return context.getPort();

      return -1;
   }


   /**
    * Sets port part of the URI.
    *
    * @param port part of the URI.
    */
   public void setPort( int port )
   {
      this.port = port;
      this.dirty = true;
   }


   /**
    * Gets context path part of the URI.
    * If context is specified and context path isn't specified 
    * then returns context path of the context. If context is not
    * specified but context path isn't specified then null is returned.
    *
    * @return context path part of the URI.
    */
   public String getContextPath()
   {
      if(context_path != null) return context_path;
      if(context != null) return context.getContextPath();

      return null;
   }

   
   /**
    * Sets context path part of the URI.
    *
    * @param context_path context path part of the URI.
    */
   public void setContextPath( String context_path )
   {
      this.context_path = context_path;
      this.dirty = true;
   }
   
   
   /**
    * Gets location of the URI.
    * If context is specified and location isn't specified then
    * returns location of the context. If context is not
    * specified but location isn't specified then null is returned.
    *
    * @return location part of the URI.
    */
   public String getLocation()
   {
      if (dirtyLocation) createLocation();
      if(location != null) return location;
      if(context != null) return context.getLocation();

      return null;
   }


   /**
    * Sets location of the URI.
    *
    * @param location part of the URI.
    */
   public void setLocation( String location )
   {
      this.location = location;
      // dirtyLocation is left as it was, and the given string becomes the location field.
      parseLocation( location );

      this.dirty = true;
   }


   /**
    * Gets path part of the URI.
    * If context is specified and path isn't specified then
    * returns path of the context. If context is not
    * specified but path isn't specified then null is returned.
    *
    * @return path part of the URI.
    */
   public String getPath()
   {
      if(path != null) return path;
      if(context != null) return context.getPath();

      return null;
   }


   /**
    * Sets path part of the URI.
    *
    * @param path part of the URI.
    */
   public void setPath( String path )
   {
      this.path = path;
      this.dirty = true;
      this.dirtyLocation =true;
      
   }


   /**
    * Gets query part of the URI.
    * If context is specified and query isn't specified then
    * returns query of the context. If context is not
    * specified but query isn't specified then null is returned.
    *
    * @return query part of the URI.
    */
   public String getQuery()
   {
      if (dirtyQuery) {
         // query was changed. It must me rebuild...
         createQuery();
      }
      if(query != null) return query;
      if(context != null) return context.getQuery();

      return null;
   }


   /**
    * Sets query part of the URI.
    *
    * @param query part of the URI.
    */
   public void setQuery( String query )
   {
      // dirtyQuery is not set, so this exact string is kept while paramMap is rebuilt from it.
      this.query = query;
      parseQuery( this.query );

      this.dirty = true;
      this.dirtyLocation = true;
   }


   /**
    * Returns an Set of query parameters names contained in this URI. Values of the returned Set
    * are String objects containing parameter names.
    *
    * @return a Set of query parameters names
    */
   public Set getParameterNames()
   {
      // The map's live key set is returned, not a copy.
      if(paramMap != null)
         return paramMap.keySet();
      
      if(context != null)
         return context.getParameterNames();

      return null;
   }


   /**
    * Returns an query parameter value of the URI. Value is the first passed String
    * with specified name. If there isn't such parameter then <I><B>null</B></I>
    * is returned.
    *
    * @param name name of parameter
    * @return query parameter value
    */
   public String getParameter( String name )
   {
      if(paramMap != null) {
         ArrayList values = (ArrayList)paramMap.get(name);
         // A name with no values and a name given without '=' both yield null, just like an absent
         // name.
         if(values == null || values.size() == 0) return null;
         return (String)values.get(0);
      }

      if(context != null)
         return context.getParameter(name);

      return null;
   }


   /**
    * Initializes paramMap with the context's parameters
    */
   private void initParameters()
   {
      // The context's parameters are copied before the first local change, because once paramMap
      // exists the getters no longer consult the context. Setting one parameter therefore keeps
      // the inherited ones.
      if(paramMap == null) {
         if(context != null) {
            Set keys = context.getParameterNames();
            if(keys != null) {

               paramMap = new HashMap(keys.size() + 10);

               Iterator iterator = keys.iterator();

               while(iterator.hasNext()) {
                  String tmpName = (String)iterator.next();
                  String tmpValues[] = context.getParameters(tmpName);
                  // A name the context lists without values becomes an empty list.
                  if(tmpValues == null) tmpValues = new String[0];
                  ArrayList tmpList = new ArrayList(tmpValues.length);
                  for(int j = 0; j < tmpValues.length; j++) {
                     tmpList.add(tmpValues[j]);
                  }
                  paramMap.put(tmpName,tmpList);
               }
            }
            else
               paramMap = new HashMap(13);
         }
         else
            paramMap = new HashMap(13);
      }
   }


   /**
    * Sets or redefines query parameter.
    * If the context of URI is subset of the other URI then overrides
    * parameter parameter of the context.
    *
    * @param name name of parameter
    * @param value value of parameter
    */
   public void setParameter( String name,
                             String value )
   {
      this.initParameters();

      // Replaces every earlier value of this name with the single value.
      ArrayList list = new ArrayList(1);
      list.add(value);

      paramMap.put(name, list);
      this.dirty = true;
      this.dirtyLocation = true;
      this.dirtyQuery = true;
   }


   /**
    * Returns an array of query parameter values of the URI. Values are String objects
    * with specified name. If there isn't such parameter then <I><B>null</B></I>
    * is returned.
    *
    * @param name name of parameter
    * @return array of query parameters value
    */
   public String[] getParameters( String name )
   {
      if(paramMap != null) {
         ArrayList values = (ArrayList)paramMap.get(name);
         if(values == null) return null;
         return (String[])values.toArray(new String[0]);
      }

      if(context != null)
         return context.getParameters(name);

      return null;
   }


   /**
    * Sets or redefines array of query parameters.
    * If the context of URI is subset of the other URI then overrides
    * parameters of the context.
    * If specified parameters is null then parameter will have no value.
    *
    * @param name name of parameter
    * @param values Array of the parameter values
    */
   public void setParameters( String   name,
                              String[] values )
   {
      this.initParameters();

      // A null array leaves the name present with no values. getParameters then returns an empty
      // array, not null.
      if (values == null) values = new String[0];

      ArrayList list = new ArrayList (values.length);
      for (int j=0; j<values.length; j++) {
         list.add(values[j]);
      }

      paramMap.put(name,list);
      this.dirty = true;
      this.dirtyLocation = true;
      this.dirtyQuery = true;
   }

   /**
    * Returns a String containing the fragment component of this URI. If the component is undefined then returns null.
    *
    * @return String containing the fragment part of the URI.
    */
   public String getFragment()
   {
      if(fragment != null) return fragment;
      if(context != null) return context.getFragment();
      return null;
   }


   /**
    * Sets or redefines fragment part of the URI.
    * If this part is specified as null then parent URI's fragment part will be used.
    * If the context of URI is subset of the other URI then overrides
    * that part of the context.
    *
    * @param fragment string containing the fragment part of the URI.
    */
   public void setFragment( String fragment )
   {
      this.fragment = fragment;
      this.dirty = true;
      this.dirtyLocation = true;
   }


   /**
    * Gets the String form of this URI.
    * @return String form of this URI.
    */
   public String toExternalForm()
   {
      if(dirty) this.create();
      if(endpoint != null) return endpoint;
      if(context != null) return context.toExternalForm();

      return null;
   }


   /**
    * Gets the String form of this URI.
    * @return String form of this URI.
    */
   public String toString()
   {
      return this.toExternalForm();
   }


   /**
    * Returns true if there is TL_Client handler for scheme of the endpoint.
    */
   public boolean hasHandler()
   {
      try {
         if(getTransport( getScheme() ) != null) {
            return true;
         }
      }
      catch(MalformedURLException e) {
         // no client transport for the scheme
      }
      return false;
   }


   /**
    * Returns new client Connection to the endpoint with specified method.
    *
    * @param method method of the connection
    * @return client Connection to the endpoint
    * @exception MalformedURLException invalid format of the endpoint
    * @exception IOException I/O error
    */
   public ClientConnection newConnection( TransportMethod method )
      throws MalformedURLException, IOException
   {
      return this.newConnection(method, null);
   }


   /**
    * Returns new client Connection to the endpoint with specified method.
    *
    * @param method method of the connection
    * @param properties extention parameters of the connection.
    *        id isn't specified then null should be specified
    * @return client Connection to the endpoint
    * @exception MalformedURLException invalid format of the endpoint
    * @exception IOException I/O error
    */
   public ClientConnection newConnection( TransportMethod method, Map properties )
      throws MalformedURLException, IOException
   {
      Transport  transport = getTransport( getScheme() );

      // The requested method must be in the transport's method set, otherwise an IOException is
      // thrown.
      if (transport.getMethods().contains(method) ) {
         return transport.newConnection(this,method, properties);
      }

      throw new IOException("The transport for '" + getScheme() +
                            "' scheme doesn't " +
                            "support method '" + method + "'" );
   }

   /**
    * Gets transport for specified scheme.
    *
    * @param scheme scheme of the resource name
    * @return transport for the scheme. If Transport for the scheme isn't found then
    *         exception MalformedURLException is thrown.
    * @exception MalformedURLException scheme of the resource is wrong or transport isn't found.
    */
   private static Transport getTransport(String scheme) throws MalformedURLException
   {
      TransportRepository factory = (TransportRepository)Context.getInstance("org.garnetor.transport.TransportRepository");
      // With no repository the result is null rather than an exception. hasHandler then reports
      // false.
      if(factory == null) {
         return null;
      }

      boolean schemeWasFound = false;

      //gets transports for the scheme
      Transport[] transports = factory.getTransportForScheme(scheme);
      if(transports != null && transports.length > 0) {
         schemeWasFound = true;
         // 1. try to find CLIENT (2) && ENABLED (1) transport
         for(int i = 0; i < transports.length; i++) {
            // The type bits are tested as CLIENT (2) and ENABLED (1). Any enabled client transport
            // for the scheme wins, then any client transport, then any client transport for the
            // "default" scheme, where the ENABLED bit is not checked.
            if( (transports[i].getType() & 2) != 0 &&
              (transports[i].getType() & 1) != 0) {
               return transports[i];
            }
         }
         // 2. try to pick CLIENT transport
         for(int i = 0; i < transports.length; i++) {
            if( (transports[i].getType() & 2) != 0 ) {
               return transports[i];
            }
         }
      }

      // 3. if no CLIENT transport is available for this scheme -
      // try to pick transport for DEFAULT_SCHEME
      transports = factory.getTransportForScheme( DEFAULT_CLIENT_SCHEME );
      if(transports != null && transports.length > 0) {
         for(int i = 0; i < transports.length; i++) {
            if( (transports[i].getType() & 2) != 0 ) {
               return transports[i];
            }
         }
      }

      // 4. no transport found - return informative exception
      if(!schemeWasFound) { // can't find transport for this scheme
         // Two messages let the caller tell an unknown scheme from a scheme whose transports are
         // all non-client.
         throw new MalformedURLException("Transport for '" + scheme + "' scheme was not found in the transport repository");
      }
      else {
         throw new MalformedURLException("Transport for '" + scheme + "' scheme isn't " + 
                                         "CLIENT transport (or it isn't configured as client)");
      }
   }

    /**
     * Computes hash code
     *
     * @return hash code
     */
    public int hashCode() {
        // The hash uses the parts that equals compares, ignoring case and a trailing '/'. The host
        // is left out, as equals compares resolved addresses.
        String path1 = (getContextPath() == null ? "" : getContextPath()) +
                       (getPath() == null ? "" : getPath());
        if (!path1.endsWith("/")) {
            path1 += "/";
        }
        return (ignoreCaseHash(getScheme()) * 31 + getPort()) * 31 + ignoreCaseHash(path1);
    }

    private static int ignoreCaseHash(String s) {
        int h = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            }
        }
        return h;
    }

    
    
    /**
     * Tests if this Endpoint object equals other URI object. This
     * method compares scheme, userinfo, host, port, context_path, path
     * and fragment of both this and other objects.
     *
     * @param other object for comparison
     * @return true if two objects are equal, otherwise - false
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof URI)) {
            return false;
        }

        URI otherUri =(URI)other;

        //compare scheme
        if (getScheme() != otherUri.getScheme() &&
            (
                getScheme() == null ||
                (!getScheme().equalsIgnoreCase(otherUri.getScheme()))
            )
           ) 
        {
            return false;
        }


        //compare userinfo
        if (getUserinfo() != otherUri.getUserinfo() &&
            (
                getUserinfo() == null ||
                (!getUserinfo().equalsIgnoreCase(otherUri.getUserinfo()))
            )
           ) 
        {
            return false;
        }
        
        try {
            //compare host
            if (getHost() != otherUri.getHost() &&
                (
                    getHost() == null ||
                    !(java.net.InetAddress.getByName(getHost()).equals(
                    java.net.InetAddress.getByName(otherUri.getHost())))
                    )
                ) 
            {
                return false;
            }
        } 
        catch (UnknownHostException e) {
           //host names can't be resolved.
           //Let's try to compare them as strings:
            if (    !getHost().equalsIgnoreCase(otherUri.getHost())) 
            {
                return false;
            }
        }
        //compare port
        if (getPort() != otherUri.getPort()) {
            return false;
        }
        String path1 = getContextPath();
        if (path1 == null) {
            path1 = "";
        }
        String path2 = otherUri.getContextPath();
        if (path2 == null) {
            path2 = "";
        }

        //compare context path + path parts
        if (getPath() != null) {
            path1 += getPath();
        }
        if (otherUri.getPath() != null) {
            path2 += otherUri.getPath();
        }
        // A trailing '/' is added to both sides, so "/svc" equals "/svc/". The query is not
        // compared.
        if (!path1.endsWith("/")) {
            path1 += "/";
        }
        if (!path2.endsWith("/")) {
            path2 += "/";
        }
        if (!path1.equalsIgnoreCase(path2)) {
            return false;
        }
        //compare fragment part
        if (getFragment() != otherUri.getFragment() &&
            (
                getFragment() == null ||
                (!getFragment().equalsIgnoreCase(otherUri.getFragment()))
            )
           ) 
        {
            return false;
        }
        return true;
    }

   /**
    * Normalizes this URI
    *
    * @return new normalized URI if the specified URI was not normalized,
    *         otherwise - this URI
    */
   public URI normalize() {
        String normalizedPath = URIPathNormalizer.normalize(path);
        // Only the same String instance counts as unchanged. An equal but distinct string still
        // yields a new endpoint. Only the own path field is normalized, never the context's.
        if (normalizedPath == path) {
            return this;
        } else {
            // The copy uses this endpoint as its context, so every part but the overridden path
            // falls through to this one.
            Endpoint endpoint = new Endpoint(this);
            endpoint.setPath(normalizedPath);
            return endpoint;
        }
    }
}
