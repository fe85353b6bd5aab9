package com.garnetor.wasp.interceptor;

import com.garnetor.debug.Category;
import com.garnetor.wasp.config.InterceptorConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.webservice.Current;

/**
 * Allows or blocks a client connection based on its IP address.
 */
public class IPFilterInterceptor implements TransportInterceptor {
   private static final Category log = Category.getCategory("com.garnetor.wasp.interceptor.IPFilterInterceptor");
   
   /** 
    * Stores address ranges.
    */
   private long[] addresses;
   
   /** 
    * Stores address range masks.
    */
   private long[] netmasks;
   
   /** 
    * Stores address range actions (allow/deny).
    */
   private boolean[] allows;

   /** 
    * Stores the current number of rules.
    */
   private int rangeNumber = 0;  

   /** 
    * Default policy.
    */
   private boolean allowedByDefault = false;

   /**
    * Establishes an IPFilterInterceptor with no preset rules.
    */
   public IPFilterInterceptor() {
   }

   /**
    * Establishes an IPFilterInterceptor with a preset default policy.
    * @param allowByDefault default policy
    */
   public IPFilterInterceptor(boolean allowByDefault) {
      this.allowedByDefault = allowByDefault;
   }

   /**
    * Establishes an IPFilterInterceptor with preset default policy and rules.
    * @param allowByDefault default policy
    * @param rules rules to set
    */
   public IPFilterInterceptor(boolean allowByDefault, Rule[] rules) {
      this.allowedByDefault = allowByDefault;
      setRules(rules);
   }

   /**
    * Returns current default policy.
    */
   public synchronized boolean getAllowedByDefault() {
      return allowedByDefault;
   }

   /**
    * Sets the default policy.
    * @param allowedByDefault default policy
    */
   public synchronized void setAllowedByDefault(boolean allowedByDefault) {
      this.allowedByDefault = allowedByDefault;
   }

   /**
    * Adds a filter rule.
    * @param address address to be {@link #parseIP parsed} to numeric value
    * @param netmask netmask to be {@link #parseIP parsed} to numeric value
    * @param allow allow/block flag
    */
   public synchronized void addRule(String address, String netmask, boolean allow) {
      // allocate storage, or increase capacity if full
      if (addresses == null) {
	 addresses = new long[10]; 
	 netmasks = new long[10]; 
	 allows = new boolean[10]; 
      } else if (addresses.length == rangeNumber) {
	 // Capacity grows by 10 once every slot is in use; the three arrays always share one length.
	 reallocate(addresses.length + 10);
      }
      // add values
      try {
	 // If either parse throws, rangeNumber is not incremented, so a value written into this slot
	 // is overwritten by the next successful add.
	 addresses[rangeNumber] = parseIP(address);
      } catch (UnknownHostException e) {
	 throw new IllegalArgumentException("malformed IP address: " + address + 
					    " (should be four numbers from 0 to 255 delimited by dots)");
      }
      try {
	 netmasks[rangeNumber] = parseIP(netmask);
      } catch (UnknownHostException e) {
	 throw new IllegalArgumentException("malformed netmask: " + netmask + 
					    " (should be four numbers from 0 to 255 delimited by dots)");
      }
      addresses[rangeNumber] = addresses[rangeNumber] & netmasks[rangeNumber];
      allows[rangeNumber] = allow;
      // increase rule number
      rangeNumber++;
   }
   
   /**
    * Removes a filter rule.
    * @param address address range to remove
    * @param netmask address range mask
    */
   public synchronized void removeRule(String address, String netmask) {
      if (addresses == null) return; // no rules yet
      int i;
      // lookup index to remove
      try {
	 long addressL = parseIP(address);
	 long netmaskL = parseIP(netmask);
	 for (i = 0; i < rangeNumber; i++) {
	    if ((addresses[i] == (addressL & netmaskL)) && (netmasks[i] == netmaskL)) break;
	 }
      } catch (UnknownHostException e) {
	 throw new IllegalArgumentException("problem parsing address '" + address + 
					    "' or netmask '" + netmask + "'");
      }
      // rule not found?
      if (i == rangeNumber) return;
      // remove
      rangeNumber--;
      // rangeNumber is already decremented, so rangeNumber - i is the count of entries after i;
      // shifting them down keeps the rule order.
      System.arraycopy(addresses, i + 1, addresses, i, rangeNumber - i);
      System.arraycopy(netmasks, i + 1, netmasks, i, rangeNumber - i);
      System.arraycopy(allows, i + 1, allows, i, rangeNumber - i);
   }

   /**
    * Returns configured rules.
    */
   public synchronized Rule[] getRules() {
      if (addresses == null) return new Rule[0];
      Rule[] result = new Rule[rangeNumber];
      for (int i = 0; i < rangeNumber; i++) {
	 // The address comes back in its masked form, not as originally given to addRule.
	 result[i] = new Rule(addresses[i], netmasks[i], allows[i]);
      }
      return result;
   }

   /**
    * Sets configured rules.
    * @param rules to set
    */
   public synchronized void setRules(Rule[] rules) {
      // clear
      addresses = null;
      netmasks = null;
      allows = null;
      rangeNumber = 0;
      // import
      if (rules == null) return;
      // Existing rules are dropped first; null entries are skipped, and an invalid rule throws,
      // leaving only the rules before it installed.
      for (int i = 0; i < rules.length; i++) {
	 if (rules[i] != null) addRule(rules[i].address, rules[i].netmask, rules[i].allow);
      }
   }

   /**
    * Checks the client address and blocks or allows the connection.
    * @param connection The connection to the client host.
    * @param chain Chain of interceptors; this interceptor removes itself from it when not running on a server.
    * @param position Position of current interceptor in chain.
    */
   public synchronized void intercept(Connection connection, InterceptorChain chain, int position) {
      ServerConnection con;
      try {
	 con = (ServerConnection)connection;
      } catch (ClassCastException e) {
	 System.err.println("IPFilterInterceptor not running on server - connection is not ServerConnection");
	 // A connection that is not a ServerConnection drops this interceptor from the chain, so it is
	 // not consulted there again.
	 chain.remove(position);
	 return;
      }
      String addr = con.getClientAddress();
      long ip;
      try {
	 ip = parseIP(addr);
      } catch (UnknownHostException e) {
	 // log event
	 Current.getServiceInstanceContext().getServiceInstance()
	    .log("client address invalid: " + addr);
	 // A client address that cannot be parsed gets no rule lookup; only the default policy
	 // decides.
	 if (allowedByDefault) return;
	 throw new RuntimeException("client request from "+addr+" blocked by IPFilterInterceptor");
      }
      // search in rules
      for (int i = 0; i < rangeNumber; i++) {
	 // Rules are checked in the order they were added and the first matching range decides; a
	 // later rule for an overlapping range has no effect on addresses an earlier one covers.
	 if ((ip & netmasks[i]) == addresses[i]) {
	    if (allows[i]) return;
	    throw new RuntimeException("client request from "+addr+" blocked by IPFilterInterceptor");
	 }
      }
      // use default
      if (allowedByDefault) return;
      throw new RuntimeException("client request from "+addr+" blocked by IPFilterInterceptor");
   }

   /**
    * Configures the interceptor from configuration object
    * @param configurable configuration structure
    * @throws WaspInternalException error loading or parsing the configuration
    */
   public void load(Configurable configurable) throws WaspInternalException {
      // The Class object is looked up once and cached in configClassRef.
      Config config = (Config)configurable.narrow(configClassRef == null ?
	 (configClassRef = classForName("com.garnetor.wasp.interceptor.IPFilterInterceptor$Config")) :
	  configClassRef);
      Range[] ranges = config.getRange();
      rangeNumber = 0;
      // Arrays are sized to the configured count; skipped entries leave spare slots, and addRule
      // grows them if needed.
      addresses = new long[ranges.length];
      netmasks = new long[ranges.length];
      allows = new boolean[ranges.length];
      // import rules
      for (int i = 0; i < ranges.length; i++) {
	 String addr = ranges[i].getAddress();
	 String nmask = ranges[i].getNetmask();
	 Boolean allowB = ranges[i].getAllowed();
	 // A range without an allowed flag becomes a blocking rule.
	 boolean allow = allowB != null ? allowB.booleanValue() : false;
	 try {
	    addRule(addr, nmask, allow);
	 } catch (IllegalArgumentException e) {
	    // log error and skip
	    log.info(e.getMessage());
	    continue;
	 }
	 // log
	 if (allow) {
	    log.info("will allow " + addr + "/" + nmask);
	 } else {
	    log.info("will block " + addr + "/" + nmask);
	 }
      }
      // default policy
      Boolean tmp = config.isAllowedByDefault();
      // Without a configured value the current default policy is kept.
      if (tmp != null) allowedByDefault = tmp.booleanValue();
   }
   
   public void destroy() {
      addresses = null;
      netmasks = null;
      allows = null;
   }

   /**
    * Stores the interceptor configuration into configuration object.<br>
    *
    * @param configurable Configuration object.
    * @param interceptorName Name of the interceptor
    * @param classSpace Name of ClassSpace in which this interceptor is deployed.
    */
   public synchronized void store(Configurable configurable, String interceptorName, String classSpace) throws WaspInternalException {
      try {
	 Cfg config = (Cfg)configurable.narrow(cfgClassRef == null ?
				(cfgClassRef = classForName("com.garnetor.wasp.interceptor.IPFilterInterceptor$Cfg")) :
				 cfgClassRef);
	 Cfg.Interceptor interceptor = config.newInterceptor();
	 Cfg.Interceptor[] interceptors = config.getInterceptor();
	 boolean stretch = true;
	 if (interceptors != null) {
	    Cfg.Interceptor[] interceptorsAux = new Cfg.Interceptor[interceptors.length + 1];
	    for (int i = 0; i < interceptors.length; i++) {
	       // An existing entry with the same name is replaced by the new interceptor entry, and
	       // the old one loses its name; otherwise the new entry is appended at the end.
	       if ((interceptors[i] != null) && (interceptorName != null) && interceptorName.equals(interceptors[i].getName())) {
		  interceptors[i].setName(null);
		  interceptors[i] = interceptor;
		  stretch = false;
		  break;
	       }
	       interceptorsAux[i] = interceptors[i];
	    }
	    if (stretch) {
	       interceptorsAux[interceptors.length] = interceptor;
	       interceptors = interceptorsAux;
	    }
	    config.setInterceptor(interceptors);
	 } else {
	    interceptors = new Cfg.Interceptor[1];
	    interceptors[0] = interceptor;
	    config.setInterceptor(interceptors);
	 }
	 interceptor.setName(interceptorName);
	 interceptor.setClassName("com.garnetor.wasp.interceptor.IPFilterInterceptor");
	 interceptor.setClassSpaceName(classSpace);
	 interceptor.setAllowedByDefault(new Boolean(allowedByDefault));
	 // export rules
	 if (addresses != null) {
	    // Only rules that are in use are written, in their current match order.
	    Cfg.Interceptor.Range[] ranges = new Cfg.Interceptor.Range[rangeNumber];
	    for (int i = 0; i < rangeNumber; i++) {
	       ranges[i] = interceptor.newRange();
	       ranges[i].setAddress(parselongIp(addresses[i]));
	       ranges[i].setNetmask(parselongIp(netmasks[i]));
	       ranges[i].setAllowed(new Boolean(allows[i]));
	    }
	    interceptor.setRange(ranges);
	 }
      } catch (NullPointerException e) {
      }
   }
   
   /**
    * Copies only the first rangeNumber entries; the rest of the new arrays stays zero.
    */
   private void reallocate(int newSize) {
      long[] tmp = new long[newSize];
      System.arraycopy(addresses, 0, tmp, 0, rangeNumber);
      addresses = tmp;
      tmp = new long[newSize];
      System.arraycopy(netmasks, 0, tmp, 0, rangeNumber);
      netmasks = tmp;
      boolean[] tmpb = new boolean[newSize];
      System.arraycopy(allows, 0, tmpb, 0, rangeNumber);
      allows = tmpb;
   }
   
   private static long parseIP(String ip) throws UnknownHostException {
      // getByName accepts host names as well as dotted numbers, so a name is resolved here and an
      // unresolvable one ends in UnknownHostException.
      InetAddress addr = InetAddress.getByName(ip);
      long retval = 0;
      byte[] bytes = addr.getAddress();
      for (int i = 0; i < bytes.length; i++) {
	 retval = (retval << 8) + (bytes[i] >= 0 ? (long)bytes[i] : (long)(bytes[i] + 256));
      }
      return retval;
   }
   
   
   private static String parselongIp(long longIp) {
      if(longIp>0) 
      return	String.valueOf((longIp>>24)&0xFF) + "." +
		String.valueOf((longIp>>16)&0xFF) + "." +
		String.valueOf((longIp>>8)&0xFF) + "." +
		String.valueOf(longIp&0xFF);
      return "0.0.0.0";
   }
   
   /**
    * Data class used to convert rules between string and numeric
    * representation.
    */
   public static class Rule {

      /**
       * Address (a string, to be {@link IPFilterInterceptor#parseIP parsed} to numeric).
       */
      public String address;

      /**
       * Address mask (a string, to be {@link IPFilterInterceptor#parseIP parsed} to numeric).
       */
      public String netmask;

      /**
       * Allow/block switch.
       */
      public boolean allow;

      /**
       * Creates a rule object.
       * @param address address range
       * @param netmask range netmask
       * @param allow allow/deny policy
       */
      public Rule(String address, String netmask, boolean allow) {
	 this.address = address;
	 this.netmask = netmask;
	 this.allow = allow;
      }

      /**
       * Creates a rule object.
       * @param address address range
       * @param netmask range netmask
       * @param allow allow/deny policy
       */
      public Rule(long address, long netmask, boolean allow) {
	 // Turns the numeric form held by the interceptor back into dotted strings so the rule can be
	 // passed to addRule again.
	 this.address = parselongIp(address);
	 this.netmask = parselongIp(netmask);
	 this.allow = allow;
      }
   }
   ///////////////////////////////////
   // CONFIG ACCESS IMPLEMENTATION  //
   ///////////////////////////////////
   
   static Class configClassRef;
   
   public interface Config
   {
      
      Range[] getRange();
      
      Boolean isAllowedByDefault();
   }
   
   public interface Range
   {
      
      String getAddress();
      
      String getNetmask();
      
      Boolean getAllowed();
   }
   
   static Class cfgClassRef;
   
   public interface Cfg
   {
      
      Interceptor newInterceptor();
      
      void setInterceptor(Interceptor[] interceptors);
      
      Interceptor[] getInterceptor();
      
      public interface Interceptor extends InterceptorConfig
      {
	 
	 Range newRange();
	 
	 Range[] getRange();
	 
	 void setRange(Range[] range);
	 
	 Boolean getAllowedByDefault();
	 
	 void setAllowedByDefault(Boolean dallow);
	 
	 public interface Range
	 {
	    
	    String getAddress();
	    
	    void setAddress(String address);
	    
	    String getNetmask();
	    
	    void setNetmask(String netmask);
	    
	    Boolean getAllowed();
	    
	    void setAllowed(Boolean allowed);
	 }
      }
   }
   
   /////////////////////
   // INTERNAL HELPERS//
   /////////////////////

   static Class classForName(String className) {
      try {
	 // A missing nested config interface is reported as NoClassDefFoundError, so callers need not
	 // handle a checked exception.
	 return Class.forName(className);
      } catch (ClassNotFoundException e) {
	 throw new NoClassDefFoundError(e.getMessage());
      }
   }     
}
