package org.garnetor.wasp.tools.holder;

import org.garnetor.wasp.tools.CompilerIO;

public interface HolderGenerator {

    /**
     * Sets compiler's output interface.
     *
     * @param compilerIO Compiler's output interface.
     */
    public void setCompilerIO(CompilerIO compilerIO);

    public void setClassName(String className);

    /**
     * No mode constants are declared here, so callers must pass values the implementation accepts.
     */
    public void setHolderType(int mode);

    public String getJAXRPCHolder(String name);

    String generateHolder(String typeName);
}
