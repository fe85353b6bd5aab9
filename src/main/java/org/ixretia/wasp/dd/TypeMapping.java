package org.ixretia.wasp.dd;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Type mapping deployment descriptor part.
 *
 */
public interface TypeMapping 
  extends NamedPart, OrderedPart {

  /**
   * Returns the mapping's language.
   *
   * @return The mapping's language
   */
  public String getLanguage();
  
  /**
   * Sets the mapping's language.
   *
   * @param lang  The mapping's language
   */
  public void setLanguage(String lang);

  /**
   * Adds a type map entry.
   *
   * @param schema the schema type
   * @param language the type it maps to
   * @return the added type map entry
   */
  public TypeMap addMap(QName schema, String language);

  /**
   * Returns a type map entries. If there is no type map list 
   * <code>null</code> is returned.
   * 
   * @return list of type map entris.
   */
  public List getMaps();

  /**
   * One entry pairs a schema QName with the name it maps to in the mapping's language; addMap
   * creates these from its two arguments.
   */
  public interface TypeMap {

     // Returns schema QName
     public QName getSchemaType();
     // Sets schema QName
     public void setSchemaType(QName schemaType);
     // Returns row code representation
     public String getMapsTo();
     // Sets row code representation
     public void setMapsTo(String mapsTo);
  }
}
