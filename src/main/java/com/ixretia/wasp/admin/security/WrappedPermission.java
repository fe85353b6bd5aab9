/*
 * Holds a Permission as three strings, its class name, its name and its actions, in a bean with a
 * no-arg constructor and setters. The Permission constructor captures the three strings, and
 * toPermission rebuilds a Permission from them through Acl2JavaAcl.getPermission.
 */
package com.ixretia.wasp.admin.security;

import com.ixretia.security.policy.Acl2JavaAcl;

import java.io.Serializable;
import java.security.Permission;

import org.garnetor.util.RuntimeWrappedException;

/**
 * A permission as the 4.0 SecureService passes it: its class name, name and actions.
 */
public class WrappedPermission implements Serializable {

    /**
     * With the no-arg constructor, all three fields stay null until their setters are called.
     */
    private String className;
    private String name;
    private String actions;

    public WrappedPermission() {
    }

    public WrappedPermission(Permission permission) {
        className = permission.getClass().getName();
        name = permission.getName();
        actions = permission.getActions();
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    /**
     * Every exception from the rebuild, checked or runtime, is rethrown as a
     * RuntimeWrappedException naming the class and the name, so callers handle no checked
     * exception.
     */
    public Permission toPermission() {
        try {
            return Acl2JavaAcl.getPermission(className, name, actions);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Cannot create permission " + className + " " + name, e);
        }
    }
}
