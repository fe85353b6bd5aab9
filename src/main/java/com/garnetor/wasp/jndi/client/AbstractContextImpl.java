/*
 * Implements javax.naming.Context so that a subclass supplies only lookup(String), to which the
 * Name and link lookups funnel. Names are handled as CompositeName for parsing and composing. The
 * environment is a per-instance Hashtable that this class only stores and returns copies of. close
 * releases nothing, and the context reports an empty full name.
 */
package com.garnetor.wasp.jndi.client;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Base of the client-side read-only contexts: names are resolved by lookup(String) only;
 * binding, listing and subcontexts are not supported.
 */
public abstract class AbstractContextImpl implements Context {

    /**
     * Filled only through addToEnvironment; a Hashtable, so a null property name or value throws
     * NullPointerException.
     */
    private Hashtable environment = new Hashtable();

    public abstract Object lookup(String name) throws NamingException;

    public Object lookup(Name name) throws NamingException {
        // The Name is reduced to its string form, so both overloads reach the subclass as the same
        // string.
        return lookup(name.toString());
    }

    public Object lookupLink(String name) throws NamingException {
        // No link objects are kept, so a link lookup is a plain lookup.
        return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException {
        // Goes through lookup(Name), then on to lookup(String).
        return lookup(name);
    }

    /**
     * Each binding, listing and subcontext method below throws and leaves the environment
     * untouched.
     */
    public void bind(Name name, Object obj) throws NamingException {
        throw notSupported();
    }

    public void bind(String name, Object obj) throws NamingException {
        throw notSupported();
    }

    public void rebind(Name name, Object obj) throws NamingException {
        throw notSupported();
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw notSupported();
    }

    public void unbind(Name name) throws NamingException {
        throw notSupported();
    }

    public void unbind(String name) throws NamingException {
        throw notSupported();
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw notSupported();
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration list(Name name) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration list(String name) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        throw notSupported();
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw notSupported();
    }

    public void destroySubcontext(String name) throws NamingException {
        throw notSupported();
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw notSupported();
    }

    public Context createSubcontext(String name) throws NamingException {
        throw notSupported();
    }

    public NameParser getNameParser(Name name) throws NamingException {
        // The name is ignored: every name gets the same composite-name parser.
        return getNameParser(name.toString());
    }

    public NameParser getNameParser(String name) throws NamingException {
        return new NameParser() {
            public Name parse(String n) throws NamingException {
                // Splits on "/", so "a/b" parses into the two components "a" and "b".
                return new CompositeName(n);
            }
        };
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned because addAll changes the Name it is called on; prefix "a" with
        // name "b/c" gives "a/b/c" and leaves the caller's prefix as it was.
        return ((Name) prefix.clone()).addAll(name);
    }

    public String composeName(String name, String prefix) throws NamingException {
        // Both strings are parsed as composite names, joined by the Name overload, and turned back
        // into text.
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Returns the value the property had before, or null if it was unset.
        return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        // Returns a shallow copy, so adding or removing keys in the result does not change the
        // context.
        return (Hashtable) environment.clone();
    }

    /**
     * Nothing is held open, and the environment stays as it is.
     */
    public void close() throws NamingException {
    }

    public String getNameInNamespace() throws NamingException {
        return "";
    }

    private static OperationNotSupportedException notSupported() {
        // Callers write "throw notSupported()" so the compiler sees each method end in a throw.
        return new OperationNotSupportedException("The context only looks names up");
    }
}
