/*
 * Runs the mail setup tool twice on a copy of the shipped server configuration, first with new
 * settings and then with only the file, and checks the captured standard output of both runs.
 */
package com.garnetor.transport.tools;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** The mail setup tool changes, then prints, the mail transport of the shipped server configuration. */
public class MailSetupToolTest {

    @Test
    public void changesAndPrintsShippedServerConfiguration() throws Exception {
        // Works on a temporary copy, so the shipped resource itself is never edited.
        File file = new File(Files.createTempDirectory("wasp-mailsetup").toFile(), "server.xml");
        InputStream in = MailSetupTool.class.getResourceAsStream("/conf/server.xml");
        Files.write(file.toPath(), in.readAllBytes());
        in.close();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer and restored in finally, even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            MailSetupTool.main(new String[] {"--file", file.getPath(), "--oserver", "smtp://smtp.my.org", "--ofrom", "server@my.org"});
            MailSetupTool.main(new String[] {"--file", file.getPath()});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.indexOf("Settings saved.") >= 0);
        // These lines come from the second, print-only run, showing the value saved by the first.
        assertTrue(text, text.indexOf("server : smtp://smtp.my.org") >= 0);
        assertTrue(text, text.indexOf("transport is preloaded : false") >= 0);
    }
}
