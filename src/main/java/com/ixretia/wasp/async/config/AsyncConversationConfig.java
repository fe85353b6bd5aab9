package com.ixretia.wasp.async.config;

/**
 * Bean for one conversation record: an id plus the client conversations stored under it.
 */
public interface AsyncConversationConfig {
    /**
     * Sets the array of this bean's conversation property.
     *
     * @param conversations array of the conversation property to be set
     */
    void setConversation(Conversation[] conversations);

    /**
     * Appends a single conversation, while setConversation replaces the whole array.
     */
    void addConversation(Conversation conversation);

    /**
     * Gets the value of this bean's conversation property.
     *
     * @return the value of the conversation property
     */
    Conversation[] getConversation();

    /**
     * Creates a Conversation of the implementing bean's type; fill it through its setters.
     */
    Conversation newConversation();

    /**
     * Sets the value of this bean's id  property.
     */
    void setId(String id);

    /**
     * Gets the value of this bean's id  property.
     */

    String getId();

    /**
     * One stored conversation: correlation id, reverse path, protocol name, and start time and
     * timeout held as long values.
     */
    interface Conversation {
        /**
         * Sets the value of this bean's correlationID property.
         */
        void setCorrelationID(String correlationID);

        /**
         * Gets the value of this bean's correlationID property.
         */
        String getCorrelationID();

        /**
         * Gets the value of this bean's reversePath property.
         */
        String getReversePath();

        /**
         * Sets the value of this bean's reversePath property.
         */
        void setReversePath(String reversePath);

        /*
         * Sets the value of this bean's protocol property.
         *
         * @param protocol Protocol name
         */

        void setProtocol(String protocol);

        /**
         * Gets the value of this bean's protocol property.
         *
         * @return Protocol name
         */

        String getProtocol();

        /*
         * Sets the value of this bean's startTime property.
         *
         * @param startTime the value of the startTime property
         */

        void setStartTime(long startTime);

        /*
         * Gets the value of this bean's startTime property.
         *
         * @return the value of the startTime property
         */

        long getStartTime();

        /*
         * Sets the value of this bean's timeout property.
         *
         * @param timeout the value of the timeout property
         */

        void setTimeout(long timeout);

        /*
         * Gets the value of this bean's timeout property.
         *
         * @return the value of the timeout property
         */

        long getTimeout();
    }
}
