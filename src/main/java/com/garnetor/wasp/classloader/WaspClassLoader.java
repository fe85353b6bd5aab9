/*
 * Loads classes and resources from a list of URLs, asking a fixed list of parent loaders first and
 * then its own jars and directories. The constructor expands the URLs depth-first into resources,
 * follows each resource's local class path and skips URLs it has already seen. Each jar is
 * therefore searched ahead of the entries it pulls in. loadClass, findClass and the resource
 * lookups all walk this list. releaseAllResources empties it, and after that only the parents can
 * answer.
 */
package com.garnetor.wasp.classloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Class loader of a class space: asks its parents in order, then loads from its own class path
 * (jars and directories, with the Class-Path entries of jar manifests). Open jars are kept until
 * releaseAllResources.
 */
public class WaspClassLoader extends SecureClassLoader {

    private ClassLoader[] parents;

    private List resources = new ArrayList();

    public WaspClassLoader(URL[] urls, ClassLoader[] parents) {
        // The superclass parent is null; loadClass and getResource below set the lookup order
        // themselves.
        super(null);
        this.parents = parents == null ? new ClassLoader[0] : parents;
        // URLs are keyed by external form, so a URL reached twice, or through a Class-Path cycle,
        // is added only once.
        Set seen = new HashSet();
        for (int i = 0; i < urls.length; i++)
            addResource(urls[i], seen);
    }

    private void addResource(URL url, Set seen) {
        if (url == null || !seen.add(url.toExternalForm()))
            return;
        try {
            Resource resource;
            // A path ending in '/' or naming an existing local directory becomes a directory
            // resource; anything else is treated as a jar. '+' is escaped to %2B before decoding,
            // so a literal plus in a file name does not turn into a space.
            if (url.getPath().endsWith("/")
                || ("file".equals(url.getProtocol()) && new File(java.net.URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8")).isDirectory()))
                resource = new DirResource(url.getPath().endsWith("/") ? url : new URL(url, url.getPath() + "/"));
            else
                resource = new JarResource(url);
            // The resource is added before its class path is followed, so a jar is searched ahead
            // of the entries it lists.
            resources.add(resource);
            URL[] classPath = resource.getLocalClassPath();
            if (classPath != null)
                for (int i = 0; i < classPath.length; i++)
                    addResource(classPath[i], seen);
        } catch (IOException e) {
            // a missing class path entry is skipped
        }
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = findLoadedClass(name);
        // Parents are tried in array order; a ClassNotFoundException from one just moves on to the
        // next.
        for (int i = 0; c == null && i < parents.length; i++) {
            try {
                c = parents[i].loadClass(name);
            } catch (ClassNotFoundException e) {
            }
        }
        // The loader defines a class from its own resources only when no parent has it, and
        // findClass throws if they lack it too.
        if (c == null)
            c = findClass(name);
        if (resolve)
            resolveClass(c);
        return c;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        ClassHolder holder = findClassHolder(path);
        if (holder == null)
            throw new ClassNotFoundException(name);
        Resource resource = holder.getClassResource();
        byte[] bytes = holder.getClassBytes();
        // The code source carries the resource URL and the certificates for this entry path, for
        // example com/x/A.class.
        CodeSource cs = new CodeSource(resource.getUrl(), resource.getCertificates(path));
        return defineClass(name, bytes, 0, bytes.length, cs);
    }

    private synchronized ClassHolder findClassHolder(String path) {
        for (int i = 0; i < resources.size(); i++) {
            Resource resource = (Resource) resources.get(i);
            byte[] bytes = resource.getClassBytes(path);
            if (bytes != null)
                return new ClassHolder(bytes, resource);
        }
        return null;
    }

    public URL getResource(String name) {
        for (int i = 0; i < parents.length; i++) {
            URL url = parents[i].getResource(name);
            if (url != null)
                return url;
        }
        return findResource(name);
    }

    public Enumeration getResources(String name) throws IOException {
        Vector urls = new Vector();
        for (int i = 0; i < parents.length; i++)
            urls.addAll(Collections.list(parents[i].getResources(name)));
        urls.addAll(Collections.list(findResources(name)));
        return urls.elements();
    }

    protected URL findResource(String name) {
        Enumeration e = findResources(name);
        return e.hasMoreElements() ? (URL) e.nextElement() : null;
    }

    /**
     * Any resource name is looked up through getClassBytes, and each hit gives a URL resolved
     * against that resource's URL.
     */
    protected synchronized Enumeration findResources(String name) {
        Vector urls = new Vector();
        for (int i = 0; i < resources.size(); i++) {
            Resource resource = (Resource) resources.get(i);
            if (resource.getClassBytes(name) != null) {
                try {
                    urls.add(new URL(resource.getUrl(), name));
                } catch (IOException e) {
                }
            }
        }
        return urls.elements();
    }

    /**
     * Closes every jar of the class path; the loader finds no more classes of its own afterwards.
     */
    public synchronized void releaseAllResources() throws IOException {
        // Every resource is released even if one fails; the list is still cleared and the last
        // failure is rethrown.
        IOException failure = null;
        for (int i = 0; i < resources.size(); i++) {
            try {
                ((Resource) resources.get(i)).release();
            } catch (IOException e) {
                failure = e;
            }
        }
        resources.clear();
        if (failure != null)
            throw failure;
    }
}
