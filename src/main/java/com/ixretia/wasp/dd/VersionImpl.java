/*
 * Holds a dotted version string and compares it part by part as integers against another Version,
 * padding the shorter one with zeros.
 */
package com.ixretia.wasp.dd;

import java.util.StringTokenizer;

import org.ixretia.wasp.dd.Version;

public class VersionImpl implements Version {

    private String ver;

    public VersionImpl() {
        super();
    }

    public VersionImpl(String version) {
        this.ver = version;
    }

    public String getVersionString() {
        return ver;
    }

    public void setVersionString(String version) {
        this.ver = version;
    }

    /**
     * Returns false if either string is null; otherwise true when the argument's version is
     * numerically equal to or above this one's. Example: this "1.10", argument "1.9": parts 1 and
     * 1 match, then the argument's 9 is below this 10, so false.
     */
    public boolean greaterOrEqualThan(Version version) {
        if (version == null || ver == null) {
            return false;
        }

        // Identical strings return true before any parsing.
        if (version.getVersionString().equals(ver)) {
            return true;
        }
        StringTokenizer st = new StringTokenizer(version.getVersionString(), ".");
        StringTokenizer st1 = new StringTokenizer(ver, ".");
        // we will use StringTokenizer with greater number of tokens
        boolean swapped = false;
        boolean last = false;
        // st is made the tokenizer with more parts so that the loop covers every part; swapped records
        // whether ver ended up in st.
        if (st1.countTokens() > st.countTokens()) {
            StringTokenizer temp = st;
            st = st1;
            st1 = temp;
            swapped = true;
        }

        while (st.hasMoreTokens()) {
            // The shorter side pads with "0", so "1" and "1.0" compare equal.
            String part = (st.hasMoreTokens()) ? st.nextToken() : "0";
            String part1 = (st1.hasMoreTokens()) ? st1.nextToken() : "0";
            // Every part must be a decimal integer, or new Integer throws NumberFormatException.
            int x = new Integer(part).intValue(), x1 = new Integer(part1).intValue();
            // swapped flips which of x and x1 belongs to the argument, so both tests always
            // compare the argument's part against this one's.
            if ((!swapped && (x > x1)) || (swapped && (x1 > x))) {
                return true;
            }
            if ((swapped && (x > x1)) || (!swapped && (x1 > x))) {
                return false;
            }
            if ((x1 == x)) {
                last = true;
            }
        }
        // Reached when no part differed; last is true whenever at least one pair was compared.
        return last;
    }

}
