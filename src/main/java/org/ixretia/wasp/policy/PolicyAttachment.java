package org.ixretia.wasp.policy;

/**
 * Binds policies to the subjects of a domain expression.
 */
public interface PolicyAttachment {

   /**
    * The subjects the policies below apply to.
    */
   DomainExpression getDomainExpression();

   Policy[] getPolicies();

   void addPolicy(Policy policy);
}
