/*
 * Checks that the jar and resource transports, registered in a new TransportRepositoryImpl and
 * installed in a reinitialised Context, read entries of a temporary jar, and that a WSDL read
 * through WSDLRepositoryImpl works with them too.
 */
package com.garnetor.transport;

import static org.junit.Assert.assertEquals;

import com.garnetor.transport.jar.client.JarClient;
import com.garnetor.transport.jdk.client.JdkClient;
import com.garnetor.transport.resource.client.ResourceTransport;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.wsdl.WSDLRepositoryImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.junit.Test;

public class ResourceTransportsTest {

    /**
     * Reads the whole GET response byte by byte and decodes it as UTF-8 only at the end, so
     * multi-byte characters are never split.
     */
    static String get(String uri) throws Exception {
        InputStream in = new Endpoint(uri).newConnection(TransportMethod.GET).getInputMessage();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            b.write(c);
        }
        in.close();
        return b.toString("UTF-8");
    }

    @Test
    public void jarAndResourceUrisReadTheEntry() throws Exception {
        File jar = File.createTempFile("transport", ".jar");
        jar.deleteOnExit();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        // Entries before and after hello.txt let the assertions show that the named entry, not
        // just any entry, was read.
        out.putNextEntry(new JarEntry("x/other.txt"));
        out.write("other".getBytes("UTF-8"));
        out.putNextEntry(new JarEntry("x/hello.txt"));
        out.write("hello".getBytes("UTF-8"));
        out.putNextEntry(new JarEntry("x/svc.wsdl"));
        out.write("<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' targetNamespace='urn:t'/>".getBytes("UTF-8"));
        out.close();

        TransportRepositoryImpl repository = new TransportRepositoryImpl();
        repository.addTransport("jdk", "default", new JdkClient());
        repository.addTransport("jar", "jar", new JarClient());
        repository.addTransport("resource", "resource", new ResourceTransport());
        Wasp.destroy(); // a runtime another test class left running, before its references are replaced
        Context.destroy();
        Context.doInitialization(false);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.transport.TransportRepository", repository);

        assertEquals("hello", get("jar:" + jar.toURI() + "!/x/hello.txt"));

        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // The resource read is expected to find the jar through the thread's context class loader;
        // the path with ./ and y/.. has to resolve to /x/hello.txt for "hello" to come back.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {jar.toURI().toURL()}));
        try {
            assertEquals("hello", get("resource:/x/./y/../hello.txt"));
            // a WSDL read by a client lookup goes through the same transports
            assertEquals("urn:t", new WSDLRepositoryImpl().getDefinition("resource:/x/svc.wsdl").getTargetNamespace());
        } finally {
            // Restores the previous loader even when an assertion fails, so later tests do not run
            // with the jar's loader.
            Thread.currentThread().setContextClassLoader(old);
        }
    }
}
