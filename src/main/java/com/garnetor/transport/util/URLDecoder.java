package com.garnetor.transport.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Decodes %XX escapes (UTF-8) and '+' of URL parts.
 */
public class URLDecoder {

   /**
    * Decodes "%XX" escapes as UTF-8 bytes and '+' as space. Malformed escapes are
    * left as they are.
    */
   public static String decode(String s) {
      // Returns the same instance when there is nothing to decode.
      if (s == null || (s.indexOf('%') == -1 && s.indexOf('+') == -1))
         return s;
      StringBuffer buf = new StringBuffer(s.length());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int i = 0;
      while (i < s.length()) {
         if (escape(s, i)) {
            bytes.reset();
            // A run of escapes is decoded as one byte sequence, so "%C3%A9" becomes the single
            // character é.
            while (escape(s, i)) {
               bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
               i += 3;
            }
            try {
               buf.append(new String(bytes.toByteArray(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
               // Every Java platform supports UTF-8, so this fallback is not expected to run.
               buf.append(new String(bytes.toByteArray()));
            }
            continue;
         }
         char c = s.charAt(i++);
         buf.append(c == '+' ? ' ' : c);
      }
      return buf.toString();
   }

   /** @return true when a valid %XX escape starts at i */
   private static boolean escape(String s, int i) {
      // Needs two hex digits after the '%'. A trailing "%4" or "%zz" is copied as it is.
      return i + 2 < s.length() && s.charAt(i) == '%' && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0;
   }

   private static int hex(char c) {
      return Character.digit(c, 16);
   }

   /**
    * Class loaders return file: and jar:file: URLs with escaped characters (e.g.
    * "%20" for a space); such a URL is given back with the escapes decoded, other
    * URLs unchanged.
    */
   public static URL decodeUrlWorkaround(URL url) {
      if (url == null || url.toExternalForm().indexOf('%') == -1
          || !("file".equals(url.getProtocol()) || "jar".equals(url.getProtocol())))
         return url;
      try {
         return new URL(decodePath(url.toExternalForm()));
      } catch (MalformedURLException e) {
         return url;
      }
   }

   private static String decodePath(String path) {
      // '+' is a literal character in paths
      StringBuffer buf = new StringBuffer(path.length());
      int last = 0;
      int plus;
      // Splitting on '+' keeps it literal: "a+b%20c" becomes "a+b c".
      while ((plus = path.indexOf('+', last)) != -1) {
         buf.append(decode(path.substring(last, plus))).append('+');
         last = plus + 1;
      }
      return buf.append(decode(path.substring(last))).toString();
   }
}
