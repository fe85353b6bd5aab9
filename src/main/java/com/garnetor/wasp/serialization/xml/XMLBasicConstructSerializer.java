/*
 * Serializes a Java object under the "ixretia:xmlser/1.0" mechanism by settling schema-level
 * choices before delegating to the next serializer in the chain. For null data it writes a nil
 * marker or nothing, depending on the current member's minOccurs, maxOccurs and nillability. For
 * non-null data under a substitutable member, it replaces the top schema construct with the most
 * specific substitution element whose mapped class fits the data. If the data's schema type is a
 * strict subtype of the current type, it then swaps the top member type and uses a chain built for
 * the data class, restoring the type after delegation. grabReferences repeats only the type swap
 * and delegation.
 */
package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.serialization.PolymorphismHelper;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.xml.schema.validation.ValidationConfig;
import org.ixretia.xml.schema.validation.ValidationException;

public class XMLBasicConstructSerializer implements XMLSerializer {

    public void init(Configurable conf) {
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    /**
     * Used by both serialize and grabReferences to map the data's Java class to a schema type when
     * the context holds no multiref type for the object.
     */
    PolymorphismHelper helper = new PolymorphismHelper();

    /**
     * Cares about substitutions
     */
    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context,
        SerializationChain chain) throws MessageCreatingException {

        try {

            if (data == null) {

                // Null data produces output only when the current construct is a MEMBER; for any
                // other construct type the method returns having written nothing.
                if ( ((SchemaContext) context)
                    .getCurrentConstructType() == SchemaConstruct.ConstructType.MEMBER ) {

                    Member member = (Member) ((SchemaContext) context)
                        .getCurrentSchemaConstruct();

                    int minOccurs = ((RepeatableSchemaConstruct) member).getMinOccurs();
                    int maxOccurs = ((RepeatableSchemaConstruct) member).getMaxOccurs();

                    // A required member (minOccurs != 0) always gets a nil marker. A non-nillable
                    // element only throws when outbound nillable validation is switched on for the
                    // current call; otherwise the nil is written anyway.
                    if ( minOccurs != 0  ) {
                        if ( !member.isNillable() && shouldValidateNillableOut() ) {
                            throw new ValidationException("Unable to serialize 'null' value according to schema element "
                                                          + ((SchemaConstruct)member).getName() + ". Schema element declares nillable='false'.");
                        }
                        SerializationHelper.writeNil(dataWriter, ((SchemaContext) context)
                            .getCurrentConstructName());  
                    } else {
                        // An optional member gets a nil marker only when it is repeatable and
                        // nillable. For example, minOccurs=0, maxOccurs=5, nillable writes nil,
                        // while maxOccurs=1 writes nothing, so the element is left out.
                        if ( ( maxOccurs != 1 ) && member.isNillable() ) {
                            SerializationHelper.writeNil(dataWriter, ((SchemaContext) context)
                                .getCurrentConstructName() );
                        }
                        
                    }
                }

                // Returning here keeps null away from the substitution and polymorphism code
                // below, which calls data.getClass().
                return;
            }

            // Substitution: pick the most specific substitution element
            // whose mapped class fits the data.
            if ( ((SchemaContext) context)
                .getCurrentConstructType() == SchemaConstruct.ConstructType.MEMBER ) {

                Member actElement = (Member) ((SchemaContext) context)
                    .getCurrentSchemaConstruct();

                if (actElement.isSubstitutable()) {

                    Type actType = actElement.getType();

                    Member toSubstitute = null;

                    // Each candidate must pass every filter below; the survivor with the most
                    // derived schema type ends up in toSubstitute.
                    for (Iterator subst = actElement.getSubstitutionElements().values().iterator();
                        subst.hasNext(); ) {

                        Member substMember = (Member) subst.next();

                        Type substType = substMember.getType();

                        String className = ((TypeMappingContext) context).getType(substType);
                        if (className == null) {
                            continue; // no class associated with possible substitution
                        }

                        Class cls = null;
                        try {
                            // Loading through the data's own class loader lets the
                            // isAssignableFrom test compare classes from the same loader. A null
                            // loader means the bootstrap loader, so Class.forName is called with a
                            // null loader and without initializing the class. A missing class just
                            // skips the candidate.
                            ClassLoader loader = data.getClass().getClassLoader();
                            cls = (loader != null) ? loader.loadClass(className) : Class.forName(className, false, null);
                        } catch (ClassNotFoundException e) {
                            cls = null;
                        }
                        if (cls == null) {
                            continue; // no class associated with possible substitution
                        }
                        if (!PolymorphismHelper.isExtendedFrom(substType, actType)) {
                            continue; // substitution type is not subtype of the current type
                        }
                        if (substType == actType) {
                            continue; // DON'T USE BASIC TYPE AS SUBSTITUTION TYPE
                        }
                        if (!cls.isAssignableFrom(data.getClass())) {
                            continue; // substituition class is not superclass of data class

                        }
                        // A later candidate replaces the current choice only when its type
                        // strictly extends the chosen type. Example: with B extending A and C
                        // extending B, data of class C and classes mapped for B and C, C wins in
                        // either iteration order, because B does not extend C. Among unrelated
                        // siblings, the first one met is kept.
                        if (toSubstitute != null) {
                            if ((substType == toSubstitute.getType())
                                || (!PolymorphismHelper.isExtendedFrom(substType, toSubstitute.getType()))) {
                                continue; // current substitution param is not more specific than the last one
                            }

                        }

                        toSubstitute = substMember;
                    }

                    if (toSubstitute != null) {
                        // From here on, the current construct name and type come from the
                        // substitution element.
                        context.replaceTopSchemaConstruct((SchemaConstruct) toSubstitute);
                    }
                }

            }

            // POLYMORPHISM

            Type polymorphismType = ((ReferenceSerializationContext) context).getMultirefType(data);
            // A type recorded for the object as a multiref takes precedence over one derived from
            // its class.
            if (polymorphismType == null) {
                polymorphismType = helper.getClassSchemaType(context, data.getClass());
            }
            Type currentType = ((SchemaContext) context).getCurrentConstructSchemaType();
            Type previousType  = null;
            // The swap happens only for a strict subtype of the current type. An unrelated or
            // identical type leaves the context and the caller's chain untouched.
            if (polymorphismType != null && polymorphismType != currentType) {
                if (PolymorphismHelper.isExtendedFrom(polymorphismType, currentType)) {
                    previousType = currentType;
                    ((SchemaContext) context).replaceTopMemberType(polymorphismType);
                    // A chain is fetched for the data's class, and this serializer is removed from
                    // it, so the next serializer looked up is a different one.
                    chain = context.getSerializationChain( data.getClass() );
                    chain.removeSerializer(this);
                }
            }

            // This check runs after any type swap, so it tests the type actually used. The message
            // reports currentType, which is the type from before the swap.
            if ( ((SchemaContext) context)
                  .getCurrentConstructSchemaType().isAbstract() ) {
                throw new MessageCreatingException( "Cannot serialize an instance of class '" 
                                                    + data.getClass() + "'. Only abstact schema type (" +
                                                    currentType +  ") found in WSDL." );
            }

            // Delegates to the next serializer of the same mechanism. This is either in the
            // caller's chain or in the chain fetched for the data class.
            XMLSerializer nextSerializer = (XMLSerializer) chain
                .getNextSerializerAs("ixretia:xmlser/1.0");

            if (nextSerializer == null) {
                throw new MessageCreatingException(
                    "No serializer found for xml schema " +
                        ((SchemaContext) context).getCurrentSchemaConstruct()
                        + ", java class " + data.getClass());
            }
            nextSerializer.serialize(dataWriter, data, context, chain);

            // Undoes the swap only when one was made: the chain fetched at the swap is released,
            // and the original member type is put back on top of the context.
            if ( previousType != null ) {
                context.releaseSerializationChain( chain );
                ((SchemaContext) context).replaceTopMemberType( previousType );
            }

        } catch (RuntimeException x) {
            // Runtime exceptions propagate unchanged; other exceptions are wrapped in
            // MessageCreatingException.
            throw x;
        } catch (Exception x) {
            throw new MessageCreatingException(x);
        }
    }

    /**
     * True only when a call context carries a validation config with DIRECTION_OUT set in the
     * direction and VT_NILLABLE in the validation type.
     */
    private boolean shouldValidateNillableOut() {
        // With no call context, nillable validation is off, so a null for a non-nillable required
        // member is still written as nil.
        CallContext callContext = Current.getCallContext();
        if (callContext == null) {
            return false;
        }
        ValidationConfig conf = (ValidationConfig)callContext.getContextData().get("validation.config.key");

        // Both bit flags must be set: DIRECTION_OUT in the direction mask and VT_NILLABLE in the
        // validation type mask.
        return ((conf != null) && ((conf.getDirection() & ValidationConfig.DIRECTION_OUT) > 0) &&
                ((conf.getValidationType() & ValidationConfig.VT_NILLABLE) > 0));
    }

    /**
     * Walks the same type-swap path as serialize but skips null handling and substitution; null
     * data collects nothing.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain chain)
        throws MessageCreatingException {

        if (data == null) {
            return;
        }

        Type polymorphismType = ((ReferenceSerializationContext) context).getMultirefType(data);
        if (polymorphismType == null) {
            polymorphismType = helper.getClassSchemaType(context, data.getClass());
        }
        Type currentType = ((SchemaContext) context).getCurrentConstructSchemaType();
        Type previousType = null;
        if (polymorphismType != null && polymorphismType != currentType) {
            if (PolymorphismHelper.isExtendedFrom(polymorphismType, currentType)) {
                previousType = currentType;
                ((SchemaContext) context).replaceTopMemberType(polymorphismType);
                chain = context.getSerializationChain( data.getClass() );
                chain.removeSerializer(this);
            }
        }

        XMLSerializer nextSerializer = (XMLSerializer) chain
            .getNextSerializerAs("ixretia:xmlser/1.0");

        if (nextSerializer == null) {
            throw new MessageCreatingException(
                "No serializer found for xml schema " +
                    ((SchemaContext) context).getCurrentSchemaConstruct() +
                    ", java class " + data.getClass());
        }
        nextSerializer.grabReferences(data, context, chain);

        if ( previousType != null ) {
            context.releaseSerializationChain( chain );
            ((SchemaContext) context).replaceTopMemberType( previousType );
        }
    }

}
