package com.ixretia.wasp.async;

/**
 * This class represents type safe enumeration of states of state machine for async conversation
 * - 'Async Conversation State Machine'. It states in which endpoint roles,
 * asynchronous conversation is used.
 * <dl>
 * <dt>State Active</dt>
 * <dd>Conversation is used</dd>
 * <dt>State Interrupted</dt>
 * <dd>Conversation is temporarily interrupted and it will continue later
 * (on remote endpoint)</dd>
 * <dt>State Finished</dt>
 * <dd>Asynchronous conversation is finished</dd>
 * <dt>State Not Specified</dt>
 * <dd>Conversation is not finished, but it is in inconsistent state.</dd>
 * <dt>State Timeout</dt>
 * <dd>Invalid state occurs on timeout of receipt of reply of asynchronous
 * operation (for client endpoint role)</dd>
 * </dl>
 */

public class ConversationState {

    /**
     * Async conversation is in Active state
     */
    public static final ConversationState ACTIVE = new ConversationState();

    /**
     * Async conversation is or will be temporarily interrupted
     */
    public static final ConversationState INTERRUPTED = new ConversationState();

    /**
     * Async conversation is finished
     */
    public static final ConversationState FINISHED = new ConversationState();

    /**
     * Async conversation is in undefined state
     */
    public static final ConversationState UNSPECIFIED = new ConversationState();

    /**
     * Invalid state which can occurs when request isn't answered in expected time.
     */
    public static final ConversationState TIMEOUTED = new ConversationState();

    /**
     * Constructor which can't be used from other classes
     */
    private ConversationState() { }
}
