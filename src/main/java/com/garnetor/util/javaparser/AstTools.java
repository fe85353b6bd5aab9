package com.garnetor.util.javaparser;

import antlr.collections.AST;

/**
 * Some utility methods for Java AST manipulations.
 *
 * @see JavaTool#getClassInfo
 */
final class AstTools
{
    private AstTools()
    {
    }


    /**
     * Find a proper child among all childs of an AST node.
     *
     * @param parent    an AST node
     * @param childType the type of the child
     * @return the child or null if not found
     */
    static AST findChild( final AST parent, final int childType )
    {
        // Only direct children are scanned, first match wins; a later child of the same type is
        // never returned.
        for ( AST child = parent.getFirstChild(); child != null; child = child.getNextSibling() )
        {
            if ( child.getType() == childType )
            {
                return child;
            }
        }

        return null;
    }


    /**
     * Find a proper child among all childs of an AST node.
     *
     * @param parent         an AST node
     * @param childType1     the type of the 1st possible child
     * @param ahildTypeElse2 the type of the 2nd possible child
     * @return the 1st found child (can be of the 1st or 2nd type) or null if not found
     */
    static AST findChild( final AST parent, final int childType1, final int ahildTypeElse2 )
    {
        for ( AST child = parent.getFirstChild(); child != null; child = child.getNextSibling() )
        {
            if ( child.getType() == childType1 || child.getType() == ahildTypeElse2 )
            {
                return child;
            }
        }

        return null;
    }


    /**
     * Find a proper non-first child among all childs of a parent AST node.
     *
     * @param prevSibling the previous sibling
     * @param siblingType the type of the non-first sibling
     * @return the sibling or null if not found
     */
    static AST findSibling( final AST prevSibling, final int siblingType )
    {
        // The search starts after prevSibling, so prevSibling itself is never returned even when
        // its type matches.
        for ( AST sibling = prevSibling.getNextSibling(); sibling != null; sibling = sibling.getNextSibling() )
        {
            if ( sibling.getType() == siblingType )
            {
                return sibling;
            }
        }

        return null;
    }


    /**
     * Find a proper non-first child among all childs of a parent AST node.
     *
     * @param prevSibling    the previous sibling
     * @param siblingType1   the type of the 1st possible non-first sibling
     * @param siblingTypeElse2 the type of the 2nd possible non-first sibling
     * @return the 1st found sibling (can be of the 1st or 2nd type) or null if not found
     */
    static AST findSibling( final AST prevSibling, final int siblingType1, final int siblingTypeElse2 )
    {
        for ( AST sibling = prevSibling.getNextSibling(); sibling != null; sibling = sibling.getNextSibling() )
        {
            if ( sibling.getType() == siblingType1 || sibling.getType() == siblingTypeElse2 )
            {
                return sibling;
            }
        }

        return null;
    }


    /**
     * Assemble package name from an AST node.
     *
     * @param node an AST node
     *
     * @return the package name
     */
    static String getPackageName( final AST node, final JavaParser javaParser )
    {
        final StringBuffer ret = new StringBuffer( "" );
        getPackageName( node.getFirstChild(), ret, javaParser );

        return ret.toString();
    }


    /**
     * Recursively assemble package name from AST nodes. Helper to getPackageName.
     *
     * @param node    on recursion, the subnode
     * @param pkgName a package name
     */
    private static void getPackageName( final AST node, final StringBuffer pkgName, final JavaParser javaParser )
    {
        // Package names are a tree of DOT nodes with IDENT leaves; for "a.b.c" the DOT's first
        // child holds "a.b" and its sibling holds "c", giving "a" "." "b" "." "c".
        if ( node.getType() == javaParser.astIDENT() )
        {
            pkgName.append( node.getText() );
        }
        else if ( node.getType() == javaParser.astDOT() )
        {
            final AST child = node.getFirstChild();
            getPackageName( child, pkgName, javaParser );
            pkgName.append( "." );
            getPackageName( child.getNextSibling(), pkgName, javaParser );
        }
        else
        {
            // Any other node type inside a package name ends parsing with an unchecked exception.
            throw new RuntimeException( "Bad AST (type=" + node.getType() + ")" );
        }
    }


    /**
     * Assemble type name (possibly with []) from AST node.
     *
     * @param typeNode an AST node
     *
     * @return a class name
     */
    static String getTypeName( final AST typeNode )
    {
        final StringBuffer sBuf = new StringBuffer();
        // Starts below the TYPE node itself, so the TYPE node's own text is never part of the
        // name.
        getTypeName( typeNode.getFirstChild(), sBuf );

        return sBuf.toString();
    }


    /**
     * Recursively assemble type name (possibly with []) from an AST node.
     * Helper to getTypeName.
     *
     * @param typeNode on recursion, the subnode
     * @param ret      a class name
     */
    private static void getTypeName( final AST typeNode, final StringBuffer ret )
    {
        // Reaching a null child or sibling ends that branch of the walk.
        if ( typeNode == null )
        {
            return; // crude recursion termination
        }

        // In-order walk: first child, then this node's text, then the first child's sibling. For
        // an array type "String[]" the ARRAY node "[" has child "String", giving "String[".
        final AST fChild = typeNode.getFirstChild();
        getTypeName( fChild, ret );
        ret.append( typeNode.getText() );

        if ( fChild != null )
        {
            getTypeName( fChild.getNextSibling(), ret );
        }
    }
}
