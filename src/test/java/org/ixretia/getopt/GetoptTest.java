/*
 * Drives Getopt through short options, '='-joined and abbreviated long options, and bad input,
 * checking each getopt() result, the option argument, optind and the diagnostics written to
 * System.err.
 */
package org.ixretia.getopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetoptTest {

    private static final LongOpt[] LONG = {
        new LongOpt("verbose", LongOpt.NO_ARGUMENT, null, 'v'),
        // Getopt takes a value given after '=' for every option with an argument, a separate
        // value only for has-arg 2 (what the tools declare as OPTIONAL_ARGUMENT, as in --target URL)
        new LongOpt("output", LongOpt.OPTIONAL_ARGUMENT, null, 'o'),
        new LongOpt("level", LongOpt.REQUIRED_ARGUMENT, new StringBuffer(), 'l'),
    };

    @Test
    public void parsesShortAndLongOptions() {
        // 'o:' in the short spec makes -o take the next word, a.txt. '--verb' abbreviates verbose,
        // so it yields 'v'.
        Getopt g = new Getopt("tool", new String[] {"-v", "-o", "a.txt", "--output=b.txt", "--level=3", "--verb", "rest"}, "vo:l::", LONG);
        assertEquals('v', g.getopt());
        assertEquals('o', g.getopt());
        assertEquals("a.txt", g.getOptarg());
        assertEquals('o', g.getopt());
        assertEquals("b.txt", g.getOptarg());
        assertEquals('l', g.getopt());
        assertEquals("3", g.getOptarg());
        // The level option carries a StringBuffer flag; the test expects getopt to return 'l' and
        // also leave the argument "3" in that buffer.
        assertEquals("3", LONG[2].getFlag().toString());
        assertEquals('v', g.getopt());
        // -1 stops at the first non-option word, and getOptind indexes it, leaving "rest" to the
        // caller.
        assertEquals(-1, g.getopt());
        assertEquals("rest", g.getArgv()[g.getOptind()]);
    }

    @Test
    public void reportsUnknownAndIncompleteOptionsFromTheBundle() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            Getopt g = new Getopt("tool", new String[] {"--nosuch", "--output"}, "vo:", LONG);
            assertEquals('?', g.getopt());
            // '--output' with neither '=' nor a following word lacks its argument, so it also
            // yields '?'.
            assertEquals('?', g.getopt());
        } finally {
            System.setErr(err);
        }
        String out = buf.toString();
        assertTrue(out, out.contains("tool: unrecognized option '--nosuch'"));
        assertTrue(out, out.contains("tool: option '--output' requires an argument"));
    }
}
