/*
 * Keeps nested scopes of named values as a list of maps, innermost last; enter pushes an empty
 * scope, leave pops it, and lookups walk from the innermost scope outward, so inner names shadow
 * outer ones.
 */
package org.garnetor.wasp.tools.wsdl2java.backend;

import java.util.ArrayList;
import java.util.HashMap;

public class VariableStack {
    private int               level;
    private ArrayList variables = new ArrayList();


    public Object getVariable(String variableName) throws IllegalArgumentException {
        for (int i = variables.size()-1; i>=0; --i) {
            HashMap table = (HashMap)variables.get(i);

            // containsKey lets a variable defined as null be found and returned instead of
            // reported missing.
            if (table.containsKey(variableName))
                return table.get(variableName);
        }

        throw new IllegalArgumentException("No such variable - " + variableName);

    }


    public void defineVariable(String variableName, Object value) {
        // Only the innermost scope is written; before any enter the index is -1 and get throws
        // IndexOutOfBoundsException.
        HashMap level = (HashMap)variables.get(variables.size() -1);
        level.put(variableName, value);
    }

    public void setVariable(String variableName, Object value) throws IllegalArgumentException {
        for (int i = variables.size()-1; i>=0; --i) {
            HashMap table = (HashMap)variables.get(i);

            // Changes the nearest scope holding the name: with x as 1 outside and 2 inside,
            // setting 3 leaves the outer 1, which reappears after leave.
            if (table.containsKey(variableName)) {
                table.put(variableName, value);
                return;
            }
        }

        throw new IllegalArgumentException("No such variable - " + variableName);

    }

    public boolean contains(String variableName) {
        for (int i = variables.size()-1; i>=0; --i) {
            HashMap table = (HashMap)variables.get(i);

            if (table.containsKey(variableName))
                return true;
        }
        return false;

    }


    public void enter() {
        variables.add(new HashMap());
    }

    public void leave() {
        variables.remove(variables.size()-1);
    }

}
