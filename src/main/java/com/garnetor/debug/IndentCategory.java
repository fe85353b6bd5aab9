/*
 * Keeps one nesting depth per thread in a ThreadLocal, so traces from different threads indent
 * independently. enter logs first and then raises the depth, while leave lowers the depth first
 * and then logs. Each line is prefixed with two spaces per level. Errors are always written, debug
 * lines only when the category has debug enabled.
 */
package com.garnetor.debug;

/**
 * Writes debug traces to a Category indented by the depth of nested enter/leave calls.
 */
public class IndentCategory {

    private final Category cat;
    private final ThreadLocal depth = new ThreadLocal();

    public IndentCategory(Category cat) {
        this.cat = cat;
    }

    private int getDepth() {
        Integer d = (Integer) depth.get();
        return d == null ? 0 : d.intValue();
    }

    private String indent(String msg) {
        int d = getDepth();
        StringBuffer sb = new StringBuffer(msg.length() + 2 * d);
        for (int i = 0; i < d; i++) {
            sb.append("  ");
        }
        return sb.append(msg).toString();
    }

    public void enter(String msg) {
        if (cat.isDebugEnabled()) {
            cat.debug(indent("> " + msg));
        }
        // The depth grows even when debug is off, so enter and leave stay paired if debug is
        // switched on mid-trace.
        depth.set(new Integer(getDepth() + 1));
    }

    public void leave() {
        int d = getDepth();
        // Lowered before logging so "<" lines up with its "> " line. For example, after one enter
        // the depth is 1, and leave sets it to 0 and prints "<" unindented. An extra leave keeps
        // the depth at 0.
        depth.set(new Integer(d > 0 ? d - 1 : 0));
        if (cat.isDebugEnabled()) {
            cat.debug(indent("<"));
        }
    }

    public void debug(String msg) {
        if (cat.isDebugEnabled()) {
            cat.debug(indent(msg));
        }
    }

    public void error(String msg) {
        cat.error(indent(msg));
    }

    public void error(String msg, Throwable t) {
        cat.error(indent(msg), t);
    }

    public boolean isDebugEnabled() {
        return cat.isDebugEnabled();
    }
}
