package com.ixretia.msgstore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MsgSerialize determines algorithm for storing and loading of message in binary form.
 * <p>
 * Serializer has to store all necessary variables for complete message reconstruction in
 * the load() method.
 * <p>
 * Methods of this interface are called from MessageReference load() and store()
 * methods.
 * <p>
 *
 */
public interface MsgSerializer {

    /**
     * Method that should store object. Due to many implementations of JAXM API
     * and SOAP implementaion, it is required for new product WASP to store serialized
     * message without the difference to which implementation it belongs. This can be
     * achieved by wrapping an implementation specific object to MessageWrapper thus knowing
     * nothing about the factory class and about its class methods, thus not having dependencies.
     * <p>
     * On of implementations of this mechanism is proxying objects of AttachmentPart to just
     * access the mehods interface Object and store InputStreams. There is suggested this
     * mechanism togather with Java Serializable or Externalizable interface.
     *
     * @param msg         Message wrapper with message stored (it implements object method)
     * @param messageData MsgRecord instance that provides storing of data and meradata.
     * @throws IOException       Store of message failed.
     */
    public void store( MsgRecord messageData, Object msg, OutputStream out)
            throws IOException;

    /**
     * Load message and return message wrapper encapsulating the object of message implementation.
     *
     * @param messageData Message data structure with all necessary information to riconstruct messages.
     * @throws IOException       Load of the message failed.
     * @see MsgSerializer#store
     */
    public Object load( MsgRecord messageData, InputStream in)
            throws IOException;
}
