package org.ixretia.wasp.policy;

import java.io.InputStream;

import javax.xml.transform.dom.DOMSource;

import org.garnetor.config.Configurable;

/**
 * Keeps policies and their attachments, and gives the effective policy of a subject. It is
 * registered under "org.ixretia.wasp.policy.PolicyManager".
 */
public interface IPolicyManager {

   /**
    * Returns the effective policy of the subject: the policies of every attachment whose domain
    * expression includes it.
    */
   EffectivePolicy getEffectivePolicy(DomainExpression domainExpression);

   /**
    * Adds the policies attached to exactly this domain expression to the given effective policy
    * (a new one when null).
    */
   EffectivePolicy getEffectivePolicy(DomainExpression domainExpression, EffectivePolicy effectivePolicy);

   /**
    * Merges the elements of the policies of every attachment whose domain expression includes the
    * given one into a new policy.
    */
   Policy calculateEffectivePolicy(DomainExpression domainExpression);

   /**
    * Fills the compositor with the operators and assertions read from the children of the element.
    */
   void loadPolicyCompositor(DOMSource domSource, PolicyCompositor compositor) throws PolicyException;

   /**
    * Reads the policies and attachments of a policy file and remembers them under its URL.
    */
   void addPolicy(String fileUrl, InputStream inputStream);

   /**
    * Drops what was read from the policy file of this URL.
    */
   void removePolicy(String fileUrl);

   /**
    * Registers the domain expression or assertion class of a config entry under its element name.
    */
   void addPolicyElement(Configurable c);

   /**
    * Undoes addPolicyElement for the element name of the same config entry.
    */
   void removePolicyElement(Configurable c);
}
