/*
 * Produces Schema2Java compilers in two steps: Context supplies the concrete factory stored under
 * the key constant, and that factory's protected hook builds the compiler.
 */
package org.garnetor.wasp.tools.schema2java;

import org.garnetor.wasp.Context;

/**
 * This is for factory instatialized by Context.
 *
 */
public abstract class Schema2JavaFactory {
    public static final String CONTEXT_SCHEMA2JAVA_FACTORY = "org.garnetor.wasp.tools.schema2java.Schema2JavaFactory";

    public static final Schema2Java newInstance() {
        // A registered object that is not a Schema2JavaFactory makes this cast throw
        // ClassCastException.
        Schema2JavaFactory schema2JavaFactoryInstance = (Schema2JavaFactory) Context.
                getInstance(CONTEXT_SCHEMA2JAVA_FACTORY);
        return schema2JavaFactoryInstance.getSchema2JavaInstance();
    }

    protected abstract Schema2Java getSchema2JavaInstance();
}
