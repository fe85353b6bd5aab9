/*
 * Represents one schema type or model group, identified by a kind code, with an optional base
 * type, ordered subconstructs, attributes, attribute groups and extensions keyed by each
 * extension's TYPE string. Subconstructs sit in a growable array whose used length is tracked
 * apart and trimmed on read. getMembers flattens members from nested types and the whole base-type
 * chain, and containsInFirst decides recursively whether a local name can start the content or
 * whether the content can be empty. Equality and the cached hash depend only on the name, so
 * setName resets the cache.
 */
package org.garnetor.xml.schema;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;

/**
 * Type construct is used to represent XML schema simpleType and complexType
 * related information (i.e. <code>&lt;simpleType&gt;</code>,
 * <code>&lt;complexType&gt;</code>, <code>&lt;sequence&gt;</code>,
 * <code>&lt;all&gt;</code>, <code>&lt;group&gt;</code>,
 * <code>&lt;choice&gt;</code>, <code>&lt;any&gt;</code>).
 */
public class Type extends RepeatableSchemaConstruct implements Serializable
 , Cloneable{

  /**
   * Cached hash; any negative value means not yet computed, which is why setName puts it back to
   * -1. A name whose hash is negative is therefore recomputed on every call.
   */
  private int hashCode = -1;

  public static final short KIND_UNKNOWN = 0x00;

  /**
   * Simple kinds run from 0x10 to 0x14 and complex kinds from 0x21 to 0x27; clearing the mask bit
   * gives an index into the name arrays used when printing, so KIND_PRIMITIVE_ENUMERATION, 0x14,
   * becomes 4, which is enum.
   */
  public static final short KIND_PRIMITIVE_MASK = 0x0010;
  public static final short KIND_PRIMITIVE = KIND_PRIMITIVE_MASK;
  public static final short KIND_PRIMITIVE_LIST = KIND_PRIMITIVE_MASK + 1;
  public static final short KIND_PRIMITIVE_UNION = KIND_PRIMITIVE_MASK + 2;
  public static final short KIND_PRIMITIVE_COMPLEX = KIND_PRIMITIVE_MASK + 3;
  public static final short KIND_PRIMITIVE_ENUMERATION =
         KIND_PRIMITIVE_MASK + 4;

  public static final short KIND_COMPLEX_MASK = 0x20;

  /**
   * Index 0 of the complex name array, err, matches the bare mask 0x20, which none of the kind
   * constants below uses; KIND_CHOICE is 0x26, so its index is 6, choice.
   */
  public static final short KIND_STRUCTURE = KIND_COMPLEX_MASK + 1;
  public static final short KIND_ARRAY = KIND_COMPLEX_MASK + 2;
  public static final short KIND_SEQUENCE = KIND_COMPLEX_MASK + 3;
  public static final short KIND_GROUP = KIND_COMPLEX_MASK + 4;
  public static final short KIND_ALL = KIND_COMPLEX_MASK + 5;
  public static final short KIND_CHOICE = KIND_COMPLEX_MASK + 6;
  public static final short KIND_ANY = KIND_COMPLEX_MASK + 7;

  private short kind;

  /**
   * Base type referenced by this type.
   */
  private Type baseType;

  private int dimensions;
  /**
   * The array can hold spare slots after addSubconstruct grows it; only the first
   * subconstructsLength entries are live.
   */
  private SchemaConstruct[] subconstructs;
  private int subconstructsLength;

  private Attribute[] attributes;
  private AttributeGroup[] attributeGroups;

  private boolean mixed;

  /**
   * One flag serves both the extension and restriction accessors; false, the default, reads as
   * derived by restriction.
   */
  private boolean inheritedByExtension;

  /** abstract="true" on the complexType: no instance may have exactly this type */
  private boolean abstractType;

  /**
   * A TreeMap keeps extensions sorted by their type string, which fixes the order in which they
   * are printed.
   */
  private Map/*<String,Extension>*/ parsedExtensions =
      new TreeMap();

  private String javaTypeName;

  public Type() {
    super(ConstructType.TYPE);
  }
  public Type(QName name) {
    super(ConstructType.TYPE, name);
  }

  public Type(QName name, short kind) {
    super(ConstructType.TYPE, name);
    this.kind = kind;
  }

  public Type(QName name, short kind, Type baseType, int minOccurs,
              int maxOccurs) {
    super(ConstructType.TYPE, name);
    this.kind = kind;
    this.baseType = baseType;
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
  }

  public Type getBaseType() {
    return baseType;
  }

  public void setBaseType(Type baseType) {
    this.baseType = baseType;
  }

  public short getKind() {
    return kind;
  }
  public void setKind(short kind) {
    this.kind = kind;
  }

  public void setName(QName name) {
    super.setName(name);
    this.hashCode = -1;
  }

  public int getDimensions() {
    return dimensions;
  }
  public void setDimensions(int dimensions) {
    this.dimensions = dimensions;
  }

  /**
   * Trims spare capacity by replacing the internal array, then returns that internal array itself,
   * so a caller writing into it changes this type. Returns null when no array exists.
   */
  public SchemaConstruct[] getSubconstructs() {

    if (subconstructs == null) {
      return null;
    }
    if (subconstructsLength != subconstructs.length) {
      SchemaConstruct[] tmp = new SchemaConstruct[subconstructsLength];
      System.arraycopy(subconstructs, 0, tmp, 0, subconstructsLength);
      subconstructs = tmp;
    }
    return subconstructs;
  }
  /**
   * Adopts the given array as is and counts every slot as live; unlike addSubconstruct it does not
   * set the entries' parent. Null clears the list.
   */
  public void setSubconstructs(SchemaConstruct[] subconstructs) {
    if (subconstructs != null) {
      subconstructsLength = subconstructs.length;
    }
    else {
      subconstructsLength = 0;
    }
    this.subconstructs = subconstructs;
  }

  /**
   * Grows by three slots at a time: the first add allocates 3, and the fourth copies into an array
   * of 6. The new entry's parent is set to this type.
   */
  public void addSubconstruct(SchemaConstruct subconstruct) {

    if (subconstructs != null) {
      if (subconstructsLength >= subconstructs.length) {
        SchemaConstruct[] tmp = new SchemaConstruct[subconstructs.length + 3];
        System.arraycopy(subconstructs, 0, tmp, 0, subconstructs.length);
        subconstructs = tmp;
      }
    }
    else {
      subconstructs = new SchemaConstruct[3];
    }
    subconstructs[subconstructsLength++ ] = subconstruct;
    subconstruct.setParent(this);
  }

  public Attribute[] getAttributes() {
    return attributes;
  }
  public void setAttributes(Attribute[] attributes) {
    this.attributes = attributes;
  }
  /**
   * Grows by exactly one slot per call, copying the whole array each time, and sets the
   * attribute's parent.
   */
  public void addAttribute(Attribute attribute) {
    if (attributes != null) {
      Attribute[] tmp = new Attribute[attributes.length + 1];
      System.arraycopy(attributes, 0, tmp, 0, attributes.length);
      attributes = tmp;
    }
    else {
      attributes = new Attribute[1];
    }
    attributes[attributes.length - 1] = attribute;
    attribute.setParent(this);
  }

  public AttributeGroup[] getAttributeGroups() {
    return attributeGroups;
  }
  public void setAttributeGroups(AttributeGroup[] attributeGroups) {
    this.attributeGroups = attributeGroups;
  }
  public void addAttributeGroup(AttributeGroup attributeGroup) {
    if (attributeGroups != null) {
      AttributeGroup[] tmp = new AttributeGroup[attributeGroups.length + 1];
      System.arraycopy(attributeGroups, 0, tmp, 0, attributeGroups.length);
      attributeGroups = tmp;
    }
    else {
      attributeGroups = new AttributeGroup[1];
    }
    attributeGroups[attributeGroups.length - 1] = attributeGroup;
    attributeGroup.setParent(this);
  }

  public boolean isMixed() {
    return mixed;
  }
  public void setMixed(boolean b) {
    mixed = b;
  }

  public boolean isAbstract() {
    return abstractType;
  }
  public void setAbstract(boolean b) {
    abstractType = b;
  }

  public boolean isInheritedByExtension() {
    return inheritedByExtension;
  }
  public void setInheritedByExtension(boolean b) {
    inheritedByExtension = b;
  }
  public boolean isInheritedByRestriction() {
    return !inheritedByExtension;
  }
  public void setInheritedByRestriction(boolean b) {
    inheritedByExtension = !b;
  }

  /**
   * Gets an extension for this type from extensions map.
   * @param extensionType value defined in subclasses of <code>org.garnetor.xml.schema</code>.Extension class
   */
  public Extension getExtension(String extensionType) {
    return (Extension) parsedExtensions.get(extensionType);
  }

  /**
   * Sets an extension for this type to extensions map for this type.
   * @param extensionType value defined in subclasses of org.garnetor.xml.schema.Extension class
   */
  public void setExtension(String extensionType, Extension ext) {
    parsedExtensions.put(extensionType, ext);
  }

  public Iterator getExtensionTypes() {
    return parsedExtensions.keySet().iterator();
  }

  /**
   * A nonzero kind with neither mask bit set prints nothing after kind=.
   */
  public String toString() {
    StringBuffer ret = new StringBuffer("Type[name=");
    if (name != null) {
      ret.append(name);
    }
    else {
      ret.append("<unknown>");
    }
    ret.append(" kind=");
    if (kind == KIND_UNKNOWN) {
      ret.append("unk");
    }
    else if ( (kind & KIND_PRIMITIVE_MASK) != 0) {
      ret.append(SIMPLE_KIND_ARRAY_STRING[kind & ~KIND_PRIMITIVE_MASK]);
    }
    else if ( (kind & KIND_COMPLEX_MASK) != 0) {
      ret.append(COMPLEX_KIND_ARRAY_STRING[kind & ~KIND_COMPLEX_MASK]);
    }
    ret.append(" extensions=");
    ret.append(parsedExtensions);
    ret.append("]");
    return ret.toString();
  }

  protected static String[] SIMPLE_KIND_ARRAY_STRING = new String[] {
      "pri", "lst", "uni", "wattr", "enum"
  };
  protected static String[] COMPLEX_KIND_ARRAY_STRING = new String[] {
      "err", "str", "arr", "seq", "grp", "all",
      "choice", "any"};

  /**
   * Constructs a more readable string containing this type and its subtypes.
   * Keeps track of already processed types in the <code>alreadyProcessed</code>
   * parameter.
   */
  public String toIndentedString(int level, Set alreadyProcessed) {
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < level; i++) {
      ret.append(' ');
    }
    ret.append("Type [ ");
    ret.append(" name=");
    ret.append( (name != null) ? name.toString() : "<unknown>");
    if (alreadyProcessed.contains(this)) {
      ret.append(" ... ]");
      return ret.toString();
    }
    else {
      alreadyProcessed.add(this);
    }
    ret.append(" kind=");
    if (kind == KIND_UNKNOWN) {
      ret.append("unk");
    }
    else if ( (kind & KIND_PRIMITIVE_MASK) != 0) {
      ret.append(SIMPLE_KIND_ARRAY_STRING[kind & ~KIND_PRIMITIVE_MASK]);
    }
    else if ( (kind & KIND_COMPLEX_MASK) != 0) {
      ret.append(COMPLEX_KIND_ARRAY_STRING[kind & ~KIND_COMPLEX_MASK]);
    }
    ret.append(" occurs=");
    ret.append(minOccurs);
    ret.append(',');
    ret.append(maxOccurs);
    ret.append(" dims=");
    ret.append(dimensions);
    if (baseType != null) {
      ret.append(" base=\n");
      ret.append(baseType.toIndentedString(level + 4, alreadyProcessed));
    }
    if (javaTypeName != null) {
      ret.append(" javaType=");
      ret.append(javaTypeName);
      ret.append("\n");
    }
    if (subconstructs != null) {
      ret.append("\n");
      for (int i = 0; i < level + 4; i++) {
        ret.append(' ');
      }
      ret.append("subconstructs=");
      for (int i = 0; i < subconstructsLength; i++) {
        ret.append("\n");
        ret.append(subconstructs[i].toIndentedString(level + 8,
            alreadyProcessed));
      }
    }
    if (reference != null) {
      ret.append(" ref=");
      ret.append(reference.getName());
    }
    if (attributes != null) {
      ret.append("\n");
      for (int i = 0; i < level + 4; i++) {
        ret.append(' ');
      }
      ret.append("attributes=");
      for (int i = 0; i < attributes.length; i++) {
        ret.append("\n");
        ret.append(attributes[i].toIndentedString(level + 8, alreadyProcessed));
      }
    }
    if (parsedExtensions != null && parsedExtensions.size() > 0) {
      ret.append("\n");
      ret.append(" extensions=");
      ret.append(parsedExtensions);
    }
    ret.append("]");
    return ret.toString();
  }

  /**
   * Gets a Member[] array for this type. Members are unfolded recursively from
   * nested types and from base types.
   */
  public Member[] getMembers() {
    Type curr = this;
    List /*<Member>*/ list = new LinkedList();
    do {
      SchemaConstruct[] subconstructs = curr.getSubconstructs();
      // Reading through getSubconstructs also trims the stored array of each visited type.
      for (int i = (subconstructs != null ? subconstructs.length : 0) - 1; i >= 0; i--) {
        SchemaConstruct sc = subconstructs[i];
        if (sc.getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
          list.add(0, sc);
        }
        else if (sc.getConstructType() == SchemaConstruct.ConstructType.
                 TYPE) {
          Member[] members = ( (Type) sc).getMembers();
          for (int t = members.length - 1; t >= 0; t--) {
            list.add(0, members[t]);
          }
        }
      }
      SchemaConstruct baseType = curr.getBaseType();
      curr = (baseType != null &&
              baseType.getConstructType() == SchemaConstruct.ConstructType.TYPE) ?
          (Type) baseType : null;
    }
    while (curr != null);

    return (Member[])list.toArray(new Member[list.size()]);
  }

  /**
   * Sets members.
   * @param newMembersV is an array of Member objects.
   */
  public void setMembers(Member[] newMembersV) {
    setSubconstructs(newMembersV);
  }

  /**
   * Adds Member to this complex.
   * @param newMember is a Member to add to this Complex
   */
  public void addMember(Member newMember) {
    addSubconstruct(newMember);
  }

  /**
   * A named type equals any Type with an equal name, whatever its kind or content; an unnamed type
   * equals only itself.
   */
  public boolean equals(Object object) {
    if (object == null) {
      return false;
    }
    if (!(object instanceof Type)) {
      return false;
    }
    if (name!= null) {
      return name.equals((((Type)object).getName()));
    }
    else {
      return this == object;
    }
  }

  /**
   * Matches equals: hashed by name, or by identity when unnamed, and cached until setName clears
   * it.
   */
  public int hashCode() {
    if (hashCode < 0) {
      if (getName() != null) {
        hashCode = getName().hashCode();
      }
      else {
        hashCode = System.identityHashCode(this);
      }
    }
    return hashCode;
  }
  /**
   * Builds the copy through copyFrom rather than Object.clone, so it shares the same objects
   * copyFrom shares.
   */
  public Object clone () {
    Type t = new Type();
    t.copyFrom( this );
    return t;
  }

  public String getJavaTypeName() {
    return javaTypeName;
  }

  public void setJavaTypeName(String javaTypeName) {
    this.javaTypeName = javaTypeName;
  }

  /**
   * Copies shallowly: the arrays and the extension map are new, but the subconstructs, attributes,
   * attribute groups, extensions and base type they hold are shared, and their parents are not
   * changed. The argument must be a Type or the cast throws ClassCastException.
   */
  public void copyFrom(SchemaConstruct anotherConstruct) {
    super.copyFrom(anotherConstruct);
    Type anotherType = (Type)anotherConstruct;

    // Goes through setName so the cached hash is reset for the new name.
    this.setName(anotherType.getName());
    this.javaTypeName = anotherType.javaTypeName;

    this.kind = anotherType.kind;
    this.baseType = anotherType.baseType;

    this.dimensions = anotherType.dimensions;
    this.subconstructsLength = anotherType.subconstructsLength;

    this.mixed = anotherType.mixed;
    this.inheritedByExtension = anotherType.inheritedByExtension;
    this.abstractType = anotherType.abstractType;

    if ( anotherType.parsedExtensions != null ) {
      this.parsedExtensions = new TreeMap( anotherType.parsedExtensions );
    } else {
      this.parsedExtensions = null;
    }
    if ( anotherType.subconstructs != null ) {
      this.subconstructs = new SchemaConstruct[ anotherType.subconstructs.length ];
      // Only live slots are copied; the copy keeps the source's capacity, with spare slots left
      // null.
      System.arraycopy( anotherType.subconstructs, 0, this.subconstructs, 0, this.subconstructsLength );
    } else {
      this.subconstructs = null;
    }
    if ( anotherType.attributes != null ) {
      this.attributes = new Attribute[ anotherType.attributes.length ];
      System.arraycopy( anotherType.attributes, 0, this.attributes, 0, this.attributes.length );
    } else {
      this.attributes = null;
    }
    if ( anotherType.attributeGroups != null ) {
      this.attributeGroups = new AttributeGroup[ anotherType.attributeGroups.length ];
      System.arraycopy( anotherType.attributeGroups, 0, this.attributeGroups, 0, this.attributeGroups.length );
    } else {
      this.attributeGroups = null;
    }
  }

  /**
   * Overridden from SchemaConstruct. It only makes sense when type description inherits from
   * <code>sequence</code>, <code>any</code>, <code>choice</code>, <code>all</code>.
   * This method can be passed <code>null</code> localName.
   */
  public boolean containsInFirst(String localName) {
    if (localName == null && minOccurs == 0) {
      return true;
    }
    if ( reference != null ) {
      return reference.containsInFirst(localName);
    }
    switch (kind) {
      case KIND_SEQUENCE: return containsInSequence(localName);
      case KIND_ALL:      return containsInAll(localName);
      case KIND_ANY:      return true;
      case KIND_CHOICE:   return containsInChoice(localName);
      default :           return false;
    }
  }

  /**
   * This contains the subconstructs as if they are in sequence.
   */
  private boolean containsInSequence(String localName){

    if (localName != null) {
      if (subconstructs == null) {
        return false;
      }
      for (int i = 0; i < subconstructsLength; ++i) {
        if (subconstructs[i].containsInFirst(localName)) {
          return true;
        }
        if (!subconstructs[i].containsInFirst(null)) {
          return false;
        }
      }
      return false;
    }
    else {    // localName == null
      // An empty sequence matches empty content; otherwise every item must be able to be empty.
      if (subconstructs == null) {
        return true;
      }
      for (int i = 0; i < subconstructsLength; ++i) {
        if (!subconstructs[i].containsInFirst(null)) {
          return false;
        }
      }
      return true;
    }
  }


  /**
   * True when any alternative matches, which for a null name means any alternative that can be
   * empty; no alternatives gives false.
   */
  private boolean containsInChoice(String localName){
    for (int i = 0; i < subconstructsLength; ++i) {
      if (subconstructs[i].containsInFirst(localName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any member may come first, so a name matches if any member's first set holds it; the empty
   * question always gives false here, leaving the minOccurs check in containsInFirst as the only
   * way an all group counts as optional.
   */
  private boolean containsInAll(String localName){

    if (localName != null) {
      for (int i = 0; i < subconstructsLength; ++i) {
        if (subconstructs[i].containsInFirst(localName)) {
          return true;
        }
      }
      return false;
    }
    else {
     return false;
    }
  }
}
