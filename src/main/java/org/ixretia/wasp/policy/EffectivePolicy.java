package org.ixretia.wasp.policy;

/**
 * The policy in force for one subject, with the record of which of its assertions were met.
 */
public interface EffectivePolicy {

   /**
    * The merged policy of every attachment that applies to the subject.
    */
   Policy getPolicy();

   /**
    * Returns the assertion of the policy (at any depth) equal to the given one, or null.
    */
   PolicyAssertion getAssertion(PolicyAssertion assertion);

   /**
    * Marks the assertion of the policy equal to the given one as satisfied and returns it; returns
    * null when the policy has no such assertion.
    */
   PolicyAssertion setSatisfied(PolicyAssertion assertion);
}
