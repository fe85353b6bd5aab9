package org.ixretia.xml.schema.validation;

/**
 * Configuration for a scenario of elements validation
 *
 */
public interface ValidationConfig {

    String CONTEXT_KEY = "validation.config.key";

    // Direction of validation (no, in, out or both)
    int DIRECTION_NONE = 0;
    /**
     * Values act as bits: DIRECTION_ALL is DIRECTION_IN | DIRECTION_OUT, that is 1 | 2 = 3.
     */
    int DIRECTION_IN = 1;
    int DIRECTION_OUT = 2;
    int DIRECTION_ALL = 3;

    // Validation types - values can be logically OR-ed and their presence means that
    // elements we want to validate with such flag is validated. For
    // example if type is VT_SIMPLE_TYPES | VT_NILLABLE, it means that simple types
    // inside complex types and nillable elements are validated. Other elements
    // (MinOccurs ...) are not validated

    int VT_SIMPLE_TYPES = 0x01;
    /**
     * Each flag is a separate bit; for example VT_SIMPLE_TYPES | VT_MINOCCURS gives 0x05.
     */
    int VT_NILLABLE = 0x02;
    int VT_MINOCCURS = 0x04;

    int getDirection();

    void setDirection(int direction);

    int getValidationType();

    void setValidationType(int validationType);
}
