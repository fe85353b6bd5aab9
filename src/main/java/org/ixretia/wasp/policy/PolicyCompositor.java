package org.ixretia.wasp.policy;

import java.util.ArrayList;
import java.util.List;

/**
 * A policy element composed of other policy elements, kept in the order they were added.
 */
public abstract class PolicyCompositor extends PolicyElement {

   private String id;
   /**
    * Holds PolicyElement instances only, in the order they were added. It is guarded by this
    * object's monitor.
    */
   private List elements = new ArrayList();

   public void setId(String id) {
      this.id = id;
   }

   /**
    * Adds the element and becomes its parent. An element that already has a parent, or one equal
    * to an element already held, is refused.
    */
   public synchronized void add(PolicyElement element) throws PolicyException {
      if (element == null) {
         throw new PolicyException("Policy element is null.");
      }
      // This check relies on parentElement, and setParentElement can change it without any check.
      if (element.getParentElement() != null) {
         throw new PolicyException("Policy element already belongs to another compositor.");
      }
      // contains uses equals, so an element equal to one already held is refused even when it is a
      // different object.
      if (elements.contains(element)) {
         throw new PolicyException("Policy element " + element + " is already present.");
      }
      elements.add(element);
      // The parent is set only after every check has passed, so a refused element keeps having no
      // parent.
      element.setParentElement(this);
   }

   public synchronized PolicyElement[] getElements() {
      // Returns a new array each time, so changing it does not change the compositor.
      return (PolicyElement[]) elements.toArray(new PolicyElement[0]);
   }
}
