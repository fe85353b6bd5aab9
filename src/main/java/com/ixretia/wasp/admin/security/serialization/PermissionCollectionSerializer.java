/*
 * Writes a java.security.PermissionCollection as a structure with three members in fixed order:
 * the runtime class name, an array of its permissions and its readOnly flag.
 * PermissionCollectionDeserializer reads them in the same order. The structure start is written
 * under the current member's name with a fixed struct QName. The schema context is then entered so
 * that each SerializationHelper call writes the next child member. Finally the context is left and
 * the structure closed. grabReferences registers the object under the current member's type.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

// PermissionCollection(String className, Permission[] elements, boolean readOnly)
public class PermissionCollectionSerializer implements Serializer {
    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.security.serialization.PermissionCollectionSerializer");
    private static QName structType = new QName("http://garnetor.com/security", "PermissionCollection");

    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }

    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos, SerializationContext context,
                          SerializationChain chain) throws MessageCreatingException {
        try {
            PermissionCollection permCol = (PermissionCollection)data;

            // The concrete class name is written so the reader can instantiate the same collection
            // class.
            String className = permCol.getClass().getName();

            // The enumeration is copied into an array because the wire form is a Permission[]. An
            // empty collection gives a zero-length array.
            Enumeration elements = permCol.elements();
            ArrayList arrayList = new ArrayList();
            while(elements.hasMoreElements()) {
                Permission perm = (Permission)elements.nextElement();
                arrayList.add(perm);
            }

            Permission[] elementArray = new Permission[arrayList.size()];
            arrayList.toArray(elementArray);

            boolean readOnly = permCol.isReadOnly();

            // The member is read before it is entered, because its name labels the outer
            // structure.
            Member m = ((SchemaContext) context).getCurrentMember();

            dataWriter.writeStructureStart(((SchemaConstruct) m).getName(),
                structType,
                arrayPos,
                null);

            // From here on, member lookups refer to the structure's children until leave restores
            // this state.
            SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();

            // Positions the context on the first child member before the three writes.
            m = ((SchemaContext) context).nextMember();
            // These three calls fix the wire order of class name, permissions, readOnly. The
            // deserializer depends on exactly this order.
            m = SerializationHelper.serialize(dataWriter, className, null, context);
            m = SerializationHelper.serialize(dataWriter, elementArray, null, context);
            SerializationHelper.serialize(dataWriter, new Boolean(readOnly), null, context);

            ((SchemaContext) context).leave(state);
            // Closes the structure opened above, after its three children.
            dataWriter.writeStructureEnd();


        } catch (RuntimeException ex) {
            // Runtime exceptions propagate unchanged. Checked ones are logged and wrapped as
            // MessageCreatingException.
            throw ex;

        } catch (Exception ex) {
            cat.error("Error while serializing PermissionCollection:", ex);
            throw new MessageCreatingException(ex);
        }
    }


    public void grabReferences(Object data, SerializationContext context,
                               SerializationChain chain) throws MessageCreatingException {
        Member m = ((SchemaContext) context).getCurrentMember();

        ((ReferenceSerializationContext) context).registerReference(data, m.getType());
    }


    public void init(Configurable conf) {

    }
}
