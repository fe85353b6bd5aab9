package org.ixretia.wasp.policy;

import com.garnetor.util.ElementHelper;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Element;

/**
 * A single requirement or capability of a policy. Besides its own content each assertion has the
 * standard WS-Policy attributes wsp:Usage and wsp:Preference.
 */
public abstract class PolicyAssertion extends PolicyElement {

   /**
    * Stays null until readStandardAttributes or setUsage runs. A null usage means
    * writeStandardAttributes writes no wsp:Usage.
    */
   private PolicyUsage usage;
   private int preference;

   public PolicyUsage getUsage() {
      return usage;
   }

   public void setUsage(PolicyUsage usage) {
      this.usage = usage;
   }

   /**
    * Higher values are preferred among alternatives; 0 when not given.
    */
   public int getPreference() {
      return preference;
   }

   /**
    * Reads wsp:Usage (Required when absent) and wsp:Preference (0 when absent) from the element
    * of the source.
    */
   protected void readStandardAttributes(DOMSource source) throws PolicyException {
      Element element = (Element) source.getNode();
      String value = ElementHelper.getAttributeNS(element, PolicyUsage.NS_URI, "Usage");
      if (value == null) {
         usage = PolicyUsage.REQUIRED;
      } else {
         QName name;
         try {
            // The value is a QName whose prefix is resolved against the element's namespace
            // declarations, so a prefix that is not declared is rejected here.
            name = ElementHelper.getQName(element, value.trim());
         } catch (IllegalArgumentException e) {
            throw new PolicyException("Invalid wsp:Usage value " + value, e);
         }
         // valueOf gives null for a QName that is not a known usage, and that case is checked
         // next.
         usage = PolicyUsage.valueOf(name);
         if (usage == null) {
            throw new PolicyException("Unknown wsp:Usage value " + value);
         }
      }
      value = ElementHelper.getAttributeNS(element, PolicyUsage.NS_URI, "Preference");
      if (value == null) {
         // Any earlier value is reset, so reading an element without the attribute clears a
         // previous preference.
         preference = 0;
      } else {
         try {
            // Negative numbers parse, for example "-1". Values outside the int range make parseInt
            // throw, and that is reported as an invalid value.
            preference = Integer.parseInt(value.trim());
         } catch (NumberFormatException e) {
            throw new PolicyException("Invalid wsp:Preference value " + value, e);
         }
      }
   }

   /**
    * Writes wsp:Usage (when set) and wsp:Preference (when not 0) onto the element of the source.
    */
   protected void writeStandardAttributes(DOMSource source) {
      Element element = (Element) source.getNode();
      // After readStandardAttributes, usage is never null, so from then on this early return never
      // happens.
      if (usage == null && preference == 0) {
         return;
      }
      // Declares the wsp prefix because the wsp:Usage value written below is itself prefixed. That
      // lets getQName resolve it when the element is read back.
      element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsp", PolicyUsage.NS_URI);
      if (usage != null) {
         // Writes the usage as the wsp prefix plus its local name, for example "wsp:Required".
         element.setAttributeNS(PolicyUsage.NS_URI, "wsp:Usage", "wsp:" + usage.getName().getLocalPart());
      }
      if (preference != 0) {
         element.setAttributeNS(PolicyUsage.NS_URI, "wsp:Preference", String.valueOf(preference));
      }
   }
}
