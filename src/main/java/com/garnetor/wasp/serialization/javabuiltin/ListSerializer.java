/*
 * Writes a java.util.List as an encoded structure whose type is a fixed QName rather than the
 * schema type. The default type is the containers List, and subclasses pass their own namespace
 * and name. grabReferences walks the elements first to register references, and serialize then
 * writes each element as the next member of the current construct. The context must be both a
 * SchemaContext and a ReferenceSerializationContext.
 */
package com.garnetor.wasp.serialization.javabuiltin;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public class ListSerializer implements Serializer {

    /**
     * Set once by setStructParams during construction and written as the type of every structure
     * this serializer emits.
     */
    protected QName structType;

    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    public ListSerializer() {
        this("http://garnetor.com/containers", "List");
    }

    protected ListSerializer(String structNamespace, String structName) {
        setStructParams(structNamespace, structName);
    }

    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos,
                          SerializationContext context, SerializationChain chain)
            throws MessageCreatingException {
        try {
            List dataList = (List) data;
            // The current construct must be a Member; its name becomes the structure's element
            // name.
            Member m = (Member) ((SchemaContext) context).getCurrentSchemaConstruct();
            // Passes the multiref id for this list to the structure start.
            String id = ((ReferenceSerializationContext) context).getMultirefId(data);
            dataWriter.writeStructureStart(m.getName(), structType, arrayPos, id);

            for (Iterator listIter = dataList.iterator(); listIter.hasNext();) {
                // Each element enters the member and advances to its next member, and leave(state)
                // restores the context before the next element.
                SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();
                ((SchemaContext) context).nextMember();
                // A null arrayPos is passed for every element.
                SerializationHelper.serialize(dataWriter, listIter.next(), null, context);
                ((SchemaContext) context).leave(state);
            }
            dataWriter.writeStructureEnd();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain chain)
            throws MessageCreatingException {
        Member m = (Member) ((SchemaContext) context).getCurrentSchemaConstruct();
        // A non-null result from registerReference ends the method early, so the elements are not
        // walked again.
        if (((ReferenceSerializationContext) context).registerReference(data, m.getType()) != null) {
            return;
        }
        List dataList = (List) data;
        for (Iterator listIter = dataList.iterator(); listIter.hasNext();) {
            SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();
            ((SchemaContext) context).nextMember();
            SerializationHelper.grabReferences(listIter.next(), context);
            ((SchemaContext) context).leave(state);
        }
    }

    /**
     * Subclasses call this through the protected constructor, which fixes their structure type,
     * such as LinkedList.
     */
    protected void setStructParams(String structNamespace, String structName) {
        structType = new QName(structNamespace, structName);
    }

    public void init(Configurable config) {
    }
}
