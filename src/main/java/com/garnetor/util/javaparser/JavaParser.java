package com.garnetor.util.javaparser;

import antlr.collections.AST;

import java.net.URL;

/**
 * Parse a Java source and return the parse tree (AST).
 *
 * Implementations: Java12Parser (Java 1.2) and Java15Parser (Java 1.5).
 */
public interface JavaParser
{
    /**
     * returns Ast typedef for the ident type
     */
    public int astIDENT();


    /**
     * returns Ast typedef for dot
     */
    public int astDOT();


    /**
     * returns Ast typedef for package def
     */
    public int astPACKAGE_DEF();


    /**
     * returns Ast typedef for class def
     */
    public int astCLASS_DEF();


    /**
     * returns Ast typedef for interface def
     */
    public int astINTERFACE_DEF();


    /**
     * returns Ast typedef for object block
     */
    public int astOBJBLOCK();


    /**
     * returns Ast typedef for method def
     */
    public int astMETHOD_DEF();


    /**
     * returns Ast typedef for type def
     */
    public int astTYPE();


    /**
     * returns Ast typedef for params
     */
    public int astPARAMETERS();


    /**
     * returns Ast typedef for parameter def
     */
    public int astPARAMETER_DEF();


    /**
     * Returns the grammar name for a supplied AST.
     *
     * @param ast The AST to obtain the grammar for.
     */
    public String getGrammarName( final AST ast );


    /**
     * Return a parsed AST for a Java source namespace. Namespace  is a
     * package+class(es).
     *
     * @param javaUrl For an example "com.garnetor.util.JavaTool" may represent a
     *                file system file or a jar file entry
     *                file://D:/javaparser.jar!/com/garnetor/util/JavaTool.java.
     *
     * @return true if the parse succeeded and the AST is available, false on
     *         error.
     */
    public boolean parse( final URL javaUrl );


    /**
     * Return the AST after successful parse operation.
     *
     * @return Reference to the AST.
     */
    public AST getAst();


    /**
     * Returns an appropriate error message (if any).
     *
     * @return An error message or null.
     */
    public String getError();
}
