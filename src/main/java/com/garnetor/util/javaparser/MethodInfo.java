package com.garnetor.util.javaparser;

import antlr.collections.AST;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Information about a method, extracted from a parsed Java source file.
 */
public final class MethodInfo
{
    private ClassInfo classInfo;
    private Method refMethod;
    private AST methodAST;
    private JavaParser javaParser;
    private String[] parameterNames;


    /**
     * Constructor
     *
     * @param classInfo source-code metadata
     * @param refMethod reflection method
     * @param methodAST source-code AST
     * @param javaParser AST parser
     */
    MethodInfo( final ClassInfo classInfo, final Method refMethod, final AST methodAST, final JavaParser javaParser )
    {
        this.classInfo = classInfo;
        this.refMethod = refMethod;
        this.methodAST = methodAST;
        this.javaParser = javaParser;

        init();
    }


    /**
     * Gets the outer class metadata.
     *
     * @return the outer class metadata
     */
    public ClassInfo getClassInfo()
    {
        return classInfo;
    }


    /**
     * Gets the reflection method.
     *
     * @return reflection method
     */
    public Method getRefMethod()
    {
        return refMethod;
    }


    /**
     * Gets parameter names
     *
     * @return the parameter names
     */
    public String[] getParameterNames()
    {
        return parameterNames;
    }


    /**
     * Initialize internals
     */
    private void init()
    {
        final AST params = AstTools.findChild( methodAST, javaParser.astPARAMETERS() );
        // Without a PARAMETERS node parameterNames stays null, which callers must handle; an empty
        // list gives an empty array instead.
        if ( params == null )
        {
            return;
        }

        final List paramNames = new ArrayList();
        for ( AST param = AstTools.findChild( params, javaParser.astPARAMETER_DEF() );
              param != null; param = AstTools.findSibling( param, javaParser.astPARAMETER_DEF() ) )
        {

            // Names are kept in source order, so index i matches the i-th reflected parameter type
            // of a matched method.
            paramNames.add( AstTools.findChild( param, javaParser.astIDENT() ).getText() );
        }
        parameterNames = (String[]) paramNames.toArray( new String[paramNames.size()] );
    }
}
