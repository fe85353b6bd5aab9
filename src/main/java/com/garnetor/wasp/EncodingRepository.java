/*
 * Maps an encoding id and an encoding URI to a record that holds two object pools, one of
 * tokenizers and one of token writers, and lends and takes back pooled objects through that
 * lookup. load reads every top-level "encoding" configuration entry into a two-level map, from id
 * to a map from instance name to record, and then reads the default URI and default id.
 * addEncoding and removeEncoding later change the same outer map. Every get and release call
 * resolves its record afresh through getEncodingRecord, so an object must be released with the
 * same id and URI it was obtained with, or it goes back into a different pool.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.garnetor.util.Pool;
import com.garnetor.wasp.config.ClassHolderConfig;
import com.garnetor.wasp.config.EncodingConfig;
import com.garnetor.wasp.config.EncodingRepositoryConfig;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

/**
 * Repository of pooled encoding tokenizers and token writers
 */
public class EncodingRepository implements com.garnetor.xmlrpc.encoding.EncodingRepository, Module {
    private final static Category cat = Category.getCategory("com.garnetor.wasp.EncodingRepository");

    /**
     * The Configurator
     */
    Configurator configurator;

    /**
     * encoding id to encoding map
     */
    private HashMap encodingIdToEncodingMap = new HashMap(47, 0.75F);

    /**
     * The default encoding mapping
     */
    private Map defaultEncodingMap;
    /**
     * Record for the SOAP encoding URI inside the default map, filled on the first matching lookup
     * and reused after that.
     */
    private EncodingRecord defaultEncodingRecordSOAP;

    /**
     * The default encoding identifier
     */
    private String defaultEncodingId;
    /**
     * Encoding URI used when a caller passes null; it is set from the repository configuration at
     * the end of load, so it stays null until load finishes.
     */
    private String defaultEncoding;

    /**
     * Constructor
     */
    public EncodingRepository() {
        // Looked up from the shared Context at construction; load fetches its own local copy
        // instead of reading this field.
        configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    }

    /**
     * Find a corresponding encoding record
     */
    private EncodingRecord getEncodingRecord(String encodingId, String encodingURI)
            throws NoSuchEncodingException {
        try {
            // A null URI falls back to the configured default; for example
            // getEncodingTokenizer(null, null) takes the map of defaultEncodingId and then the
            // record for defaultEncoding inside it.
            if (encodingURI == null) {
                encodingURI = defaultEncoding;
            }

            EncodingRecord encRec = null;
            Map encodingMap;

            // check for encoding
            if (encodingId != null) {
                // look for encodingMap belonging to encodingId
                encodingMap = (Map) encodingIdToEncodingMap.get(encodingId);
                // check if it exist
                if (encodingMap == null) {
                    // An unknown explicit id fails here, but the catch below logs it and rethrows
                    // a new NoSuchEncodingException with a generic message.
                    throw new NoSuchEncodingException("Encoding with id " + encodingId + " has not been found");
                }
            } else {
                // default encoding id
                if (defaultEncodingMap == null) {
                    // The default map is resolved once and cached, so later calls with a null id
                    // reuse it without reading encodingIdToEncodingMap again.
                    defaultEncodingMap = (Map) encodingIdToEncodingMap.get(defaultEncodingId);
                }

                encodingMap = defaultEncodingMap;

                if (encodingMap == null) {
                    throw new NoSuchEncodingException("Default encoding with id " + defaultEncodingId + " has not been found");
                }

                // code optimization
                if (encodingURI == "http://schemas.xmlsoap.org/soap/encoding/") {
                    // The == test above compares references, so this shortcut is taken only when
                    // encodingURI is the very String instance of that literal, such as another
                    // interned literal; any other URI goes through the ordinary map lookup below.
                    if (defaultEncodingRecordSOAP == null) {
                        defaultEncodingRecordSOAP = (EncodingRecord) encodingMap.get(encodingURI);
                    }
                    encRec = defaultEncodingRecordSOAP;
                }
            }

            // look for encoding with uri
            if (encRec == null) {
                // Reached for an explicit id, or for the default map when the SOAP shortcut was
                // not taken or found no record.
                encRec = (EncodingRecord) encodingMap.get(encodingURI);
            }

            // check if it exists
            if (encRec == null) {
                throw new NoSuchEncodingException("No encoding " + encodingId + " for encoding uri " + encodingURI);
            }
            return encRec;
        } catch (Exception e) {
            // Every exception from the lookup is logged and replaced by one
            // NoSuchEncodingException that names the id and URI, including those thrown above and
            // a ClassCastException from a wrongly typed map entry.
            cat.error("No encoding handlers for [" + encodingId + ", " + encodingURI + "]");
            throw new NoSuchEncodingException("No encoding " + encodingId + " for encoding uri " + encodingURI);
        }
    }

    /**
     * Get an encoding Tokenizer from a pool
     */
    public EncodingTokenizer getEncodingTokenizer(String encodingId, String encodingURI)
            throws NoSuchEncodingException {
        EncodingRecord encodingRecord;
        encodingRecord = getEncodingRecord(encodingId, encodingURI);
        // The pool's get supplies the object, and the caller keeps it until it hands it back to
        // releaseEncodingTokenizer with the same id and URI.
        return (EncodingTokenizer) encodingRecord.tokenizerPool.get();
    }

    /**
     * Release an encoding Tokenizer and put it back into a pool
     */
    public void releaseEncodingTokenizer(String encodingId, String encodingURI,
                                         EncodingTokenizer tokenizer)
            throws NoSuchEncodingException {
        EncodingRecord encodingRecord;
        encodingRecord = getEncodingRecord(encodingId, encodingURI);
        encodingRecord.tokenizerPool.release(tokenizer);
    }

    /**
     * Get an encoding TokenWriter from a pool
     */
    public EncodingTokenWriter getEncodingTokenWriter(String encodingId, String encodingURI)
            throws NoSuchEncodingException {
        EncodingRecord encodingRecord;
        encodingRecord = getEncodingRecord(encodingId, encodingURI);
        // Same lookup as for tokenizers, but the object comes from the record's writer pool; it is
        // returned through releaseEncodingTokenWriter.
        return (EncodingTokenWriter) encodingRecord.tokenWriterPool.get();
    }

    /**
     * Release an encoding TokenWriter
     */
    public void releaseEncodingTokenWriter(String encodingId, String encodingURI,
                                           EncodingTokenWriter tokenWriter)
            throws NoSuchEncodingException {
        EncodingRecord encodingRecord;
        encodingRecord = getEncodingRecord(encodingId, encodingURI);
        encodingRecord.tokenWriterPool.release(tokenWriter);
    }

    /**
     * Load and configure the tokenizer sets
     *
     * @param configurable an repository configuration
     */
    public void load(Configurable configurable) {
        // Registers this repository under the xmlrpc EncodingRepository name so that other modules
        // can reach it through the initial references.
        InitialReferencesRegistrar.addInitialReference("com.garnetor.xmlrpc.encoding.EncodingRepository", this);
        // load list of top-level encoding package configurations
        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");

        // Each top-level "encoding" entry is narrowed to EncodingConfig and loaded; a failure in
        // one entry is logged and the loop goes on with the rest.
        Configurable[] configs = Configurator.getTopEntries("encoding");
        for (int i = 0; i < configs.length; i++) {
            EncodingConfig encodingConfig = (EncodingConfig) configs[i].narrow(encodingConfigClassRef == null ? encodingConfigClassRef = loadClass("com.garnetor.wasp.config.EncodingConfig") : encodingConfigClassRef);
            // load it
            try {
                loadEncoding(encodingConfig, configs[i]);
            } catch (Exception e) {
                cat.error("Exception in encoding " + encodingConfig.getName() + " : ", e);
            }
        }

        // load default encoding settings
        EncodingRepositoryConfig positoryConfig = (EncodingRepositoryConfig) configurable.narrow(encodingRepositoryConfigClassRef == null ? encodingRepositoryConfigClassRef = loadClass("com.garnetor.wasp.config.EncodingRepositoryConfig") : encodingRepositoryConfigClassRef);
        // Defaults are read only after all encodings are loaded; lookups with a null id or URI
        // fail until this point.
        this.defaultEncoding = positoryConfig.getDefaultEncoding();
        this.defaultEncodingId = positoryConfig.getDefaultEncodingId();
    }

    /**
     * Load one encoding
     */
    private void loadEncoding(EncodingConfig encodingConfig, Configurable sourceConfig) throws Exception {
        // find the map
        Map map = (Map) encodingIdToEncodingMap.get(encodingConfig.getName());
        // create the map if it does not exist
        if (map == null) {
            // Entries with the same name share one inner map; a later instance with a name already
            // present replaces the earlier record.
            map = new HashMap(11, 0.75F);
            encodingIdToEncodingMap.put(encodingConfig.getName(), map);
        }

        // store encoding uri to encoding map
        EncodingConfig.EncodingInstanceConfig[] instanceConfigs = encodingConfig.getEncodingInstances();
        for (int i = 0; i < instanceConfigs.length; i++) {
            Configurable tokenizerConfig = null;
            Configurable tokenWriterConfig = null;
            String tokenizerClassName = null;
            String tokenWriterClassName = null;

            // get tokenizer info
            ClassHolderConfig classHolderConfig = instanceConfigs[i].getTokenizer();
            // A missing tokenizer or writer only logs a warning, and the record is still built
            // with a null class name for it.
            if (classHolderConfig == null) {
                cat.warn("No encoding tokenizer for " + encodingConfig.getName() + ", instance " + instanceConfigs[i].getName());
            } else {
                tokenizerConfig = Configurator.getConfigurable(classHolderConfig);
                tokenizerClassName = classHolderConfig.getClassName();
            }

            // get token writer info
            classHolderConfig = instanceConfigs[i].getWriter();
            if (classHolderConfig == null) {
                cat.warn("No encoding writer for " + encodingConfig.getName() + ", instance " + instanceConfigs[i].getName());
            } else {
                tokenWriterConfig = Configurator.getConfigurable(classHolderConfig);
                tokenWriterClassName = classHolderConfig.getClassName();
            }

            String classSpaceName = instanceConfigs[i].getClassSpace();
            // The class space is resolved relative to the source configuration's reference
            // location. An unknown space aborts this encoding entry with a RuntimeException, and
            // instances stored before it stay in the map.
            ClassSpace classSpace = ClassSpaceHelper.getClassSpace(classSpaceName, sourceConfig.getReferenceLocation());
            if (classSpace == null) {
                throw new RuntimeException("Could not find class space '" + classSpaceName +
                        "' for encoding " + encodingConfig.getName() + ", instance " + instanceConfigs[i].getName());
            }

            EncodingTokenizer encodingTokenizer = null;
            if (tokenizerClassName != null) {
                encodingTokenizer = (EncodingTokenizer) classSpace.createInstance(tokenizerClassRef == null ? tokenizerClassRef = loadClass("org.garnetor.xmlrpc.encoding.EncodingTokenizer") : tokenizerClassRef, tokenizerClassName);
                // A null result is logged, but the record is still built below.
                if (encodingTokenizer == null) {
                    cat.error("Could not access encoding tokenizer " + tokenizerClassName
                            + " in class space " + classSpaceName);
                }
            }

            EncodingTokenWriter encodingWriter = null;
            if (tokenWriterClassName != null) {
                encodingWriter = (EncodingTokenWriter) classSpace.createInstance(tokenWriterClassRef == null ? tokenWriterClassRef = loadClass("org.garnetor.xmlrpc.encoding.EncodingTokenWriter") : tokenWriterClassRef, tokenWriterClassName);
                if (encodingWriter == null) {
                    cat.error("Could not access encoding token writer " + tokenWriterClassName
                            + " in class space " + classSpaceName);
                }
            }
            String poolClassName = instanceConfigs[i].getPoolClassName();
            if (poolClassName == null) {
                // Per-instance defaults: the ObjectPool class and a pool size of 20 when the
                // configuration leaves them unset.
                poolClassName = "com.garnetor.util.ObjectPool";
            }

            int poolSize;
            Integer poolSizeObj = instanceConfigs[i].getPoolSize();
            if (poolSizeObj == null) {
                poolSize = 20;
            } else {
                poolSize = poolSizeObj.intValue();
            }

            // put the record into the map
            map.put(instanceConfigs[i].getName(), new EncodingRecord(tokenizerClassName, tokenWriterClassName, tokenizerConfig, tokenWriterConfig, classSpace, poolClassName, poolSize));
            // default encoding
            String defaultSerialization = instanceConfigs[i].getDefaultSerializationID();
            // The instance name is also the URI key in the inner map, and it is what the
            // serialization repository receives as the encoding for the named default
            // serialization.
            if (defaultSerialization != null) {
                SerializationRepositoryImpl sr = (SerializationRepositoryImpl) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
                sr.setDefaultEncoding(instanceConfigs[i].getName(), defaultSerialization);
            }
        }
    }

    /**
     * Init the module
     */
    public void init() {
    }

    /**
     * Destroy the module
     */
    public void destroy() {
    }

    /**
     * Add an encoding
     */
    public void addEncoding(Configurable config) {
        // Unlike load, any failure here reaches the caller wrapped in a RuntimeWrappedException.
        try {
            EncodingConfig encodingConfig = (EncodingConfig) config.narrow(encodingConfigClassRef == null ? encodingConfigClassRef = loadClass("com.garnetor.wasp.config.EncodingConfig") : encodingConfigClassRef);

            loadEncoding(encodingConfig, config);

        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Remove an encoding
     */
    public void removeEncoding(String encodingName) {
        // Drops the whole inner map for that id, so later lookups that pass this id explicitly
        // fail with NoSuchEncodingException.
        encodingIdToEncodingMap.remove(encodingName);
    }

    /**
     * Class objects loaded lazily through loadClass on first use and reused after that; each use
     * site fills its field with an inline null check.
     */
    static Class poolClassRef;
    static Class tokenizerClassRef;
    static Class tokenWriterClassRef;
    static Class encodingConfigClassRef;
    static Class encodingRepositoryConfigClassRef;

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so the inline
     * initializers need no checked-exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Pool pair for one id and URI combination; both pools use the same pool class and the same
     * size.
     */
    class EncodingRecord {

        /**
         * The tokenizer configuration
         */
        Configurable config;

        /**
         * Tokenizer pool
         */
        Pool tokenizerPool;

        /**
         * TokenWriter pool
         */
        Pool tokenWriterPool;

        /**
         * Constructs the tokenizer and token writer pools.
         */
        EncodingRecord(String tokenizerClassName, String tokenWriterClassName,
                       Configurable tokenizerConfig, Configurable tokenWriterConfig, ClassSpace classSpace,
                       String poolClassName, int poolSize)
                throws ClassNotFoundException, InstantiationException, IllegalAccessException {
            ClassSpace waspCs = ClassSpaceHelper.getWaspClassSpace();
            // The pool class is resolved in the WASP class space, while the tokenizer and writer
            // classes come from the instance's own class space.
            Class poolClass = waspCs.getClass(poolClassRef == null ? poolClassRef = loadClass("com.garnetor.util.Pool") : poolClassRef, poolClassName);
            Class clazz = classSpace.getClass(tokenizerClassRef == null ? tokenizerClassRef = loadClass("org.garnetor.xmlrpc.encoding.EncodingTokenizer") : tokenizerClassRef, tokenizerClassName);
            tokenizerPool = (Pool) poolClass.newInstance();
            // The pool gets a factory that builds objects and initializes them with the matching
            // configuration, together with the configured size, for example 20 by default.
            tokenizerPool.init(new ClassInstantiator(clazz, tokenizerConfig), poolSize);

            clazz = classSpace.getClass(tokenWriterClassRef == null ? tokenWriterClassRef = loadClass("org.garnetor.xmlrpc.encoding.EncodingTokenWriter") : tokenWriterClassRef, tokenWriterClassName);
            tokenWriterPool = (Pool) poolClass.newInstance();
            tokenWriterPool.init(new ClassInstantiator(clazz, tokenWriterConfig), poolSize);
        }

        /**
         * Class instantiator
         */
        class ClassInstantiator implements Pool.Factory {
            Class clazz;
            Configurable config;

            public ClassInstantiator(Class clazz, Configurable config) {
                this.clazz = clazz;
                this.config = config;
            }

            /**
             * Builds one pooled object with the no-argument constructor and calls init with the
             * stored configuration. A class that is neither a tokenizer nor a writer is rejected,
             * and reflection failures are rethrown unchecked.
             */
            public Object getNewInstance() {
                try {
                    Object ret = clazz.newInstance();
                    if (ret instanceof EncodingTokenizer) {
                        ((EncodingTokenizer) ret).init(config);
                    } else if (ret instanceof EncodingTokenWriter) {
                        ((EncodingTokenWriter) ret).init(config);
                    } else {
                        throw new RuntimeException("Do not know how to initialize class " + clazz);
                    }
                    return ret;
                } catch (IllegalAccessException e) {
                    throw new RuntimeWrappedException(e);
                } catch (InstantiationException e) {
                    throw new RuntimeWrappedException(e);
                }
            }
        }
    }
}
