package com.ixretia.msgstore;

import java.io.IOException;
import java.util.Map;

/**
 * MsgRecord is basic interface for message storage, it is a basic unit for message
 * management, it enables to store, load and destroy data associated with this record.
 * This data can be message object, attributes or just some integer index.
 *
 */
public interface MsgRecord {


    /**
     * Stores object
     *
     * @param obj Object to store
     * @throws IOException Some error occured
     */
    public void storeData(Object obj) throws IOException;

    /**
     * Loads object
     *
     * @return Object that was stored earlier by this message record
     * @throws IOException Some error occured
     */
    public Object loadData() throws IOException;

    /**
     * Stores attributes
     *
     * @param attrs Map of attributes to be stored
     * @throws IOException Some error occured
     */
    public void storeAttributes(Map attrs) throws IOException;

    /**
     * Loads attributes
     *
     * @return Previously stored attributes
     * @throws IOException Some error occured
     */
    public Map loadAttributes() throws IOException;

    /**
     * Returns identifier of data that was stored by this record
     *
     * @return Idenfitier of the data that was stored
     * @throws IOException Some error occured
     */
    public String getDataId() throws IOException;

    /**
     * Sets identifier of data that was stored. This method is necessary if you don't have to load
     * message from local persistent store but you have it in your memory and you want
     * just eliminate reparsing or regeneration.
     * Attention: use this method carefully, if you make mistake, your message
     * store becomes insane.
     * Consider that message is parsed/generated again if client expects different class
     * to be loaded.
     *
     * @param dataId Identifier of data.
     * @throws IOException       Some error occured
     */
    public void setDataId(String dataId) throws IOException;

    /**
     * Removes objects that are stored by this record (message and its attributes).
     *
     * @throws IOException       Some error occured
     */
    public void destroy() throws IOException;
}
