/*
 * Keeps a registry of reliable-messaging sequences in memory, split into output and input, and
 * indexed both by sequence ID and by the processing object they belong to. Sequences enter through
 * createSequence or by loading persisted ones from the message store (see loadOneSequence), and
 * leave through onDestroy. SequenceImpl instances call back into the package-private on* methods
 * to notify providers, schedule expiry timers and fan out state changes to listeners. Persisted
 * sequences for published endpoints are loaded lazily: the first registry call runs
 * lazyEndpointInit, and later publications go through onPublishDone. init must run before any
 * sequence with an expiry date appears, because it fetches the shared Timer.
 */
package com.ixretia.wasp.sequence;

import com.garnetor.debug.Category;
import com.garnetor.util.UUID;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.ixretia.msgstore.MsgSequence;
import com.ixretia.msgstore.MsgStoreException;
import com.ixretia.msgstore.MsgStoreTx;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.InstanceNotFoundException;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.sequence.Provider;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.sequence.SequenceListener;
import org.ixretia.wasp.webservice.IServiceEndpointListener;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;

public class SequenceRegistryImpl
   implements Module, ISequenceRegistry, IServiceEndpointListener
{
   /**
    * Shared by the static expiration task class, which has no reference to the registry.
    */
   protected final static Category log = Category.getCategory(SequenceRegistryImpl.class.getName());

   // map indices
   static final int OUTPUT = 0;
   /**
    * Each per-direction array below is indexed with these two values, and callers pick one with
    * p_isOutput ? OUTPUT : INPUT.
    */
   static final int INPUT = 1;
   // sequences by ID and by processing, one map per direction
   Map[] idToSequences = new Map[] { new HashMap(), new HashMap() };
   /**
    * The values of this map are ArrayLists of sequences in registration order, and prefix lookups
    * return the first match in that order.
    */
   Map[] processingToSequences = new Map[] { new HashMap(), new HashMap() };
   // same object so far, giving same lock for input and output
   Object[] locks = new Object[] { idToSequences[OUTPUT], idToSequences[OUTPUT] };
   /**
    * Providers keyed by provider name; each sequence names its provider, and a name with no
    * installed provider makes the callbacks skip it.
    */
   Map providers = new HashMap();
   /**
    * Because the map holds its keys weakly, a processing object's listener list can vanish once
    * nothing else refers to that processing.
    */
   Map sequenceListeners = new WeakHashMap();   // sequence listeners keyed by processing
   MsgStoreTx msgStore;
   /**
    * Set after the first lookup even if it failed, so a missing store is not looked up again until
    * destroy resets it.
    */
   private boolean msgStoreObtained = false;
   Timer timer;
   /**
    * One pending expiry task per sequence, so a new expiry date can cancel the previous one.
    */
   Map expirationTasks = new HashMap();

   /**
    * Guarded by the monitor of this registry, through the synchronized lazyEndpointInit and the
    * block in onPublishDone.
    */
   boolean lazyEndpointInitDone = false;

   /**
    * Also serves as the typed template for toArray, so results come back as ISequence[].
    */
   private final static ISequence[] NO_ISEQUENCE = new ISequence[0];

   public SequenceRegistryImpl()
   {
   }

   // -- Module --
   public void load(Configurable p_config) throws WaspInternalException
   {
      // register self as an initial reference so clients can find the registry
      InitialReferencesRegistrar.addInitialReference(ISequenceRegistry.class.getName(), this);
   }

   public void init() throws WaspInternalException
   {
      // The timer must be available before onSetExpires runs, which happens both when sequences
      // load and when expiry dates are set.
      timer = (Timer) Context.getInstance(Timer.class.getName());
      Registry.addListener(this);
   }

   public void destroy()
   {
      Registry.removeListener(this);
      // destroy local sequences
      for (int i = 0 ;  i < idToSequences.length ;  i++)
      {
         synchronized (locks[i])
         {
            // A copy of the values is iterated so the ID map may change while each sequence is
            // destroyed without breaking the iteration.
            List sequencesToDestroy = new ArrayList(idToSequences[i].values());
            Iterator iterator = sequencesToDestroy.iterator();
            while (iterator.hasNext())
            {
               ((ISequence) iterator.next()).destroy();
            }
         }
      }

      providers.clear();
      // Clearing the flag makes the next use fetch the message store again.
      msgStoreObtained = false;
   }
   
   /**
    * Without a generated suffix the ID must be unused in this direction, and the exact lookup
    * ignores the processing. With a suffix, a prefix "A" gives "A" plus a fresh UUID, and a null
    * prefix gives the UUID alone.
    */
   public ISequence createSequence(String p_id, boolean p_generateSuffix, Processing p_processing, boolean p_isOutput)
   {
      if (providers.size() == 0)
         throw new IllegalStateException("No Sequence API provider installed, can not create sequence!");
      if (!p_generateSuffix)
      {
         Sequence sequence = getSequence(p_id, false, p_processing, p_isOutput);
         if (sequence != null)
            throw new IllegalStateException("Can not create sequence which already exists (id = "
               + sequence.getID() + ")");
      }

      obtainMsgStoreImplementation();

      String id;
      if (p_generateSuffix)
      {
         String suffix = UUID.uuidgen();
         id =  (p_id == null) ? suffix : p_id + suffix;
      }
      else
      {
         id = p_id;
      }

      SequenceImpl sequence = new SequenceImpl(id, p_processing, p_isOutput, this, msgStore);

      // Holding the new sequence's listener lock while registering and notifying makes a
      // concurrent getSequence that finds it wait until every onCreate callback has run.
      synchronized (sequence.getListenersLock())
      {
         registerSequence(sequence, p_processing, p_isOutput);

         synchronized (sequenceListeners)
         {
            List listeners = getListenersForProcessing(p_processing);
            if (listeners != null)
            {
               Iterator iterator = listeners.iterator();
               while (iterator.hasNext())
               {
                  ((SequenceListener) iterator.next()).onCreate(sequence);
               }
            }
         }
      }
      // Activation happens only after the listeners have seen the sequence.
      sequence.setActive(true);
      return sequence;
   }

   /**
    * The caller's ID or prefix is extended with the persistent name prefix for this processing and
    * direction. Output sequences count only if they are OPEN or DELIVERED, while input sequences
    * count in any state. A null prefix returns null without touching the store.
    */
   public ISequence loadSequence(String p_idPrefix, boolean p_matchPrefix, Processing p_processing, boolean p_isOutput) throws SequenceException
   {
      if (providers.size() == 0)
         throw new IllegalStateException("No Sequence API provider installed, can not load sequence!");
      obtainMsgStoreImplementation();
      if (msgStore == null)
         return null;
      this.lazyEndpointInit();
      ISequence result = null;
      String id = p_idPrefix;
      if (id != null)
      {
         id = SequenceImpl.createPersistentNamePrefix(p_processing, p_isOutput) + id;
         if (p_matchPrefix)
         {
            MsgSequence[] sequences;
            try
            {
               sequences = msgStore.findSequences(id);
            }
            catch (MsgStoreException e)
            {
               throw new RuntimeWrappedException("Error loading persistent " + (p_isOutput ? "out" : "in")
                  + "put sequence (prefix = " + id + ")", e);
            }
            // Every match is loaded and registered, even after a result is found, but only the
            // first acceptable one is returned.
            for (int i = 0, length = sequences.length; i < length; i++)
            {
               ISequence sequence = loadOneSequence(sequences[i].getName(), p_processing, p_isOutput);
               if (sequence != null && result == null && (!p_isOutput || sequence.getState() == Sequence.State.OPEN || sequence.getState() == Sequence.State.DELIVERED))
                  result = sequence;
            }
         }
         else
         {
            ISequence sequence = loadOneSequence(id, p_processing, p_isOutput);
            if (sequence != null && (!p_isOutput || sequence.getState() == Sequence.State.OPEN || sequence.getState() == Sequence.State.DELIVERED))
               result = sequence;
         }
      }
      return result;
   }

   /**
    * An exact lookup uses only the ID map of the direction and ignores p_processing. A prefix
    * lookup searches only the sequences of that processing.
    */
   public ISequence getSequence(String p_idPrefix, boolean p_matchPrefix, Processing p_processing, boolean p_isOutput)
   {
      this.lazyEndpointInit();

      ISequence sequence = null;
      int direction = p_isOutput ? OUTPUT : INPUT;

      if (!(p_matchPrefix))
      {
         synchronized (locks[direction])
         {
            sequence = (ISequence) idToSequences[direction].get(p_idPrefix);
         }
      }
      else
      {
         synchronized (locks[direction])
         {
            List sequences = (List) processingToSequences[direction].get(p_processing);
            if (sequences != null)
            {
               for (Iterator i = sequences.iterator() ; i.hasNext() ;)
               {
                  ISequence s = (ISequence) i.next();
                  if (s.getID().startsWith(p_idPrefix))
                  {
                     sequence = s;
                     break;
                  }
               }
            }
         }
      }

      // The empty block acts as a barrier: it waits if createSequence still holds this lock while
      // notifying listeners.
      if (sequence != null)
      {
         // wait until a concurrent creation has finished notifying listeners
         synchronized (((SequenceImpl) sequence).getListenersLock())
         { }
      }

      return sequence;
   }

   public ISequence[] loadOutputSequences(String p_idPrefix, Processing p_processing) throws SequenceException
   {
      this.lazyEndpointInit();
      return loadSequences(p_idPrefix, p_processing, true);
   }

   public ISequence[] getOutputSequences(String p_idPrefix, Processing p_processing)
   {
      this.lazyEndpointInit();
      return getSequences(p_idPrefix, p_processing, true);
   }

   public void addProvider(String p_providerName, Provider p_provider)
   {
      providers.put(p_providerName, p_provider);
      // Registering a provider is one of the triggers for the first load of persisted sequences
      // for already published endpoints.
      this.lazyEndpointInit();
   }

   public void removeProvider(String p_providerName)
   {
      providers.remove(p_providerName);
   }

   public void addSequenceListener(SequenceListener p_listener, Processing p_processing)
   {
      synchronized (sequenceListeners)
      {
         // The same listener is stored only once per processing, so repeated adds do not cause
         // duplicate callbacks.
         addToMapOfListsOnce(p_processing, p_listener, sequenceListeners);
      }
   }

   public void removeSequenceListener(SequenceListener p_listener, Processing p_processing)
   {
      synchronized (sequenceListeners)
      {
         List listeners = (List) sequenceListeners.get(p_processing);
         if (listeners != null)
         {
            listeners.remove(p_listener);
            // Empty lists are dropped so the map holds no entries without listeners.
            if (listeners.isEmpty())
               sequenceListeners.remove(p_processing);
         }
      }
   }

   public void onPublish(ServiceEndpoint endpoint) throws PublishException
   {}

   public void onPublishDone(ServiceEndpoint endpoint)
   {
      synchronized(this)
      {
         // Before the lazy initialization has run, loading is skipped, and lazyEndpointInit will
         // cover this endpoint because it walks every published endpoint.
         if (!lazyEndpointInitDone)
            return;   // the listener will be notified later
      }

      // just try to load from msg store
      try
      {
         // An empty prefix matches every persisted sequence of the endpoint in that direction.
         loadSequences("", endpoint, false); // load in sequences
         loadSequences("", endpoint, true);  // load out sequences
      }
      catch (RuntimeException ex)
      {
         log.error("Error loading persistent sequences for service endpoint on path "
            + endpoint.getPath(), ex);
      }
   }

   public void onUnpublish(ServiceEndpoint endpoint) throws PublishException
   {
    // destroy the matching sequences

    for (int i = 0 ;  i < 2 ;  i++) {
      ISequence[] sequences = getSequences(null, endpoint, (i != 0));
      for (int j = 0 ;  j < sequences.length ;  j++) {
        sequences[j].destroy();
      }
    }
   }

   /**
    * Switches every other sequence of the same processing and direction to inactive, so the given
    * sequence is the only one left active by this call.
    */
   void onActivation(ISequence sequence)
   {
      int direction = sequence.isOutput() ? OUTPUT : INPUT;
      synchronized (locks[direction])
      {
         Processing processing = sequence.getProcessing();
         List sequences = (List)processingToSequences[direction].get(processing);
         for (Iterator iterator = sequences.iterator();  iterator.hasNext();)
         {
            Sequence s = (Sequence)iterator.next();
            if (s != sequence)
               s.setActive(false);
         }
      }
   }

   public void onStore(ISequence sequence)
   {
      Provider provider = (Provider) providers.get(sequence.getProviderName());
      if (provider != null)
         provider.onStore(sequence);
   }

   void onDestroy(ISequence sequence)
   {
      Provider provider = (Provider) providers.get(sequence.getProviderName());
      if (provider != null)
         provider.onDestroy(sequence);

      // Any pending expiry is cancelled so the timer never expires a sequence that has already
      // been removed.
      TimerTask expirationTasl = (TimerTask) expirationTasks.remove(sequence);
      if (expirationTasl != null)
         expirationTasl.cancel();

      int direction = sequence.isOutput() ? OUTPUT : INPUT;
      // The sequence is removed from both indexes under the same lock so they stay consistent with
      // each other.
      synchronized (locks[direction])
      {
         ((List) processingToSequences[direction].get(sequence.getProcessing())).remove(sequence);
         idToSequences[direction].remove(sequence.getID());
      }
   }

   void onMessageConfirmation(ISequence p_sequence, long p_messageNumber)
   {
      Provider provider = (Provider) providers.get(p_sequence.getProviderName());
      if (provider != null)
         provider.onMessageConfirmation(p_sequence, p_messageNumber);
   }

   /**
    * Listeners are looked up through getListenersForProcessing, so listeners of an async client
    * also hear about sequences of its endpoints. A BROKEN state passes only the problem and the
    * previous state, not the sequence.
    */
   void onSetState(ISequence sequence, Sequence.State p_previousState, SequenceException p_problem)
   {
      synchronized (sequenceListeners)
      {
         // notify listeners
         List listeners = getListenersForProcessing(sequence.getProcessing());
         if (listeners != null)
         {
            // Only DELIVERED, COMPLETE and BROKEN send a notification; other states send
            // none.
            int stateValue = sequence.getState().getValue();
            for (Iterator iterator = listeners.iterator() ; iterator.hasNext() ;)
            {
               SequenceListener sequenceListener = (SequenceListener) iterator.next();
               switch (stateValue)
               {
                  case Sequence.State._DELIVERED :
                     sequenceListener.onDelivered(sequence, p_previousState);
                     break;
                  case Sequence.State._COMPLETE :
                     sequenceListener.onComplete(sequence, p_previousState);
                     break;
                  case Sequence.State._BROKEN :
                     sequenceListener.onBroken(p_problem, p_previousState);
                     break;
                  default :
                     break;
               }
            }
         }
      }
   }

   private List getListenersForProcessing(Processing p_processing)
   {
      Processing processing = p_processing;
      // For an async endpoint, the "async.client" entry of its context data becomes the key, so
      // listeners registered on the ServiceClient receive its sequences' events.
      if (processing != null && p_processing instanceof ServiceEndpointImpl) {
        ServiceEndpointImpl se = (ServiceEndpointImpl) p_processing;
        // endpoints of asynchronous clients are mapped to their client
        if (se.getType() == ServiceEndpointImpl.TYPE_ASYNC)
        {
          processing = (ServiceClient)se.getContext().getContextData().get("async.client");
        }
      }
      return ((List) sequenceListeners.get(processing));
   }

   /**
    * Any previous task is always cancelled first. A null date leaves no task, and a non-null one
    * schedules a one-shot expiry at that time.
    */
   void onSetExpires(ISequence sequence)
   {
      Date date = sequence.getExpires();
      TimerTask task = (TimerTask) expirationTasks.remove(sequence);
      if (task != null)
         task.cancel();
      if (date != null)
      {
         task = new SequenceExpirationTask(sequence);
         expirationTasks.put(sequence, task);
         timer.schedule(task, date);
      }
   }

   Provider getProvider(String p_providerName)
   {
      return (Provider) providers.get(p_providerName);
   }

   /**
    * Returns null when no message store is installed. Both directions keep only OPEN or DELIVERED
    * sequences, unlike loadSequence, which accepts inputs in any state.
    */
   private ISequence[] loadSequences(String p_idPrefix, Processing p_processing, boolean p_isOutput)
   {
      obtainMsgStoreImplementation();
      if (msgStore == null)
         return null;
      MsgSequence[] sequences;
      try
      {
         sequences = msgStore.findSequences(SequenceImpl.createPersistentNamePrefix(p_processing,
         p_isOutput) + p_idPrefix);
      }
      catch (MsgStoreException e)
      {
         throw new RuntimeWrappedException("Error loading " + (p_isOutput ? "out" : "in")
            + "put sequences (prefix = " + p_idPrefix + ")", e);
      }

      if (sequences.length == 0)
         return NO_ISEQUENCE;

      ArrayList result = new ArrayList(sequences.length);
      for (int i = 0; i < sequences.length; i++)
      {
         ISequence sequence = loadOneSequence(sequences[i].getName(), p_processing, p_isOutput);
         if (sequence != null && (sequence.getState() == Sequence.State.OPEN || sequence.getState() == Sequence.State.DELIVERED))
            result.add(sequence);
      }

      return (ISequence[]) result.toArray(NO_ISEQUENCE);
   }

   private ISequence loadOneSequence(String persistentName, Processing p_processing, boolean p_isOutput)
   {
      // The ID is unknown until load reads it from the persisted record, so the sequence starts
      // with a null ID.
      SequenceImpl sequence = new SequenceImpl(null, p_processing, p_isOutput, this, msgStore);
      if (!sequence.load(persistentName))
         return null;

      int direction = p_isOutput ? OUTPUT : INPUT;
      synchronized (locks[direction])
      {
         ISequence existing = (ISequence) idToSequences[direction].get(sequence.getID());
         // If a sequence with this ID is already registered, that instance is returned and the
         // freshly loaded copy is discarded. Repeated loads therefore do not duplicate entries,
         // provider callbacks or timers.
         if (existing != null)
            return existing;
         registerSequence(sequence, p_processing, p_isOutput);
      }

      // Only newly registered sequences reach here, so onLoad and expiry scheduling run once per
      // registered sequence.
      Provider provider = getProvider(sequence.getProviderName());
      if (provider != null)
         provider.onLoad(sequence);
      onSetExpires(sequence);
      return sequence;
   }

   private void registerSequence(SequenceImpl p_sequence, Processing p_processing, boolean p_isOutput)
   {
      int direction = p_isOutput ? OUTPUT : INPUT;
      synchronized (locks[direction])
      {
         addToMapOfLists(p_processing, p_sequence, processingToSequences[direction]);
         idToSequences[direction].put(p_sequence.getID(), p_sequence);
      }
   }

   private static void addToMapOfLists(Object p_key, Object p_value, Map p_map)
   {
      List list = (List) p_map.get(p_key);
      if (list == null)
      {
         list = new ArrayList();
         p_map.put(p_key, list);
      }
      list.add(p_value);
   }

   /**
    * Unlike addToMapOfLists, this checks with equals and skips a value already in the list.
    */
   private static void addToMapOfListsOnce(Object p_key, Object p_value, Map p_map)
   {
      List list = (List) p_map.get(p_key);
      if (list == null)
      {
         list = new ArrayList();
         p_map.put(p_key, list);
      }
      if (!(list.contains(p_value)))
         list.add(p_value);
   }

   private ISequence[] getSequences(String p_idPrefix, Processing p_processing, boolean p_isOutput)
   {
      int direction = p_isOutput ? OUTPUT : INPUT;
      ArrayList sequences;
      synchronized (locks[direction])
      {
         sequences = (ArrayList) processingToSequences[direction].get(p_processing);
      }
      // The internal list is handed to toArray or iterated directly rather than copied.
      if (sequences == null || sequences.size() == 0)
         return NO_ISEQUENCE;
      // A null prefix returns every sequence of the processing, and an empty prefix has the same
      // effect through startsWith.
      if (p_idPrefix == null)
         return (ISequence[]) sequences.toArray(NO_ISEQUENCE);
      ArrayList result = new ArrayList(sequences.size());
      for (Iterator i = sequences.iterator() ; i.hasNext() ;)
      {
         Sequence sequence = (Sequence) i.next();
         if (sequence.getID().startsWith(p_idPrefix))
            result.add(sequence);
      }
      return (ISequence[]) result.toArray(NO_ISEQUENCE);
   }

   private void obtainMsgStoreImplementation()
   {
      if (!msgStoreObtained)
      {
         try
         {
            msgStore = (MsgStoreTx) Context.getInstance("msg.store");
         }
         catch (InstanceNotFoundException e)
         {}
         msgStoreObtained = true;
      }
   }

   private static class SequenceExpirationTask
      extends TimerTask
   {
      ISequence sequence;

      public SequenceExpirationTask(ISequence p_sequence)
      {
         sequence = p_sequence;
      }

      public void run()
      {
         try
         {
            sequence.expire();
         }
         catch (Exception e)
         {
            log.error("Error expiring sequence", e);
         }
      }
   }

   private synchronized void lazyEndpointInit()
   {
      if (!lazyEndpointInitDone)
      {
         // The flag is set before the loop because onPublishDone returns early while it is still
         // false.
         lazyEndpointInitDone = true;
         ServiceEndpoint[] endpoints = Registry.getServiceEndpoints();
         for (int i = 0; i < endpoints.length; i++)
         {
           onPublishDone(endpoints[i]);
         }
      }
   }
}
