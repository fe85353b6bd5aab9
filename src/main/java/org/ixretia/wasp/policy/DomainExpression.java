package org.ixretia.wasp.policy;

/**
 * Identifies the subjects (endpoints, messages, ...) a policy attachment applies to.
 */
public interface DomainExpression {

   /**
    * Tells whether every subject of the given expression is a subject of this one.
    */
   boolean includes(DomainExpression domainExpression);
}
