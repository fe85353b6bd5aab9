package com.garnetor.util.javaparser;

import antlr.collections.AST;

import java.lang.reflect.Method;

/**
 * Information about a type and its methods, extracted from a parsed Java
 * source file.
 */
public final class ClassInfo
{
    private Class refClass;
    private AST classAST;
    private JavaParser javaParser;


    /**
     * Constructor
     *
     * @param refClass   java reflection type
     * @param classAST   segment of AST representing this class
     * @param javaParser parser that produced the AST
     */
    ClassInfo( final Class refClass, final AST classAST, final JavaParser javaParser )
    {
        this.refClass = refClass;
        this.classAST = classAST;
        this.javaParser = javaParser;
    }


    /**
     * Gets reflection type
     *
     * @return reflection type
     */
    public Class getRefClass()
    {
        return refClass;
    }


    /**
     * Gets method metadata from information attained using reflection.
     *
     * @param refMethod reflection method
     *
     * @return source-code metadata
     */
    public MethodInfo getMethodInfo( final Method refMethod )
    {
        //objblock
        final AST objBlock = AstTools.findChild( classAST, javaParser.astOBJBLOCK() );

        // A class with no body has no methods to match, so null is returned without trying the
        // declaring class.
        if ( objBlock == null )
        {
            return null;
        }

        // find method_def
        AST methodDef = AstTools.findChild( objBlock, javaParser.astMETHOD_DEF() );
        if ( methodDef != null )
        {
            // The label lets a full match leave the do-while with methodDef still pointing at the
            // matched node; every continue moves on to the next METHOD_DEF.
            matched:
            do
            {
                // if no luck try other method_def
                // check name
                if ( !refMethod.getName().equals( AstTools.findChild( methodDef, javaParser.astIDENT() ).getText() ) )
                {
                    continue;
                }

                // check return type
                if ( !typeMatch( refMethod.getReturnType(), AstTools.findChild( methodDef, javaParser.astTYPE() ) ) )
                {
                    continue;
                }

                // compare parameters
                final Class[] paramTypes = refMethod.getParameterTypes();
                final AST params = AstTools.findChild( methodDef, javaParser.astPARAMETERS() );
                AST param = AstTools.findChild( params, javaParser.astPARAMETER_DEF() );

                int paramIx = 0;
                while ( param != null )
                {
                    paramIx++;
                    // More source parameters than reflected ones; the check after the loop then
                    // fails because param is not null.
                    if ( paramIx > paramTypes.length )
                    {
                        // not enough parameters
                        break;
                    }

                    // check type
                    if ( !typeMatch( paramTypes[paramIx - 1], AstTools.findChild( param, javaParser.astTYPE() ) ) )
                    {
                        break;
                    }

                    param = AstTools.findSibling( param, javaParser.astPARAMETER_DEF() );
                }
                // A match needs every source parameter consumed and the counts equal; fewer source
                // parameters leaves paramIx short of the length.
                if ( param == null && paramIx == paramTypes.length )
                {
                    // we've had a match !
                    break matched;
                }
            }
            while ( null != ( methodDef = AstTools.findSibling( methodDef, javaParser.astMETHOD_DEF() ) ) );
        }


        //check
        if ( methodDef != null )
        {
            return new MethodInfo( this, refMethod, methodDef, javaParser );
        }
        else
        {
            return searchDeclaringClass( refMethod );
        }
    }


    /**
     * Compares source-code type with reflection type.
     *
     * @param type     reflection type
     * @param typeNode source-code type
     *
     * @return true if match
     */
    private boolean typeMatch( final Class type, final AST typeNode )
    {
        final String sourceNm = AstTools.getTypeName( typeNode );
        // Reflection names like "java.lang.String[" follow the same text pattern that
        // AstTools.getTypeName produces for source types.
        // Nested types use '$' in reflection names but a dot in source.
        final String typeNm = getTypeName( type ).replace( '$', '.' );
        final Package typePkg = getPackage( type );

        // The source may use the qualified name or the simple one; for "java.lang.String" the
        // package name "java.lang" plus the dot is cut off, leaving "String". Primitive types have
        // no package, so only the exact comparison applies to them.
        return sourceNm.equals( typeNm ) ||
            ( typePkg != null && sourceNm.equals( typeNm.substring( typePkg.getName().length() + 1 ) ) ) ||
            sourceNm.equals( typeNm.substring( typeNm.lastIndexOf( '.' ) + 1 ) );
    }


    /**
     * Gets name of reflection type.
     *
     * @param clazz reflection type
     *
     * @return name
     */
    private static String getTypeName( Class clazz )
    {
        final StringBuffer sbRet = new StringBuffer( "" );

        // One "[" per array level, put after the component name to match the order of the source
        // walk, e.g. int[][] becomes "int[[".
        while ( clazz.isArray() )
        {
            sbRet.append( "[" );
            clazz = clazz.getComponentType();
        }

        return clazz.getName() + sbRet.toString();
    }


    /**
     * Gets package of reflection type.
     *
     * @param clazz reflection type
     *
     * @return package
     */
    private static Package getPackage( Class clazz )
    {
        while ( clazz.isArray() )
        {
            clazz = clazz.getComponentType();
        }

        return clazz.getPackage();
    }


    /**
     * Searches method in its declaring class.
     *
     * @param refMethod reflection method
     *
     * @return method metadata
     */
    private MethodInfo searchDeclaringClass( final Method refMethod )
    {
        final Class declaringClass = refMethod.getDeclaringClass();

        // An inherited method is looked up again in the source of the class that declares it; the
        // identity check stops the search from starting over on the same class.
        if ( declaringClass != refClass )
        {
            final ClassInfo declaringClassInfo = JavaTool.getClassInfo( refMethod.getDeclaringClass() );

            if ( declaringClassInfo != null )
            {
                return declaringClassInfo.getMethodInfo( refMethod );
            }
        }

        return null;
    }
}
