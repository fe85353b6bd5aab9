/*
 * Stand-in for the ANTLR-generated parser of the Java 1.5 grammar: the java12
 * stand-in with the node types of IDENT and DOT of that grammar.
 */
package com.garnetor.util.javaparser.java15;

import antlr.TokenStream;

public class JavaRecognizer extends com.garnetor.util.javaparser.java12.JavaParser {

    public JavaRecognizer(TokenStream lexer) {
        super(lexer);
        setNodeTypes(68, 69);
    }
}
