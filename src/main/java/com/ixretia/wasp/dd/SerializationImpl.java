/*
 * Records one serialization entry of a deployment descriptor: the serializer and deserializer
 * class names, the serialized class name and the serialized schema type. All are stored as given,
 * with no checks.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Serialization;

public class SerializationImpl extends DeploymentPartDNCOImpl implements Serialization {

    /**
     * Class names are kept as strings rather than loaded classes, so nothing here checks that they
     * exist. Each stays null until its setter is called.
     */
    private String serializerClass;
    private String deserializerClass;
    private String serializedClass;
    private QName serializedType;

    public SerializationImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public SerializationImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public String getSerializerClass() {
        return serializerClass;
    }

    public void setSerializerClass(String serializerClass) {
        this.serializerClass = serializerClass;
    }

    public String getDeserializerClass() {
        return deserializerClass;
    }

    public void setDeserializerClass(String deserializerClass) {
        this.deserializerClass = deserializerClass;
    }

    public String getSerializedClass() {
        return serializedClass;
    }

    public void setSerializedClass(String serializedClass) {
        this.serializedClass = serializedClass;
    }

    public QName getSerializedType() {
        return serializedType;
    }

    public void setSerializedType(QName serializedType) {
        this.serializedType = serializedType;
    }
}
