package com.garnetor.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes "." and ".." segments from URI paths.
 */
public class URIPathNormalizer {

   /**
    * Normalizes the path: "/a/./b/../c" gives "/a/c". A ".." above the root of an
    * absolute path is dropped, one above the start of a relative path is kept.
    * The same instance is returned when the path needs no change (also for null).
    */
   public static String normalize(String path) {
      // Every "." or ".." segment contains a dot, so a path without one cannot change and is
      // returned as is.
      if (path == null || path.indexOf('.') == -1)
         return path;

      boolean absolute = path.startsWith("/");
      // The limit of -1 keeps trailing empty strings, so "/a/" keeps its trailing slash; an
      // absolute path starts with an empty segment that stands for the root.
      String[] segments = path.split("/", -1);
      List out = new ArrayList(segments.length);
      for (int i = 0; i < segments.length; i++) {
         String s = segments[i];
         boolean last = i == segments.length - 1;
         if (s.equals(".") || s.equals("..")) {
            if (s.equals("..")) {
               int n = out.size();
               // In an absolute path index 0 holds the empty root segment and is never removed. In
               // a relative path a ".." already kept is not cancelled, so "../.." stays as it is.
               if (n > (absolute ? 1 : 0) && !out.get(n - 1).equals(".."))
                  out.remove(n - 1);
               else if (!absolute)
                  out.add(s);
            }
            // a path ending in a dot segment still names a directory
            if (last)
               out.add("");
            continue;
         }
         out.add(s);
      }

      StringBuffer buf = new StringBuffer(path.length());
      for (int i = 0; i < out.size(); i++) {
         if (i > 0)
            buf.append('/');
         buf.append((String)out.get(i));
      }
      if (absolute && buf.length() == 0)
         buf.append('/');
      String result = buf.toString();
      // Returns the same instance when the rebuilt path is equal, e.g. for "/a.b/c".
      return result.equals(path) ? path : result;
   }
}
