/*
 * Stand-in for the ANTLR-generated parser of the Java grammar, which the build does
 * not have. It builds the declaration part of the grammar's tree: PACKAGE_DEF with
 * the package name (IDENT / DOT nodes), CLASS_DEF and INTERFACE_DEF with IDENT and
 * OBJBLOCK, and METHOD_DEF with MODIFIERS, TYPE, IDENT and PARAMETERS of
 * PARAMETER_DEF (MODIFIERS, TYPE, IDENT). A TYPE holds a name or an array node "["
 * around its component type. Method bodies, field initializers, type arguments and
 * annotations are skipped.
 */
package com.garnetor.util.javaparser.java12;

import antlr.CommonAST;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;

import java.util.Arrays;
import java.util.List;

public class JavaParser extends LLkParser {

    public static final int MODIFIERS = 5;
    public static final int OBJBLOCK = 6;
    public static final int METHOD_DEF = 9;
    public static final int TYPE = 13;
    public static final int CLASS_DEF = 14;
    public static final int INTERFACE_DEF = 15;
    public static final int PACKAGE_DEF = 16;
    public static final int ARRAY_DECLARATOR = 17;
    public static final int PARAMETERS = 20;
    public static final int PARAMETER_DEF = 21;
    public static final int BUILTIN_TYPE = 22;

    private static final List PRIMITIVES = Arrays.asList(new String[]{
        "boolean", "byte", "char", "short", "int", "long", "float", "double", "void"});
    private static final List MODIFIER_WORDS = Arrays.asList(new String[]{
        "public", "protected", "private", "static", "abstract", "final", "native",
        "synchronized", "transient", "volatile", "strictfp", "default"});

    /** Node types of identifiers and dots. */
    protected int identType = 55;
    protected int dotType = 56;

    public JavaParser(TokenStream lexer) {
        super(lexer, 2);
        tokenNames = new String[80];
        tokenNames[MODIFIERS] = "MODIFIERS";
        tokenNames[OBJBLOCK] = "OBJBLOCK";
        tokenNames[METHOD_DEF] = "METHOD_DEF";
        tokenNames[TYPE] = "TYPE";
        tokenNames[CLASS_DEF] = "CLASS_DEF";
        tokenNames[INTERFACE_DEF] = "INTERFACE_DEF";
        tokenNames[PACKAGE_DEF] = "PACKAGE_DEF";
        tokenNames[ARRAY_DECLARATOR] = "ARRAY_DECLARATOR";
        tokenNames[PARAMETERS] = "PARAMETERS";
        tokenNames[PARAMETER_DEF] = "PARAMETER_DEF";
        tokenNames[BUILTIN_TYPE] = "BUILTIN_TYPE";
        setNodeTypes(identType, dotType);
    }

    protected void setNodeTypes(int identType, int dotType) {
        this.identType = identType;
        this.dotType = dotType;
        tokenNames[identType] = "IDENT";
        tokenNames[dotType] = "DOT";
    }

    private static AST node(int type, String text) {
        CommonAST n = new CommonAST();
        n.initialize(type, text);
        return n;
    }

    private String text(int i) throws TokenStreamException {
        return LT(i).getText();
    }

    private boolean is(String s) throws TokenStreamException {
        return LA(1) != Token.EOF_TYPE && s.equals(text(1));
    }

    private void expect(String s) throws RecognitionException, TokenStreamException {
        if (!is(s)) {
            // A wrong token raises NoViableAltException here, whereas match in an ANTLR-generated
            // parser raises MismatchedTokenException.
            throw new NoViableAltException(LT(1), getFilename());
        }
        consume();
    }

    private String ident() throws RecognitionException, TokenStreamException {
        if (LA(1) != JavaLexer.IDENT_TOKEN) {
            throw new NoViableAltException(LT(1), getFilename());
        }
        String s = text(1);
        consume();
        return s;
    }

    /** Skips a bracketed group starting at the current open token. */
    private void skipGroup(String open, String close) throws RecognitionException, TokenStreamException {
        int depth = 0;
        do {
            if (LA(1) == Token.EOF_TYPE) {
                throw new NoViableAltException(LT(1), getFilename());
            }
            if (is(open)) {
                depth++;
            } else if (is(close)) {
                depth--;
            }
            consume();
        } while (depth > 0);
    }

    /** Skips tokens up to and including the ';' outside brackets. */
    private void skipStatement() throws RecognitionException, TokenStreamException {
        while (!is(";")) {
            if (is("{")) {
                skipGroup("{", "}");
            } else if (is("(")) {
                skipGroup("(", ")");
            } else {
                if (LA(1) == Token.EOF_TYPE || is("}")) {
                    throw new NoViableAltException(LT(1), getFilename());
                }
                consume();
            }
        }
        consume();
    }

    private void skipAnnotation() throws RecognitionException, TokenStreamException {
        expect("@");
        ident();
        while (is(".")) {
            consume();
            ident();
        }
        if (is("(")) {
            skipGroup("(", ")");
        }
    }

    private void skipModifiers() throws RecognitionException, TokenStreamException {
        while (true) {
            if (is("@") && !"interface".equals(text(2))) {
                skipAnnotation();
            } else if (LA(1) == JavaLexer.IDENT_TOKEN && MODIFIER_WORDS.contains(text(1))) {
                consume();
            } else {
                return;
            }
        }
    }

    public void compilationUnit() throws RecognitionException, TokenStreamException {
        AST first = null;
        AST last = null;
        skipModifiers();
        if (is("package")) {
            consume();
            AST pkg = node(PACKAGE_DEF, "package");
            pkg.setFirstChild(qualifiedName());
            expect(";");
            first = last = pkg;
        }
        // Imports are dropped, so no IMPORT nodes follow PACKAGE_DEF, unlike the tree of the ANTLR
        // Java grammar's parser.
        while (is("import")) {
            skipStatement();
        }
        while (LA(1) != Token.EOF_TYPE) {
            if (is(";")) {
                consume();
                continue;
            }
            AST type = typeDeclaration();
            if (first == null) {
                first = type;
            } else {
                last.setNextSibling(type);
            }
            last = type;
        }
        returnAST = first;
    }

    private AST qualifiedName() throws RecognitionException, TokenStreamException {
        AST name = node(identType, ident());
        while (is(".") && LA(2) == JavaLexer.IDENT_TOKEN) {
            consume();
            AST dot = node(dotType, ".");
            dot.setFirstChild(name);
            name.setNextSibling(node(identType, ident()));
            name = dot;
        }
        return name;
    }

    /** Modifiers and annotations come first; returns CLASS_DEF or INTERFACE_DEF. */
    private AST typeDeclaration() throws RecognitionException, TokenStreamException {
        skipModifiers();
        int kind;
        boolean isEnum = false;
        if (is("class") || is("record")) {
            kind = CLASS_DEF;
        } else if (is("enum")) {
            kind = CLASS_DEF;
            isEnum = true;
        } else if (is("interface")) {
            kind = INTERFACE_DEF;
        } else if (is("@")) {
            consume();
            kind = INTERFACE_DEF;
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        consume();
        AST def = node(kind, kind == CLASS_DEF ? "CLASS_DEF" : "INTERFACE_DEF");
        // MODIFIERS stays empty here, as in every METHOD_DEF and PARAMETER_DEF below; the
        // grammar's parser hangs each modifier keyword under it.
        AST modifiers = node(MODIFIERS, "MODIFIERS");
        AST name = node(identType, ident());
        def.setFirstChild(modifiers);
        modifiers.setNextSibling(name);
        // Everything between the name and '{' is consumed, so extends and implements clauses leave
        // no EXTENDS_CLAUSE or IMPLEMENTS_CLAUSE node after IDENT, as the grammar's parser would
        // add.
        while (!is("{")) {
            if (LA(1) == Token.EOF_TYPE) {
                throw new NoViableAltException(LT(1), getFilename());
            }
            consume();
        }
        name.setNextSibling(classBody(isEnum));
        return def;
    }

    private AST classBody(boolean isEnum) throws RecognitionException, TokenStreamException {
        AST block = node(OBJBLOCK, "OBJBLOCK");
        AST last = null;
        expect("{");
        if (isEnum) {
            while (!is(";") && !is("}")) {
                if (is("{")) {
                    skipGroup("{", "}");
                } else if (is("(")) {
                    skipGroup("(", ")");
                } else {
                    consume();
                }
            }
            if (is(";")) {
                consume();
            }
        }
        while (!is("}")) {
            if (LA(1) == Token.EOF_TYPE) {
                throw new NoViableAltException(LT(1), getFilename());
            }
            AST member = member();
            if (member != null) {
                if (last == null) {
                    block.setFirstChild(member);
                } else {
                    last.setNextSibling(member);
                }
                last = member;
            }
        }
        consume();
        return block;
    }

    /** Returns the tree of a nested type or method; null for other members. */
    private AST member() throws RecognitionException, TokenStreamException {
        if (is(";")) {
            consume();
            return null;
        }
        if (is("{")) {
            skipGroup("{", "}");
            return null;
        }
        if (is("static") && "{".equals(text(2))) {
            consume();
            skipGroup("{", "}");
            return null;
        }
        skipModifiers();
        if (is("class") || is("interface") || is("enum") || is("@") || (is("record") && LA(2) == JavaLexer.IDENT_TOKEN)) {
            return typeDeclaration();
        }
        if (is("<")) {
            skipGroup("<", ">");
        }
        // Constructors give no CTOR_DEF node, and fields below give no VARIABLE_DEF node; the
        // grammar's parser builds both.
        if (LA(1) == JavaLexer.IDENT_TOKEN && "(".equals(text(2))) {
            // constructor
            consume();
            skipGroup("(", ")");
            skipMethodRest();
            return null;
        }
        AST type = type();
        String name = ident();
        if (!is("(")) {
            skipStatement();
            return null;
        }
        AST method = node(METHOD_DEF, "METHOD_DEF");
        AST modifiers = node(MODIFIERS, "MODIFIERS");
        AST params = parameters();
        AST typeNode = node(TYPE, "TYPE");
        typeNode.setFirstChild(dimensions(type));
        method.setFirstChild(modifiers);
        modifiers.setNextSibling(typeNode);
        AST ident = node(identType, name);
        typeNode.setNextSibling(ident);
        ident.setNextSibling(params);
        // The throws clause and the body leave no node under METHOD_DEF; the grammar's parser adds
        // a throws node and an SLIST for the body.
        skipMethodRest();
        return method;
    }

    /** Skips throws clause, default value and body or ';'. */
    private void skipMethodRest() throws RecognitionException, TokenStreamException {
        while (!is("{") && !is(";")) {
            if (LA(1) == Token.EOF_TYPE || is("}")) {
                throw new NoViableAltException(LT(1), getFilename());
            }
            if (is("(")) {
                skipGroup("(", ")");
            } else {
                consume();
            }
        }
        if (is("{")) {
            skipGroup("{", "}");
        } else {
            consume();
        }
    }

    private AST parameters() throws RecognitionException, TokenStreamException {
        AST params = node(PARAMETERS, "PARAMETERS");
        AST last = null;
        expect("(");
        while (!is(")")) {
            skipModifiers();
            AST type = type();
            if (is("...")) {
                consume();
                AST array = node(ARRAY_DECLARATOR, "[");
                array.setFirstChild(type);
                type = array;
            }
            String name = ident();
            AST param = node(PARAMETER_DEF, "PARAMETER_DEF");
            AST modifiers = node(MODIFIERS, "MODIFIERS");
            AST typeNode = node(TYPE, "TYPE");
            typeNode.setFirstChild(dimensions(type));
            param.setFirstChild(modifiers);
            modifiers.setNextSibling(typeNode);
            typeNode.setNextSibling(node(identType, name));
            if (last == null) {
                params.setFirstChild(param);
            } else {
                last.setNextSibling(param);
            }
            last = param;
            if (is(",")) {
                consume();
            } else if (!is(")")) {
                throw new NoViableAltException(LT(1), getFilename());
            }
        }
        consume();
        return params;
    }

    /** A type name with its array dimensions; type arguments are skipped. */
    private AST type() throws RecognitionException, TokenStreamException {
        AST type;
        while (is("@")) {
            skipAnnotation();
        }
        if (LA(1) == JavaLexer.IDENT_TOKEN && PRIMITIVES.contains(text(1))) {
            type = node(BUILTIN_TYPE, text(1));
            consume();
        } else {
            type = node(identType, ident());
            if (is("<")) {
                skipGroup("<", ">");
            }
            while (is(".") && LA(2) == JavaLexer.IDENT_TOKEN) {
                consume();
                AST dot = node(dotType, ".");
                dot.setFirstChild(type);
                type.setNextSibling(node(identType, ident()));
                type = dot;
                if (is("<")) {
                    skipGroup("<", ">");
                }
            }
        }
        return dimensions(type);
    }

    private AST dimensions(AST type) throws RecognitionException, TokenStreamException {
        while (is("[") && "]".equals(text(2))) {
            consume();
            consume();
            AST array = node(ARRAY_DECLARATOR, "[");
            array.setFirstChild(type);
            type = array;
        }
        return type;
    }
}
