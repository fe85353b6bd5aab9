/*
 * Creates writers for generated files the way FileCompilerIO does, but refuses to replace a file
 * that already exists unless force is set. The refusal is a FileExistsException thrown before any
 * directory is created or any file is opened.
 */
package org.garnetor.wasp.tools.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.garnetor.wasp.tools.CompilerIO;

public class CarefulFileCompilerIO extends FileCompilerIO implements CompilerIO {

    protected boolean force = false;

    public CarefulFileCompilerIO(boolean force) {
        this(new File("."), force);
    }

    public CarefulFileCompilerIO(String targetDirectory, boolean force) {
        super(targetDirectory);
        this.force = force;

    };

    public CarefulFileCompilerIO(File targetDirectory, boolean force) {
        super(targetDirectory);
        this.force = force;
    };

    public PrintWriter getWriter(String filename) throws IOException {
        File f = new File(targetDirectory,filename);

        // The check comes before mkdirs and FileWriter, so a refused write leaves the disk
        // untouched. With force true, FileWriter truncates the old file.
        if ((!force) && f.exists()) throw new FileExistsException(f);

        File targetDir = f.getParentFile();
        if (targetDir != null) targetDir.mkdirs();

        System.out.println("writing file " + f.getCanonicalPath());

        return new NewLinePrintWriter(new FileWriter(f));
    }

}
