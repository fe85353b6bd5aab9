package org.ixretia.monitoring;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manager, which is responsible for dispatching (fire) {@link Event event} to registered
 * {@link EventListener listeners}. For any type of {@link Event} several EventListeners can be registered.
 * It also allows control of log listeners.
 */
public class EventManager {

    /* Contains registered event listeners. The key is called distriminator. It
     * is some String which differentiates set of listeners for particular type of events.
     */
    private static Map eventListeners = new HashMap();

    /**
     * How many times the eventListeners collection is used now by some thread.
     * You can avoid changing the collection while it is readed if you test this variable.
     * You MUST embrace any work with eventListenerReaders in synchronized(eventListeners)
     * because this variable is not supposed to be thread-safe.
     */
    private static int eventListenerReaders = 0;

    static Class eventManagerClass;

    /**
     * This should fire event, which means it will deliver event to all registered listeners.
     * Any problems with event processing can be obtained only from output stream. It is not possible to
     * catch some exception at calling of this method.
     */
    public static void fireEvent(Event event) {
        processEvent(event);
    }

    /**
     * Wraps dispatch so no exception reaches the caller of fireEvent; failures only go to LogLog.
     */
    private static void processEvent(Event event) {
        try {
            callEventListeners(event);
        } catch (Exception e) {
            // Resolves and caches the EventManager class on first failure to use its name as the
            // log message.
            LogLog.error( (eventManagerClass == null ?
                eventManagerClass = loadClass("org.ixretia.monitoring.EventManager") : eventManagerClass).getName(), e);
        }
    }

    private static void callEventListeners(Event event) {
        String type = event.getType();
        // Events without a type are dropped silently, as are types with no registered listeners.
        if(type == null) return;

        EventListener[] listeners = getListeners(type);
        if(listeners == null) return;

        // Iterates a snapshot array, so listeners added or removed meanwhile do not affect this
        // dispatch; one listener's exception does not stop the rest.
        for (int i = 0; i < listeners.length; i++) {
            EventListener eventListener = listeners[i];
            try {
                eventListener.handle(event);
            }catch(Exception e) {
                LogLog.error("Exception in LogEvent handler "+eventListener.getClass().getName()+" occured.", e);
            }
        }
    }

    /**
     * Adds a new <code>EventListener</code> to the handler list of
     * type <code>eventType</code> object.
     *
     * @param eventType - type of the <code>Event</code> to handle
     * @param eventListener - new <code>EventListener</code> for the handler
     */
    public static void addListener(String eventType, EventListener eventListener) {
        synchronized(eventListeners) {
            // Writers wait until no reader is inside a get; readers signal through notifyAll when
            // they leave. Interrupts are swallowed and the wait retried.
            while (eventListenerReaders > 0) {
                try {
                    eventListeners.wait();
                } catch (Exception e) {
                }
            }
            List list = (List)eventListeners.get(eventType);
            if(list == null) {
                list = new ArrayList();
                eventListeners.put(eventType, list);
            }
            // Duplicates by equals are ignored, so a listener appears at most once per type.
            if(list.contains(eventListener) == false) list.add(eventListener);
        }
    } //addListener

    /**
     * Returns list of <code>EventListener</code>s which are associated with given
     * <code>eventType</code> discriminator.
     *
     * @param eventType type of the EventHandlers
     * @return the array of <code>EventListener</code>s with given type or null
     */
    public static EventListener[] getListeners(String eventType) {
        // Only the counter update is locked; the map read itself runs unlocked while writers are
        // held off by the nonzero count.
        synchronized (eventListeners) {
            eventListenerReaders++;
        }
        try {
            List list = (List)eventListeners.get(eventType);
            EventListener[] eventListener = null;
            if(list != null) {
                // Returns a copy; null when the type was never registered, but an empty array
                // after removeListeners cleared its list.
                eventListener = (EventListener[])list.toArray(new EventListener[0]);
            }
            return eventListener;
        }finally {
            synchronized (eventListeners) {
                eventListenerReaders--;
                eventListeners.notifyAll();
            }
        }
    }

    /**
     * Returns the set of all <code>EventListeners</code>
     *
     * @return new <code>EventListener</code> instance array
     */
    public static EventListener[] getListeners() {
        synchronized (eventListeners) {
            eventListenerReaders++;
        }
        try {
            ArrayList all = new ArrayList();
            Collection lists = eventListeners.values();
            Iterator listIt = lists.iterator();
            while(listIt.hasNext()) {
                List list = (List)listIt.next();
                for (int i = 0; i < list.size(); i++) {
                    EventListener eventListener = (EventListener)list.get(i);
                    // The same listener registered for several types is listed once; null, not an
                    // empty array, when there are none.
                    if(all.contains(eventListener) == false) all.add(eventListener);
                }
            }
            EventListener[] listeners = null;
            if(all.size() > 0) {
                listeners = (EventListener[])all.toArray(new EventListener[0]);
            }
            return listeners;
        } finally {
            synchronized (eventListeners) {
                eventListenerReaders--;
                eventListeners.notifyAll();
            }
        }
    }

    /**
     * Remove <code>EventListener</code> instance from list, which can be used for <code>eventType</code> objects
     * processing. Eq. if some listener can't process <code>eventType</code> type of <code>Event</code> it will be not
     * called for this type of objects.
     *
     * @param eventType   type of the handler
     * @param eventListener the handler which is to be removed
     */
    public static void removeListener(String eventType, EventListener eventListener) {
        synchronized(eventListeners) {
            while (eventListenerReaders > 0) {
                try {
                    eventListeners.wait();
                } catch (Exception e) {
                }
            }
            List list = (List)eventListeners.get(eventType);
            if(list == null) return;

            // Only the first equal entry is removed, which is enough since addListener prevents
            // duplicates.
            for(int i=0; i < list.size(); i++) {
                EventListener el = (EventListener)list.get(i);
                if(eventListener.equals(el)) {
                  list.remove(eventListener);
                  return;
                }
            }
        }
    } // removeListener

    public static void removeListeners(String eventType) {
        synchronized(eventListeners) {
            while (eventListenerReaders > 0) {
                try {
                    eventListeners.wait();
                } catch (Exception e) {
                }
            }
            List list = (List)eventListeners.get(eventType);
            if(list == null) return;

            // Clears the list but keeps the empty entry in the map.
            list.clear();
        }
    } // removeListeners

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }catch (ClassNotFoundException e) {
            // A missing class is turned into an Error, so callers are not forced to catch it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
