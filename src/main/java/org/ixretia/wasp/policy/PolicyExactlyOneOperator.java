package org.ixretia.wasp.policy;

import javax.xml.transform.dom.DOMSource;

import org.garnetor.wasp.Context;

/**
 * The wsp:ExactlyOne operator: exactly one of the contained elements applies.
 */
public class PolicyExactlyOneOperator extends PolicyCompositor {

   /**
    * Reads the operator and its children from a wsp:ExactlyOne element.
    */
   public PolicyExactlyOneOperator(DOMSource source) throws PolicyException {
      // Children are read through the shared manager and added with add(), so each child gets this
      // operator as its parent.
      IPolicyManager manager = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
      manager.loadPolicyCompositor(source, this);
   }
}
