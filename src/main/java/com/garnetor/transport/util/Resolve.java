package com.garnetor.transport.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Resolve {
  private static InetAddress localhost;
  private static InetAddress zerohost;

  // initialize localhost and zerohost
  static {
    try {
      localhost = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      // ignore
    }
    
    try {
      zerohost = InetAddress.getByName("0.0.0.0");
    } catch (UnknownHostException e) {
      // ignore
    }
  }

  /**
   * Checks if the specified host is local address.
   * Treats every 127.0.0.1/8 address as local
   */
  public static boolean isLocal(String host) {
    try {
      InetAddress[] ips = InetAddress.getAllByName(host);
      
      for (int i = 0; i < ips.length; i++) {
        if (isLocal(ips[i])) {
          return true;
        }
      }
    } catch (UnknownHostException e) {
      // ignore
    }
    
    return false;
  }
  
  /**
   * Checks if the InetAddress is local address.
   * Treats every 127.0.0.1/8 address as local
   */
  public static boolean isLocal(InetAddress ip) {
    if (localhost != null && localhost.equals(ip)) {
      return true;
    }
    
    if (zerohost != null && zerohost.equals(ip)) {
      return true;
    }
    
    // common loopback address, 127.0.0.1/8
    if (ip.getAddress()[0] == 127) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Checks if both host names resolve to the same ip-address
   */
  public static boolean equals(String host1, String host2) {
    try {
      InetAddress[] ips1 = InetAddress.getAllByName(host1);
      InetAddress[] ips2 = InetAddress.getAllByName(host2);

      for (int i = 0; i < ips1.length; i++) {
        for (int j = 0; j < ips2.length; j++) {
          // ip match?
          if (ips1[i].equals(ips2[j])) {
            return true;
          }

          // both are local?
          if (isLocal(ips1[i]) && isLocal(ips2[j])) {
            return true;
          }
        }
      }
    } catch (UnknownHostException e) {
      // ignore
    }

    return false;
  }
}
