/*
 * Stand-in for the ANTLR-generated lexer of the Java 1.5 grammar; the same as the
 * java12 stand-in.
 */
package com.garnetor.util.javaparser.java15;

import java.io.InputStream;

public class JavaLexer extends com.garnetor.util.javaparser.java12.JavaLexer {

    public JavaLexer(InputStream is) {
        super(is);
    }
}
