package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.xmlrpc.header.HPInstance;
import com.garnetor.xmlrpc.header.HeaderProcessorChain;
import com.garnetor.xmlrpc.header.HeaderProcessorChainImpl;
import com.garnetor.xmlrpc.header.HeaderProcessorRepositoryImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.garnetor.xmlrpc.header.Schema;
import org.ixretia.wasp.webservice.HeaderProcessors;

/**
 * Keeps <code>HeaderProcessor</code>'s configuration. Configuration is initialy
 * managed internaly using <code>dirtyHeaderProcessors</code> which keeps
 * <code>HeaderProcessorEntry</code>. There are two ways of check whether
 * configuration representation is internal or outer. Using
 * <code>isRegistered()</code> method or check whether
 * <code>dirtyHeaderProcessors</code> is <code>null</code>.
 * Once <code>postRegistrate(String headersID)</code> is called,
 * <code>HeaderProcessorEntry</code>'s from
 * <code>dirtyHeaderProcessors</code> list are registered, they are added to
 * the repository and internal configuration is switched to outer one.
 * This class keeps order of <code>HeaderProcessor</code> names in
 * <code>order</code> list. It is not supposed to be modified directly. They
 * should be added and removed using the <code>insert</code> and
 * <code>remove</code> methods.
 * <p>
 * For registered configuration holds that <code>get(position)</code> will
 * return appropriate <code>HeaderProcessor</code> that has been set to
 * configuration.
 *
 * @see HeaderProcessors
 */
public abstract class HeaderProcessorsImpl implements HeaderProcessors, PostRegistrable, Cloneable {

    protected static final short INITIAL_SIZE = 5;

    /**
     * List of <code>HeaderProcessorEntry</code>'s keeping header processing
     * configuration prior to header processing repository registration.
     */
    protected List dirtyHeaderProcessors;

    protected ArrayList order = new ArrayList(0);

    protected HeaderProcessorRepositoryImpl hpRepo;

    protected WASPConfigurationImpl waspConfiguration;

    private static final HPInstance.Schema[] EMPTY_SCHEMATA = new HPInstance.Schema[]{};

    private static final HPInstance.Header[] EMPTY_HEADERS = new HPInstance.Header[]{};

    protected static final HeaderProcessorEntry[] EMPTY_HPE_ARRAY = new HeaderProcessorEntry[]{};

    protected static final String[] EMPTY_STRING_ARRAY = new String[]{};

    private static final List EMPTY_LIST = new ArrayList(0);

    private static final Category log = Category.getCategory(HeaderProcessorsImpl.class.getName());

    /**
     * DDName used to obtain respective chains from
     * <code>HeaderProcessorRepository</code>.
     */
    protected String headersID;

    protected boolean registrated = false;

    public HeaderProcessorsImpl() {
        try {
            // Both collaborators must be these concrete implementations. Any other type is turned
            // into a RuntimeException at construction.
            waspConfiguration = (WASPConfigurationImpl) Context.getInstance("com.ixretia.wasp.WASPConfigurationImpl");
        } catch (ClassCastException e) {
            throw new RuntimeException("Unsupported repository implementation! (" + e.getMessage() + ")");
        }
        try {
            hpRepo = (HeaderProcessorRepositoryImpl) Context
                    .getInstance("com.garnetor.xmlrpc.header.HeaderProcessorRepository");
        } catch (ClassCastException e) {
            throw new RuntimeException("Unsupported repository implementation! (" + e.getMessage()
                    + ")");
        }

        // INITIAL_SIZE is only a capacity hint for the list and does not limit it.
        dirtyHeaderProcessors = new ArrayList(INITIAL_SIZE);
        // order is only seeded from the repository when isRegistered reports true at construction.
        // Otherwise it starts empty and is filled during registration.
        if (isRegistered()) order = getDDOrder();
    }

    /**
     * Position is resolved against the combined view in registered state, and against the dirty
     * list otherwise. Both paths throw IndexOutOfBoundsException when position is outside [0,
     * size).
     */
    public HeaderProcessor get(int position) throws IndexOutOfBoundsException {
        if (isRegistered()) { // read from repository
            String[] confNames = viewAsOneChain(); // see comment on order Object
            checkSize(position, confNames.length);
            String confName = confNames[position];
            // Returns what the repository holds under confName. This may differ from the identity
            // of the object that was passed to insert.
            return hpRepo.getHPInstance(confName);
        } else {
            checkSize(position, dirtyHeaderProcessors.size());
            HeaderProcessorEntry entry = (HeaderProcessorEntry) dirtyHeaderProcessors.get(position);
            return entry.headerProcessor;
        }
    }

    public int getDirection(int position) throws IndexOutOfBoundsException {
        if (isRegistered()) { // read from repository
            String[] confNames = viewAsOneChain();
            checkSize(position, confNames.length);
            String confName = confNames[position];
            // direction flags: 1 in, 2 out, 4 in fault, 8 out fault
            int retval = 0;
            // Direction is rebuilt from chain membership. For example, a processor found in the in
            // and out fault chains yields 1|8 = 9.
            if (getInHeaderProcessorsNamesList().contains(confName)) {
                retval |= 1;
            }
            if (getInFaultHeaderProcessorsNamesList().contains(confName)) {
                retval |= 4;
            }
            if (getOutHeaderProcessorsNamesList().contains(confName)) {
                retval |= 2;
            }
            if (getOutFaultHeaderProcessorsNamesList().contains(confName)) {
                retval |= 8;
            }
            return retval;
        } else {
            checkSize(position, dirtyHeaderProcessors.size());
            HeaderProcessorEntry entry = (HeaderProcessorEntry) dirtyHeaderProcessors.get(position);
            return entry.directions;
        }
    }

    /**
     * Returns <code>true</code> if header processor at specified position
     * needs body.
     *
     * @param position of the header processor
     * @return <code>true</code> if header processor at specified position
     * needs body.
     */
    public boolean needsBody(int position) {
        if (isRegistered()) {
            String[] confNames = viewAsOneChain();
            checkSize(position, confNames.length);
            String confName = confNames[position];
            HeaderProcessorEntry entry = null;
            // The chains are checked in the order in, out, in fault, out fault. needsBody comes
            // from the first chain that contains the processor, and the result is false if none
            // does.
            if ((entry = getHeaderProcessorEntry(confName, 1)) != null) {
                return entry.needsBody;
            } else if ((entry = getHeaderProcessorEntry(confName, 2)) != null) {
                return entry.needsBody;
            } else if ((entry = getHeaderProcessorEntry(confName, 4)) != null) {
                return entry.needsBody;
            } else if ((entry = getHeaderProcessorEntry(confName, 8)) != null) {
                return entry.needsBody;
            }

            return false;
        } else {
            // In this branch no checkSize call is made, so a bad position surfaces as the List's
            // own IndexOutOfBoundsException.
            HeaderProcessorEntry entry = (HeaderProcessorEntry) dirtyHeaderProcessors.get(position);
            return entry.needsBody;
        }
    }

    /**
     * Inserts specified <code>HeaderProcessor</code> to specified position
     * with specified configuration.
     *
     * @param index            at which the specified <code>instance</code> is to be
     *                         inserted.
     * @param instance         <code>HeaderProcessor</code> to insert
     * @param directions       combination of direction flags this instance will be inserted to
     * @param understoodHeaders header elements understood by the instance
     * @param needsBody        <code>true</code> in case that client processing will operate on
     *                         body of the message
     */
    public void insert(int index, HeaderProcessor instance, int directions, QName[] understoodHeaders, boolean needsBody)
            throws IndexOutOfBoundsException {
        if (isRegistered()) {
            int length = viewAsOneChain().length;
            // Integer.MAX_VALUE is the append marker and is exempt from the upper bound. Any other
            // index may be at most the current combined length.
            if (index < 0 || (index > length && index != Integer.MAX_VALUE)) {
                throw new IndexOutOfBoundsException("index: " + index + ", size: " + length);
            }
            // The instance is registered first so that its confName exists. confName is then
            // placed into order before findSuitableIndex runs, because that method looks confName
            // up in order. If these steps were swapped, indexOf would return -1 and the chain
            // position would be computed wrongly.
            String confName = waspConfiguration.registerHeaderProcessor(instance);
            synchronized (order) {
                // Index values beyond order.size() and the append marker both put confName at the
                // end of order.
                if (index <= order.size() && index != Integer.MAX_VALUE) {
                    order.add(index, confName);
                } else {
                    order.add(confName);
                }
            }
            // Direction bits are 1 in, 2 out, 4 in fault and 8 out fault. Each set bit adds
            // confName to that chain at the position that matches order.
            if ((directions & 1) != 0) {
                int position = findSuitableIndex(confName, order, getInHeaderProcessors());
                addInHeaderProcessor(confName, understoodHeaders, position, needsBody);
            }
            if ((directions & 2) != 0) {
                int position = findSuitableIndex(confName, order, getOutHeaderProcessors());
                addOutHeaderProcessor(confName, understoodHeaders, position, needsBody);
            }
            if ((directions & 4) != 0) {
                int position = findSuitableIndex(confName, order, getInFaultHeaderProcessors());
                addInFaultHeaderProcessor(confName, understoodHeaders, position, needsBody);
            }
            if ((directions & 8) != 0) {
                int position = findSuitableIndex(confName, order, getOutFaultHeaderProcessors());
                addOutFaultHeaderProcessor(confName, understoodHeaders, position, needsBody);
            }
        } else {
            // insert into dirtyHeaderProcessors
            HeaderProcessorEntry entry = new HeaderProcessorEntry(null, index, directions,
                    understoodHeaders, instance, needsBody, null, null, -1);
            int position = index;
            // The append marker is turned into the current size before the bounds check. That way
            // the append form always passes the check.
            if (position == Integer.MAX_VALUE) position = dirtyHeaderProcessors.size();
            if (position < 0 || position > dirtyHeaderProcessors.size()) {
                throw new IndexOutOfBoundsException("index: " + position + ", size: "
                        + dirtyHeaderProcessors.size());
            }
            synchronized (dirtyHeaderProcessors) {
                dirtyHeaderProcessors.add(position, entry);
            }
        }
    }

    /**
     * Inserts specified <code>HeaderProcessor</code> to specified position
     * with specified configuration.
     *
     * @param index            at which the specified <code>instance</code> is to be
     *                         inserted.
     * @param instance         <code>HeaderProcessor</code> to insert
     * @param directions       combination of direction flags this instance will be inserted to
     * @param needsBody        <code>true</code> in case that client processing will operate on
     *                         body of the message
     * @param understoodHeaders headers the instance is interested in
     * @param instanceSchemas  schemas describing the headers
     */
    public void insert(int index, HeaderProcessor instance, int directions, boolean needsBody, Header[] understoodHeaders, Schema[] instanceSchemas)
            throws IndexOutOfBoundsException {
        // Same flow as the QName overload above, except that in registered state only the in (1)
        // and out (2) bits are applied here.
        if (isRegistered()) {
            int length = viewAsOneChain().length;
            if (index < 0 || (index > length && index != Integer.MAX_VALUE)) {
                throw new IndexOutOfBoundsException("index: " + index + ", size: " + length);
            }
            String confName = waspConfiguration.registerHeaderProcessor(instance);
            synchronized (order) {
                if (index <= order.size() && index != Integer.MAX_VALUE) {
                    order.add(index, confName);
                } else {
                    order.add(confName);
                }
            }
            if ((directions & 1) != 0) {
                int position = findSuitableIndex(confName, order, getInHeaderProcessors());
                addInHeaderProcessor(confName, understoodHeaders, instanceSchemas, position, needsBody);
            }
            if ((directions & 2) != 0) {
                int position = findSuitableIndex(confName, order, getOutHeaderProcessors());
                addOutHeaderProcessor(confName, understoodHeaders, instanceSchemas, position, needsBody);
            }
        } else {
            // insert into dirtyHeaderProcessors
            HeaderProcessorEntry entry = new HeaderProcessorEntry(null, index, directions, null,
                    instance, needsBody, understoodHeaders, instanceSchemas, -1);
            int position = index;
            if (position == Integer.MAX_VALUE) position = dirtyHeaderProcessors.size();
            if (position < 0 || position > dirtyHeaderProcessors.size()) {
                throw new IndexOutOfBoundsException("index: " + position + ", size: "
                        + dirtyHeaderProcessors.size());
            }
            synchronized (dirtyHeaderProcessors) {
                dirtyHeaderProcessors.add(position, entry);
            }
        }
    }

    /**
     * Appends <code>HeaderProcessor</code> to internaly kept list (
     * <code>dirtyHeaderProcessors</code> or
     * <code>HeaderProcessorRepository</code>) with specified configuration.
     *
     * @param instance   <code>HeaderProcessor</code> to append
     * @param directions combination of direction flags
     * @param needsBody  <code>true</code> in case that client processing will operate on
     *                   body of the message
     */
    public void insert(HeaderProcessor instance, int directions, QName[] understoodHeaders, boolean needsBody) {
        try {
            // Integer.MAX_VALUE selects append, which passes both bounds checks. For that reason
            // the exception is only logged here and not rethrown.
            insert(Integer.MAX_VALUE, instance, directions, understoodHeaders, needsBody);
        } catch (IndexOutOfBoundsException e) { // never occures
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Appends <code>HeaderProcessor</code> to internaly kept list (
     * <code>dirtyHeaderProcessors</code> or
     * <code>HeaderProcessorRepository</code>) with specified configuration.
     *
     * @param instance         <code>HeaderProcessor</code> to append
     * @param directions       combination of direction flags
     * @param needsBody        <code>true</code> in case that client processing will operate on
     *                         body of the message
     * @param understoodHeaders headers the instance is interested in
     * @param instanceSchemas  schemas describing the headers
     */
    public void insert(HeaderProcessor instance, int directions, boolean needsBody, 
            Header[] understoodHeaders, Schema[] instanceSchemas) {
        try {
            // Integer.MAX_VALUE selects append, which passes both bounds checks. For that reason
            // the exception is only logged here and not rethrown.
            insert(Integer.MAX_VALUE, instance, directions, needsBody, understoodHeaders, instanceSchemas);
        } catch (IndexOutOfBoundsException e) { // never occures
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Removes <code>HeaderProcessor</code> from specified position.
     *
     * @param position to remove
     */
    public void remove(int position) throws IndexOutOfBoundsException {
        if (isRegistered()) { // read from repository
            String[] confNames = viewAsOneChain();
            checkSize(position, confNames.length);
            String confName = confNames[position];
            // The processor is removed from every chain that holds it, and then from order, so the
            // combined view no longer lists it.
            if (getInHeaderProcessorsNamesList().contains(confName)) {
                removeInHeaderProcessor(confName);
            }
            if (getInFaultHeaderProcessorsNamesList().contains(confName)) {
                removeInFaultHeaderProcessor(confName);
            }
            if (getOutHeaderProcessorsNamesList().contains(confName)) {
                removeOutHeaderProcessor(confName);
            }
            if (getOutFaultHeaderProcessorsNamesList().contains(confName)) {
                removeOutFaultHeaderProcessor(confName);
            }
            synchronized (order) {
                // contains and indexOf run under the same lock as the remove, so the index they
                // give cannot go stale in between.
                if (order.contains(confName)) order.remove(order.indexOf(confName));
            }
        } else {
            checkSize(position, dirtyHeaderProcessors.size());
            synchronized (dirtyHeaderProcessors) {
                dirtyHeaderProcessors.remove(position);
            }
        }
    }

    /**
     * Change header processor directions.
     *
     * @param position        in processors chain
     * @param newDirections
     * @throws IndexOutOfBoundsException
     */
    public void setDirection(int position, int newDirections) throws IndexOutOfBoundsException {
        if (isRegistered()) {
            String[] confNames = viewAsOneChain();
            checkSize(position, confNames.length);
            String confName = confNames[position];
            // getDirection reads the current membership from the repository chains. It is read
            // before any chain is modified, so directions2Change is computed against the state at
            // entry.
            int actualDirections = getDirection(position);
            // The entry to copy header data from is taken from the first chain the processor is
            // currently in, checked in the order in, in fault, out, out fault. Its understood
            // headers, headers, schemata and needsBody are reused for the newly added directions.
            HeaderProcessorEntry entry2Clone = null; // entry from which we read
            // directions to clone
            if (entry2Clone == null && (actualDirections & 1) != 0) {
                entry2Clone = getHeaderProcessorEntry(confName, 1);
            }
            if (entry2Clone == null && (actualDirections & 4) != 0) {
                entry2Clone = getHeaderProcessorEntry(confName, 4);
            }
            if (entry2Clone == null && (actualDirections & 2) != 0) {
                entry2Clone = getHeaderProcessorEntry(confName, 2);
            }
            if (entry2Clone == null && (actualDirections & 8) != 0) {
                entry2Clone = getHeaderProcessorEntry(confName, 8);
            }
            // A position that maps to no chain entry leaves the configuration unchanged and only
            // logs.
            if (entry2Clone == null) {
                log.error("Cannot find header processor to set its direction.");
                return;
            }
            // XOR leaves exactly the bits whose state differs, so unchanged directions are not
            // touched. For example, actual 3 (in|out) and new 6 (out|in fault) give 5: in is
            // removed, in fault is added, and out stays as it is.
            int directions2Change = newDirections ^ actualDirections;
            // direction in
            if ((directions2Change & 1) != 0) {
                if ((newDirections & 1) != 0) { // add new one
                    if (!getInHeaderProcessorsNamesList().contains(confName)) {
                        int index = findSuitableIndex(confName, order, getInHeaderProcessors());
                        // Entries carrying neither headers nor schemata are re-added through the
                        // QName overload. Otherwise the Header/Schema overload is used, so the
                        // form of the registration is preserved.
                        if (entry2Clone.headers == null && entry2Clone.schemata == null) {
                            addInHeaderProcessor(confName, entry2Clone.understoodHeaders, index, entry2Clone
                                    .needsBody);
                        } else {
                            addInHeaderProcessor(confName, entry2Clone.headers, entry2Clone.schemata, index, entry2Clone
                                    .needsBody);
                        }
                    }
                } else { // remove existing one
                    if (getInHeaderProcessorsNamesList().contains(confName)) {
                        removeInHeaderProcessor(confName);
                    }
                }
            }
            // direction out
            if ((directions2Change & 2) != 0) {
                if ((newDirections & 2) != 0) { // add new one
                    if (!getOutHeaderProcessorsNamesList().contains(confName)) {
                        int index = findSuitableIndex(confName, order, getOutHeaderProcessors());
                        if (entry2Clone.headers == null && entry2Clone.schemata == null) {
                            addOutHeaderProcessor(confName, entry2Clone.understoodHeaders, index, entry2Clone
                                    .needsBody);
                        } else {
                            addOutHeaderProcessor(confName, entry2Clone.headers, entry2Clone.schemata, index, entry2Clone
                                    .needsBody);
                        }
                    }
                } else { // remove existing one
                    if (getOutHeaderProcessorsNamesList().contains(confName)) {
                        removeOutHeaderProcessor(confName);
                    }
                }
            }
            // direction in fault
            if ((directions2Change & 4) != 0) {
                if ((newDirections & 4) != 0) { // add new one
                    if (!getInFaultHeaderProcessorsNamesList().contains(confName)) {
                        int index = findSuitableIndex(confName, order, getInFaultHeaderProcessors());
                        // Fault chains are only ever given the QName understood headers, even when
                        // the source entry has headers or schemata.
                        addInFaultHeaderProcessor(confName, entry2Clone.understoodHeaders, index, entry2Clone.needsBody);
                    }
                } else { // remove existing one
                    if (getInFaultHeaderProcessorsNamesList().contains(confName)) {
                        removeInFaultHeaderProcessor(confName);
                    }
                }
            }
            // direction out fault
            if ((directions2Change & 8) != 0) {
                if ((newDirections & 8) != 0) { // add new one
                    if (!getOutFaultHeaderProcessorsNamesList().contains(confName)) {
                        int index = findSuitableIndex(confName, order, getOutFaultHeaderProcessors());
                        addOutFaultHeaderProcessor(confName, entry2Clone.understoodHeaders, index, entry2Clone.needsBody);
                    }
                } else { // remove existing one
                    if (getOutFaultHeaderProcessorsNamesList().contains(confName)) {
                        removeOutFaultHeaderProcessor(confName);
                    }
                }
            }
        } else {
            // Before registration only the stored bit mask changes. The chains are built from it
            // in registerDirtyHeaderProcessors.
            checkSize(position, dirtyHeaderProcessors.size());
            HeaderProcessorEntry entry = (HeaderProcessorEntry) dirtyHeaderProcessors.get(position);
            entry.directions = newDirections;
        }
    }

    /**
     * Removes all occurences of <code>instance</code>.
     *
     * @param instance to remove
     * @return <code>true</code> if at least one occurence of
     *         <code>instance</code> has been found in the collecion.
     */
    public synchronized boolean remove(HeaderProcessor instance) {
        boolean wasModified = false;
        if (isRegistered()) {
            String confName;
            HeaderProcessorEntry[] entries;
            entries = getInHeaderProcessors();
            for (int i = 0; i < entries.length; i++) {
                // The arrays are snapshots taken before any removal, so removing from the chain
                // does not disturb the loop.
                if (instance == entries[i].headerProcessor) {
                    confName = entries[i].name;
                    removeInHeaderProcessor(confName);
                    wasModified = true;
                }
            }
            entries = getOutHeaderProcessors();
            for (int i = 0; i < entries.length; i++) {
                if (instance == entries[i].headerProcessor) {
                    confName = entries[i].name;
                    removeOutHeaderProcessor(confName);
                    wasModified = true;
                }
            }
            entries = getInFaultHeaderProcessors();
            for (int i = 0; i < entries.length; i++) {
                if (instance == entries[i].headerProcessor) {
                    confName = entries[i].name;
                    removeInFaultHeaderProcessor(confName);
                    wasModified = true;
                }
            }
            entries = getOutFaultHeaderProcessors();
            for (int i = 0; i < entries.length; i++) {
                if (instance == entries[i].headerProcessor) {
                    confName = entries[i].name;
                    removeOutFaultHeaderProcessor(confName);
                    wasModified = true;
                }
            }

            return wasModified;
        } else {
            synchronized (dirtyHeaderProcessors) {
                // Removing through the iterator avoids ConcurrentModificationException while the
                // list is being scanned.
                Iterator it = dirtyHeaderProcessors.iterator();
                while (it.hasNext()) {
                    HeaderProcessorEntry entry = (HeaderProcessorEntry) it.next();
                    if (instance == entry.headerProcessor) {
                        it.remove();
                        wasModified = true;
                    }
                }
                return wasModified;
            }
        }
    }

    /**
     * Returns the number of instances in the internal configuration.
     *
     * @return <code>int</code> the number if instances in internal
     * configuration
     */
    public synchronized int size() {
        if (isRegistered()) {
            return viewAsOneChain().length;
        } else {
            return dirtyHeaderProcessors.size();
        }
    }

    /**
     * Returns ArrayList of String's, where order of header processor is
     * defined according to DD.
     *
     * @return order defined in DD (order list elements are HeaderProcessor
     * conf. names)
     * @see #viewAsOneChain
     */
    private ArrayList getDDOrder() {
        // Builds order from the ddOrder values stored with each chain entry. Entries with -1 are
        // skipped, and a name already placed is not added again. ArrayList.add(index, ...) throws
        // IndexOutOfBoundsException when index is greater than the current size. The ddOrder
        // values met while walking the chains must therefore be fillable in that order: 0 and then
        // 1 works, but 1 first on an empty list throws.
        HeaderProcessorEntry[] in = getInHeaderProcessors();
        HeaderProcessorEntry[] out = getOutHeaderProcessors();
        HeaderProcessorEntry[] inFault = getInFaultHeaderProcessors();
        HeaderProcessorEntry[] outFault = getOutFaultHeaderProcessors();
        ArrayList order = new ArrayList(in.length + out.length + inFault.length + outFault.length);

        for (int i = 0; i < in.length; i++) {
            if (in[i] != null && (in[i].ddOrder != -1) && !order.contains(in[i].name))
                order.add(in[i].ddOrder, in[i].name);
        }
        for (int i = 0; i < out.length; i++) {
            if (out[i] != null && (out[i].ddOrder != -1) && !order.contains(out[i].name))
                order.add(out[i].ddOrder, out[i].name);
        }
        for (int i = 0; i < inFault.length; i++) {
            if (inFault[i] != null && (inFault[i].ddOrder != -1) && !order.contains(inFault[i].name))
                order.add(inFault[i].ddOrder, inFault[i].name);
        }
        for (int i = 0; i < outFault.length; i++) {
            if (outFault[i] != null && (outFault[i].ddOrder != -1) && !order.contains(outFault[i].name))
                order.add(outFault[i].ddOrder, outFault[i].name);
        }
        return order;
    }

    /**
     * Returns best sutable index for <code>name</code> header processor in
     * <code>chain</code>. The index is constructed such that
     * <code>name</code> will keep relative order with other members of chain
     * <code>chain</code> with order definition in <code>order</code>.
     *
     * @param order
     * @param chain
     * @param confName
     */
    private int findSuitableIndex(String confName, ArrayList order, HeaderProcessorEntry[] chain) {
        // Returns how many leading entries of chain come before confName in order. That count is
        // the index at which confName keeps its relative order inside this one chain. For example,
        // with order [a, b, c, d], chain [a, d] and confName c (order index 2), a has index 0 < 2
        // and d has index 3, so the result is 1 and the chain becomes [a, c, d]. A chain member
        // missing from order has indexOf -1, which counts as earlier than any ordered name.
        if (chain.length == 0) return 0;
        int orderIndex = order.indexOf(confName);
        if (orderIndex == 0) return 0;
        int chainIndex = 0;
        // The chain is assumed to already follow order, so the scan stops at the first member that
        // is not earlier than confName.
        while (chainIndex < chain.length && order.indexOf(chain[chainIndex].name) < orderIndex) {
            chainIndex++;
        }
        return chainIndex;
    }

    /**
     * Returns array specifying configuration of this instance. Returned
     * collection will contain some <code>String</code> representation of
     * instances. If this object has been registered to repository, its
     * <code>HeaderProcessors</code> has been stored there and headersID is
     * valid; then the <code>String</code> objects are confName's whose have
     * been returned from <code>HeaderProcessorRepository</code>. If this
     * object has not registered then the <code>String</code> objects are
     * instance names kept in <code>dirtyHeaderProcessors</code>.
     *
     * @return Array of <code>String</code>'s representing position of
     *         instances configured in this
     *         <code>HeaderProcessorsImpl</code>. If this
     *         <code>HeaderProcessorsImpl</code> has been registered, then it
     *         goes to repository and reconstructs such listed before
     *         registration.
     */
    protected String[] viewAsOneChain() {
        // In registered state the single chain is rebuilt from the four repository chains. retval
        // is first filled with order.size() nulls, so that inserting a name at order.indexOf(name)
        // never goes past the end of the list. Each insert shifts later slots to the right, so
        // absolute positions drift, but the relative order of names from order is kept. The nulls
        // are dropped at the end. For example, with order [a, b, c] and an in chain of [c, a],
        // retval starts as [null, null, null]. It becomes [null, null, c, null], then [a, null,
        // null, c, null], and after pruning it is [a, c].
        if (isRegistered()) {
            ArrayList retval = new ArrayList(order.size());
            for (int i = 0; i < order.size(); i++) {
                retval.add(null); // must insert in order!
            }
            // Names found in a chain but absent from order are collected here, once each, in
            // first-seen order across in, out, in fault and out fault. They are appended after all
            // ordered names.
            ArrayList unknownOrder = new ArrayList();
            String[] in = getInHeaderProcessorsNames();
            for (int i = 0; i < in.length; i++) {
                if (!order.contains(in[i])) {
                    if (!unknownOrder.contains(in[i]))
                        unknownOrder.add(in[i]);
                    continue;
                }
                // The contains check keeps a processor that sits in several chains to one entry in
                // the combined view.
                if (!retval.contains(in[i])) retval.add(order.indexOf(in[i]), in[i]);
            }
            String[] out = getOutHeaderProcessorsNames();
            for (int i = 0; i < out.length; i++) {
                if (!order.contains(out[i])) {
                    if (!unknownOrder.contains(out[i]))
                        unknownOrder.add(out[i]);
                    continue;
                }
                if (!retval.contains(out[i])) retval.add(order.indexOf(out[i]), out[i]);
            }
            String[] inFault = getInFaultHeaderProcessorsNames();
            for (int i = 0; i < inFault.length; i++) {
                if (!order.contains(inFault[i])) {
                    if (!unknownOrder.contains(inFault[i]))
                        unknownOrder.add(inFault[i]);
                    continue;
                }
                if (!retval.contains(inFault[i])) retval.add(order.indexOf(inFault[i]), inFault[i]);
            }
            String[] outFault = getOutFaultHeaderProcessorsNames();
            for (int i = 0; i < outFault.length; i++) {
                if (!order.contains(outFault[i])) {
                    if (!unknownOrder.contains(outFault[i]))
                        unknownOrder.add(outFault[i]);
                    continue;
                }
                if (!retval.contains(outFault[i]))
                    retval.add(order.indexOf(outFault[i]), outFault[i]);
            }
            // Unknown-order names always end up after every name known to order.
            retval.addAll(unknownOrder);
            // Removes the placeholder nulls left over from the pre-fill. Without this, the
            // returned array would hold null slots.
            Iterator it = retval.iterator();
            while (it.hasNext()) {
                if (it.next() == null) it.remove();
            }
            return (String[]) retval.toArray(EMPTY_STRING_ARRAY);
        } else {
            // Before registration the view simply mirrors dirtyHeaderProcessors by position.
            // Entries created by insert carry a null name, so those slots are null here.
            String[] retval = new String[dirtyHeaderProcessors.size()];
            for (int i = 0; i < dirtyHeaderProcessors.size(); i++) {
                retval[i] = ((HeaderProcessorEntry) dirtyHeaderProcessors.get(i)).name;
            }
            return retval;
        }
    }

    /**
     * Registers collected <code>HeaderProcessor</code>s under
     * <code>headersID</code>. Can be called only once.
     *
     * @param headersID
     */
    public void postRegistrate(String headersID) {
        // The registrated flag, not headersID, guards against a second call. A call with a null
        // headersID therefore blocks further calls while isRegistered still stays false.
        if (registrated) {
            throw new IllegalStateException("Already registrated (postRegistrate() can be run only once..)");
        }
        registrated = true;
        // Setting headersID switches isRegistered to true. From this point every public method
        // reads and writes the repository chains instead of dirtyHeaderProcessors.
        this.headersID = headersID;
        registerDirtyHeaderProcessors();
    }

    /**
     * Returns <code>true</code> if <code>HeaderProcessors</code> are
     * registered and stored in <code>HeaderProcessorRepository</code>.
     *
     * @return <code>true</code> if some of <code>HeaderProcessor</code> are
     * registered
     */
    protected boolean isRegistered() {
        if (headersID == null) return false;
        else return true;
    }

    /**
     * Checks <code>position</code> index and <code>size</code> of the
     * <code>List</code>. Throws <code>IndexOutOfBoundsException</code> if
     * index is out of range.
     *
     * @param position
     * @param length
     * @throws IndexOutOfBoundsException
     */
    protected void checkSize(int position, int length) throws IndexOutOfBoundsException {
        // Accepts 0 <= position < length. A length of 0 rejects every position.
        if (position >= 0 && position < length) return;
        throw new IndexOutOfBoundsException("index: " + position + ", size: " + length);
    }

    /**
     * Register all collected (<code>dirtyHeaderProcessors</code>)
     * <code>HeaderProcessor</code>s to <code>HeaderProcessorRepository</code>.
     */
    protected synchronized void registerDirtyHeaderProcessors() {
        // Each dirty entry is registered in list order. Its confName is appended to order and to
        // the end of each chain selected by its direction bits. As a result, order and the chains
        // both follow the pre-registration list order.
        if (order == null) order = new ArrayList(INITIAL_SIZE);
        for (int i = 0; i < dirtyHeaderProcessors.size(); i++) {
            HeaderProcessorEntry entry = (HeaderProcessorEntry) dirtyHeaderProcessors.get(i);
            String confName = waspConfiguration.registerHeaderProcessor(entry.headerProcessor);
            order.add(confName);
            if ((entry.directions & 1) != 0) {
                // Entries created through the QName insert overload have null headers and
                // schemata. Entries created through the Header/Schema overload keep that form for
                // the in and out chains.
                if (entry.headers == null && entry.schemata == null) {
                    addInHeaderProcessor(confName, entry.understoodHeaders, entry
                        .needsBody);
                } else {
                    addInHeaderProcessor(confName, entry.headers, entry.schemata, entry
                        .needsBody);
                }
            }
            if ((entry.directions & 2) != 0) {
                if (entry.headers == null && entry.schemata == null) {
                    addOutHeaderProcessor(confName, entry.understoodHeaders, entry
                        .needsBody);
                } else {
                    addOutHeaderProcessor(confName, entry.headers, entry.schemata, entry
                        .needsBody);
                }
            }
            // Fault chains always take the QName form.
            if ((entry.directions & 4) != 0) {
                addInFaultHeaderProcessor(confName, entry.understoodHeaders, entry
                        .needsBody);
            }
            if ((entry.directions & 8) != 0) {
                addOutFaultHeaderProcessor(confName, entry.understoodHeaders, entry
                        .needsBody);
            }
        }
        // After this the list is null. Any code path that touches dirtyHeaderProcessors must first
        // confirm that isRegistered is false.
        dirtyHeaderProcessors.clear();
        dirtyHeaderProcessors = null;
    }

    public abstract String getHeadersID(boolean create);

    public void addInHeaderProcessor(String name, Header[] headers, Schema instanceSchemas[], boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain inHpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        Vector inInstanceHeaders = new Vector();
        Vector instancesSchemata = new Vector();
        String locationURL = null;
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                // Only headers with DIRECTION_IN or DIRECTION_INOUT belong to an incoming chain.
                if (header.getDirection() == Header.DIRECTION_IN
                        || header.getDirection() == Header.DIRECTION_INOUT) {
                    inInstanceHeaders
                            .add(new HPInstance.Header(header.getName(),
                                    header.getType(), header
                                            .getClazz(), header
                                            .getDirection()));
                }
            }
        }
        if (instanceSchemas != null) {
            for (int i = 0; i < instanceSchemas.length; i++) {
                Schema schema = instanceSchemas[i];
                locationURL = schema.getLocation();
                Endpoint endpoint = null;
                URL url = null;
                try {
                    endpoint = new Endpoint(locationURL);
                } catch (MalformedURLException e) {
                    continue;
                }
                // A resource location is resolved through class loaders. ClassLoader.getResource
                // takes names without a leading slash, which is why every leading '/' is stripped
                // first. This class's loader is tried first, then the loader of the registered
                // processor.
                if ("resource".equals(endpoint.getScheme())) {
                    String path = endpoint.getPath();
                    while (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    // The Class object is looked up once and cached in a static field. A race
                    // between threads can at worst repeat the lookup.
                    url = (headerProcessorsImplClass == null ? (headerProcessorsImplClass = classForName("com.ixretia.wasp.webservice.HeaderProcessorsImpl"))
                            : headerProcessorsImplClass)
                            .getClassLoader().getResource(path);
                    if (url == null) {
                        HeaderProcessor headerProcessor = hpRepo
                                .getHPInstance(name);
                        if (headerProcessor != null) {
                            url = headerProcessor.getClass()
                                    .getClassLoader().getResource(path);
                        } else {
                            log
                                    .warn("Cannot get instance of header processor "
                                            + name);
                        }
                    }
                }
                instancesSchemata.add(new HPInstance.Schema(url != null ? url.toExternalForm() : locationURL, schema.getNamespace()));
            }
        }
        // The repository update runs under the chain's monitor. This is the same lock that
        // getHeaderEntries and the remove methods take.
        synchronized (inHpChain) {
            hpRepo.addHeaderProcessor(inHpChain, name, (HPInstance.Header[]) inInstanceHeaders
                    .toArray(new HPInstance.Header[]{}), (HPInstance.Schema[]) instancesSchemata
                    .toArray(new HPInstance.Schema[]{}), needsBody);
        }
    }

    /**
     * Adds <code>instance</code> to the end of the collection of outgoing
     * header processors.
     *
     * @param headers         <code>Header</code>'s which <code>instance</code> is
     *                        interested in
     * @param instanceSchemas arrays of schemas <code>Schema</code> describing
     *                        Header (PeForm file) top level element
     * @param name            name of the instance to add
     * @param needsBody       set <code>true</code> if <code>instance</code> is
     *                        supposed to called during body processing
     */
    public void addOutHeaderProcessor(String name, Header[] headers, Schema instanceSchemas[], boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain outHpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        Vector outInstanceHeaders = new Vector();
        Vector instancesSchemata = new Vector();
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                // Only headers with DIRECTION_OUT or DIRECTION_INOUT belong to an outgoing chain.
                if (header.getDirection() == Header.DIRECTION_OUT
                        || header.getDirection() == Header.DIRECTION_INOUT) {
                    outInstanceHeaders.add(
                            new HPInstance.Header(header.getName(), header
                                    .getType(), header.getClazz(),
                                    header.getDirection()));
                }
            }
        }
        if (instanceSchemas != null) {
            for (int i = 0; i < instanceSchemas.length; i++) {
                Schema schema = instanceSchemas[i];
                String locationURL = schema.getLocation();
                Endpoint endpoint = null;
                URL url = null;
                try {
                    endpoint = new Endpoint(locationURL);
                } catch (MalformedURLException e) {
                    continue;
                }
                // Same resource resolution as for incoming chains: leading slashes are stripped,
                // this class's loader is tried first, then the processor's loader.
                if ("resource".equals(endpoint.getScheme())) {
                    String path = endpoint.getPath();
                    while (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    url = (headerProcessorsImplClass == null ? (headerProcessorsImplClass = classForName("com.ixretia.wasp.webservice.HeaderProcessorsImpl"))
                            : headerProcessorsImplClass)
                            .getClassLoader().getResource(path);
                    if (url == null) {
                        HeaderProcessor headerProcessor = hpRepo.getHPInstance(name);
                        if (headerProcessor != null) {
                            url = headerProcessor.getClass()
                                    .getClassLoader().getResource(path);
                        } else {
                            log
                                    .warn("Cannot get instance of header processor "
                                            + name);
                        }
                    }
                }
                instancesSchemata.add(new HPInstance.Schema(url != null ? url.toExternalForm() : locationURL, schema
                    .getNamespace()));
            }
        }
        synchronized (outHpChain) {
            hpRepo.addHeaderProcessor(outHpChain, name,
                    (HPInstance.Header[]) outInstanceHeaders.toArray(new HPInstance.Header[]{}),
                    (HPInstance.Schema[]) instancesSchemata.toArray(new HPInstance.Schema[]{}),
                    needsBody);
        }
    }

    /**
     * Adds <code>instance</code> at position <code>position</code> in the
     * collection of incoming header processors. <code>Header</code>'s and
     * <code>Schema</code>'s used when instance is Element Processor only (if
     * there are no items in <code>headers</code>
     * and <code>schemata</code> instance is
     * Envelope Processor).
     *
     * @param position        at which <code>instance</code> should be added
     * @param headers         arrays of <code>Header</code>'s which <code>instance</code> is
     *                        interested in
     * @param instanceSchemas arrays of schemas <code>Schema</code> describing
     *                        Header (PeForm file) top level element should by processed by
     *                        <code>instance</code>
     * @param name            instance name
     * @param needsBody       set <code>true</code> if <code>instance</code> is
     *                        supposed to called during body processing
     */
    public void addInHeaderProcessor(String name, Header[] headers, Schema instanceSchemas[], int position, boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain inHpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        Vector inInstanceHeaders = new Vector();
        Vector instancesSchemata = new Vector();
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                // Only headers with DIRECTION_IN or DIRECTION_INOUT are kept for an incoming chain.
                if (header.getDirection() == Header.DIRECTION_IN
                        || header.getDirection() == Header.DIRECTION_INOUT) {
                    inInstanceHeaders
                            .add(
                                    new HPInstance.Header(
                                            header.getName(),
                                            header.getType(),
                                            header.getClazz(),
                                            header.getDirection()));
                }
            }
        }
        if (instanceSchemas != null) {
            for (int i = 0; i < instanceSchemas.length; i++) {
                Schema schema = instanceSchemas[i];
                String locationURL = schema.getLocation();
                Endpoint endpoint = null;
                URL url = null;
                try {
                    endpoint = new Endpoint(locationURL);
                } catch (MalformedURLException e) {
                    continue;
                }
                if ("resource".equals(endpoint.getScheme())) {
                    String path = endpoint.getPath();
                    while (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    url = (headerProcessorsImplClass == null ? (headerProcessorsImplClass = classForName("com.ixretia.wasp.webservice.HeaderProcessorsImpl"))
                            : headerProcessorsImplClass)
                        .getClassLoader()
                            .getResource(path);
                    if (url == null) {
                        HeaderProcessor headerProcessor = hpRepo.getHPInstance(name);
                        if (headerProcessor != null) {
                            url = headerProcessor.getClass()
                                    .getClassLoader().getResource(path);
                        } else {
                            log.warn("Cannot get instance of header processor " + name);
                        }
                    }
                }
                instancesSchemata.add(new HPInstance.Schema(url != null ? url.toExternalForm() : locationURL, schema
                    .getNamespace()));
            }
        }
        synchronized (inHpChain) {
            hpRepo.addHeaderProcessor(inHpChain, name,
                    (HPInstance.Header[]) inInstanceHeaders.toArray(new HPInstance.Header[]{}),
                    (HPInstance.Schema[]) instancesSchemata.toArray(new HPInstance.Schema[]{}),
                    position, needsBody);
        }
    }

    /**
     * Adds <code>instance</code> at position <code>position</code> in the
     * collection of outgoing header processors.
     *
     * @param position    at which <code>instance</code> should be added
     * @param headers     <code>Header</code>'s which <code>instance</code> is
     *                    interested in
     * @param schemata arrays of schemas <code>Schema</code> describing
     *                    Header (PeForm file) top level element should by processed by
     *                    <code>instance</code>
     * @param name        instance name
     * @param needsBody   set <code>true</code> if <code>instance</code> is
     *                    supposed to called during body processing
     */
    public void addOutHeaderProcessor(String name, Header[] headers, Schema schemata[], int position, boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain outHpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        Vector outInstanceHeaders = new Vector();
        Vector instancesSchemata = new Vector();
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                // Only headers with DIRECTION_OUT or DIRECTION_INOUT are kept for an outgoing chain.
                if (header.getDirection() == Header.DIRECTION_OUT
                        || header.getDirection() == Header.DIRECTION_INOUT) {
                    outInstanceHeaders.add(
                        new HPInstance.Header(header.getName(), header.getType(), 
                            header.getClazz(), header.getDirection()));
                }
            }
        }
        if (schemata != null) {
            for (int i = 0; i < schemata.length; i++) {
                Schema schema = schemata[i];
                String locationURL = schema.getLocation();
                Endpoint endpoint = null;
                URL url = null;
                try {
                    endpoint = new Endpoint(locationURL);
                } catch (MalformedURLException e) {
                    continue;
                }
                if ("resource".equals(endpoint.getScheme())) {
                    String path = endpoint.getPath();
                    while (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    url = (headerProcessorsImplClass == null ? (headerProcessorsImplClass = classForName("com.ixretia.wasp.webservice.HeaderProcessorsImpl"))
                            : headerProcessorsImplClass)
                            .getClassLoader().getResource(path);
                    if (url == null) {
                        HeaderProcessor headerProcessor = hpRepo.getHPInstance(name);
                        if (headerProcessor != null) {
                            url = headerProcessor.getClass()
                                    .getClassLoader().getResource(path);
                        } else {
                            log.warn("Cannot get instance of header processor " + name);
                        }
                    }
                }
                instancesSchemata.add(new HPInstance.Schema(url != null ? url.toExternalForm() : locationURL, schema
                            .getNamespace()));
            }
        }
        synchronized (outHpChain) {
            hpRepo.addHeaderProcessor(outHpChain, name,
                (HPInstance.Header[])outInstanceHeaders.toArray(new HPInstance.Header[]{}),
                (HPInstance.Schema[])instancesSchemata.toArray(new HPInstance.Schema[]{}),
                position, needsBody);
        }
    }

    /**
     * Lazily filled cache of the Class object used to reach this class's loader.
     */
    private static Class headerProcessorsImplClass;

    /**
     * Adds <code>instance</code> in the end of the collection of incoming
     * header processors.
     *
     * @param name              instance name
     * @param needsBody         set <code>true</code> if <code>instance</code> is
     *                          supposed to called during body processing
     * @param understoodHeaders Header elements supported by this instance
     */
    public void addInHeaderProcessor(String name, QName[] understoodHeaders, boolean needsBody) {
        // getHeadersID(true) may create the identifier, so adding always has a chain to write
        // into.
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, needsBody);
        }
    }

    /**
     * Adds <code>instance</code> at position <code>position</code> of the
     * collection of incoming header processors.
     *
     * @param position          where <code>instance</code> should be added
     * @param name              instance name
     * @param needsBody         set <code>true</code> if <code>instance</code> is
     *                          supposed to called during body processing
     * @param understoodHeaders Header elements supported by this instance
     */
    public void addInHeaderProcessor(String name, QName[] understoodHeaders, int position, boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position, needsBody);
        }
    }

    /**
     * Removes <code>instance</code> from collection of incoming header
     * processors. The collection can be empty that case this method call is
     * simply ignored.
     *
     * @param name name of the instance
     */
    public void removeInHeaderProcessor(String name) {
        // getHeadersID(false) does not create the identifier. With no identifier or no chain there
        // is nothing to remove, and the call returns without effect.
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return; // NOPMD
        synchronized (hpChain) {
            HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
        }
    }

    /**
     * Returns a fresh snapshot of the incoming chain, or the shared empty array when there is no
     * identifier or no chain.
     */
    HeaderProcessorEntry[] getInHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
            return getHeaderEntries(hpChain);
        } else {
            return EMPTY_HPE_ARRAY;
        }
    }

    private String[] getInHeaderProcessorsNames() {
        List names = getInHeaderProcessorsNamesList();
        return (String[]) names.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * The shared EMPTY_LIST, or the list returned by the chain, is handed out directly. Callers
     * only read it.
     */
    private List getInHeaderProcessorsNamesList() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
            return hpChain.getHeaderProcessorNames();
        } else {
            return EMPTY_LIST;
        }
    }

    /**
     * Adds <code>instance</code> to the end of the collection of outgoing
     * header processors.
     *
     * @param name              of some <code>HeaderProcessor</code> instance
     * @param needsBody         set <code>true</code> if <code>instance</code> is
     *                          supposed to called during body processing
     * @param understoodHeaders Header elements supported by this instance
     */
    public void addOutHeaderProcessor(String name, QName[] understoodHeaders, boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, needsBody);
        }
    }

    /**
     * Adds <code>instance</code> at position <code>position</code> of the
     * collection of outgoing header processors.
     *
     * @param name              of some <code>HeaderProcessor</code> instance
     * @param position          where <code>instance</code> should be added
     * @param needsBody         set <code>true</code> if <code>instance</code> is
     *                          supposed to called during body processing
     * @param understoodHeaders Header elements supported by this instance
     */
    public void addOutHeaderProcessor(String name, QName[] understoodHeaders, int position, boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position, needsBody);
        }
    }

    /**
     * Removes <code>instance</code> from collection of outgoing header
     * processors. The collection can be empty. In that case this method call
     * is simply ignored.
     *
     * @param name to remove
     */
    public void removeOutHeaderProcessor(String name) {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return; // NOPMD
        synchronized (hpChain) {
            HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
        }
    }

    HeaderProcessorEntry[] getOutHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
            return getHeaderEntries(hpChain);
        } else {
            return EMPTY_HPE_ARRAY;
        }
    }

    private String[] getOutHeaderProcessorsNames() {
        List names = getOutHeaderProcessorsNamesList();
        return (String[]) names.toArray(EMPTY_STRING_ARRAY);
    }

    private List getOutHeaderProcessorsNamesList() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
            return hpChain.getHeaderProcessorNames();
        } else {
            return EMPTY_LIST;
        }
    }

    /**
     * Adds <code>instance</code> to the end of the collection of input fault
     * header processors.
     *
     * @param name              of some <code>HeaderProcessor</code> instance
     * @param needsBody         set <code>true</code> if <code>instance</code> is
     *                          supposed to called during body processing
     * @param understoodHeaders Header elements supported by this instance
     */
    public void addInFaultHeaderProcessor(String name, QName[] understoodHeaders, boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, needsBody);
        }
    }

    /**
     * Adds <code>instance</code> at position <code>position</code> of the
     * collection of input fault header processors.
     *
     * @param name              of some <code>HeaderProcessor</code> instance
     * @param position          where <code>instance</code> should be added
     * @param needsBody         set <code>true</code> if <code>instance</code> is
     *                          supposed to called during body processing
     * @param understoodHeaders Header elements supported by this instance
     */
    public void addInFaultHeaderProcessor(String name, QName[] understoodHeaders, int position, boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position, needsBody);
        }
    }

    /**
     * Removes <code>instance</code> from collection of input fault header
     * processors. The collection can be empty. In that case this method call
     * is simply ignored.
     *
     * @param name of some <code>HeaderProcessor</code> instance
     */
    public void removeInFaultHeaderProcessor(String name) {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return; // NOPMD
        synchronized (hpChain) {
            HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
        }
    }

    /**
     * direction must be exactly one bit: 1, 2, 4 or 8. Combined masks are rejected with
     * IllegalArgumentException. Returns null when the chain has no entry with that name.
     */
    private HeaderProcessorEntry getHeaderProcessorEntry(String name, int direction) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = null;

        switch (direction) {
        case 1:
            hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
            break;
        case 2:
            hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
            break;
        case 4:
            hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
            break;
        case 8:
            hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
            break;
        default:
            throw new IllegalArgumentException("Invalid direction");
        }

        HeaderProcessorEntry[] entries = getHeaderEntries(hpChain);
        for (int i = 0; i < entries.length; i++) {
            if (name.equals(entries[i].name)) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * Looks through the chains in the order in, out, in fault, out fault, and returns the first
     * entry found, or null.
     */
    private HeaderProcessorEntry getHeaderProcessorEntry(String confName) {
        HeaderProcessorEntry entry;
        if ((entry = getHeaderProcessorEntry(confName, 1)) != null) {
            return entry;
        } else if ((entry = getHeaderProcessorEntry(confName, 2)) != null) {
            return entry;
        } else if ((entry = getHeaderProcessorEntry(confName, 4)) != null) {
            return entry;
        } else if ((entry = getHeaderProcessorEntry(confName, 8)) != null) {
            return entry;
        }
        return null;
    }

    HeaderProcessorEntry[] getInFaultHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
            return getHeaderEntries(hpChain);
        } else {
            return EMPTY_HPE_ARRAY;
        }
    }

    private String[] getInFaultHeaderProcessorsNames() {
        List names = getInFaultHeaderProcessorsNamesList();
        return (String[]) names.toArray(EMPTY_STRING_ARRAY);
    }

    private List getInFaultHeaderProcessorsNamesList() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
            return hpChain.getHeaderProcessorNames();
        } else {
            return EMPTY_LIST;
        }
    }

    /**
     * Adds <code>instance</code> to the end of the collection of output fault
     * header processors.
     *
     * @param name              of some <code>HeaderProcessor</code> instance
     * @param needsBody         set <code>true</code> if <code>instance</code> is
     *                          supposed to called during body processing
     * @param understoodHeaders Header elements supported by this instance
     */
    public void addOutFaultHeaderProcessor(String name, QName[] understoodHeaders, boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, needsBody);
        }
    }

    /**
     * Adds <code>instance</code> at position <code>position</code> of the
     * collection of output fault header processors.
     *
     * @param name              of some <code>HeaderProcessor</code> instance
     * @param position          where <code>instance</code> should be added
     * @param needsBody         set <code>true</code> if <code>instance</code> is
     *                          supposed to called during body processing
     * @param understoodHeaders Header elements supported by this instance
     */
    public void addOutFaultHeaderProcessor(String name, QName[] understoodHeaders, int position, boolean needsBody) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position, needsBody);
        }
    }

    /**
     * Removes <code>instance</code> from collection of output fault header
     * processors. The collection can be empty. In that case this method call
     * is simply ignored.
     *
     * @param name of some <code>HeaderProcessor</code> instance
     */
    public void removeOutFaultHeaderProcessor(String name) {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return; // NOPMD
        synchronized (hpChain) {
            HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
        }
    }

    HeaderProcessorEntry[] getOutFaultHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
            return getHeaderEntries(hpChain);
        } else {
            return EMPTY_HPE_ARRAY;
        }
    }

    private String[] getOutFaultHeaderProcessorsNames() {
        List names = getOutFaultHeaderProcessorsNamesList();
        return (String[]) names.toArray(EMPTY_STRING_ARRAY);
    }

    private List getOutFaultHeaderProcessorsNamesList() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
            return hpChain.getHeaderProcessorNames();
        } else {
            return EMPTY_LIST;
        }
    }

    /**
     * Builds detached entries under the chain's lock, so all fields come from a single consistent
     * state of the chain. position is the index within this chain, not within the combined view.
     * directions is left at 0 here. The needsBody lookup requires the chain to be a
     * HeaderProcessorChainImpl, otherwise a ClassCastException is thrown.
     */
    HeaderProcessorEntry[] getHeaderEntries(HeaderProcessorChain hpChain) {
        synchronized (hpChain) {
            // obtain instances
            String[] names = HeaderProcessorRepositoryImpl.getHeaderProcessors(hpChain);
            HeaderProcessorEntry[] retval = new HeaderProcessorEntry[names.length];
            for (int i = 0; i < names.length; i++) {
                retval[i] = new HeaderProcessorEntry();
                retval[i].name = names[i];
                retval[i].understoodHeaders = hpChain.getUnderstandHeaders(i);
                retval[i].headerProcessor = hpChain.getHeaderProcessor(i);
                retval[i].needsBody = ((HeaderProcessorChainImpl) hpChain).needsBody(i);
                retval[i].position = i;
                if (hpChain.getHPInstance(i).getHeaders() != null)
                    retval[i].headers = (Header[]) hpChain.getHPInstance(i).getHeaders().toArray(EMPTY_HEADERS);
                if (hpChain.getHPInstance(i).getSchemas() != null)
                    retval[i].schemata = (Schema[]) hpChain.getHPInstance(i).getSchemas().toArray(EMPTY_SCHEMATA);
                // ddOrder is what getDDOrder later uses to rebuild order.
                retval[i].ddOrder = hpChain.getHPInstance(i).getDdOrder();
            }
            return retval;
        }
    }

    /**
     * Returns string representation of <code>HeaderProcessorsImpl</code>.
     *
     * @return string representation of <code>HeaderProcessorsImpl</code>
     */
    public String toString() {
        // The output lists the combined view and order, plus the raw repository chains once
        // registered.
        StringBuffer sb = new StringBuffer(200);
        String hps[] = viewAsOneChain();
        sb.append("HeaderProcessors\n");
        for (int i = 0; i < hps.length; i++) {
            sb.append("\t" + hps[i] + "\n");
        }
        sb.append("order: " + order.toString());
        if (isRegistered()) {
            sb.append("\nrepository chains");
            sb.append("\n in      : " + getInHeaderProcessorsNamesList().toString());
            sb.append("\n out     : " + getOutHeaderProcessorsNamesList().toString());
            sb.append("\n infault : " + getInFaultHeaderProcessorsNamesList().toString());
            sb.append("\n outfault: " + getOutFaultHeaderProcessorsNamesList().toString());
        } else {
            sb.append("\nprocessing not registered yet");
        }
        return sb.toString();
    }

    /**
     * Returns clone of this header processors chain.
     *
     * @return clone of this header processors chain
     */
    public Object clone() {
        // Before registration the clone replays every dirty entry into its own dirty list, using
        // the same insert overload that created the entry.
        HeaderProcessorsImpl clone = createClone();
        if (!isRegistered()) {
            HeaderProcessorEntry[] entries = (HeaderProcessorEntry[]) dirtyHeaderProcessors
                    .toArray(EMPTY_HPE_ARRAY);
            for (int j = 0; j < entries.length; j++) {
                HeaderProcessorEntry entry = entries[j];
                if (entry.headers == null && entry.schemata == null) {
                    clone.insert(j, entry.headerProcessor, entry.directions, entry.understoodHeaders,
                            entry.needsBody);
                } else {
                    clone.insert(j, entry.headerProcessor, entry.directions, entry.needsBody,
                            entry.headers, entry.schemata);
                }
            }
            return clone;
        }
        // In registered state the entries are appended in combined-view order. directions is
        // recomputed from chain membership because getHeaderEntries leaves it at 0. The clone
        // receives the repository's instances and its own configuration names.
        String[] confNames = viewAsOneChain();
        for (int i = 0; i < confNames.length; i++) {
            HeaderProcessorEntry entry = getHeaderProcessorEntry(confNames[i]);
            if (entry != null) {
                entry.directions = getDirection(i);
                if (entry.headers == null && entry.schemata == null) {
                    clone.insert(entry.headerProcessor, entry.directions, entry.understoodHeaders,
                            entry.needsBody);
                } else {
                    clone.insert(entry.headerProcessor, entry.directions, entry.needsBody,
                            entry.headers, entry.schemata);
                }
            }
        }
        return clone;
    }

    /**
     * Subclasses return a new, empty instance of their own type, which clone then fills.
     */
    protected abstract HeaderProcessorsImpl createClone();

    /**
     * Entry representing each header processor during header processing
     * configuration.
     */
    protected static class HeaderProcessorEntry {

        public String name;

        public int position;

        public int directions;

        public QName[] understoodHeaders;

        public HeaderProcessor headerProcessor;

        public boolean needsBody;

        public Header[] headers;

        public Schema[] schemata;

        public int ddOrder;

        public HeaderProcessorEntry() {
        }

        public HeaderProcessorEntry(String name, int position, int directions,
                QName[] understoodHeaders, HeaderProcessor headerProcessor, boolean
                        needsBody, Header[] localUnderstoodHeadersCommon, 
                        Schema[] instanceSchemasCommon, int ddOrder) {
            this.name = name;
            this.position = position;
            this.directions = directions;
            this.understoodHeaders = understoodHeaders;
            this.headerProcessor = headerProcessor;
            this.needsBody = needsBody;
            this.headers = localUnderstoodHeadersCommon;
            this.schemata = instanceSchemasCommon;
            this.ddOrder = ddOrder;
        }
    }
    
    /**
     * A missing class is rethrown as NoClassDefFoundError. This is an unchecked Error, so callers
     * need no try/catch.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
