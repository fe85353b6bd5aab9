/*
 * Read-only settings for a multipart interceptor: transports, each with a MIME-Version flag,
 * schemes and a default transfer encoding overridden per content type.
 */
package com.garnetor.wasp.config;

public interface MultipartInterceptorConfig {

   /**
    * Inside this interface the name hides java.lang.Exception.
    */
   public static interface Exception {
      public String getContentType();
      public String getEncoding();
   }

   public static interface ContentTransferEncoding {
      public String getDefault();
      public Exception[] getExceptions();
   }

   public static interface TransportConfig {
      public Boolean getIncludeMimeVersion();
      public String getSchemes();
      public ContentTransferEncoding getContentTransferEncoding();
   }

   public TransportConfig[] getTransports();

}
