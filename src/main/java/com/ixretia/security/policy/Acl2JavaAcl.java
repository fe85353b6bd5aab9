package com.ixretia.security.policy;

import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

/**
 * Builds permissions from the class name, name and actions they are written with.
 */
public final class Acl2JavaAcl {

    private Acl2JavaAcl() {
    }

    /**
     * Calls the constructor of the permission class that takes (name, actions), (name) or (),
     * by which of them are not null; a class without a (name, actions) constructor is built from
     * the name alone when the actions are empty.
     *
     * @exception InvocationTargetException if the constructor throws
     */
    public static Permission getPermission(String className, String name, String actions)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            InvocationTargetException {
        // The class is loaded and initialized through the loader of Acl2JavaAcl, so a permission
        // class must be visible to that loader.
        Class permClass = Class.forName(className, true, Acl2JavaAcl.class.getClassLoader());
        // Checked before any constructor runs, so a class that is not a Permission is never
        // instantiated.
        if (!Permission.class.isAssignableFrom(permClass)) {
            throw new InstantiationException("Class " + className + " is not a Permission");
        }
        Object[] args;
        if (name == null) {
            args = new Object[0];
        } else if (actions == null) {
            args = new Object[] {name};
        } else {
            args = new Object[] {name, actions};
        }
        Class[] signature = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            signature[i] = String.class;
        }
        try {
            return (Permission) permClass.getConstructor(signature).newInstance(args);
        } catch (NoSuchMethodException e) {
            // args has two entries only when actions is not null, so actions.length() cannot fail
            // here.
            if (args.length == 2 && actions.length() == 0) {
                return (Permission) permClass.getConstructor(new Class[] {String.class}).newInstance(new Object[] {name});
            }
            throw e;
        }
    }
}
