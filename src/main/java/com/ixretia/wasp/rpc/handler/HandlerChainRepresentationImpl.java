package com.ixretia.wasp.rpc.handler;

import com.garnetor.debug.Category;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.HandlerInfo;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.handler.HandlerChainFactory;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;

/**
 * The class keeps information to the handlers of a chain and builds <code>HandlerChain</code>
 * for a particular message processing direction (IN/OUT).
 */
public class HandlerChainRepresentationImpl implements HandlerRepository.HandlerChainRepresentation,
        PropertyChangeListener {
    private static final Category cat = Category.getCategory("com.ixretia.wasp.rpc.handler.HandlerChainRepresentationImpl");

    private Map clazzTohandlerInstance; // (Class -> Handler)

    // All fields in this class that affect the registry, must be reflected on change
    private Map directionToHandlerChain; // used to cache new chain for direction

    private List handlerInfos; // list of handlerinfos
    private boolean registered;  // true once setRegistered has been called
    private HandlerRepository handlerRep; // reference to JAXRPC Handler Repository

    public HandlerChainRepresentationImpl() {
        clazzTohandlerInstance = new HashMap(11, 0.75f);
        directionToHandlerChain = new HashMap(11, 0.75f);

        handlerInfos = new ArrayList();
        registered = false;
        handlerRep = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
    }


    /**
     * Each given entry must be a WaspHandlerInfoImpl, or the listener registration throws a
     * ClassCastException after the entries are already added.
     */
    public void registerHandlers(List handlers) {
        handlerInfos.addAll(handlers);
        addPropertyRegistration(handlers);
        registryRecordChanged();
    }

    /**
     * Any change to the handler list or to a handler's properties drops every cached chain; the
     * next getHandlerChain call rebuilds it.
     */
    private void registryRecordChanged() {
        synchronized (directionToHandlerChain) {
            directionToHandlerChain.clear();
        }
    }

    public javax.xml.rpc.handler.HandlerChain getHandlerChain(int direction) {
        return (javax.xml.rpc.handler.HandlerChain) directionToHandlerChain.get(new Integer(direction));
    }


    /*
    * Builds a new handler chain for direction and processingType.
    *
    * @param direction
    * @param defaultHandlerInfos
    * @param processingType
    * @return the new <code>javax.xml.rpc.handler.HandlerChain</code> instance.
    */
    private HandlerChain buildChain(int direction, List defaultHandlerInfos, int processingType) {
        Map iNameToInPosition = new HashMap(); // keep IN position for handlerInfo by instance name
        Map iNameToOutPosition = new HashMap(); // keep OUT position for handlerInfo by instance name
        Map iNameToFaultPosition = new HashMap(); // keep FAULT position for handlerInfo by instance name
        List handlerInfos = new ArrayList(); // merged list, default + current
        handlerInfos.addAll(defaultHandlerInfos);
        handlerInfos.addAll(this.handlerInfos);
        List currentPositionToRealPosition = new ArrayList(); // keep current positions in handlerInfos list
        List resultHandlerInfos = new ArrayList();
        // Each counter starts at -1 so that the first handler counted for a direction gets
        // position 0.
        int inPosition = -1; // number of inbound handlers
        int outPosition = -1; // number of outbound handlers
        int faultPosition = -1; // number of fault handlers

        // fill iNameToInPosition, iNameToOutPosition and iNameToFaultPosition for handlerInfo by instance name
        for (Iterator it = handlerInfos.iterator(); it.hasNext();) {
            WaspHandlerInfo handlerInfo = (WaspHandlerInfo) it.next();
            // filter handler inforations
            if ((handlerInfo.getDirection() & direction) == direction) {
                // add handler for current direction
                resultHandlerInfos.add(handlerInfo);
                // Records the instance name for each selected handler, in the same order as
                // resultHandlerInfos.
                currentPositionToRealPosition.add(((WaspHandlerInfoImpl) handlerInfo).getInstanceName());
            }

            // Positions are counted over the merged list (defaults first, then this chain's own),
            // not only over the handlers selected for the requested direction.
            if ((handlerInfo.getDirection() & WaspHandlerInfo.DIRECTION_IN) == WaspHandlerInfo.DIRECTION_IN) {
                inPosition = inPosition + 1;
                // A later handler with the same instance name overwrites the earlier entry, so
                // duplicate names share the last position recorded.
                iNameToInPosition.put(((WaspHandlerInfoImpl) handlerInfo).getInstanceName(),
                        new Integer(inPosition));
            }
            if ((handlerInfo.getDirection() & WaspHandlerInfo.DIRECTION_OUT) == WaspHandlerInfo.DIRECTION_OUT) {
                outPosition = outPosition + 1;
                iNameToOutPosition.put(((WaspHandlerInfoImpl) handlerInfo).getInstanceName(),
                        new Integer(outPosition));
            }
            // A handler counts as a fault handler only when both bits of DIRECTION_FAULT are set, so 4 or 8
            // alone does not advance the fault counter.
            if ((handlerInfo.getDirection() & WaspHandlerInfo.DIRECTION_FAULT) == WaspHandlerInfo.DIRECTION_FAULT) {
                // fault handler
                faultPosition = faultPosition + 1;
                iNameToFaultPosition.put(((WaspHandlerInfoImpl) handlerInfo).getInstanceName(),
                        new Integer(faultPosition));
            }


        }

        // build DirectionPositionEntry
        HandlerRepository.DirectionPositionEntry[] directionPostitions =
                new HandlerRepository.DirectionPositionEntry[resultHandlerInfos.size()];

        // The three counters start again at -1; they are overwritten handler by handler below.
        inPosition = -1;
        outPosition = -1;
        faultPosition = -1;
        int k = 0;
        // A direction the handler does not take part in has no map entry; it keeps the value from
        // the previous handler. Example: handlers with directions 1, 2, 3 give entries (out -1, in
        // 0), (out 0, in 0), (out 1, in 1).
        for (Iterator j = resultHandlerInfos.iterator(); j.hasNext();) {
            WaspHandlerInfoImpl hInfo = (WaspHandlerInfoImpl) j.next();
            Integer inPositionI = (Integer) iNameToInPosition.get(hInfo.getInstanceName());
            Integer outPositionI = (Integer) iNameToOutPosition.get(hInfo.getInstanceName());
            Integer faultPositionI = (Integer) iNameToFaultPosition.get(hInfo.getInstanceName());

            // set handlers postitions as new or reuse of previous position.
            // if the postion is modified, set it for subsequent handlers.
            if (inPositionI != null)
                inPosition = inPositionI.intValue();
            if (outPositionI != null)
                outPosition = outPositionI.intValue();
            if (faultPositionI != null)
                faultPosition = faultPositionI.intValue();


            directionPostitions[k++] = new HandlerRepository.DirectionPositionEntry(outPosition,
                    inPosition,
                    faultPosition);
        }


        // The handler instance map is passed in rather than copied, so it is shared by every chain
        // this object builds and is emptied by destroy.
        HandlerChain chain =
                HandlerChainFactory.newInstance(resultHandlerInfos,
                        currentPositionToRealPosition,
                        clazzTohandlerInstance,
                        processingType,
                        directionPostitions);
        return chain;
    }

    /**
     * @return String representation of the chain.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator chainIT = handlerInfos.iterator(); chainIT.hasNext();) {
            sb.append(chainIT.next());
        }
        return sb.toString();
    }

    public int getHandlersCount() {
        return handlerInfos.size();
    }

    public WaspHandlerInfo getHandler(final int position) {
        return (WaspHandlerInfo) handlerInfos.get(position);
    }

    public javax.xml.rpc.handler.HandlerChain getHandlerChain(int direction, int processingType) {
        HandlerChain handlerChain;
        // Lookup, build and store all happen under one lock, so concurrent callers for the same
        // direction build the chain only once.
        synchronized (directionToHandlerChain) {
            handlerChain = getHandlerChain(direction);
            if (handlerChain == null) {
                // build new chain from default handler info and current.
                HandlerRepository.HandlerChainRepresentation defaultEntry;
                // Processing type 1 takes the client defaults; any other value takes the server
                // defaults.
                if (processingType == 1)
                    defaultEntry = handlerRep.getHandlerChain("DefaultClientHandlers");
                else
                    defaultEntry = handlerRep.getHandlerChain("DefaultServerHandlers");

                handlerChain = buildChain(direction, defaultEntry.getHandlers(), processingType);
                // The cache key is the direction alone, so a later call with the same direction
                // but a different processing type gets this cached chain.
                directionToHandlerChain.put(new Integer(direction), handlerChain);
            }
        }

        return handlerChain;
    }

    public int registerHandler(WaspHandlerInfo handler) {
        return registerHandler(handler, WaspHandlerInfo.POSITION_LAST);
    }

    public int registerHandler(WaspHandlerInfo handler, int position) {
        return registerHandler(handler, ((WaspHandlerInfoImpl) handler).getHandlerInstance(), position);
    }

    public int registerHandler(WaspHandlerInfo info, Handler handler, int position) {
        // POSITION_LAST appends; any other value must be a valid list index or add throws.
        if (position == WaspHandlerInfo.POSITION_LAST) {
            handlerInfos.add(info);
        } else {
            handlerInfos.add(position, info);
        }

        ((WaspHandlerInfoImpl) info).addPropertyChangeListener(this);
        ((WaspHandlerInfoImpl) info).setHandlerInstance(handler);
        registryRecordChanged();
        // indexOf returns the first equal entry, which may come before the one just added if an
        // equal info was already in the list.
        return handlerInfos.indexOf(info);
    }

    /**
     * Registers the handler unless a fault handler with the same instance name
     * is already registered; in that case the position of the existing one is returned.
     *
     * @param handlerInfo
     * @param position
     * @param updateExisting
     * @return position of the registered or existing handler
     */
    public int registerHandlerBC(WaspHandlerInfo handlerInfo, int position, boolean updateExisting) {
        // if there is same handler with direction FAULT then ignore
        if (handlerInfo.getDirection() == WaspHandlerInfo.DIRECTION_FAULT) {
            synchronized (handlerInfos) {
                for (Iterator it = handlerInfos.iterator(); it.hasNext();) {
                    WaspHandlerInfoImpl info = (WaspHandlerInfoImpl) it.next();
                    String instanceName = ((WaspHandlerInfoImpl) handlerInfo).getInstanceName();
                    if (instanceName != null && instanceName.equals(info.getInstanceName()) &&
                            info.getDirection() == WaspHandlerInfo.DIRECTION_FAULT) {
                        return handlerInfos.indexOf(info);
                    }
                }
            }
        }
        return registerHandler(handlerInfo, position);
    }

    /**
     * This removes entries and clears the chain cache, so the next chain is rebuilt without the
     * removed handler.
     */
    public void unregisterHandlerBC(String hpName, int direction) {
        synchronized (handlerInfos) {
            for (Iterator it = handlerInfos.iterator(); it.hasNext();) {
                WaspHandlerInfoImpl info = (WaspHandlerInfoImpl) it.next();
                if (hpName.equals(info.getInstanceName()) && info.getDirection() == direction) {
                    it.remove();
                }
            }
        }
        registryRecordChanged();
    }

    public boolean unregisterHandler(WaspHandlerInfo handler) {
        return unregisterHandlerInfo(handler);
    }

    boolean unregisterHandlerInfo(HandlerInfo handler) {
        registryRecordChanged();
        return handlerInfos.remove(handler);
    }

    /**
     * Removal is by value, so when an equal entry comes earlier in the list, that one is removed
     * instead of the one at this position.
     */
    public boolean removeHandler(int position) {
        WaspHandlerInfo handlerInfo = getHandler(position);
        registryRecordChanged();
        return handlerInfos.remove(handlerInfo);
    }

    /**
     * Returns the live internal list, so callers that change it directly bypass listener
     * registration and cache clearing.
     */
    public List getHandlerInfos() {
        return handlerInfos;
    }

    /**
     * Returns a new wrapper on each call; the mapping from external to internal info objects lives
     * only in that wrapper instance.
     */
    public List getHandlers() {
        return new HandlerInfoListWrapper(this);
    }

    /**
     * Setter for handlerInfos
     *
     * @param handlerInfos A list containing HandlerInfo items
     */
    public void setHandlers(List handlerInfos) {
        // map handler info to internal WaspHandlerInfo
        for (Iterator it = handlerInfos.iterator(); it.hasNext();) {

            WaspHandlerInfo info =
                    (WaspHandlerInfo) HandlerInfoListWrapper.createHandlerInfoToInternal(it.next());
            registerHandler(info);
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered() {
        registered = true;
    }

    /**
     * Every cached handler gets destroy before the map is emptied, so instances are not reused
     * afterwards.
     */
    private void releaseInstances() {
        synchronized (clazzTohandlerInstance) {
            for (Iterator it = clazzTohandlerInstance.keySet().iterator(); it.hasNext();) {
                Handler handler = (Handler) clazzTohandlerInstance.get(it.next());
                handler.destroy();
            }
            clazzTohandlerInstance.clear();
        }
    }

    public void destroy() {
        // destroy and drop cached handler instances
        releaseInstances();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        registryRecordChanged();
    }

    private void addPropertyRegistration(List handlerInfos) {
        for (Iterator it = handlerInfos.iterator(); it.hasNext();) {
            WaspHandlerInfoImpl handlerInfo = (WaspHandlerInfoImpl) it.next();
            handlerInfo.addPropertyChangeListener(this);
        }
    }

    /**
     * Handler instances and info objects are shared with the clone, not duplicated; only the lists
     * and maps are new. The chain cache starts empty.
     */
    public synchronized Object clone() {
        HandlerChainRepresentationImpl chain = new HandlerChainRepresentationImpl();
        chain.clazzTohandlerInstance.putAll(clazzTohandlerInstance);
        chain.handlerInfos.addAll(handlerInfos);
        // register property listeners for handlerInfos
        for (Iterator it = chain.handlerInfos.iterator(); it.hasNext();) {
            WaspHandlerInfoImpl info = (WaspHandlerInfoImpl) it.next();
            info.addPropertyChangeListener(chain);
        }
        return chain;
    }


    /**
     * Wrapper for external handler info.
     * It is possible to use normal HandlerInfo as new entries for handler info,
     * but they are wrapped to WaspHandlerInfoImpl before added.
     */
    private static class HandlerInfoListWrapper implements List {

        private HandlerChainRepresentationImpl observer;
        // keep internal WaspHandlerInfo instance for HandlerInfo instance
        private HashMap handlerInfoToInternal = new HashMap(3, 0.75f);

        public HandlerInfoListWrapper(HandlerChainRepresentationImpl observer) {
            this.observer = observer;
        }


        public int size() {
            return observer.handlerInfos.size();
        }

        public boolean isEmpty() {
            return observer.handlerInfos.isEmpty();
        }

        public Iterator iterator() {
            return observer.handlerInfos.iterator();
        }

        public Object[] toArray() {
            return observer.handlerInfos.toArray();
        }

        public Object[] toArray(Object[] objects) {
            return observer.handlerInfos.toArray(objects);
        }

        /**
         * A plain HandlerInfo is wrapped before it is registered, and the wrapper keeps the pair
         * so that remove and indexOf can find the internal object.
         */
        public boolean add(Object o) {
            observer.registerHandler((WaspHandlerInfo) registerHandlerInfo(o));
            return true;
        }

        /**
         * An object that was not added through this wrapper has no mapping, so null is passed on
         * and nothing is removed.
         */
        public boolean remove(Object o) {
            synchronized (handlerInfoToInternal) {
                Object toBeRemoved = handlerInfoToInternal.get(o);
                return observer.unregisterHandlerInfo((HandlerInfo) toBeRemoved);
            }
        }

        public boolean contains(Object o) {
            return observer.handlerInfos.contains(o);
        }

        public boolean containsAll(Collection collection) {
            boolean ret = true;
            for (Iterator it = collection.iterator(); it.hasNext() && ret == true;) {
                ret = observer.handlerInfos.contains(handlerInfoToInternal(it.next()));
            }
            return ret;
        }

        public boolean addAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(int i, Collection collection) {
            throw new UnsupportedOperationException();
        }

        public boolean removeAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        public boolean retainAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        /**
         * This empties the list and clears the chain cache, so previously built chains are
         * dropped.
         */
        public void clear() {
            synchronized (handlerInfoToInternal) {
                handlerInfoToInternal.clear();
            }
            observer.handlerInfos.clear();
            observer.registryRecordChanged();
        }

        public Object get(int i) {
            return observer.handlerInfos.get(i);
        }

        public Object set(int i, Object o) {
            throw new UnsupportedOperationException();
        }

        public void add(int i, Object o) {
            throw new UnsupportedOperationException();
        }

        public Object remove(int i) {
            throw new UnsupportedOperationException();
        }

        public int indexOf(Object o) {
            return observer.handlerInfos.indexOf(handlerInfoToInternal(o));
        }


        public int lastIndexOf(Object o) {
            return observer.handlerInfos.lastIndexOf(handlerInfoToInternal(o));
        }

        public ListIterator listIterator() {
            return observer.handlerInfos.listIterator();
        }

        public ListIterator listIterator(int i) {
            return observer.handlerInfos.listIterator(i);
        }

        public List subList(int i, int i1) {
            return observer.handlerInfos.subList(i, i1);
        }


        private Object registerHandlerInfo(Object handlerInfo) {
            Object ret = createHandlerInfoToInternal(handlerInfo);
            synchronized (handlerInfoToInternal) {
                handlerInfoToInternal.put(handlerInfo, ret);
            }
            return ret;
        }

        static Object createHandlerInfoToInternal(Object handlerInfo) {
            // map handler info to internal WaspHandlerInfo
            Object ret = handlerInfo;
            if (handlerInfo instanceof HandlerInfo) {
                ret = new WaspHandlerInfoImpl((HandlerInfo) handlerInfo);
            }
            return ret;
        }

        /**
         * An object with no mapping is looked up as itself, which covers entries that are already
         * internal infos.
         */
        private Object handlerInfoToInternal(Object handlerInfo) {
            Object ret;
            synchronized (handlerInfoToInternal) {
                ret = handlerInfoToInternal.get(handlerInfo);
            }
            if (ret == null) {
                ret = handlerInfo;
            }
            return ret;
        }
    }
}
