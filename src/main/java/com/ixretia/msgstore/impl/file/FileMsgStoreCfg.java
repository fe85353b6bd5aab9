package com.ixretia.msgstore.impl.file;

/**
 * Configuration of the file-based message store: the folder that holds the sequences, relative to
 * the Wasp location unless absolute (default work/msgstore).
 */
public interface FileMsgStoreCfg {
    /**
     * Null means the default directory is used.
     */
    String getDirectory();

    void setDirectory(String directory);
}
