/*
 * Decides during WSDL-to-Java generation whether a schema type, or an element's type, maps to the
 * MtomMessageAttachment Java class, handling only the "java-type" phase. Each type first has its
 * first xmlmime annotation attribute stripped, and a required one is rejected. The type is then
 * tested for being base64Binary, directly or through its base type. For a match, setResult may
 * store the attachment class name in the "java-type-name" variable and return OK; otherwise
 * CALL_NEXT leaves the decision to later backends. init must run first, since it sets the MTOM
 * mode and media-type helper these steps share.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.wasp.tools.wsdl2java.WSDL2JavaImpl;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.mtom.XmlMediaTypesHelper;

import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

public class JavaMtomMessageAttachmentBackend
   extends AbstractWSDL2JavaBackend
{

   private static final String[] RECOGNIZED_PHASES      = new String[] { "java-type" };
   private static final String JAVA_TYPE_NAME           = "java-type-name";
   private static final QName USE_ATTR                  = new QName(null, "use");
   /**
    * Resolved when the class initializes; if the class cannot be found, initialization fails with
    * NoClassDefFoundError from loadClass.
    */
   private static final String MTOM_MSG_ATT             = loadClass("org.garnetor.wasp.types.MtomMessageAttachment").getName();

   private byte currentMtomMode;
   private XmlMediaTypesHelper xmlMediaTypes;

   public void init( Map options, WSDL2Java wsdl2java, WSDL2JavaData data )
      throws WSDL2JavaException
   {
      // The cast requires the generator to be a WSDL2JavaImpl. The mode read here is only
      // consulted in setResult, and only in its mode-3 checks.
      currentMtomMode = ((WSDL2JavaImpl) wsdl2java).getUseMtom();
      xmlMediaTypes = new XmlMediaTypesHelper();
   }

   public String[] getRecognizedPhases()
   {
      return RECOGNIZED_PHASES;
   }

   public WSDL2JavaBackend.ProcessingState processType( String phase, Type type, WSDL2JavaData data )
      throws WSDL2JavaException
   {
      return checkIsBase64Binary(type, data);
   }

   public WSDL2JavaBackend.ProcessingState processElement( String phase, Member elem, WSDL2JavaData data )
      throws WSDL2JavaException
   {
      return checkIsBase64Binary(elem.getType(), data);
   }

   private WSDL2JavaBackend.ProcessingState checkIsBase64Binary(Type type, WSDL2JavaData data)
      throws WSDL2JavaException
   {
      // Runs on every type, matching or not, so the type's attribute array is changed even when
      // CALL_NEXT is returned.
      removeSchemaAnnotationAttribute(type);

      if (type != null && isBase64BinaryType(type))
         if (setResult(data, type))
            return WSDL2JavaBackend.ProcessingState.OK;

      return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
   }

   /** Removes the first xmlmime annotation attribute from type.attributes,
    *  provided it is not declared as required.
    * */
   private void removeSchemaAnnotationAttribute(Type type)
      throws WSDL2JavaException
   {
      if (type == null)
         return;

      Attribute []attrs = type.getAttributes();
      if (attrs == null || attrs.length == 0)
         return;

      /* only the first annotation attribute is handled */
      boolean []remove = new boolean[attrs.length];
      int []toRemoveCounter = new int[] {0};

      for (int i = 0; i < attrs.length; ++i) {
         Attribute attr = attrs[i];
         attr = XMLSchemaUtil.dereferenceAttribute(attr);

         QName attName = attr.getName();
         if (attName != null && xmlMediaTypes.isAnnotationAttribute(attName)) {
            // An annotation attribute with no facets still ends the scan below but is left in
            // place.
            if (attr.getFacets() != null) {
               // A use facet of "required" in any letter case raises an error; a missing use facet
               // counts as optional.
               if (!checkNotRequired(attr.getFacets())) {
                  throw new WSDL2JavaException("Attribute '" +
                        attName + "' is intended for schema annotation purposes only. " +
                        "Never specify use='required' in its definition!"
                  );
               }
               remove[i] = true;
               ++toRemoveCounter[0];
            }
            // The scan stops at the first annotation attribute, so any later ones are kept and the
            // counter is at most 1.
            break;
         }
      }

      /* remove the first 'annotation' attribute, if found */
      if (toRemoveCounter[0] > 0) {
         // Example: three attributes with the annotation at index 1 give a two-element array
         // holding the original entries 0 and 2 in order; the undereferenced entries are copied.
         Attribute []newAttribs = new Attribute[attrs.length - toRemoveCounter[0]];
         for (int i = 0, j = 0; i < attrs.length; ++i) {
            if (!remove[i])
               newAttribs[j++] = attrs[i];
         }
         type.setAttributes(newAttribs);
      }
   }

   private boolean checkNotRequired(Map facets) {
      if (facets == null)
         return false;

      String useAttr = (String) facets.get(USE_ATTR);
      return (useAttr == null || !useAttr.equalsIgnoreCase("required"));
   }

   private boolean isBase64BinaryType(Type type)
   {
      if (XMLSchemaUtil.isBase64SchemaType(type)) {
         return true;
      }

      // Only one level of derivation is checked; a base type's own base type is not examined.
      if (type.getBaseType() != null) {
         return XMLSchemaUtil.isBase64SchemaType(type.getBaseType());
      }

      return false;
   }

   private boolean setResult(WSDL2JavaData data, Type type)
      throws WSDL2JavaException
   {
      QName typeName = type.getName();
      if (typeName != null && XMLSchemaUtil.isBase64SchemaTypeName(typeName)) {
         /* direct named base64Binary reference is mapped only in MTOM mode 3 */
         if (currentMtomMode == 3) {
            data.variables.setVariable(JAVA_TYPE_NAME, MTOM_MSG_ATT);
            return true;
         }
      }

      Attribute []attrs = type.getAttributes();
      Type baseType = type.getBaseType();
      boolean baseTypeIsBase64 = (baseType != null && XMLSchemaUtil.isBase64SchemaType(baseType));

      // Without attributes, a type derived from base64Binary maps only in mode 3.
      if (attrs == null || attrs.length <= 0) {
         if (currentMtomMode == 3 && baseTypeIsBase64) {
            data.variables.setVariable(JAVA_TYPE_NAME, MTOM_MSG_ATT);
            return true;
         }
         return false;
      }

      // Once attributes exist the mode is no longer consulted; only the base type and the
      // attributes decide.
      if (!baseTypeIsBase64)
         return false;

      /* count the xmlmime description attributes */
      int num = 0;
      boolean[] remove = new boolean[attrs.length];
      for (int i = 0; i < attrs.length; ++i) {
         Attribute att = XMLSchemaUtil.dereferenceAttribute(attrs[i]);

         QName attName = att.getName();
         if (attName != null && xmlMediaTypes.isDescriptionAttribute(attName)) {
            remove[i] = true;
            ++num;
         }
      }

      /* a single description attribute is accepted; mixing it with others is an error */
      if (attrs.length == 1 && num == 1) {
         data.variables.setVariable(JAVA_TYPE_NAME, MTOM_MSG_ATT);
         return true;
      }
      if (num > 0) {
         throw new WSDL2JavaException("Never combine xmlmime contentType attribute with other attributes!");
      }

      return false;
   }

   /**
    * Holds the class most recently returned by loadClass.
    */
   static Class mtomMessageAttachmentClass;
   static Class loadClass(String name)
   {
      try
      {
         return mtomMessageAttachmentClass = Class.forName( name );
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
