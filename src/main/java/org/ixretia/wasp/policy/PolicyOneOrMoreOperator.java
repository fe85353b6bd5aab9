package org.ixretia.wasp.policy;

import javax.xml.transform.dom.DOMSource;

import org.garnetor.wasp.Context;

/**
 * The wsp:OneOrMore operator: one or more of the contained elements apply.
 */
public class PolicyOneOrMoreOperator extends PolicyCompositor {

   /**
    * Reads the operator and its children from a wsp:OneOrMore element.
    */
   public PolicyOneOrMoreOperator(DOMSource source) throws PolicyException {
      // Children are read through the shared manager and added with add(), so each child gets this
      // operator as its parent.
      IPolicyManager manager = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
      manager.loadPolicyCompositor(source, this);
   }
}
