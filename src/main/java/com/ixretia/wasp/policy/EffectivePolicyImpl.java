/*
 * Holds the effective policy that the policy manager, looked up from the context by name, computes
 * for one domain expression at construction. Assertions in it are looked up by a depth-first
 * search over nested compositors. setSatisfied also records each found assertion in a set kept
 * across calls.
 */
package com.ixretia.wasp.policy;

import java.util.HashSet;
import java.util.Set;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.policy.DomainExpression;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.policy.Policy;
import org.ixretia.wasp.policy.PolicyAssertion;
import org.ixretia.wasp.policy.PolicyCompositor;
import org.ixretia.wasp.policy.PolicyElement;

/**
 * The effective policy of one domain expression, computed by the policy manager when created.
 */
public class EffectivePolicyImpl implements EffectivePolicy {

   private Policy policy;
   /**
    * Holds the tree's own assertion instances rather than the caller's arguments, since
    * setSatisfied adds what find returns.
    */
   private Set satisfied = new HashSet();

   public EffectivePolicyImpl(DomainExpression domainExpression) {
      IPolicyManager manager = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
      policy = manager.calculateEffectivePolicy(domainExpression);
   }

   public Policy getPolicy() {
      return policy;
   }

   public PolicyAssertion getAssertion(PolicyAssertion assertion) {
      return find(policy, assertion);
   }

   public synchronized PolicyAssertion setSatisfied(PolicyAssertion assertion) {
      PolicyAssertion found = find(policy, assertion);
      if (found != null) {
         satisfied.add(found);
      }
      return found;
   }

   /**
    * Depth-first search of the compositor and its nested operators.
    */
   private static PolicyAssertion find(PolicyCompositor compositor, PolicyAssertion assertion) {
      PolicyElement[] elements = compositor.getElements();
      for (int i = 0; i < elements.length; i++) {
         if (elements[i] instanceof PolicyAssertion) {
            // Matching uses equals, so an argument equal to an assertion in the tree yields the
            // tree's instance. The first match in element order, depth first, wins.
            if (elements[i].equals(assertion)) {
               return (PolicyAssertion) elements[i];
            }
         } else if (elements[i] instanceof PolicyCompositor) {
            // A nested compositor is searched completely before the siblings that follow it.
            PolicyAssertion found = find((PolicyCompositor) elements[i], assertion);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }
}
