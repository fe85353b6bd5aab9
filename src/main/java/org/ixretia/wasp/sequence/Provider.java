package org.ixretia.wasp.sequence;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Persistence callbacks a registry calls for sequences and their messages.
 */
public interface Provider {

    /**
      * Callback for loading a Sequence from persistent storage.
      *
      * @param seq The Sequence instance
      */
    public void onLoad(Sequence seq);

    /**
      * Callback for storing a Sequence persistently.
      *
      * @param sequence The Sequence instance
      */
    public void onStore(Sequence sequence);

    /**
      * Callback for destroying a Sequence completely.
      *
      * @param sequence The Sequence instance
      */
    public void onDestroy(Sequence sequence);

    /**
      * Callback for confirmation of message processing.
      *
      * @param sequence The Sequence the message belongs to
      * @param messageNumber The number of the confirmed message
      */
    public void onMessageConfirmation(Sequence sequence, long messageNumber);

    // Methods for message level persistence

    /**
      * Writes the message provider data to the output stream.
      */
    public void storeMessageProviderData(Object stream, OutputStream outputStream);

    /**
      * Reads the message provider data from the input stream.
      *
      * @return Object The provider data.
      */
    public Object loadMessageProviderData(InputStream inputStream);

}
