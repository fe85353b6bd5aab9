package org.garnetor.wasp.tools;

/**
 * This class is designed to monitor progress during an operation. It is
 * expected that this object will be called to notify of change in an operation's progress.
 *
 */

public interface ProgressMonitor {
   
    /**
     * Method called if work was done which is considered to change the progress.
     * An implementation of this should accept the information about the current
     * position in a process and maybe emit the information to the user
     *
     * @param progress current progress, in arbitrary units
     * @param message description of the current state of the operation
     */
    public void progress(int progress, String message);
}
