/*
 * Parses a Java 1.5 source stream with this package's JavaLexer and JavaRecognizer, storing the
 * finished recognizer in the inherited parser field, and reports a fixed int code for each ast*
 * node kind. Messages the recognizer reports are kept in the inherited lastError field.
 */
package com.garnetor.util.javaparser.java15;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.garnetor.util.javaparser.AbstractJavaParser;

import java.io.InputStream;

/**
 * Standart java 1.5 implementation of JavaParser. Use for jdk1.5
 * A parser for Java 1.5 source files.
 *
 */
public class Java15Parser extends AbstractJavaParser {
    /**
     * astIDENT and astDOT return 68 and 69 here, against 55 and 56 in the Java 1.2 variant; the
     * remaining codes are the same in both.
     */
    public int astIDENT() {
        return 68;
    }

    public int astDOT() {
        return 69;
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

        // Every error and warning is written to lastError, each replacing the previous one, so
        // only the latest message is kept.
        JavaRecognizer javaParser = new JavaRecognizer(lexer) {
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
        // The parser field is set only after compilationUnit returns; if it throws, parser keeps
        // its earlier value.
        javaParser.compilationUnit();

        parser = javaParser;
    }
}
