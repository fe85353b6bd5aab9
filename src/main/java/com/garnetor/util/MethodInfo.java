/*
 * Pairs a reflected method with its class info and syntax tree, and reads the parameter names from
 * the tree once, during construction.
 */
package com.garnetor.util;

import antlr.collections.AST;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class MethodInfo implements JavaTokenTypes
{
	private ClassInfo classInfo;
    private Method refMethod = null;
    private AST methodAST = null;
    private String[] parameterNames = null;

    MethodInfo(ClassInfo classInfo, Method refMethod, AST methodAST) 
    {
        this.classInfo = classInfo;
        this.refMethod = refMethod;
        this.methodAST = methodAST;
        init();
    }

	/**
	 * @return Returns the classInfo.
	 */
	public ClassInfo getClassInfo() 
	{
		return classInfo;
	}

    public Method getRefMethod() {
        return refMethod;
    }

    public String[] getParameterNames() {
        return parameterNames;
    }

    /**
     * Finds the type-20 child of methodAST, walks its type-21 children in order and keeps the text
     * of each one's type-55 child. With no type-20 child, parameterNames stays null; with no
     * type-21 children, it becomes an empty array.
     */
    private void init() {
        AST params = JavaTool.findChild(methodAST, 20);
        if (params == null) {
            return;
        }
        List paramNameL = new ArrayList();
        for (
            AST param = JavaTool.findChild(params, 21); 
            param != null; 
            param = JavaTool.findSibling(param, 21)
        ) {
            paramNameL.add(JavaTool.findChild(param, 55).getText());
        }
        this.parameterNames = (String[])paramNameL.toArray(new String[0]);
    }
}
