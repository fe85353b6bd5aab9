/*
 * Writes a list as a structure named after the current schema member. Inside it is an array, named
 * after the first child member of the list type, with one element per list item in iteration
 * order. Each item is serialized through SerializationHelper, with a component member built from
 * the array's item member set as the current construct. grabReferences walks the same schema path
 * and items so the context can register references, and it does not walk a list whose registration
 * returns a non-null result. Context states are left in the reverse order they were entered.
 */
package com.garnetor.wasp.serialization.javabuiltin.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.List;

import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public class ListSerializer implements Serializer
{

    /**
     * @see Serializer#serialize(EncodingTokenWriter, Object, int[],
     *      SerializationContext, SerializationChain)
     */
    public void serialize(EncodingTokenWriter dataWriter, Object data,
            int[] arrayPos, SerializationContext ctx, SerializationChain chain)
            throws MessageCreatingException
    {
        try
        {
    	    // The current construct is the member for this list; its name and its type's name
    	    // label the structure, and the context's multiref id for the data is written with it.
    	    Member member = (Member)((SchemaContext)ctx).getCurrentSchemaConstruct();
            dataWriter.writeStructureStart(((SchemaConstruct) member).getName(), ((SchemaConstruct) member.getType()).getName(), arrayPos, ((ReferenceSerializationContext)ctx).getMultirefId(data));
            List list = (List) data;           

	        SchemaContext.State state = ((SchemaContext)ctx).enterCurrentMember();
	        // The first member of the list type is the items wrapper, and its name labels the
	        // array.
	        Member itemsMember = ((SchemaContext)ctx).nextMember();
	        javax.xml.namespace.QName itemsName = ((SchemaConstruct) itemsMember).getName();
	        // insert array serialization
	        SchemaContext.State arrayState = ((SchemaContext)ctx).enterCurrentMember();
	        // Entering the items member yields the array item member; its type name is written as
	        // the array's item type, and the list size as its single dimension.
	        Member arrayMember = ((SchemaContext)ctx).nextMember();
	        dataWriter.writeArrayStart(itemsName, ((SchemaConstruct) arrayMember.getType()).getName(), new int[]{list.size()}, arrayPos, null);
	        // FIXME hack
	        list = (List) data;           

	        // Built from the item member's name and type; the same instance is made current for
	        // every item.
	        Member componentMember = new Member(((SchemaConstruct) arrayMember).getName(), arrayMember.getType(), true);
	        // loop through the list
	        Iterator iter = list.iterator();
	        while (iter.hasNext())
	        {
	            // leave because of putSchemaConstruct
	            SchemaContext.State itemState = ((SchemaContext) ctx).putSchemaConstruct(componentMember);
	            // The arrayPos received by this call is passed unchanged to every item.
	            SerializationHelper.serialize(dataWriter, iter.next(), arrayPos, ctx);
	            ((SchemaContext) ctx).leave(itemState);
	        } // while
	        // The array end, the two member states and then the structure end close in the reverse
	        // order of opening.
	        dataWriter.writeArrayEnd();
	        ((SchemaContext) ctx).leave(arrayState);
	        ((SchemaContext) ctx).leave(state);
            dataWriter.writeStructureEnd();
        }
        // do not logg system exception (keep original exception and stack
        // trace)
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MessageCreatingException(
                "Exception occured while serializing List structure", ex);
        }
    }

    public void grabReferences(Object data, SerializationContext ctx, SerializationChain chain) 
    	throws MessageCreatingException
    {
        try 
        {
            Member member = (Member)((SchemaContext)ctx).getCurrentSchemaConstruct();
            // A non-null result returns before entering any member, so the list's items are not
            // walked in this call.
            if (((ReferenceSerializationContext)ctx).registerReference(data, member.getType()) != null) 
            {
                return;
            }
            SchemaContext.State state = ((SchemaContext)ctx).enterCurrentMember();
            // Items
            ((SchemaContext)ctx).nextMember();
            // generated array
            SchemaContext.State arrayState = ((SchemaContext)ctx).enterCurrentMember();
            // Same schema path as serialize: the list member, then the items member, then the
            // array item member, which is made current for each item.
            Member arrayMember = ((SchemaContext)ctx).nextMember();

            List list = (List) data; 
    
            // loop through members
            Iterator iter = list.iterator();
            while (iter.hasNext()) 
            {
                // leave because of putSchemaConstruct
                SchemaContext.State itemState = ((SchemaContext)ctx).putSchemaConstruct(arrayMember);            
                SerializationHelper.grabReferences(iter.next(), ctx);
                ((SchemaContext)ctx).leave(itemState);
            }
            ((SchemaContext)ctx).leave(arrayState);
    	    ((SchemaContext)ctx).leave(state);
        } 
        catch (Exception ex) 
        {
            // Unlike serialize, this method wraps runtime exceptions as well.
            throw new MessageCreatingException("Exception occured while registering List structure", ex);
        }
    }

    public String getMechanismType()
    {
        return Serializer.MECHANISM_TYPE;
    }

    public void init(org.garnetor.config.Configurable conf)
    {
    }
}
