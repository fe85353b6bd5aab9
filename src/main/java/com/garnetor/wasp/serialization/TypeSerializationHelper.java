/*
 * Converts between schema type QNames and programming-language type names for one target language.
 * init loads three pairs of lookup tables from the repository: one for this serialization id, one
 * for the encoding's default id, and one for a null id. Lookups may first consult the schema, then
 * try the tables in that order. Schema-based mapping stays off until setSchema is called with
 * useSchemaTypeMapping true.
 */
package com.garnetor.wasp.serialization;

import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

public class TypeSerializationHelper {
    protected String serializationID;
    protected String targetLanguage;
    protected SerializationRepositoryImpl repository;

    /**
     * Tables keyed by schema QName give String type names; tables keyed by type name give QNames.
     * Any of them may be null, which the lookups check.
     */
    protected Map typeToProgLangMapping;
    protected Map nullTypeToProgLangMapping;
    protected Map progLangToTypeMapping;
    protected Map nullProgLangToTypeMapping;

    /**
     * Tables for this helper's own serialization id, which are searched before all the others.
     */
    protected Map typeToProgLangMappingSID;
    protected Map progLangToTypeMappingSID;
    private Schema schema;
    private boolean useSchemaTypeMapping;
    private String encodingURI;

    public TypeSerializationHelper() {

    }

    public void init(String serializationID, String targetLanguage, SerializationRepositoryImpl repository, String encodingURI) {
        this.serializationID = serializationID;
        this.targetLanguage = targetLanguage;
        this.repository = repository;
        this.encodingURI = encodingURI;
        fillServiceMappingTables();
    }

    /**
     * With schema mapping on, it first tries the Java name of the schema's registered type with
     * the same name, then the node's own Java name. A SchemaException at that stage is swallowed
     * so the table search still runs. Example: if the id table lacks the name but the default-id
     * table maps it, that value is returned. It returns null when no source knows the name.
     */
    public String getType(org.garnetor.xml.schema.Type nodeType) {
        String ret = null;
        if (useSchemaTypeMapping) {
            try {
                QName typeName = nodeType.getName();
                if (typeName != null) {
                    org.garnetor.xml.schema.Type schemaType = schema.getSchemaType(typeName);
                    if (schemaType != null) {
                        ret = schemaType.getJavaTypeName();
                        if (ret != null) {
                            return ret;
                        }
                    }
                }
            } catch (SchemaException e) {
            }
            ret = nodeType.getJavaTypeName();
            if (ret != null) {
                return ret;
            }
        }
        QName typeName = nodeType.getName();
        if (typeToProgLangMappingSID != null) {
            ret = (String) typeToProgLangMappingSID.get(typeName);
            if (ret != null) {
                return ret;
            }
        }
        if (typeToProgLangMapping != null) {
            ret = (String) typeToProgLangMapping.get(typeName);
            if (ret != null) {
                return ret;
            }
        }
        if (nullTypeToProgLangMapping != null) {
            ret = (String) nullTypeToProgLangMapping.get(typeName);
        }
        return ret;
    }

    /**
     * Unlike getType, a SchemaException from the schema lookup here propagates to the caller. The
     * schema is consulted only when it is non-null and mapping is on.
     */
    public QName getSchemaType(String progLangType) throws SchemaException {
        QName ret = null;
        if (schema != null && useSchemaTypeMapping) {
            org.garnetor.xml.schema.Type t = schema.getSchemaType(progLangType);
            if (t != null) {
                return t.getName();
            }
        }
        if (progLangToTypeMappingSID != null) {
            ret = (QName) progLangToTypeMappingSID.get(progLangType);
            if (ret != null) {
                return ret;
            }
        }
        if (progLangToTypeMapping != null) {
            ret = (QName) progLangToTypeMapping.get(progLangType);
            if (ret != null) {
                return ret;
            }
        }
        if (nullProgLangToTypeMapping != null) {
            ret = (QName) nullProgLangToTypeMapping.get(progLangType);
        }
        return ret;
    }

    private void fillServiceMappingTables() {
        // Replacing a null id with the encoding default means the id tables and the default-id
        // tables below are loaded with the same key.
        if (serializationID == null) {
            serializationID = repository.getEncodingDefaultSerializationId(encodingURI);
        }
        progLangToTypeMapping = repository.getProgLangToSchemaMappingTable(repository.getEncodingDefaultSerializationId(encodingURI), targetLanguage);
        // The null-id tables are the last fallback in both lookup directions.
        nullProgLangToTypeMapping = repository.getProgLangToSchemaMappingTable(null, targetLanguage);
        progLangToTypeMappingSID = repository.getProgLangToSchemaMappingTable(serializationID, targetLanguage);

        typeToProgLangMapping = repository.getSchemaToProgLangMappingTable(repository.getEncodingDefaultSerializationId(encodingURI), targetLanguage);
        nullTypeToProgLangMapping = repository.getSchemaToProgLangMappingTable(null, targetLanguage);
        typeToProgLangMappingSID = repository.getSchemaToProgLangMappingTable(serializationID, targetLanguage);
    }

    public void setSchema(Schema schema, boolean useSchemaTypeMapping) {
        this.schema = schema;
        this.useSchemaTypeMapping = useSchemaTypeMapping;
    }
}
