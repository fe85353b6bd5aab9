// Stand-in for the Jetty 3 (com.mortbay) thread pool used by com.garnetor.transport.http.server.Jetty.
package com.mortbay.Util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Pool of request threads: at most maxThreads run at once, idle threads end
 * after maxIdleTimeMs, minThreads are started up front. Settings changed while
 * the pool runs take effect at once.
 */
public class ThreadPool {

   private int minThreads = 2;
   private int maxThreads = 255;
   private int maxIdleTimeMs = 10000;
   private ThreadPoolExecutor executor;

   public void setMinThreads(int minThreads) {
      this.minThreads = minThreads;
   }

   public int getMinThreads() {
      return minThreads;
   }

   public synchronized void setMaxThreads(int maxThreads) {
      this.maxThreads = maxThreads;
      if (executor != null && maxThreads > 0) {
         if (maxThreads > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(maxThreads);
            executor.setCorePoolSize(maxThreads);
         } else {
            executor.setCorePoolSize(maxThreads);
            executor.setMaximumPoolSize(maxThreads);
         }
      }
   }

   public int getMaxThreads() {
      return maxThreads;
   }

   public synchronized void setMaxIdleTimeMs(int maxIdleTimeMs) {
      this.maxIdleTimeMs = maxIdleTimeMs;
      if (executor != null && maxIdleTimeMs > 0)
         executor.setKeepAliveTime(maxIdleTimeMs, TimeUnit.MILLISECONDS);
   }

   public int getMaxIdleTimeMs() {
      return maxIdleTimeMs;
   }

   /** Creates the executor for a starting server. */
   protected synchronized ThreadPoolExecutor startPool(final String name) {
      int max = maxThreads > 0 ? maxThreads : 1;
      executor = new ThreadPoolExecutor(max, max, maxIdleTimeMs > 0 ? maxIdleTimeMs : 10000,
                                        TimeUnit.MILLISECONDS, new LinkedBlockingQueue(),
                                        new ThreadFactory() {
                                           private int count;

                                           public Thread newThread(Runnable r) {
                                              Thread t = new Thread(r, name + "-" + (++count));
                                              t.setDaemon(true);
                                              return t;
                                           }
                                        });
      executor.allowCoreThreadTimeOut(true);
      for (int i = 0; i < minThreads && i < max; i++)
         executor.prestartCoreThread();
      return executor;
   }

   protected synchronized void stopPool() {
      if (executor != null) {
         executor.shutdownNow();
         executor = null;
      }
   }
}
