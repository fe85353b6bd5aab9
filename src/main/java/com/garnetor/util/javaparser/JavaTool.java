package com.garnetor.util.javaparser;

import antlr.collections.AST;

import com.garnetor.debug.Category;
import com.garnetor.util.javaparser.java12.Java12Parser;
import com.garnetor.util.javaparser.java15.Java15Parser;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * JavaTool is a utility class that can find and parse java source files.
 * <i>Source</i> of the method is accessible from information attained
 * using reflection, e.g. the method parameter names.
 */
public final class JavaTool
{
    private static final Category log = Category.getCategory( JavaTool.class.getName() );

    private JavaTool()
    {
    }


    /**
     * Creates source-code metadata from reflection metadata.
     *
     * @param referenceClass java type attained using reflection
     *
     * @return source-code metadata
     *
     * @see #getClassInfo(Class, ClassLoader)
     */
    public static ClassInfo getClassInfo( final Class referenceClass )
    {
        return getClassInfo( referenceClass, null );
    }


    /**
     * Creates source-code metadata from reflection metadata.
     *
     * @param referenceClass java type attained using reflection
     * @param classLoader    custom ClassLoader
     *
     * @return source-code metadata
     */
    public static ClassInfo getClassInfo( final Class referenceClass, ClassLoader classLoader )
    {
        // A null loader falls back to the class's own loader, or the system loader for bootstrap
        // classes, which is used to find the .java file as a resource.
        if ( classLoader == null )
        {
            classLoader = referenceClass.getClassLoader() != null ? referenceClass.getClassLoader() : ClassLoader.getSystemClassLoader();
        }

        // extract top-level and inner class names
        final List innerNamesList = new ArrayList( 2 );
        final String clazzName = referenceClass.getName();
        String resourceName = clazzName;
        // A nested class name "p.A$B$C" gives the resource "p.A" and the inner list ["B", "C"],
        // searched in that order.
        int lastIx = clazzName.indexOf( '$' );

        if ( lastIx != -1 )
        {
            resourceName = clazzName.substring( 0, lastIx );
            int ix;
            while ( ( ix = clazzName.indexOf( '$', lastIx + 1 ) ) != -1 )
            {
                innerNamesList.add( clazzName.substring( lastIx + 1, ix ) );
                lastIx = ix;
            }
            innerNamesList.add( clazzName.substring( lastIx + 1 ) );
        }

        // find class
        final URL resourceURL = classLoader.getResource( resourceName.replace( '.', '/' ) + ".java" );
        if ( resourceURL == null )
        {
            return null;
        }

        // create java AST
        final JavaParser javaParser = createAST( resourceURL );
        if ( javaParser == null )
        {
            return null;
        }

        return ast2ClassInfo( javaParser, referenceClass, resourceName, innerNamesList );
    }


    /**
     * Asserts that AST class representation matches reflection class
     * representation.
     *
     * @param javaParser     java AST, previously produced
     * @param referenceClass class we are looking for
     * @param resourceName   top class name
     * @param innerNamesList inner/anonymous/local names
     *
     * @return an new ClassInfo object
     */
    private static ClassInfo ast2ClassInfo( final JavaParser javaParser, final Class referenceClass,
                                     final String resourceName, final List innerNamesList )
    {
        String packageName = "";

        AST resourceAST = javaParser.getAst();
        AST classAST = resourceAST;
        // Only a tree whose first node is a package definition gets a package name; otherwise the
        // package stays empty.
        if ( resourceAST.getType() == javaParser.astPACKAGE_DEF() )
        {
            packageName = AstTools.getPackageName( resourceAST, javaParser );
        }

        // Test if package matches
        if ( referenceClass.getPackage() != null )
        {
            // check package names
            if ( !packageName.equals( referenceClass.getPackage().getName() ) )
            {
                return null;
            }

        }
        else if ( packageName.length() > 0 )
        {
            return null;
        }

        // move to class def
        if ( classAST.getType() != javaParser.astCLASS_DEF() && classAST.getType() != javaParser.astINTERFACE_DEF() )
        {

            // not yet -> find class def
            classAST = AstTools.findSibling( resourceAST, javaParser.astCLASS_DEF(), javaParser.astINTERFACE_DEF() );
        }
        if ( classAST == null )
        {
            return null;
        }

        String refClassFlatName = resourceName;

        // strip package
        if ( packageName.length() > 0 )
        {
            // Drops the package and its dot, e.g. "p.q.A" with package "p.q" becomes "A".
            refClassFlatName = resourceName.substring( packageName.length() + 1 );
        }

        // check name of the top level class
        if ( !refClassFlatName.equals( AstTools.findChild( classAST, javaParser.astIDENT() ).getText() ) )
        {
            return null;
        }

        // check the inner names
        final Iterator innerNameI = innerNamesList.iterator();
        while ( innerNameI.hasNext() )
        {
            final String segment = (String) innerNameI.next();

            // goto object block
            final AST objBlk = AstTools.findChild( classAST, javaParser.astOBJBLOCK() );

            if ( objBlk == null )
            {
                return null;
            }
            // Each step searches the nested types in the body for the one whose name matches the
            // segment.
            classAST = objBlk.getFirstChild();
            while ( classAST != null && !( ( classAST.getType() == javaParser.astCLASS_DEF() || classAST.getType() == javaParser.astINTERFACE_DEF() )
                    && segment.equals( AstTools.findChild( classAST, javaParser.astIDENT() ).getText() ) ) )
            {
                classAST = classAST.getNextSibling();
            }

            if ( classAST == null )
            {
                return null;
            }
        }

        return new ClassInfo( referenceClass, classAST, javaParser );

    }


    /**
     * Creates new java version compliant JavaParser from source
     *
     * @param url Location of java source; may represent a file system file or
     *            a jar file entry; example: file://D:/javaparser.jar!/com/garnetor/util/JavaTool.java
     *
     * @return a java source parser
     */
    private static JavaParser createAST( final URL url )
    {
        // Try 1.2 next Java 1.5
        final Java12Parser j12Parser = new Java12Parser();
        if ( tryParser( j12Parser, url ) )
        {
            return j12Parser;
        }

        final Java15Parser j15Parser = new Java15Parser();
        if ( tryParser( j15Parser, url ) )
        {
            return j15Parser;
        }

        return null;
    }


    private static boolean tryParser( final JavaParser javaParser, final URL url )
    {
        // parse java source
        if ( javaParser.parse( url ) )
        {
            return true;
        }
        else
        {
            // A failed parse is only logged so the next grammar can still be tried.
            log.debug( "Parse failed: " + javaParser.getError() );
        }

        return false;
    }


    /**
     * Test harness.
     *
     * @param args classes to parse
     *
     * @throws Exception
     */
    public static void main( final String args[] )
        throws Exception
    {
        if ( args.length != 1 )
        {
            throw new Exception( "Usage: com.garnetor.util.JavaTool <class>" );
        }
        //debug AST stuff
        final File fl = new File( args[0] );
        printAST( createAST( fl.toURL() ) );

        System.out.println( "printed" );

        // print
        final Class clazz = Class.forName( args[0] );
        final ClassInfo cInfo = getClassInfo( clazz );

        if ( cInfo == null )
        {
            throw new Exception( "Source for class " + args[0] + " not found!" );
        }

        final Method[] methodA = clazz.getDeclaredMethods();

        for ( int i = 0; i < methodA.length; i++ )
        {
            final MethodInfo mInfo = cInfo.getMethodInfo( methodA[i] );

            if ( mInfo == null )
            {
                System.err.println( "Cannot find source for method " + methodA[i] + "!" );
            }
            else
            {

                System.out.println( "Method: " + methodA[i].getName() );

                final String[] paramNames = mInfo.getParameterNames();
                if ( paramNames != null )
                {
                    for ( int j = 0; j < paramNames.length; j++ )
                    {
                        System.out.println( ">>> " + paramNames[j] );
                    }
                }
            }
        }
    }


    private static void printAST( final JavaParser parser )
    {
        printAST( parser.getAst(), parser, "" );
    }


    private static void printAST( final AST ast, final JavaParser parser, final String prefix )
    {
        if ( ast == null )
        {
            return;
        }

        // Children are printed indented by three spaces and siblings at the same depth, so the
        // output shows the tree shape.
        System.out.println( prefix + parser.getGrammarName( ast ) + " \"" + ast.getText() + "\"" );

        // children
        printAST( ast.getFirstChild(), parser, prefix + "   " );

        // siblings
        printAST( ast.getNextSibling(), parser, prefix );
    }
}
