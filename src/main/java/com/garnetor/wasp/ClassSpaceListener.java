package com.garnetor.wasp;

/**
 * Receives a notice when a class space changes.
 */
public interface ClassSpaceListener {

    /**
     * Notifies about the change of a class space.
     *
     * @param classSpace classSpace which has changed
     *
     */
    public void classSpaceChanged(ClassSpace classSpace);
}
