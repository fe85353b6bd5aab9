package org.ixretia.wasp.policy;

/**
 * A member of a policy: an assertion or an operator. It belongs to at most one compositor.
 */
public abstract class PolicyElement {

   private PolicyElement parentElement;

   public PolicyElement getParentElement() {
      return parentElement;
   }

   /**
    * No checks here. PolicyCompositor.add is what keeps an element to one compositor.
    */
   public void setParentElement(PolicyElement parentElement) {
      this.parentElement = parentElement;
   }
}
