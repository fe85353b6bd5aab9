package com.ixretia.wasp.policy;

import com.garnetor.util.ElementHelper;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.policy.Policy;
import org.ixretia.wasp.policy.PolicyException;
import org.w3c.dom.Element;

/**
 * A policy held in memory, either built in code or read from a wsp:Policy element.
 */
public class PolicyImpl extends Policy {

   private QName name;

   /**
    * Unnamed, so getPolicy(QName) never finds it.
    */
   public PolicyImpl() {
   }

   public PolicyImpl(QName name) {
      this.name = name;
   }

   /**
    * Reads the policy from a wsp:Policy element: its Name attribute (a QName) and its operators
    * and assertions.
    */
   public PolicyImpl(DOMSource source) throws PolicyException {
      Element element = (Element) source.getNode();
      // Without a Name attribute the policy stays unnamed. A present value is trimmed before being
      // resolved as a QName against the element.
      String value = ElementHelper.getAttribute(element, "Name");
      if (value != null) {
         try {
            name = ElementHelper.getQName(element, value.trim());
         } catch (IllegalArgumentException e) {
            throw new PolicyException("Invalid policy name " + value + " in " + source.getSystemId(), e);
         }
      }
      // The registered manager fills in the operators and assertions, so the policy module must be
      // loaded first.
      IPolicyManager manager = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
      manager.loadPolicyCompositor(source, this);
   }

   public QName getName() {
      return name;
   }
}
