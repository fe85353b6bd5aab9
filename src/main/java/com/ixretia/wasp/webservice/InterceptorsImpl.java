package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.soap.EnvelopeCaching;
import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.ixretia.wasp.webservice.Interceptors;

/**
 * This processing provides generic entity, which can be registered into
 * repository.
 *
 */
public abstract class InterceptorsImpl implements Interceptors,
        PostRegistrable, Cloneable, FinalizationSupport.Finalizable {

    /**
     * Category used for the error logged when appending past the end fails in insert(Interceptor,
     * int).
     */
    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.InterceptorsImpl");

    /**
     * Initial capacity of the pending list; only a sizing hint, not a limit.
     */
    protected static final short INITIAL_SIZE = 5;

    /**
     * Contains entries that waits for registration. List contains
     * <code>InterceptorEntry</code> entries.
     */
    protected List dirtyInterceptors;

    protected WASPConfigurationImpl waspConfiguration;

    /**
     * Registrated interceptors are stored into the
     * <code>InterceptorRepository</code> (aka <code>InterceptorRegistry</code>).
     */
    protected InterceptorRepositoryImpl iRepo;

    /**
     * Key for the interceptors in interceptor registry. In general, it is the
     * same key for interceptor chain.
     */
    protected String interceptorsID = null;

    /**
     * Flag, when this processing was registered. When this property is true,
     * all entries in <code>dirtyInterceptors</code> were already registered.
     */
    protected boolean registrated = false;

    /**
     * Cache that is disabled as soon as the chain contains an interceptor outside the certified
     * set, or whenever an interceptor is added after registration.
     */
    private EnvelopeCaching envelopeCache = null;

    public void setEnvelopeCache(EnvelopeCaching envelopeCache) {
        this.envelopeCache = envelopeCache;
    }


    /**
     * Both lookups must yield these concrete classes; any other implementation fails construction
     * with a RuntimeException instead of a later ClassCastException.
     */
    public InterceptorsImpl() {
        try {
            waspConfiguration = (WASPConfigurationImpl) Context
                    .getInstance("com.ixretia.wasp.WASPConfigurationImpl");
        } catch (ClassCastException e) {
            throw new RuntimeException("Unsupported repository implementation! ("
                    + e.getMessage() + ")");
        }
        try {
            iRepo = (InterceptorRepositoryImpl) Context
                    .getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
        } catch (ClassCastException e) {
            throw new RuntimeException("Unsupported repository implementation! ("
                    + e.getMessage() + ")");
        }
        // Holds entries until postRegistrate moves them into the repository chain; after that this
        // field is null.
        dirtyInterceptors = new ArrayList(INITIAL_SIZE);
    }

    /**
     * Returns interceptor on given position. If this instance is already
     * registered, interceptor will be retrieved from repository.
     *
     * @param the
     *                zero-based position of processed interceptor.
     * @return interceptor
     * @throws IndexOutOfBoundsException
     */
    public org.garnetor.wasp.interceptor.Interceptor get(int position)
            throws IndexOutOfBoundsException {

        // Bounds are checked against the repository chain once registered, otherwise against the
        // pending list.
        checkSize(position);

        org.garnetor.wasp.interceptor.Interceptor interceptor = null;

        if (isRegistered()) {
            // Once registered the live instance is looked up by its configuration name, so the
            // repository decides which object is returned.
            String confName = getInterceptors()[position].name;
            interceptor = iRepo.getInterceptor(confName);
        } else {
            interceptor = ((InterceptorEntry) dirtyInterceptors.get(position)).interceptor;
        }

        return interceptor;
    }

    /**
     * Returns direction of interceptor on given position.
     *
     * @return direction of interceptor
     * @throws IndexOutOfBoundsException
     * @see #get(int)
     */
    public int getDirection(int position) throws IndexOutOfBoundsException {
        checkSize(position);
        if (isRegistered()) {
            return getInterceptors()[position].direction;
        } else {
            return ((InterceptorEntry) dirtyInterceptors.get(position)).direction;
        }
    }

    /**
     * Sets direction for interceptor at given position. If interceptor is
     * already registered, repository information will be modified.
     *
     * @param the
     *                zero-based position of processed interceptor.
     * @param new
     *                direction of interceptor.
     * @throws IndexOutOfBoundsException
     */
    public void setDirection(int position, int direction)
            throws IndexOutOfBoundsException {
        checkSize(position);
        if (isRegistered()) {
            // The direction is set on the entry in the repository chain itself.
            iRepo.getChain(getInterceptorsID(false)).setDirection(position, direction);
        } else {
            ((InterceptorEntry) dirtyInterceptors.get(position)).direction = direction;
        }
    }

    /**
     * Inserts interceptor on the given position, if it is possible. If
     * interceptor is already registered, it is registered also to repository.
     *
     * @param zero-based
     *                position of interceptor. <code>Integer.MAX_VALUE</code>
     *                means: push onto the end, zero means push onto front.
     * @param new
     *                interceptor to add with processing
     * @param direction
     *                of interceptor
     * @throws IndexOutOfBoundsException
     *                 when it is not possible to insert interceptor to given
     *                 position.
     */
    public synchronized void insert(int position,
                                    org.garnetor.wasp.interceptor.Interceptor instance, int direction)
            throws IndexOutOfBoundsException {

        // After registration the instance first gets a configuration name, and the chain is then
        // edited by that name.
        if (isRegistered()) {
            String confName = waspConfiguration.registerInterceptor(instance);
            switch (position) {
                case 0:
                    addInterceptor(confName, direction, 0);
                    break;
                case Integer.MAX_VALUE:
                    addInterceptor(confName, direction);
                    break;
                default:
                    // Zero and Integer.MAX_VALUE skip the bounds check because front and end are
                    // always valid; anything else must lie in 0..size.
                    checkSizeForInserting(position);
                    addInterceptor(confName, direction, position);
            }
        } else {
            // The requested position is kept so registerDirtyInterceptors can replay the insert at
            // the same slot.
            InterceptorEntry entry = new InterceptorEntry(null, instance,
                    direction, position);
            switch (position) {
                case 0:
                    dirtyInterceptors.add(0, entry);
                    break;
                case Integer.MAX_VALUE:
                    dirtyInterceptors.add(entry);
                    break;
                default:
                    checkSizeForInserting(position);
                    dirtyInterceptors.add(position, entry);
            }
        }
    }

    /**
     * Inserts interceptor on the end of chain. If interceptor is already
     * registered, it is registered.
     *
     * @param new
     *                interceptor to add with processing
     * @param direction
     *                of interceptor
     */
    public void insert(org.garnetor.wasp.interceptor.Interceptor instance,
                       int direction) {
        try {
            // Integer.MAX_VALUE means append, so no index error should occur; if one does it is
            // logged, not thrown.
            insert(Integer.MAX_VALUE, instance, direction);
        } catch (IndexOutOfBoundsException e) {
            log.error(e);
        }
    }

    /**
     * Removes interceptor at given position. If interceptor is already
     * registered, it is removed from repository.
     *
     * @param the
     *                zero-based position of removed entry.
     * @throws IndexOutOfBoundsException
     */
    public synchronized void remove(int position) throws IndexOutOfBoundsException {
        checkSize(position);

        if (isRegistered()) {
            String confName = getInterceptors()[position].name;
            removeInterceptor(confName);
            // Only names made for transient instances are dropped from the configuration;
            // configured interceptors stay registered there.
            if (confName.startsWith("WASP.transientInstanceName")) {
                waspConfiguration.unregisterInterceptor(confName);
            }
        } else {
            dirtyInterceptors.remove(position);
        }
    }

    /**
     * Removes interceptor instance from this processing. If interceptor is
     * already registered, entry is removed from repository.
     *
     * @param existing
     *                instance of interceptor to remove
     */
    public synchronized boolean remove(org.garnetor.wasp.interceptor.Interceptor instance) {

        boolean wasModified = false;

        if (isRegistered()) {
            InterceptorEntry[] entries = getInterceptors();
            for (int i = 0; i < entries.length; i++) {
                // Matches by identity, not equals, and removes every entry that holds the same
                // instance.
                if (instance == entries[i].interceptor) {
                    String confName = entries[i].name;
                    removeInterceptor(confName);
                    if (confName.startsWith("WASP.transientInstanceName")) {
                        waspConfiguration.unregisterInterceptor(confName);
                    }
                    wasModified = true;
                }
            }
            return wasModified;
        } else {
            // The iterator's remove is used so the list is not modified outside the iteration,
            // which would throw ConcurrentModificationException.
            for (Iterator it = dirtyInterceptors.iterator(); it.hasNext();) {
                InterceptorEntry entry = (InterceptorEntry) it.next();
                if (instance == entry.interceptor) {
                    it.remove();
                    wasModified = true;
                }
            }
        }
        return wasModified;
    }

    public int size() {
        if (isRegistered()) {
            return getInterceptors().length;
        } else {
            return dirtyInterceptors.size();
        }
    }

    /**
     * Must run exactly once: it sets the ID that makes isRegistered true, and from then on every
     * method reads the repository instead of the pending list.
     */
    public void postRegistrate(String interceptorsID) {
        if (registrated) {
            throw new IllegalStateException("postRegistrate can be run only once..");
        }
        registrated = true;
        this.interceptorsID = interceptorsID;
        // Registration must come before the cache check, because the check reads the chain this
        // step fills.
        registerDirtyInterceptors();
        checkEnvelopeCaching();
    }

    /**
     * Class names whose presence still allows envelope caching; any other interceptor class
     * disables it.
     */
    private static Set certifiedInterceptors = new HashSet(13, 0.75f) {
        {
            this.add("com.garnetor.wasp.interceptor.DIMEInterceptor");
            this.add("com.garnetor.wasp.interceptor.MultipartInterceptor");
            this.add("com.garnetor.wasp.interceptor.DebugInterceptor");
        }
    };

    private void checkEnvelopeCaching() {
        InterceptorEntry[] entries = getInterceptors();

        // getInterceptors returns an empty array rather than null, so an empty chain keeps the
        // cache enabled.
        if (entries == null) disableEnvelopeCache();

        // One uncertified entry is enough to disable the cache, so the loop stops at the first
        // one.
        for (int i = 0; i < entries.length; i++) {
            InterceptorEntry entry = entries[i];
            if (!certifiedInterceptor(entry)) {
                disableEnvelopeCache();
                return;
            }
        }
    }

    private void disableEnvelopeCache() {
        if (this.envelopeCache != null) {
            this.envelopeCache.disable();
        }
    }

    private boolean certifiedInterceptor(InterceptorEntry entry) {
        if (entry == null) return false;
        org.garnetor.wasp.interceptor.Interceptor interceptor = entry.interceptor;
        if (interceptor == null) return false;
        return certifiedInterceptors.contains(interceptor.getClass()
                .getName());
    }

    /**
     * Checks the size properly. If <code>instance</code> is registered, its
     * size is based on the size of chain in repository. In any other case,
     * the containing list of dirtyInterceptors is used for validation.
     */
    protected void checkSize(int position) throws IndexOutOfBoundsException {
        if (isRegistered()) {
            if (position < 0 || position >= getInterceptors().length) {
                throw new IndexOutOfBoundsException("index: " + position
                        + ", size: " + getInterceptors().length);
            }
        } else {
            if (position < 0 || position >= dirtyInterceptors.size()) {
                throw new IndexOutOfBoundsException("index: " + position
                        + ", size: " + dirtyInterceptors.size());
            }
        }
    }

    /**
     * Same as <code>checkSize(int)</code>, but checks for inserting.
     * Everytime interceptor can be inserted to the size of the list.
     */
    protected void checkSizeForInserting(int position)
            throws IndexOutOfBoundsException {
        if (isRegistered()) {
            // Inserting at index == size is allowed and appends, unlike checkSize, which needs
            // index < size.
            if (position < 0 || position > getInterceptors().length) {
                throw new IndexOutOfBoundsException("index: " + position
                        + ", size: " + getInterceptors().length);
            }
        } else {
            if (position < 0 || position > dirtyInterceptors.size()) {
                throw new IndexOutOfBoundsException("index: " + position
                        + ", size: " + dirtyInterceptors.size());
            }
        }
    }

    /**
     * Registers all dirtyInterceptors to the repository.
     */
    protected void registerDirtyInterceptors() {
        // Entries are replayed in list order; positioned entries go to their index in the pending
        // list, which already reflects their final relative order.
        for (int i = 0; i < dirtyInterceptors.size(); i++) {
            InterceptorEntry entry = (InterceptorEntry) dirtyInterceptors.get(i);
            String confName = waspConfiguration
                    .registerInterceptor(entry.interceptor);
            if (entry.position == Integer.MAX_VALUE) {
                addInterceptor(confName, entry.direction);
            } else {
                addInterceptor(confName, entry.direction, i);
            }
        }
        dirtyInterceptors.clear();
        // The null here means a second registration fails at once instead of silently using stale
        // entries.
        dirtyInterceptors = null;
    }

    /**
     * Evaluate whether this processing was already registered. It is registered
     * if <code>interceptorsID</code> is not null.
     */
    protected boolean isRegistered() {
        // Registration state comes only from the ID, which is set in postRegistrate; the
        // registrated flag only guards against a second call.
        if (interceptorsID == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * An inner class, which carries information about registered entry.
     */
    protected static class InterceptorEntry {
        public String name;

        public int direction;

        /**
         * Integer.MAX_VALUE means append at the end; otherwise a zero-based index.
         */
        public int position;

        public org.garnetor.wasp.interceptor.Interceptor interceptor;

        /**
         * Initializes values; position is set to <code>Integer.MAX_VALUE</code>.
         */
        public InterceptorEntry(String confName,
                                org.garnetor.wasp.interceptor.Interceptor interceptor,
                                int direction) {
            this.name = confName;
            this.direction = direction;
            this.position = Integer.MAX_VALUE;
            this.interceptor = interceptor;
        }

        public InterceptorEntry(String confName,
                                org.garnetor.wasp.interceptor.Interceptor interceptor,
                                int direction, int position) {
            this.name = confName;
            this.direction = direction;
            this.position = position;
            this.interceptor = interceptor;
        }

        public InterceptorEntry() {
        }
    }

    protected static final InterceptorEntry[] EMPTY_IE_ARRAY = new InterceptorEntry[0];

    public void addInterceptor(String name, int direction) {
        // Names must already be known to the repository; the chain is created on demand via
        // getInterceptorsID(true).
        if (iRepo.getInterceptor(name) == null) {
            throw new IllegalArgumentException("interceptor unknown: '"
                    + name + "'");
        }
        String iChainName = getInterceptorsID(true);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        // Any change after registration turns caching off, because the new interceptor has not
        // been checked against the certified set.
        disableEnvelopeCache();
        iChain.add(name, direction);
    }

    public void addInterceptor(String name, int direction, int position) {
        if (iRepo.getInterceptor(name) == null) {
            throw new IllegalArgumentException("interceptor unknown: '"
                    + name + "'");
        }
        String iChainName = getInterceptorsID(true);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        disableEnvelopeCache();
        // The chain API takes position before direction, the reverse of this method's parameters.
        iChain.add(name, position, direction);
    }

    public void removeInterceptor(String name) {
        if (name == null)
            return;

        String iChainName = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(iChainName);

        if (iChain == null) // if does not exist, can't remove any
            return;

        int len = iChain.size();
        for (int i = 0; i < len; i++) {
            if (name.equals(iChain.getName(i))) {
                iChain.remove(i);
                // Only the first entry with this name is removed, even if the name appears more
                // than once.
                break;
            }
        }
    }

    /**
     * Returns a fresh snapshot taken under the chain's lock; edits to the entries do not reach the
     * repository.
     */
    public InterceptorEntry[] getInterceptors() {
        String iChainName = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(iChainName);

        if (iChain == null) {
            return EMPTY_IE_ARRAY;
        }

        synchronized (iChain) {
            int len = iChain.size();
            InterceptorEntry retval[] = new InterceptorEntry[len];
            for (int i = 0; i < len; i++) {
                retval[i] = new InterceptorEntry();
                retval[i].name = iChain.getName(i);
                retval[i].direction = iChain.getDirection(i);
                retval[i].interceptor = iChain.get(i);
                // Position is the index at the time of the snapshot and becomes stale once the
                // chain changes.
                retval[i].position = i;
            }
            return retval;
        }
    }

    public abstract String getInterceptorsID(boolean create);

    /**
     * @return textual description of this processing and its interceptors
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(500);
        sb.append("interceptors count: " + size());
        if (isRegistered()) {
            sb.append("\tthis processing is already registered with id "
                    + getInterceptorsID(false));
        } else {
            sb.append("\tthis processing is not registered yet.");
        }
        sb.append("\n  listing: ");
        for (int i = 0; i < size(); i++) {
            // Calls get, so after registration each line looks the instance up in the repository
            // again.
            String name = get(i).toString();
            int direction = getDirection(i);
            sb.append("\n\t[#" + i + "]\tname: " + name + ", direction: "
                    + direction + ", " + get(i).toString());
        }
        return sb.toString();
    }

    public synchronized Object clone() {
        // The copy is built through insert, so a clone of a registered instance starts out
        // unregistered, holding pending entries.
        InterceptorsImpl clone = createClone();
        if (!isRegistered()) {
            for (Iterator it = this.dirtyInterceptors.iterator(); it
                    .hasNext();) {
                InterceptorEntry entry = (InterceptorEntry) it.next();
                clone.insert(entry.position == Integer.MAX_VALUE ? Integer.MAX_VALUE
                        : clone.size(), entry.interceptor, entry.direction);
            }
            return clone;
        }

        String interceptorsID = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(interceptorsID);

        if (iChain != null) {
            synchronized (iChain) {
                int len = iChain.size();
                InterceptorEntry retval[] = new InterceptorEntry[len];
                for (int i = 0; i < len; i++) {
                    retval[i] = new InterceptorEntry();
                    retval[i].name = iChain.getName(i);
                    // Default interceptors are skipped, presumably because the clone's own
                    // registration supplies them.
                    if (retval[i].name != null && !isDefault(retval[i].name)) {
                        retval[i].direction = iChain.getDirection(i);
                        retval[i].interceptor = iChain.get(i);
                        retval[i].position = i;
                        // Because skipped defaults make the clone shorter, an original index past
                        // the clone's size becomes append. Example: with defaults at 0 and 1, the
                        // entry at 2 is appended when the clone has 0 entries.
                        if (retval[i].position > clone.size()) {
                            retval[i].position = Integer.MAX_VALUE;
                        }
                        clone.insert(retval[i].position,
                                retval[i].interceptor, retval[i].direction);
                    }
                }
                return clone;
            }
        }
        return clone;
    }

    protected abstract InterceptorsImpl createClone();

    protected abstract boolean isDefault(String name);

    /**
     * Removes this instance's chain from the repository when it is finalized;
     * getInterceptorsID(false) chooses the chain.
     */
    public void onFinalize() {
        String interceptorsID = getInterceptorsID(false);
        iRepo.removeChain(interceptorsID);
    }
}
