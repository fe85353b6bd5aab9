package com.ixretia.msgstore;

import com.garnetor.debug.Category;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.WaspInternalException;

/**
 * Message store is a fast and fault-tolerant implemetation of store for stateful messages.
 * It provides access to set of sequences via <code>createSequence</code>
 * and <code>getSequence</code> methods.
 */
public abstract class MsgStore {

    private static Category log = Category.getCategory("com.ixretia.msgstore.MsgStore");

    public static final String MSG_STORE = "msg.store";

    private static final String DEFAULT_IMPLEMENTATION_CLASS =
            "com.ixretia.msgstore.impl.file.MsgStoreImpl";


    /**
     * Create implementation instance for given configuration.
     * The implementation class is specified within configuration file by
     * implementationClass property.
     *
     * @param config Configuration
     * @return Instance of MsgStore
     * @throws org.garnetor.wasp.WaspInternalException
     *          Instance of MsgStore initialization fails
     */
    public static MsgStore createInstance(Configurable config)
            throws WaspInternalException {

        // check parameters
        if (config == null)
            throw new WaspInternalException("Cannot load from the null configuration");

        // create configuration interface
        MsgStoreCfg cfg = (MsgStoreCfg) config.narrow(msgStoreCfgClass == null
                ? (msgStoreCfgClass = classFor("com.ixretia.msgstore.MsgStoreCfg")) : msgStoreCfgClass);

        String className = cfg.getImplementationClass();
        // When no implementation class is configured, the file-based store is used.
        if (className == null)
            className = DEFAULT_IMPLEMENTATION_CLASS;

        // Load class with given name
        Class clazz = null;
        try {
            // Loaded with this class's class loader, so the implementation must be visible to it.
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new WaspInternalException("Unable to load class " + className, e);
        }

        // Create instance of returned class
        MsgStore retVal = null;
        try {
            // Needs a public no-argument constructor; a class that is not a MsgStore fails here
            // with a ClassCastException, which is wrapped like any instantiation error.
            retVal = (MsgStore) clazz.newInstance();
        }
        catch (Exception e) {
            throw new WaspInternalException("Unable to cast or instantiate the class " + className, e);
        }

        try {
            // init receives the original configuration, not the narrowed view, so implementations
            // can narrow it to their own configuration types.
            retVal.init(config);
        }
        catch (MsgStoreException e) {
            log.error("Message store initialization fails");
            // The store instance is discarded when init fails; the caller never gets a
            // half-initialised store.
            throw new WaspInternalException(e);
        }
        return retVal;
    }

    protected abstract void init(Configurable config)
            throws MsgStoreException;

    ///////////////////////////////////////////////////////////////////////////
    /// Sequence management methods ///////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Creates new repository in folder specified by dir parameter
     *
     * @param name     Name of sequence
     * @param  cls        Class implementing interface MsgSerializer for manipulation with data
     * @return Created MessageSequence
     * @throws MsgStoreException Sequence create failed
     */
    public abstract MsgSequence createSequence(String name, MsgSerializer cls)
            throws MsgStoreException;

    /**
     * Opens existing sequence specified by name and returs it. Created sequence
     * can access all messages stored by the MessageSequence::getMessage operation',
     * but they reconstruct using current MsgSerializer configured for this
     * MessageStore.
     *
     * @param name Name of sequence to return
     * @return Opened sequence
     * @throws MsgStoreException Sequence not found or any other error
     */
    public abstract MsgSequence getSequence(String name)
            throws MsgStoreException;

    /**
     * Opens sequence for given serializer cls. During the seqeunce load, new
     * MsgSerializer class is set for serializing messages.
     *
     * @param name       Name of sequence to return
     * @param  cls Serializer class to use for all data serialization
     * @return returns opened sequence
     * @throws MsgStoreException Sequence not found or any other error
     */
    public abstract MsgSequence getSequence(String name, MsgSerializer cls)
            throws MsgStoreException;

    /**
     * Opens existing sequences with names starting by prefix and returns array of these
     * sequences enclosed to MessageSequence object. The implementation uses Java
     * reflect (if necessary) and implements controlled data access, the Wasp services can
     * acess mutually exceptions, without the casting etc.
     * Data in sequences are retrieved using the current MsgSerializer configured for
     * this message store.
     *
     * @param prefix Prefix of sequence to return
     * @return Array of found sequences
     * @throws MsgStoreException Sequence load failed.
     */
    public abstract MsgSequence[] findSequences(String prefix)
            throws MsgStoreException;

    /**
     * Returns sequences starting by prefix and set new MsgSerializer to each one loaded
     * sequence.
     *
     * @param prefix     Prefix of sequences to returns
     * @param cls Serializer class to use for all data serialization in the returned sequences
     * @return Array of found repositories
     * @throws MsgStoreException Sequence load failed
     */
    public abstract MsgSequence[] findSequences(String prefix, MsgSerializer cls)
            throws MsgStoreException;

    /**
     * Gets names of sequences in message store
     *
     * @return Names of sequences in message store
     */
    public abstract String[] getSequenceNames();

    /**
     * Destroys sequence specified by name.
     * After the sequence has destroyed, MsgStore doesn't contains it anymore.
     *
     * @param name Name of sequence to destroy
     * @throws  MsgStoreException Sequence destroy failed
     */
    public abstract void destroySequence(String name)
            throws MsgStoreException;

    /**
     * Closes all sequences/seekable streams.
     */
    public abstract void destroyStore();

    /**
     * Returns class for given classname, turning a missing class into
     * a NoClassDefFoundError.
     */
    static Class classFor(String name) {
        // Turns a checked lookup failure into an Error, so callers need not declare
        // ClassNotFoundException.
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    /**
     * Cache for the configuration class; unsynchronised, so two threads may both resolve it, which
     * gives the same result.
     */
    static Class msgStoreCfgClass;
}
