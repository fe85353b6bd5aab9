package com.garnetor.wasp.tools.schema2java;

import org.garnetor.wasp.tools.schema2java.Schema2Java;
import org.garnetor.wasp.tools.schema2java.Schema2JavaFactory;

/**
 * Factory of Schema2Java compilers.
 */
public class Schema2JavaFactoryImpl extends Schema2JavaFactory {

    /**
     * Returns a new compiler for each call.
     */
    protected Schema2Java getSchema2JavaInstance() {
        // No instance is cached, so settings made on one compiler never reach another.
        return new Schema2JavaImpl();
    }
}
