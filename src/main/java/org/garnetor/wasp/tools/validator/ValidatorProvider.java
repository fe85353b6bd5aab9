package org.garnetor.wasp.tools.validator;

/**
 * Plugin that makes validators of one kind.
 */
public interface ValidatorProvider {

    /** Name the provider is registered under. */
    public String getName();

    public String getDescription();

    /**
     * Returns a Validator, whose server, policy, user and pass are set through its own setters.
     */
    public Validator getValidator();
}
