package com.ixretia.wasp.async.config;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.debug.Category;

import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.async.AsyncConversation;

/**
 * Both directions are no-ops. Nothing is read from or written to storage by this class.
 */
public class AsyncConfigHelper {
    static final private Category cat = Category.getCategory(AsyncConfigHelper.class.getName());
    private static XMLConfigurator configurator;

    //path to the file which contains the list of suspended asynchronous conversations
    private final static String ASYNC_STORAGE_PATH = "conf/async.xml";

    private final static String CFG_ASYNC_REPOSITORY_EL = "asyncRepository";
    private final static String CFG_ASYNC_REPOSITORY_EL_ATT = "name";

    private final static String CFG_ASYNC_REPOSITORY_NAME = "main";

    /**
     * Loading of suspended asynchronous conversations is not performed.
     *
     * @return always an empty Map
     */

    public static Map deserialize() {
        // A new mutable map is returned on every call, so a caller may add entries without
        // affecting later calls.
        return new HashMap(10);
    }


    /**
     * Storing of suspended asynchronous conversations is not performed; this method does nothing.
     *
     * @param idToAsyncs Map of correlation ids associated with AsyncConversation instances
     */

    public static void serialize(Map idToAsyncs) {
    }

    /**
     * Storing of client conversations into a server conversation configuration is not performed.
     *
     * @param asyncConfig AsyncConversationConfig
     * @param asyncs      client conversations
     * @return always true
     */
    private static boolean serialize(AsyncConversationConfig asyncConfig, AsyncConversation[] asyncs) {
        boolean isEmpty = true;
        return isEmpty;
    }
}
