/*
 * Abstracts where generated output goes: callers ask for one writer per file name.
 */
package org.garnetor.wasp.tools;

import java.io.IOException;
import java.io.PrintWriter;

public interface CompilerIO
{
    PrintWriter getWriter(String filename) throws IOException;
}
