/*
 * Splits an array class into an element type plus "ArrayOf" dimensions. It retries shorter array
 * names until the type mapping context knows either a schema QName or an attachment MIME type for
 * the name. The getters expose the stripped class, its name, the dimension count and prefix, and
 * the QName, which is null for an attachment or when nothing matched.
 */
package com.garnetor.wasp.tools.common.util;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.SchemaException;

public class ClassTypeTokenizer {

  protected int arrayDimensionsCount;
  protected Class typeClass;
  protected QName typeQName;
  protected String typeClassName;
  protected String arrayOfPrefix;

  public ClassTypeTokenizer(Class typeClass, TypeMappingContext typeMappingContext) throws SchemaException {
    StringBuffer buffer = new StringBuffer();
    Class typeSubClass = typeClass;
    while (typeSubClass.isArray()) {
      buffer.append("[]");
      typeSubClass = typeSubClass.getComponentType();
    }

    this.typeClass = typeClass;
    this.typeClassName = typeClass.getName();
    this.typeQName = null;
    this.arrayOfPrefix = "";
    this.arrayDimensionsCount = 0;
    String typeName = typeSubClass.getName() + buffer.toString();
    int tcnLen = typeSubClass.getName().length();
    int dimLen = typeName.length();
    // Example: for int[][] with only "int[]" mapped, "int[][]" fails, so one dimension is stripped
    // (count 1, "ArrayOf", class int[]). Then "int[]" matches. If nothing matches, the loop stops
    // after trying the bare element name, with every dimension stripped.
    while (this.typeQName == null && dimLen >= tcnLen) {
      String actJavaType = typeName.substring(0, dimLen);
      this.typeQName = typeMappingContext.getSchemaType(actJavaType);
      if (this.typeQName != null || typeMappingContext.getAttachmentMimeType(actJavaType) != null) {
        break;
      }

      if (dimLen > tcnLen) {
        arrayDimensionsCount++;
        arrayOfPrefix += "ArrayOf";
        this.typeClass = this.typeClass.getComponentType();
        this.typeClassName = this.typeClass.getName();
      }
      dimLen -= 2;
    }
  }

    public int getArrayDimensionsCount() {
        return this.arrayDimensionsCount;
    }

    public String getArrayOfPrefix() {
        return this.arrayOfPrefix;
    }

    public Class getTypeClass() {
        return this.typeClass;
    }

    public String getClassName() {
        return this.typeClassName;
    }

    public QName getQName() {
        return this.typeQName;
    }

}
