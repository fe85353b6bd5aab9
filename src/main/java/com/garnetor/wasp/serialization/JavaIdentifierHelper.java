/*
 * Turns XML names into Java identifiers. Characters Java does not accept become underscores, and a
 * name whose first character cannot start an identifier gets a "val" prefix. A name equal to a
 * reserved word or literal is replaced by that word wrapped in underscores. mapXmlName2Java14 and
 * mapXmlName2Java5 each call the previous level, then handle the word that level reserves: assert
 * or enum.
 */
package com.garnetor.wasp.serialization;

import java.util.HashMap;
import java.util.Map;

final class JavaIdentifierHelper {
    private JavaIdentifierHelper(){}

/**
 * Filled once when the class loads and only read afterwards; keys are reserved words and literals,
 * and values are their replacements.
 */
private final static Map forbiddenJava12Identifiers=createForbiddenJava13IdentifiersMap();

private static Map createForbiddenJava13IdentifiersMap(){
    Map result=new HashMap();
    result.put("default", "_default_");
    
    result.put("void","_void_");  // primitive types
    result.put("byte","_byte_");
    result.put("short","_short_");   
    result.put("char","_char_");  
    result.put("int","_int_"); 
    result.put("long","_long_"); 
    result.put("float","_float_");
    result.put("double","_double_");
    result.put("boolean","_boolean_");
    
    result.put("if","_if_"); // operators and statements
    result.put("else","_else_");
    result.put("for","_for_");
    result.put("while","_while_");
    result.put("do","_do_");
    result.put("switch","_switch_");
    result.put("synchronized","_synchronized_");
    result.put("return","_return_");
    result.put("throw","_throw_");
    result.put("break","_break_");
    result.put("continue","_continue_");
    result.put("catch","_catch_");
    result.put("case","_case_");

    result.put("public","_public_");  // access modifiers
    result.put("protected","_protected_");
    result.put("private","_private_");
    
    result.put("static","_static_"); // other modifiers
    result.put("abstract","_abstract_");
    result.put("final","_final_"); 
    result.put("native","_native_");
    result.put("synchronized","_synchronized_");
    result.put("transient","_transient_");
    result.put("volatile","_volatile_");
    result.put("strictfp","_strictfp_");

    result.put("class","_class_"); // other keywords
    result.put("interface","_interface_");
    result.put("try","_try_");
    result.put("finally","_finally_");
    result.put("throws","_throws_");
    result.put("package","_package_");
    result.put("import","_import_");
    result.put("implements","_implements_");
    result.put("extends","_extends_");
    result.put("new","_new_");
    result.put("instanceof","_instanceof_");
    result.put("super","_super_");
    result.put("this","_this_");
    
    result.put("const","_const_"); // reserved:
    result.put("goto","_goto_");
    
    // boolean literals
    result.put("true","_true_");
    result.put("false","_false_");

    
    // the null literal
    result.put("null","_null_");
    
    return result;
}

/**
 * xmlName must be non-empty, because nameChars[0] is read without a check. For example, "1abc"
 * becomes "val1abc", "-x" becomes "_x" and then "val_x", and "a-b" becomes "a_b" with no prefix.
 */
static String mapXmlName2Java(String xmlName) {
    final int length = xmlName.length();
    char[] nameChars=xmlName.toCharArray();
    boolean changed=false;
    boolean changedFirst=false;

    if (!Character.isJavaIdentifierStart(nameChars[0])) {
        changed = true;
        changedFirst=true;
        // A character that can continue but not start an identifier, such as a digit, is kept,
        // because the "val" prefix added below makes the name valid.
        if (!Character.isJavaIdentifierPart(nameChars[0])) {
            nameChars[0] = '_';
        }
    }

    for (int i = 1; i < length; i++) {
        if (!Character.isJavaIdentifierPart(nameChars[i])) {
            nameChars[i] = '_';
            changed = true;
        }
    }

    if (changed) {
        xmlName = new String(nameChars);
        if (changedFirst)
            xmlName="val"+xmlName;

    }

    // The lookup runs on the cleaned name, so "int" becomes "_int_"; a name with the "val" prefix
    // matches no key.
    String ret=(String)forbiddenJava12Identifiers.get(xmlName);
    if (ret!=null)
        return ret;

    return xmlName;
}

static String mapXmlName2Java14(String xmlName) {
    String javaName=mapXmlName2Java(xmlName);

    if ("assert".equals(javaName)) {
            return "_assert_";
    }
    return javaName;
    }

/**
 * "enum" passes through the 1.4 mapping unchanged and is replaced only here; "assert" has already
 * become "_assert_" by this point.
 */
static String mapXmlName2Java5(String xmlName) {
    String javaName=mapXmlName2Java14(xmlName);

    if ("enum".equals(javaName)) {
            return "_enum_";
    }
    return javaName;
}

}
