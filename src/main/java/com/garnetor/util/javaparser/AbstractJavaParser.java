package com.garnetor.util.javaparser;

import antlr.Parser;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Abstract base implementation of the JavaParser interface.
 * This implementation routes parsing through Java Version specific logic.
 */
public abstract class AbstractJavaParser
    implements JavaParser
{

    /**
     * Cached last error
     */
    protected String lastError;

    /**
     * The Parser used to parse the java file
     */
    protected Parser parser;


    /**
     * Default constructor
     */
    public AbstractJavaParser()
    {

        lastError = null;
        parser = null;
    }


    /**
     * Returns the grammar name for a supplied AST.
     * The Parser used to parse the java file to generate the AST
     * must be available for this call to work properly, so it is
     * filled in by children classes.
     *
     * @param ast The AST to obtain the grammar for.
     */
    public String getGrammarName( final AST ast )
    {
        // Valid only after a parse has set the parser; before any parse, or after one that failed
        // before a parser was created, parser is null and this call throws.
        return parser.getTokenName( ast.getType() );
    }


    /**
     * Return an AST for a Java source namespace. Namespace  is a package+class(es).
     *
     * @param javaURL A URL for a Java source file.
     *
     * @return true if the parse succeeded and the AST is available, false on
     *         error.
     */
    public boolean parse( final URL javaURL )
    {
        // Reset both fields so a failed parse cannot leave the error or tree of an earlier parse
        // visible.
        lastError = null;
        parser = null;
        InputStream is = null;

        try
        {

            final String name = javaURL.toExternalForm();
            is = new BufferedInputStream( javaURL.openStream() );
            doVersionDependantParsing( is, name );

            return true;
        }
        catch ( final IOException ioe )
        {
            // I/O failures are caught first so their message carries the "I/O problem" prefix and
            // wins over anything already in lastError.
            lastError = "I/O problem: " + ioe.toString();

            return false;
        }
        catch ( final Exception e )
        {
            // keep an error the version specific parsing may already have set
            if ( lastError == null )
            {
                lastError = e.toString();
            }

            return false;
        }
        finally
        {
            // The stream is closed whether parsing succeeded or threw; a failure on close is
            // ignored so it cannot replace the parse result.
            try
            {
                if ( is != null )
                {
                    is.close();
                    is = null;
                }
            }
            catch ( final IOException ioe )
            {
                // noop
            }
        }
    }


    /**
     * Version specific parsing of a java source.
     *
     * @param is   the source stream
     * @param name the source name
     * @throws RecognitionException
     * @throws TokenStreamException
     */
    protected abstract void doVersionDependantParsing( InputStream is, String name )
        throws RecognitionException, TokenStreamException;


    /**
     * Return the AST after successful parse operation.
     *
     * @return Reference to the AST.
     */
    public AST getAst()
    {
        // Same precondition as getGrammarName: a parser must be set, so call this only after parse
        // returned true.
        return parser.getAST();
    }


    /**
     * Returns an appropriate error message (if any).
     *
     * @return An error message or null.
     */
    public String getError()
    {
        return lastError;
    }
}
