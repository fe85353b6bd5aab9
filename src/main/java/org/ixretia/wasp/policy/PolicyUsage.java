package org.ixretia.wasp.policy;

import javax.xml.namespace.QName;

/**
 * How an assertion is to be applied (the wsp:Usage attribute of WS-Policy).
 */
public final class PolicyUsage {

   /**
    * Namespace of the 2002/12 WS-Policy draft; valueOf recognises no usage in any other namespace.
    */
   static final String NS_URI = "http://schemas.xmlsoap.org/ws/2002/12/policy";

   /** The assertion must be applied. */
   public static final PolicyUsage REQUIRED = new PolicyUsage("Required");
   /** The assertion may be applied. */
   public static final PolicyUsage OPTIONAL = new PolicyUsage("Optional");
   /** The assertion is explicitly not supported; its presence makes the subject fail. */
   public static final PolicyUsage REJECTED = new PolicyUsage("Rejected");
   /** The assertion is processed but has no effect on behaviour. */
   public static final PolicyUsage OBSERVED = new PolicyUsage("Observed");
   /** The assertion is only informative and is ignored. */
   public static final PolicyUsage IGNORED = new PolicyUsage("Ignored");

   /**
    * Search list for valueOf; a new usage constant must be added here too, or valueOf will not
    * find it.
    */
   private static final PolicyUsage[] ALL = {REQUIRED, OPTIONAL, REJECTED, OBSERVED, IGNORED};

   private final QName name;

   private PolicyUsage(String localName) {
      name = new QName(NS_URI, localName);
   }

   public QName getName() {
      return name;
   }

   /**
    * Returns the usage of the given wsp:Usage value, or null for an unknown one.
    */
   public static PolicyUsage valueOf(QName name) {
      for (int i = 0; i < ALL.length; i++) {
         // QName equality compares namespace and local part only, so any prefix matches; a null
         // argument matches nothing.
         if (ALL[i].name.equals(name)) {
            return ALL[i];
         }
      }
      return null;
   }

   public String toString() {
      return name.toString();
   }
}
