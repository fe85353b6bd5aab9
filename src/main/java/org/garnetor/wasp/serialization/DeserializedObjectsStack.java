package org.garnetor.wasp.serialization;

/**
 * Deserialized Objects Stack manager.
 *
 */
public interface DeserializedObjectsStack {

    /**
     * Pushes an object under deserialization; pair with popDeserializedObject.
     */
    void pushDeserializedObject(Object object);

    /**
     * Returns the objects currently on the stack.
     */
    Object[] getDeserializedObjects();

    /**
     * Returns how many objects are currently on the stack.
     */
    int getDeserializedObjectsCount();

    /**
     * Pops the top-most object from this stack.
     * @return the poped object
     */
    Object popDeserializedObject();

}
