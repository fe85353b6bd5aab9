/*
 * A pluggable module that offers schema creation. On load it registers itself under the
 * SchemaFactory interface name. Each call then returns a new SchemaParserImpl, or the empty schema
 * of a fresh parser.
 */
package com.garnetor.xml.schema;

import com.garnetor.wasp.InitialReferencesRegistrar;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;

public class SchemaFactoryImpl implements Module, SchemaFactory {

    public SchemaFactoryImpl() {
    }

    public void load(Configurable config) throws WaspInternalException {
        InitialReferencesRegistrar.addInitialReference(SchemaFactory.class.getName(), this);
    }

    public void init() throws WaspInternalException {
    }

    public void destroy() {
    }

    public Schema newSchema() {
        try {
            return new SchemaParserImpl().getSchema();
        }
        catch (Exception e) {
            // Checked failures are wrapped in an unchecked exception, so callers of newSchema need
            // no throws clause.
            throw new RuntimeWrappedException(e);
        }
    }

    public SchemaParser newSchemaParser() {
        return new SchemaParserImpl();
    }
}
