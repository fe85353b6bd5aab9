/*
 * Parses a Java 1.2 source stream with this package's JavaLexer and JavaParser, storing the
 * finished parser in the inherited parser field, and reports a fixed int code for each ast* node
 * kind. Messages the parser reports go into the inherited lastError field.
 */
package com.garnetor.util.javaparser.java12;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.garnetor.util.javaparser.AbstractJavaParser;

import java.io.InputStream;

/**
 * Standart java 1.2 implementation of JavaParser.
 * A parser for Java 1.2 source files.
 *
 */
public class Java12Parser extends AbstractJavaParser {

    /**
     * Only astIDENT and astDOT return values that differ from the Java 1.5 variant; the other ast*
     * codes match it.
     */
    public int astIDENT() {
        return 55;
    }

    public int astDOT() {
        return 56;
    }

    public int astPACKAGE_DEF() {
        return 16;
    }

    public int astCLASS_DEF() {
        return 14;
    }


    public int astINTERFACE_DEF() {
        return 15;
    }

    public int astOBJBLOCK() {
        return 6;
    }

    public int astMETHOD_DEF() {
        return 9;
    }

    public int astTYPE() {
        return 13;
    }

    public int astPARAMETERS() {
        return 20;
    }


    public int astPARAMETER_DEF() {
        return 21;
    }

    /**
     * lexer and parser initialisation
     */
    protected void doVersionDependantParsing(InputStream is, String fileName) throws RecognitionException, TokenStreamException {
        JavaLexer lexer = new JavaLexer(is);
        lexer.setFilename(fileName);

        // The anonymous subclass routes every error and warning into lastError, each overwriting
        // the last, so only the latest message remains.
        JavaParser javaParser = new JavaParser(lexer) {
            public void reportError(RecognitionException ex) {
                lastError = ex.toString();
            }

            public void reportError(String s) {
                lastError = s;
            }

            public void reportWarning(String s) {
                lastError = s;
            }
        };
        javaParser.setFilename(fileName);
        // If compilationUnit throws, the assignment below is skipped and parser keeps its earlier
        // value.
        javaParser.compilationUnit();

        parser = javaParser;
    }
}
