/*
 * Combines type mappings from a processing descriptor with several serialization-backed contexts,
 * one per pair of serialization ID and encoding URI. The descriptor mappings go into two tables
 * keyed by schema type and by Java type name, keeping the first entry for any duplicate key. Each
 * type lookup checks the tables and then asks the delegates in array order, returning the first
 * non-null answer or null when none answers. Attachment lookups use only the delegates. The schema
 * starts empty and can be replaced with setSchema.
 */
package com.garnetor.wasp.tools.common;

import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.dd.DescriptorHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.Type;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.TypeMapping;
import org.ixretia.wasp.webservice.PublishException;

/**
 * For each type getType/getSchemaType
 * (1) first using the processed type mappings, if not found then
 * (2) will do serializations in order as they appear in serializationID/encodingURI array
 */
public class HybridTypeMappingContext implements TypeMappingContext {

  private Map schemaTypeMap;
  private Map langTypeMap;
  private Schema schema;
  /**
   * One delegate per index of serializationID; encodingURI must be at least as long, or the
   * constructor throws ArrayIndexOutOfBoundsException.
   */
  private TypeMappingContext[] typeMappingContexts;

  public HybridTypeMappingContext(Processing processing, String[] serializationID, String[] encodingURI)
    throws PublishException {

    // The delegating constructor must run first because it creates the maps that the loop below
    // fills.
    this(serializationID, encodingURI);

    Iterator mappingIter = DescriptorHelper.getProcessedTypeMappings(processing);
    while (mappingIter.hasNext()) {
      TypeMapping typeMapping = (TypeMapping)mappingIter.next();
      Iterator typeIter = typeMapping.getMaps().iterator();
      while (typeIter.hasNext()) {
        TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap)typeIter.next();
        // this is hybrid context - the first mapping wins
        if (!schemaTypeMap.containsKey(typeMap.getSchemaType()))
          schemaTypeMap.put(typeMap.getSchemaType(), typeMap);
        // Checked separately from the schema-type key, so one TypeMap can win one table and lose
        // the other.
        if (!langTypeMap.containsKey(typeMap.getMapsTo()))
          langTypeMap.put(typeMap.getMapsTo(), typeMap);
      }
    }
  }

  /**
   * Used on its own, this constructor leaves both tables empty, so lookups go straight to the
   * schema or the delegates.
   */
  public HybridTypeMappingContext(String[] serializationID, String[] encodingURI) {

    this.typeMappingContexts = new TypeMappingContext[serializationID.length];

    SerializationRepository serializationRepository = (SerializationRepository)Context.getInstance(
        SerializationRepository.class);

    for (int i = 0; i < serializationID.length; i++) {
      typeMappingContexts[i] = serializationRepository.createTypeMappingContext(serializationID[i], encodingURI[i], "java");
    }

    schema = ((SchemaFactory)Context.getInstance("org.garnetor.xml.schema.SchemaFactory")).newSchema();

    schemaTypeMap = new HashMap();
    langTypeMap = new HashMap();
  }


  public void enter(QName name, QName type) {}
  public void leave() {}

  public String getType(QName name, QName type) throws SchemaException {

    TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap)schemaTypeMap.get(type);
    if (typeMap != null) {
      return typeMap.getMapsTo();
    } else {
      // If the first delegate returns null and the second returns a class name, that name is
      // returned and any later delegates are not asked.
      for (int i = 0; i < typeMappingContexts.length; i++) {
        String ret = typeMappingContexts[i].getType(name, type);
        if (ret != null)
          return ret;
      }
    }
    return null;
  }

  public String getType(Type type) throws SchemaException {

    QName typeName = type.getName();
    TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap)schemaTypeMap.get(typeName);
    if (typeMap != null) {
      return typeMap.getMapsTo();
    } else {
      for (int i = 0; i < typeMappingContexts.length; i++) {
        String ret = typeMappingContexts[i].getType(type);
        if (ret != null)
          return ret;
      }
    }
    return null;
  }

  /**
   * The name argument is not used, and delegates are asked through their single-argument
   * getSchemaType.
   */
  public QName getSchemaType(QName name, String progLangType) throws SchemaException {

    TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap)langTypeMap.get(progLangType);
    if (typeMap != null) {
      return typeMap.getSchemaType();
    } else {
      for (int i = 0; i < typeMappingContexts.length; i++) {
        QName ret = typeMappingContexts[i].getSchemaType(progLangType);
        if (ret != null)
          return ret;
      }
    }
    return null;
  }

  public QName getSchemaType(String progLangType) throws SchemaException {

    // A type already in the schema takes precedence over both the descriptor table and the
    // delegates.
    if (schema != null) {
      Type type = schema.getSchemaType(progLangType);
      if (type != null) {
        return type.getName();
      }
    }

    TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap)langTypeMap.get(progLangType);
    if (typeMap != null) {
      return typeMap.getSchemaType();
    } else {
      for (int i = 0; i < typeMappingContexts.length; i++) {
        QName ret = typeMappingContexts[i].getSchemaType(progLangType);
        if (ret != null)
          return ret;
      }
    }
    return null;
  }

  /**
   * Searches only the current schema.
   */
  public Type getSchemaType(QName typeName) throws SchemaException {
    return XMLSchemaUtil.getSchemaType(schema, typeName);
  }

  public Schema getSchema() {
    return schema;
  }

  /**
   * The flag is ignored; only the schema reference is replaced.
   */
  public void setSchema(Schema schema, boolean useSchemaTypeMapping) {
    this.schema = schema;
  }

  /**
   * Returns null rather than any of the constructor's serialization IDs.
   */
  public String getSerializationID() {
    return null;
  }

  /**
   * The descriptor tables are not used here, and with no delegates the result is null.
   */
  public String getAttachmentMimeType(String className) {
    for (int i = 0; i < typeMappingContexts.length; i++) {
      String ret = typeMappingContexts[i].getAttachmentMimeType(className);
      if (ret != null)
        return ret;
    }
    return null;
  }

  public String getAttachmentClassName(String mimeType) {
    for (int i = 0; i < typeMappingContexts.length; i++) {
      String ret = typeMappingContexts[i].getAttachmentClassName(mimeType);
      if (ret != null)
        return ret;
    }
    return null;
  }

}
