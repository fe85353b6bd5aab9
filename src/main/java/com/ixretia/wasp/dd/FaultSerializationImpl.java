/*
 * Describes how faults of one exception class are written and read: class names of the serializer
 * and deserializer, the exception class, and the fault code, actor and detail. It only stores
 * these values; ProcessingImpl.addFaultSerialization sets the name and both class names when it
 * creates one, and everything else stays null until its setter runs.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.FaultSerialization;

/**
 * Fault serialization: serializer and deserializer classes, the exception class handled and the
 * fault code, actor and detail used; all null until set.
 */
public class FaultSerializationImpl extends DeploymentPartDNCOImpl implements FaultSerialization {

    /**
     * Class names are kept as strings; nothing here loads or checks the classes they name.
     */
    private String serializerClass;
    private String deserializerClass;
    private String serializedExceptionClass;
    private QName faultCode;
    private String faultActor;
    private QName faultDetail;

    public FaultSerializationImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    /**
     * The parent is the part this one is nested in, such as the processing that created it.
     */
    public FaultSerializationImpl(DeploymentDescriptor dd, DeploymentPart parent) {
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

    public String getSerializedExceptionClass() {
        return serializedExceptionClass;
    }

    public void setSerializedExceptionClass(String exceptionClass) {
        serializedExceptionClass = exceptionClass;
    }

    public QName getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(QName qname) {
        faultCode = qname;
    }

    public String getFaultActor() {
        return faultActor;
    }

    /**
     * The actor is a plain string, while code and detail are QNames.
     */
    public void setFaultActor(String actor) {
        faultActor = actor;
    }

    public QName getFaultDetail() {
        return faultDetail;
    }

    public void setFaultDetail(QName detailName) {
        faultDetail = detailName;
    }
}
