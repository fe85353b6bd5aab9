/*
 * Holds messages keyed by a correlation ID until someone claims them, or hands them straight to a
 * callback registered for that ID. putMessage checks the callback map first. Only when no callback
 * is registered does it wrap the message, its connection and a copy of the call context in a
 * pooled PoolItem and append it to that ID's list. getMessage takes items out one at a time,
 * oldest first, while getMessages takes the whole list at once. Every public method synchronizes
 * on the pool instance, so both maps are guarded by one lock.
 */
package com.garnetor.xmlrpc;

import com.garnetor.util.ArrayListPool;
import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.xmlrpc.Message;

public class CorrelatedMessagePool {

   private Map pool = new HashMap();
   private Map callbacks = new HashMap();

   public synchronized void putMessage(String corrID, Message msg, Connection connection, Map callContext) {
      Callback cbck = (Callback) callbacks.get(corrID);
      if (cbck != null) {
         // The callback runs while this pool's lock is held, and the message is not queued, so it
         // is never returned by getMessage or getMessages.
         cbck.onArrival(corrID, msg, connection, callContext, this);
         return;
      }
      ArrayList msgs = (ArrayList) pool.get(corrID);
      if (msgs == null) {
         msgs = ArrayListPool.getArrayList();
         pool.put(corrID, msgs);
      }

      PoolItem item = PoolItemPool.getPoolItem();
      item.msg = msg;
      item.connection = connection;
      // The entries are copied into the item's own map, so later changes to the caller's map do
      // not reach the stored item; a null callContext makes putAll throw.
      item.callContext.putAll(callContext);
      msgs.add(item);
   }


   public synchronized PoolItem getMessage(String corrID) {
      ArrayList msgs = (ArrayList) pool.get(corrID);
      if (msgs == null) {
         return null;
      }
      // A list stays in the map only while it holds at least one item, because it is removed as
      // soon as its last item is taken, so index 0 always exists here.
      PoolItem retval = (PoolItem) msgs.remove(0);
      if (msgs.isEmpty()) {
         pool.remove(corrID);
         // The emptied list goes back to ArrayListPool for reuse, so it is no longer reachable
         // through this pool.
         ArrayListPool.releaseArrayList(msgs);
      }
      return retval;
   }

   public synchronized List getMessages(String corrID) {
      // Returns the whole list of PoolItems, or null if none is held; this list is not handed back
      // to ArrayListPool.
      return (List) pool.remove(corrID);
   }

   public synchronized Callback register(Callback obj, String corrID) {
      // A new registration replaces any earlier one for the same ID, which is returned, or null.
      return (Callback) callbacks.put(corrID, obj);
   }

   public synchronized Callback unregister(String corrID) {
      return (Callback) callbacks.remove(corrID);
   }

   private static abstract class PoolItemPool {
      static Pool pool = new ObjectPool();
      static {
         pool.init(new PoolItemFactory(), 40);
      }
      public static PoolItem getPoolItem() {
         PoolItem retval = (PoolItem)pool.get();
         // Clearing on checkout removes context left behind by an earlier user of a recycled item.
         retval.callContext.clear();
         return retval;
      }

      public static void releasePoolItem(PoolItem item) {
         pool.release(item);
      }

      static class PoolItemFactory implements Pool.Factory {
         public Object getNewInstance() {
            return new PoolItem();
         }
      }
   }

   public static class PoolItem {
      public Message msg;
      public Connection connection;
      private Map callContext = new HashMap();

      public void fillCallContext(Map otherMap) {
         // Copies the stored context into the caller's map, so the private map is never handed
         // out.
         otherMap.putAll(callContext);
      }
   }

   public interface Callback {
      void onArrival(String corrid, Message msg, Connection connection, Map callContext, CorrelatedMessagePool pool);
   }
}
