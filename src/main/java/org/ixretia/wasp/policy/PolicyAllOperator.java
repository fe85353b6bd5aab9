package org.ixretia.wasp.policy;

import javax.xml.transform.dom.DOMSource;

import org.garnetor.wasp.Context;

/**
 * The wsp:All operator: all of the contained elements apply.
 */
public class PolicyAllOperator extends PolicyCompositor {

   /**
    * Reads the operator and its children from a wsp:All element.
    */
   public PolicyAllOperator(DOMSource source) throws PolicyException {
      // The manager fills this compositor while it is still being constructed. Every child read
      // gets this object as its parent.
      IPolicyManager manager = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
      manager.loadPolicyCompositor(source, this);
   }
}
