package com.ixretia.wasp.policy;

import java.util.ArrayList;
import java.util.List;

import org.ixretia.wasp.policy.DomainExpression;
import org.ixretia.wasp.policy.Policy;
import org.ixretia.wasp.policy.PolicyAttachment;

/**
 * Policies attached to one domain expression, in the order they were attached.
 */
public class PolicyAttachmentImpl implements PolicyAttachment {

   private DomainExpression domainExpression;
   /**
    * Attachment order is kept. addPolicy rejects duplicates by equals.
    */
   private List policies = new ArrayList();

   public PolicyAttachmentImpl(DomainExpression domainExpression) {
      this.domainExpression = domainExpression;
   }

   /**
    * A null array attaches nothing.
    */
   public PolicyAttachmentImpl(DomainExpression domainExpression, Policy[] policies) {
      this(domainExpression);
      if (policies != null) {
         for (int i = 0; i < policies.length; i++) {
            addPolicy(policies[i]);
         }
      }
   }

   public DomainExpression getDomainExpression() {
      return domainExpression;
   }

   public synchronized Policy[] getPolicies() {
      // A new array on each call, so changing it leaves the stored list alone.
      return (Policy[]) policies.toArray(new Policy[0]);
   }

   /**
    * A null policy or one already attached is not added again.
    */
   public synchronized void addPolicy(Policy policy) {
      // The check and the add run under one lock, so two threads cannot both add the same policy.
      if (policy != null && !policies.contains(policy)) {
         policies.add(policy);
      }
   }
}
