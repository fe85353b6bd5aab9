package com.garnetor.util;

import antlr.collections.AST;

import java.lang.reflect.Method;

/**
 * Encapsulator of information about a Java class.  
 */
public final class ClassInfo implements JavaTokenTypes
{
  /**
   * Reference to the java.lang.Class described by this ClassInfo.
   */
  private Class  refClass;

  /**
   * Abstract Tree syntax from the ANTLR parser for the class defintion.
   */
  private AST    classAST;

  /**
   * Sole constructor.  Creates the instance.
   */
  ClassInfo(Class refClass, AST classAST) {
    // The class and its syntax tree are expected to describe the same type; methods are matched by
    // comparing them.
    this.refClass  = refClass; 
    this.classAST  = classAST;
    }

  /** 
   * Fetch the java.lang.Class refernce/
   * @return the encasulated java.lang.Class instance
   */
  public Class getRefClass()
  {
    return refClass;
  }

  /** 
   * Locate the information about a particular method in this class.
   * @param refMethod a reflection as constructed from the class loading of this class.  (Used for matching)
   * @return the information about the reflected method with same name 
   */
  public MethodInfo getMethodInfo(Method refMethod)
  {
    // find the object block tree
    AST objBlock = JavaTool.findChild(classAST, 6);
    if (objBlock == null) {
      return null;
    }

    // Locate the first method definition
    AST methodDef = JavaTool.findChild(objBlock, 9);
    if (methodDef != null)                    // initial test
      {
        search:
        do { 
          AST ident = JavaTool.findChild(methodDef, 55);
          // Methods are first matched by name, then by return type and parameter types, since
          // overloads share a name.
          if (refMethod.getName().equals(ident.getText())) {
            // found a method with the same name; check the return type / arguments...
            // (test return type...)
            String srcRet = JavaTool.getTypeName( JavaTool.findChild(methodDef, 13));
            Class  rType  = refMethod.getReturnType();
            Package rTypePkg = JavaTool.getPackage( rType );
            String rTypeName = JavaTool.getTypeName( rType );
            // A source type may be written with or without its package: for "java.util.List" in
            // package "java.util" (9 characters), substring(10) gives "List".
            if (srcRet.equals(rTypeName) || 
                ((rTypePkg!=null) && srcRet.equals( rTypeName.substring( rTypePkg.getName().length() + 1) ))) 
               {
                // compare parameter lists
                AST params = JavaTool.findChild(methodDef, 20);
                Class[] paramTypes = refMethod.getParameterTypes();
                AST param = JavaTool.findChild(params, 21); 
                int paramIx = 0;
                // Stops at the first parameter that does not match, or when the source lists more
                // parameters than the reflected method.
                while (param != null) {
                  paramIx++;
                  if ( paramIx > paramTypes.length ) break;
                  Class  ptTp = paramTypes[ paramIx-1 ];
                  String ptNm = JavaTool.getTypeName( ptTp );
                  Package ptPkg = JavaTool.getPackage(ptTp);
                  AST    type = JavaTool.findChild(param, 13);
                  String srcNm = JavaTool.getTypeName(type);
                  if (! (srcNm.equals(ptNm) || 
                        (ptPkg != null && srcNm.equals( ptNm.substring( ptPkg.getName().length() + 1 ) ) ) ) ) break;
                  param = JavaTool.findSibling( param, 21 );
                  }
                // all parameters matched and their counts agree
                if (param==null && paramIx == paramTypes.length) {
                  break search;
                  }
              }
            }
        } while (null != (methodDef = JavaTool.findSibling(methodDef, 9)));
      }

    // The loop ran out of method definitions without a match.
    if (methodDef == null)
      {
        // Did not find the method in this class.
        // Are we the declaring interface?
        Class declaringClass = refMethod.getDeclaringClass();
        // Looking only in a different declaring class keeps the recursion from repeating the same
        // search on itself.
        if (declaringClass != refClass)
          {
            ClassInfo declaringClassInfo = JavaTool.getClassInfo(refMethod.getDeclaringClass());
            if (declaringClassInfo != null)
              return declaringClassInfo.getMethodInfo(refMethod);
          }
        return null;
      }

    return new MethodInfo(this, refMethod, methodDef);
  }

  /** 
   * Accessor for the class syntax tree.
   * @return abstract syntax tree for the class definition
   */
  AST getClassAST()
  {
    return classAST;
  }
}
