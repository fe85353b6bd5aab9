package org.garnetor.wasp.serialization;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * The purpose of this class is to have one place for all schema-related
 * data and operations.
 * Serialization context object exposes a manager for this, internal serializers
 * uses serialization context in order to enter/leave/query etc the schema context.
 */
public interface SchemaContext {

    /**
     * Returns the actuall schema.
     */
    Schema getSchema();

    /** moves one-level down */
    State putMember(Member member);

    /** moves one-level down */
    State putSchemaConstruct(SchemaConstruct schemaConstruct);

    /** moves one-level down to current member */
    State enterCurrentMember();

    /** leave the given state, one level up. */
    void leave(State state);

    /**
     * Returns the member at the current schema level.
     */
    Member getCurrentMember();

    /**
     * Returns the construct at the current schema level.
     */
    SchemaConstruct getCurrentSchemaConstruct();

    /**
     * Returns the schema type of the current construct.
     */
    Type getCurrentConstructSchemaType();

    /**
     * Returns the Qname of current SchemaConstruct.
     */
    QName getCurrentConstructName();

    /**
     * Returns the kind of the current construct.
     */
    SchemaConstruct.ConstructType
        getCurrentConstructType();

    /**
     * Tells whether the current construct is an array.
     */
    boolean isCurrentConstructArray();

    /**
     * Advances to the next member at the current level.
     */
    Member nextMember();

    SchemaConstruct nextSchemaConstruct();

    /**
     * Advances to the construct matching the given local name and namespace.
     */
    SchemaConstruct nextSchemaConstruct(String name, String ns);

    /**
     * Before you call this, ensure by enterCurrentMember()
     * that the top-most construct is member.
     */
    void replaceTopMember(QName name, Type type);

    /**
     * Replaces the type of the top member and returns the previous type.
     */
    Type replaceTopMemberType(Type type);

    /**
     * Tells whether the current construct type was replaced; getOriginalType then gives the type
     * before replacement.
     */
    boolean typeOfCurrentConstructReplaced();

    /**
     * If type of current construct was replaced, returns the
     * original schema type.
     * @return type
     */
    Type getOriginalType();

    /**
     * Opaque class representing the particular level in the schema.
     * Used to inform the enter/leave stack that we return to the given
     * level.
     */
    public interface State {}

}
