package com.ixretia.wasp.async.config;

/**
 * Top-level bean holding the list of AsyncConversationConfig records.
 */
public interface AsyncRepositoryConfig {

    /**
     * Sets the array of this bean's asyncConversation property.
     *
     * @param asyncConversations array of the asyncConversation property to be set
     */
    void setAsyncConversation(AsyncConversationConfig[] asyncConversations);


    /**
     * Adds one record, while setAsyncConversation replaces the whole array.
     */
    void addAsyncConversation(AsyncConversationConfig asyncConversation);

    /**
     * Gets the value of this bean's asyncConversation property.
     *
     * @return the value of the asyncConversation property
     */

    AsyncConversationConfig[] getAsyncConversation();

    AsyncConversationConfig newAsyncConversation();

}
