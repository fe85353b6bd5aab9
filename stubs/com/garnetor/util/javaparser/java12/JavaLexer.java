/*
 * Stand-in for the ANTLR-generated lexer of the Java grammar, which the build does
 * not have. It splits Java source into identifiers (keywords included), literals
 * and punctuation, skipping white space and comments; JavaParser reads them.
 */
package com.garnetor.util.javaparser.java12;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class JavaLexer implements TokenStream {

    public static final int IDENT_TOKEN = 4;
    public static final int PUNCT_TOKEN = 5;
    public static final int LITERAL_TOKEN = 6;

    private final Reader in;
    private int next = -2;
    private int line = 1;
    private String filename;

    public JavaLexer(InputStream is) {
        this.in = new InputStreamReader(is);
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    private int peek() throws IOException {
        if (next == -2) {
            next = in.read();
        }
        return next;
    }

    private int read() throws IOException {
        int c = peek();
        next = -2;
        if (c == '\n') {
            line++;
        }
        return c;
    }

    public Token nextToken() throws TokenStreamException {
        try {
            while (true) {
                int c = read();
                if (c == -1) {
                    return token(Token.EOF_TYPE, "<EOF>");
                }
                if (Character.isWhitespace((char) c)) {
                    continue;
                }
                if (c == '/' && peek() == '/') {
                    while (c != -1 && c != '\n') {
                        c = read();
                    }
                    continue;
                }
                if (c == '/' && peek() == '*') {
                    read();
                    int prev = 0;
                    while ((c = read()) != -1 && !(prev == '*' && c == '/')) {
                        prev = c;
                    }
                    continue;
                }
                if (Character.isJavaIdentifierStart((char) c)) {
                    StringBuffer sb = new StringBuffer().append((char) c);
                    while (peek() != -1 && Character.isJavaIdentifierPart((char) peek())) {
                        sb.append((char) read());
                    }
                    return token(IDENT_TOKEN, sb.toString());
                }
                if (Character.isDigit((char) c)) {
                    StringBuffer sb = new StringBuffer().append((char) c);
                    while (peek() != -1 && (Character.isLetterOrDigit((char) peek()) || peek() == '.' || peek() == '_')) {
                        sb.append((char) read());
                    }
                    return token(LITERAL_TOKEN, sb.toString());
                }
                if (c == '"' || c == '\'') {
                    StringBuffer sb = new StringBuffer().append((char) c);
                    int d;
                    while ((d = read()) != -1 && d != c) {
                        sb.append((char) d);
                        if (d == '\\') {
                            sb.append((char) read());
                        }
                    }
                    return token(LITERAL_TOKEN, sb.append((char) c).toString());
                }
                if (c == '.' && peek() == '.') {
                    read();
                    read();
                    return token(PUNCT_TOKEN, "...");
                }
                // Each punctuation character other than '...' becomes its own PUNCT_TOKEN, so '=='
                // or '>>' arrive as two tokens. The lexer of the ANTLR Java grammar makes one
                // token of each such operator and gives keywords and each literal kind their own
                // token types.
                return token(PUNCT_TOKEN, String.valueOf((char) c));
            }
        } catch (IOException e) {
            throw new TokenStreamException(e.toString());
        }
    }

    private Token token(int type, String text) {
        CommonToken t = new CommonToken(type, text);
        t.setLine(line);
        return t;
    }
}
