/*
 * Resolves each requested name against targetDirectory and creates any missing parent directories.
 * It logs the canonical path to standard output and opens the file through NewLinePrintWriter. A
 * name such as "a/b/C.java" creates a/b under the target and truncates any existing file there.
 */
package org.garnetor.wasp.tools.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.garnetor.wasp.tools.CompilerIO;

/**
 * Writes to files in targetDirectory named by the filename parameter
 */
public class FileCompilerIO implements CompilerIO {

    protected File targetDirectory;

    public FileCompilerIO() {
        this(new File("."));
    };

    public FileCompilerIO(String targetDirectory) {
        this(new File(targetDirectory));
    };

    public FileCompilerIO(File targetDirectory) {
        this.targetDirectory = targetDirectory;
    };

    public PrintWriter getWriter(String filename) throws IOException {
        File f = new File(targetDirectory, filename);

        File targetDir = f.getParentFile();
        if (targetDir != null) targetDir.mkdirs();

        System.out.println("writing file " + f.getCanonicalPath());

        return new NewLinePrintWriter(new FileWriter(f));
    }

    static class NewLinePrintWriter extends PrintWriter
    {
        NewLinePrintWriter(Writer w) {
            // Auto-flush is off, so text reaches the file only when the caller flushes or closes
            // the writer.
            super(w,false);
        }

        public void print(String s) {
            printWithNewlines(s);
        }

        public void println(String s) {
            printWithNewlines(s);
            super.println();
        }

        public void println(Object s) {
            println(s.toString());
        }

        public void print(Object s) {
            print(s.toString());
        }

        // writes each '\n'-separated line with the platform line separator; '\r' becomes a space
        private void printWithNewlines(String s) {
            s = s.replace('\r',' ');
            int pos = -1;
            int oldpos = 0;

            // Each pass prints the text between the previous and the current '\n'. For "a\nb" it
            // prints "a" followed by a separator and leaves oldpos at 2.
            while ((pos = s.indexOf('\n',pos+1))>=0) {
                super.println(s.substring(oldpos,pos));
                oldpos = pos+1;
            }

            // The tail after the last '\n' is printed with no separator. A trailing '\n' or an
            // empty string leaves nothing to print here.
            if (oldpos < s.length())
                super.print(s.substring(oldpos));

            return;
        }

    }

}
