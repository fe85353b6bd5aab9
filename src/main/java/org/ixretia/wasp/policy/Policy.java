package org.ixretia.wasp.policy;

import javax.xml.namespace.QName;

/**
 * A policy: all of its elements apply together. It may carry a name.
 */
public abstract class Policy extends PolicyCompositor {

   /**
    * The name of the policy, when it carries one.
    */
   public abstract QName getName();
}
