/*
 * Hands out HolderGenerator instances by fetching the concrete factory from Context under the key
 * constant and calling its protected hook.
 */
package org.garnetor.wasp.tools.holder;

import org.garnetor.wasp.Context;

/**
 * Factory for holder generators, instantiated by Context.
 *
 */
public abstract class HolderGeneratorFactory {
    public static final String CONTEXT_HOLDERGENERATOR_FACTORY = "org.garnetor.wasp.tools.holder.HolderGenerator";

    protected abstract HolderGenerator getHolderGeneratorInstance();

    public static final HolderGenerator newHolderGenerator() {
        // The lookup repeats on every call, and an object of any other type under the key makes
        // the cast throw.
        HolderGeneratorFactory holderGeneratorFactory = (HolderGeneratorFactory) Context.getInstance(CONTEXT_HOLDERGENERATOR_FACTORY);
        return holderGeneratorFactory.getHolderGeneratorInstance();
    }
}
