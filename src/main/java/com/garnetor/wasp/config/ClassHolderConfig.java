/*
 * Carries a single class name; EncodingConfig uses it to name the tokenizer and writer classes.
 */
package com.garnetor.wasp.config;

public interface ClassHolderConfig {

    /**
     * Class name.
     */
    public String getClassName();

    public void setClassName(String className);

}
