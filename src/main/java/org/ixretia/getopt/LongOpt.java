package org.ixretia.getopt;

/**
 * One long option for Getopt: its name, whether it takes an argument, an optional buffer that
 * receives the argument, and the value Getopt returns when it is found.
 */
public class LongOpt {

    /**
     * The argument kinds for hasArg.
     */
    public static final int NO_ARGUMENT = 0;
    public static final int REQUIRED_ARGUMENT = 1;
    public static final int OPTIONAL_ARGUMENT = 2;

    private final String name;
    private final int hasArg;
    private final StringBuffer flag;
    private final int val;

    /**
     * The values are stored as given, without checks. GetoptManager always passes a null flag and
     * uses val to carry its own option id.
     */
    public LongOpt(String name, int hasArg, StringBuffer flag, int val) {
        this.name = name;
        this.hasArg = hasArg;
        this.flag = flag;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public int getHasArg() {
        return hasArg;
    }

    public StringBuffer getFlag() {
        return flag;
    }

    public int getVal() {
        return val;
    }
}
