/*
 * Resolves mappings between schema types and Java type names by first consulting the type mappings
 * declared in a processing descriptor and then falling back to a single serialization-backed
 * context. The constructor builds two lookup tables from the processed mappings, one keyed by
 * schema type QName and one by Java type name, and creates an empty schema. Lookups in either
 * direction check these tables before delegating. The schema-only lookup by Java name checks the
 * current schema first, and setSchema can replace that schema.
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

public class DDTypeMappingContext implements TypeMappingContext {

  /**
   * Maps a schema type QName to its TypeMap; langTypeMap maps the Java type name to the same
   * TypeMap objects.
   */
  private Map schemaTypeMap;
  private Map langTypeMap;
  private Schema schema;
  private TypeMappingContext typeMappingContext;

  public DDTypeMappingContext(Processing processing, String serializationID, String encodingURI)
    throws PublishException {
    SerializationRepository serializationRepository = (SerializationRepository)Context.getInstance(
      org.garnetor.wasp.serialization.SerializationRepository.class);
    // The delegate is created for the java language with the given serialization ID and encoding;
    // table misses fall through to it.
    typeMappingContext = serializationRepository.createTypeMappingContext(serializationID, encodingURI, "java");
    SchemaFactory schemaFactory = (SchemaFactory)Context.getInstance(
      org.garnetor.xml.schema.SchemaFactory.class);
    schema = schemaFactory.newSchema();
    schemaTypeMap = new HashMap();
    langTypeMap = new HashMap();
    Iterator mappingIter = DescriptorHelper.getProcessedTypeMappings(processing);
    while (mappingIter.hasNext()) {
      TypeMapping typeMapping = (TypeMapping)mappingIter.next();
      Iterator typeIter = typeMapping.getMaps().iterator();
      while (typeIter.hasNext()) {
        TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap)typeIter.next();
        // A plain put, so if a later mapping repeats a schema type or Java name it replaces the
        // earlier entry and the last processed mapping wins.
        schemaTypeMap.put(typeMap.getSchemaType(), typeMap);
        langTypeMap.put(typeMap.getMapsTo(), typeMap);
      }
    }
  }

  public void enter(QName name, QName type) {}
  public void leave() {}

  /**
   * The name argument is used only when delegating; the table is keyed by type alone.
   */
  public String getType(QName name, QName type) throws SchemaException {
    TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap)schemaTypeMap.get(type);
    if (typeMap != null) {
      return typeMap.getMapsTo();
    } else {
      return typeMappingContext.getType(name, type);
    }
  }

  public String getType(Type type) throws SchemaException {
    QName typeName = type.getName();
    TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap)schemaTypeMap.get(typeName);
    if (typeMap != null) {
      return typeMap.getMapsTo();
    } else {
      return typeMappingContext.getType(type);
    }
  }

  /**
   * The name argument is ignored, and a miss calls the delegate's single-argument getSchemaType.
   */
  public QName getSchemaType(QName name, String progLangType) throws SchemaException {
    TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap)langTypeMap.get(progLangType);
    if (typeMap != null) {
      return typeMap.getSchemaType();
    } else {
      return typeMappingContext.getSchemaType(progLangType);
    }
  }

  /**
   * The order is schema, then descriptor table, then delegate, so a type already in the schema
   * overrides a descriptor mapping for the same Java name.
   */
  public QName getSchemaType(String progLangType) throws SchemaException {
    if (schema != null) {
      Type r = schema.getSchemaType(progLangType);
      if (r != null) {
        return r.getName();
      }
    }

    TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap)langTypeMap.get(progLangType);
    if (typeMap != null) {
      return typeMap.getSchemaType();
    } else {
      return typeMappingContext.getSchemaType(progLangType);
    }
  }

  /**
   * Looks only in the current schema, never in the tables or the delegate.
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
   * Returns null rather than the serialization ID passed to the constructor.
   */
  public String getSerializationID() {
    return null;
  }

  public String getAttachmentMimeType(String className) {
    return typeMappingContext.getAttachmentMimeType(className);
  }

  public String getAttachmentClassName(String mimeType) {
    return typeMappingContext.getAttachmentClassName(mimeType);
  }

}
