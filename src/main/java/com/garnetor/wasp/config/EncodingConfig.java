/*
 * Configures a named encoding as a list of instances. Each instance gives a name, a class space, a
 * tokenizer and a writer as ClassHolderConfig objects, a pool class name and size, and a default
 * serialization ID. The new... methods return objects of the same types the matching setters and
 * addEncodingInstance take.
 */
package com.garnetor.wasp.config;

public interface EncodingConfig {

    /**
     * Name of the encoding
     */
    public String getName();

    public void setName(String name);

    /**
     * Instances of encoding
     */
    public EncodingInstanceConfig[] getEncodingInstances();

    public void setEncodingInstances(EncodingInstanceConfig[] encodingInstances);

    public EncodingInstanceConfig newEncodingInstance();

    public void addEncodingInstance(EncodingInstanceConfig encodingInstance);

    public static interface EncodingInstanceConfig {
        /**
         * Name of the instance
         */
        public String getName();

        public void setName(String name);

        /**
         * ClassSpace to use
         */
        public String getClassSpace();

        public void setClassSpace(String classSpace);

        /**
         * Tokenizer to use
         */
        public ClassHolderConfig getTokenizer();

        public void setTokenizer(ClassHolderConfig tokenizer);

        /**
         * The tokenizer and writer are each just a class name wrapped in ClassHolderConfig, so
         * choosing one means naming its class.
         */
        public ClassHolderConfig newTokenizer();

        /**
         * Writer to use
         */
        public ClassHolderConfig getWriter();

        public void setWriter(ClassHolderConfig writer);

        public ClassHolderConfig newWriter();

        /**
         * Pool to use
         */
        public String getPoolClassName();

        public void setPoolClassName(String poolClassName);

        /**
         * Pool size is a boxed Integer, so it can be null, separately from the pool class name.
         */
        public Integer getPoolSize();

        public void setPoolSize(Integer poolSize);

        /**
         * DefaultSerializationID
         */
        public String getDefaultSerializationID();

        public void setDefaultSerializationID(String defaultSerializationID);
    }
}
