/*
 * Drives a walk through schema content for the serializer and deserializer contexts, and forwards
 * type-mapping lookups to a TypeMappingContextImpl. initContext must run before setSchema or any
 * getType or getSchemaType call, because typeMapping is null until then and clearContext sets it
 * back to null. Every navigation and query method reads only the top Level, and leave(State) pops
 * back to a level returned earlier. The replace methods swap the top level's current construct and
 * remember the first type they displaced, so callers can ask whether, and from what, the type was
 * overridden.
 */
package com.garnetor.wasp.serialization.wsdl;

import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.wasp.serialization.TypeMappingContextImpl;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * Schema walking and type mapping shared by the serialization and deserialization contexts.
 * <p>The context keeps a stack of levels. putSchemaConstruct pushes a level holding just the
 * given construct, which is current at once. enterCurrentMember pushes a level over the content
 * (base type content first) of the current construct's type, positioned before its first
 * particle; nextSchemaConstruct moves through it.
 */
public abstract class WSDLSchemaContext implements SchemaContext, TypeMappingContext {

    /**
     * Shared empty content for a type without subconstructs, so enterCurrentMember still pushes a
     * level whose first nextSchemaConstruct returns null.
     */
    private static final SchemaConstruct[] NO_CONSTRUCTS = new SchemaConstruct[0];

    protected SerializationRepositoryImpl repository;
    protected String serializationID;
    protected String encodingURI;
    protected Schema schema;
    protected TypeMappingContextImpl typeMapping;
    /**
     * Stack of Level objects with the bottom at index 0; the list is raw, and top() and toString
     * cast each element to Level.
     */
    protected ArrayList levels = new ArrayList();

    /**
     * One level of the schema stack.
     */
    static class Level implements SchemaContext.State {
        /**
         * Constructs this level steps through: a one-element array from putSchemaConstruct, or the
         * type content from enterCurrentMember.
         */
        SchemaConstruct[] constructs;
        /**
         * Index into constructs: -1 before the first particle, constructs.length once the walk has
         * passed the end.
         */
        int pos;
        /**
         * Construct at pos, or whatever a replace method put there, so it can differ from
         * constructs[pos].
         */
        SchemaConstruct current;
        /** the type before replaceTopMemberType, null when not replaced */
        Type originalType;

        Level(SchemaConstruct[] constructs, int pos) {
            this.constructs = constructs;
            this.pos = pos;
            // An out-of-range pos leaves nothing current; for example, pos -1 on a freshly entered
            // level stays empty until nextSchemaConstruct is called.
            this.current = (pos >= 0 && pos < constructs.length) ? constructs[pos] : null;
        }
    }

    /**
     * Each call builds a new type mapping bound to the repository, serialization id and encoding,
     * with "java" as the last init argument.
     */
    protected void initContext(SerializationRepositoryImpl repository, String serializationID, String encodingURI) {
        this.repository = repository;
        this.serializationID = serializationID;
        this.encodingURI = encodingURI;
        this.typeMapping = new TypeMappingContextImpl();
        this.typeMapping.init(repository, serializationID, encodingURI, "java");
    }

    /**
     * After this, typeMapping is null, so initContext has to run again before type lookups or
     * setSchema.
     */
    protected void clearContext() {
        levels.clear();
        schema = null;
        typeMapping = null;
    }

    /**
     * Returns null on an empty stack; the replace methods dereference the result without a check,
     * so they need at least one level.
     */
    private Level top() {
        int n = levels.size();
        return n == 0 ? null : (Level)levels.get(n - 1);
    }

    /**
     * The Level itself serves as the State handle; Level does not override equals, so leave finds
     * it by identity.
     */
    private State push(Level level) {
        levels.add(level);
        return level;
    }

    // ---- SchemaContext ----

    public Schema getSchema() {
        return schema;
    }

    public State putMember(Member member) {
        return putSchemaConstruct(member);
    }

    /**
     * Position 0 makes the construct current at once, so the getCurrent methods work without
     * calling nextSchemaConstruct.
     */
    public State putSchemaConstruct(SchemaConstruct schemaConstruct) {
        return push(new Level(new SchemaConstruct[] {schemaConstruct}, 0));
    }

    public State enterCurrentMember() {
        SchemaConstruct current = getCurrentSchemaConstruct();
        if (current == null) {
            throw new IllegalStateException("No current schema construct to enter in " + this);
        }
        // A construct that is itself a type goes through XMLSchemaUtil.dereferenceType; any other
        // construct uses the type that getCurrentConstructSchemaType resolves.
        Type type = (current.getConstructType() == SchemaConstruct.ConstructType.TYPE)
            ? XMLSchemaUtil.dereferenceType((Type)current) : getCurrentConstructSchemaType();
        SchemaConstruct[] content = null;
        if (type != null) {
            // getAllSubconstructs is tried first; when it gives null, the type's own subconstructs
            // are used, and a null from both gives an empty level.
            content = XMLSchemaUtil.getAllSubconstructs(type);
            if (content == null) {
                content = type.getSubconstructs();
            }
        }
        // Position -1 puts the new level before its first particle, so the first
        // nextSchemaConstruct returns constructs[0].
        return push(new Level(content != null ? content : NO_CONSTRUCTS, -1));
    }

    /**
     * Pops levels down to and including the given one.
     */
    public void leave(State state) {
        // The given level and every level pushed after it are popped; for example, [A, B, C] with
        // leave(B) leaves [A]. A state not on the stack, including one already popped, throws.
        int i = levels.lastIndexOf(state);
        if (i < 0) {
            throw new IllegalStateException("Leaving a schema level that was not entered");
        }
        while (levels.size() > i) {
            levels.remove(levels.size() - 1);
        }
    }

    public SchemaConstruct getCurrentSchemaConstruct() {
        Level top = top();
        return top == null ? null : top.current;
    }

    public Member getCurrentMember() {
        SchemaConstruct c = getCurrentSchemaConstruct();
        return (c != null && c.getConstructType() == SchemaConstruct.ConstructType.MEMBER) ? (Member)c : null;
    }

    public Type getCurrentConstructSchemaType() {
        SchemaConstruct c = getCurrentSchemaConstruct();
        if (c == null) {
            return null;
        }
        // A member without a type of its own takes the type of the member it dereferences to.
        if (c.getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
            Member m = (Member)c;
            return m.getType() != null ? m.getType() : XMLSchemaUtil.dereferenceMember(m).getType();
        }
        return XMLSchemaUtil.getConstructType(c);
    }

    public QName getCurrentConstructName() {
        SchemaConstruct c = getCurrentSchemaConstruct();
        if (c == null) {
            return null;
        }
        // Only unnamed members fall back to the dereferenced member's name; any other construct
        // returns its own name, which may be null.
        if (c.getName() == null && c.getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
            return XMLSchemaUtil.dereferenceMember((Member)c).getName();
        }
        return c.getName();
    }

    public SchemaConstruct.ConstructType getCurrentConstructType() {
        SchemaConstruct c = getCurrentSchemaConstruct();
        return c == null ? null : c.getConstructType();
    }

    public boolean isCurrentConstructArray() {
        SchemaConstruct c = getCurrentSchemaConstruct();
        // A construct counts as an array when it may occur more than once, or when
        // XMLSchemaUtil.isArray accepts its type.
        if (c instanceof RepeatableSchemaConstruct && isRepeated((RepeatableSchemaConstruct)c)) {
            return true;
        }
        Type type = getCurrentConstructSchemaType();
        return type != null && XMLSchemaUtil.isArray(type);
    }

    private static boolean isRepeated(RepeatableSchemaConstruct c) {
        // Here -1 marks an unbounded maxOccurs; for example, 1 is not repeated, while 2 or -1 is.
        return c.getMaxOccurs() > 1 || c.getMaxOccurs() == -1;
    }

    /**
     * Skips non-member constructs on the top level and returns null once the level is exhausted.
     */
    public Member nextMember() {
        SchemaConstruct c;
        do {
            c = nextSchemaConstruct();
        } while (c != null && c.getConstructType() != SchemaConstruct.ConstructType.MEMBER);
        return (Member)c;
    }

    public SchemaConstruct nextSchemaConstruct() {
        Level top = top();
        if (top == null) {
            return null;
        }
        // pos stops at constructs.length, so calls past the end keep returning null; with two
        // constructs, pos goes -1, 0, 1, 2 and then stays at 2.
        if (top.pos < top.constructs.length) {
            top.pos++;
        }
        top.current = top.pos < top.constructs.length ? top.constructs[top.pos] : null;
        // Moving on drops any type replacement, because originalType belongs to the construct that
        // was current.
        top.originalType = null;
        return top.current;
    }

    /**
     * Moves to the construct that can hold the element with the given namespace and local name:
     * the current one again when it repeats, else the next matching one of this level. Returns
     * null, without moving, when none matches.
     */
    public SchemaConstruct nextSchemaConstruct(String namespace, String localName) {
        Level top = top();
        if (top == null) {
            return null;
        }
        // A current construct that repeats and accepts localName through containsInFirst is
        // matched again without moving, so a run of same-named elements stays on one particle.
        if (top.current instanceof RepeatableSchemaConstruct
            && isRepeated((RepeatableSchemaConstruct)top.current)
            && top.current.containsInFirst(localName)) {
            return top.current;
        }
        // Only constructs after pos are searched, so the walk never goes backwards; when nothing
        // matches, pos and current stay unchanged.
        for (int i = top.pos + 1; i < top.constructs.length; i++) {
            if (top.constructs[i].containsInFirst(localName)) {
                top.pos = i;
                top.current = top.constructs[i];
                top.originalType = null;
                return top.current;
            }
        }
        return null;
    }

    /**
     * Needs a current member on the top level; a clone of its dereferenced member gets the new
     * name and type and becomes current.
     */
    public void replaceTopMember(QName name, Type type) {
        Level top = top();
        Member m = (Member)XMLSchemaUtil.dereferenceMember((Member)top.current).clone();
        m.setName(name);
        replaceType(top, m, type);
    }

    /**
     * Returns the type that was current before the call. Members get a cloned dereferenced member
     * carrying the new type; for any other construct, the type itself becomes current. Only the
     * first replacement records originalType, and replacing back with it clears the record: with
     * original T, replacing with U stores T, and replacing with T again stores null.
     */
    public Type replaceTopMemberType(Type type) {
        Level top = top();
        Type previous = getCurrentConstructSchemaType();
        if (top.current.getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
            Member m = (Member)XMLSchemaUtil.dereferenceMember((Member)top.current).clone();
            replaceType(top, m, type);
        } else {
            if (top.originalType == null) {
                top.originalType = previous;
            }
            top.current = type;
            if (type == top.originalType) {
                top.originalType = null;
            }
        }
        return previous;
    }

    private void replaceType(Level top, Member m, Type type) {
        // Read before top.current changes, so this is the type being displaced.
        Type previous = getCurrentConstructSchemaType();
        if (top.originalType == null) {
            top.originalType = previous;
        }
        m.setType(type);
        top.current = m;
        if (type == top.originalType) {
            top.originalType = null;
        }
    }

    /**
     * Leaves originalType untouched and needs a level on the stack.
     */
    public void replaceTopSchemaConstruct(SchemaConstruct sc) {
        top().current = sc;
    }

    public boolean typeOfCurrentConstructReplaced() {
        Level top = top();
        return top != null && top.originalType != null;
    }

    public Type getOriginalType() {
        Level top = top();
        return top == null ? null : top.originalType;
    }

    // ---- TypeMappingContext ----

    public void enter(QName type, QName attGroup) {
    }

    /**
     * A no-op; schema levels are popped only through leave(State).
     */
    public void leave() {
    }

    /**
     * This and the following lookups delegate to typeMapping, which is null before initContext and
     * after clearContext.
     */
    public String getType(QName srcType, QName wrapperType) throws SchemaException {
        return typeMapping.getType(srcType, wrapperType);
    }

    public String getType(Type schType) throws SchemaException {
        return typeMapping.getType(schType);
    }

    public QName getSchemaType(QName type, String nsId) throws SchemaException {
        return typeMapping.getSchemaType(type, nsId);
    }

    public QName getSchemaType(String nsId) throws SchemaException {
        return typeMapping.getSchemaType(nsId);
    }

    public Type getSchemaType(QName qname) throws SchemaException {
        return typeMapping.getSchemaType(qname);
    }

    /**
     * Keeps the schema for getSchema and hands it, together with the shared flag, to the type
     * mapping.
     */
    public void setSchema(Schema schema, boolean shared) throws SchemaException {
        this.schema = schema;
        typeMapping.setSchema(schema, shared);
    }

    public String getSerializationID() {
        return serializationID;
    }

    public String getAttachmentMimeType(String attachmentID) {
        return typeMapping.getAttachmentMimeType(attachmentID);
    }

    public String getAttachmentClassName(String attachmentID) {
        return typeMapping.getAttachmentClassName(attachmentID);
    }

    /**
     * The type the serializer chains are chosen for: the current construct's, or xsd:anyType.
     */
    protected Type getChainType() {
        Type type = getCurrentConstructSchemaType();
        return type != null ? type : ANY_TYPE;
    }

    /**
     * A single Type built from XMLSchemaUtil.ANYTYPE_2001, shared by all contexts as the fallback
     * chain type.
     */
    private static final Type ANY_TYPE = new Type(XMLSchemaUtil.ANYTYPE_2001);

    /**
     * Lists the current construct name of each level from bottom to top, with "-" where nothing is
     * current, for example "[a / - / b]"; enterCurrentMember puts this in its error message.
     */
    public String toString() {
        StringBuffer b = new StringBuffer("[");
        for (int i = 0; i < levels.size(); i++) {
            Level l = (Level)levels.get(i);
            if (i > 0) {
                b.append(" / ");
            }
            b.append(l.current != null ? String.valueOf(l.current.getName()) : "-");
        }
        return b.append("]").toString();
    }
}
