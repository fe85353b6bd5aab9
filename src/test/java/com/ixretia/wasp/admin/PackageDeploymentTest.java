/*
 * Starts a real HTTP server on a temporary install location whose app directory holds prepared
 * packages, then checks how packages are served and deployed. descriptor turns the
 * hello-package.xml template into a per-package descriptor. startServer writes a Hello package, an
 * Addressed package whose endpoint runs the WS-Addressing handler, a broken descriptor, the system
 * Deploy package, a file-based log4j setup and a server.xml on a free port. The tests call
 * services over SOAP, look in the server log for the broken package's error, and drive deploy,
 * redeploy and undeploy through the remote DeployService.
 */
package com.ixretia.wasp.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixretia.wasp.bc.SysServices;
import com.ixretia.wsaddressing.WSAddressingHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A server started on an install location whose app/ holds a good and a broken package, and
 * the Deploy admin service of that server.
 */
public class PackageDeploymentTest {

    /**
     * Temporary install location; the first test reads server.log from it.
     */
    private static File home;
    private static String serverURL;

    /**
     * Loads the template next to this class and substitutes the name and path; for example
     * descriptor("Hello2", "hello2") gives a package in namespace urn:test:Hello2 whose service
     * the third test reaches at /hello2.
     */
    private static byte[] descriptor(String name, String path) throws Exception {
        InputStream in = PackageDeploymentTest.class.getResourceAsStream("hello-package.xml");
        String text = new String(in.readAllBytes(), "UTF-8");
        in.close();
        // service instance names are qualified by the package namespace, so each package gets its own
        return text.replace("urn:test:hello", "urn:test:" + name).replace("NAME", name).replace("PATH", path).getBytes("UTF-8");
    }

    /**
     * Creates the parent directories first, so nested paths such as app/hello/WASP-INF can be
     * written into an empty home.
     */
    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        home = Files.createTempDirectory("wasp-home").toFile();
        write(new File(home, "app/hello/WASP-INF/package.xml"), descriptor("Hello", "hello"));
        // the same service with the addressing handler in the processing of its endpoint
        write(new File(home, "app/addressed/WASP-INF/package.xml"), new String(descriptor("Addressed", "addressed"), "UTF-8")
                .replace("interface=", "processing=\"tns:wsa\" interface=").replace("</package>", "<processing name=\"wsa\">"
                + "<handler name=\"addressing\" implementation-class=\"com.ixretia.wsaddressing.WSAddressingHandler\" direction=\"in out fault\"/>"
                + "</processing></package>").getBytes("UTF-8"));
        InputStream policy = Wasp.class.getResourceAsStream("/conf/policy.xml");
        write(new File(home, "conf/policy.xml"), policy.readAllBytes());
        policy.close();
        write(new File(home, "app/broken/WASP-INF/package.xml"), "<package xmlns=\"http://ixretia.com/wasp/package/1.3\">\n<oops>\n</package>".getBytes("UTF-8"));
        // Copies the system deploy package, from which the third test looks up the Deploy service.
        InputStream deploy = Wasp.class.getResourceAsStream("/etc/app/system/deploy/WASP-INF/package.xml");
        write(new File(home, "app/system/deploy/WASP-INF/package.xml"), deploy.readAllBytes());
        deploy.close();
        // Sends INFO and above to server.log in home; backslashes become slashes because a Java
        // properties file treats a backslash as an escape.
        write(new File(home, "conf/log4j.config"), ("log4j.rootCategory=INFO, F\n"
                + "log4j.appender.F=org.apache.log4j.FileAppender\n"
                + "log4j.appender.F.File=" + new File(home, "server.log").getAbsolutePath().replace('\\', '/') + "\n"
                + "log4j.appender.F.layout=org.apache.log4j.PatternLayout\n").getBytes("UTF-8"));
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // server can bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        InputStream conf = Wasp.class.getResourceAsStream("/conf/server.xml");
        // Replaces the default port 6060 with the free one.
        String server = new String(conf.readAllBytes(), "UTF-8").replace("\"6060\"", "\"" + port + "\"");
        // Adds the package repository module only when the shipped configuration lacks it, so it
        // is never declared twice.
        if (server.indexOf("\"PackageRepository\"") < 0) {
            server = server.replace("</config>", "<module name=\"PackageRepository\" loader=\"com.ixretia.wasp.admin.PackageRepositoryImpl\" classSpace=\"root.wasp\"/></config>");
        }
        write(new File(home, "conf/server.xml"), server.getBytes("UTF-8"));
        conf.close();
        Map args = new HashMap();
        args.put("wasp.location", home.getAbsolutePath());
        args.put("wasp.config.location", "conf/server.xml");
        // Tears down both the runtime and the context before init, so the server starts from this
        // home and not from state left by an earlier class.
        Wasp.destroy(); // a runtime another test class left running
        Context.destroy();
        Wasp.init(args);
        serverURL = "http://localhost:" + port;
        Wasp.startServer("http");
    }

    @AfterClass
    public static void stopServer() {
        Wasp.destroy();
    }

    private static String callHello(String path) throws Exception {
        // Creates a client for Hello at the given path and looks it up as a typed proxy.
        Hello hello = (Hello) Registry.lookup(ServiceClient.create(serverURL + path, Hello.class));
        return hello.hello("you");
    }

    /**
     * Posts a tiny XML body and returns only the status code; the third test uses it to see 404
     * once a package is gone.
     */
    private static int httpStatus(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverURL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write("<x/>".getBytes("UTF-8"));
        return c.getResponseCode();
    }

    /**
     * Compares the name against each package info; an empty array gives false.
     */
    private static boolean listed(PackageInfo[] infos, String name) {
        for (int i = 0; i < infos.length; i++) {
            if (name.equals(infos[i].pckg.name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void packageUnderAppIsServedAndBrokenOneIsReported() throws Exception {
        // Hello is served even though the broken package failed, so one bad package does not stop
        // the others from loading.
        assertEquals("Hello you", callHello("/hello"));
        String log = new String(Files.readAllBytes(new File(home, "server.log").toPath()), "UTF-8");
        // Either form of the path is accepted because the logged path may or may not be canonical,
        // for example where the temp directory sits behind a symbolic link.
        assertTrue(log, log.indexOf("Error when registering package " + new File(home, "app/broken").getCanonicalPath()) >= 0
                || log.indexOf("Error when registering package " + new File(home, "app/broken").getAbsolutePath()) >= 0);
        assertTrue(log, log.indexOf("line 3") >= 0);
    }

    @Test
    public void handlerOfThePackageDescriptorAnswersAddressedRequests() throws Exception {
        // The client's own addressing handler sends the headers stored under addressing.output and
        // stores the ones it receives under addressing.input.
        ServiceClient client = ServiceClient.create(serverURL + "/addressed", Hello.class);
        client.getHandlers().insert(new WSAddressingHandler());
        AddressingHeaders out = new AddressingHeaders(new EndpointReference(serverURL + "/addressed"), "uuid:to-package");
        // An empty reply-to reference; the response is matched back through relatesTo.
        out.replyTo = new EndpointReference();
        client.getCallContext().getContextData().put("addressing.output", out);
        assertEquals("Hello you", ((Hello) Registry.lookup(client)).hello("you"));
        AddressingHeaders in = (AddressingHeaders) client.getCallContext().getContextData().get("addressing.input");
        assertNotNull(in);
        // The reply relates to the message ID that was sent, so the handler named in the package
        // descriptor processed the request.
        assertEquals("uuid:to-package", in.relatesTo[0].messageID);
    }

    @Test
    public void deployRedeployAndUndeployThroughDeployService() throws Exception {
        // Builds an in-memory jar that holds only WASP-INF/package.xml, the same layout as a
        // package directory under app.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(bytes);
        jar.putNextEntry(new JarEntry("WASP-INF/package.xml"));
        jar.write(descriptor("Hello2", "hello2"));
        jar.closeEntry();
        jar.close();
        // Looks up version 4.6 of the running server's Deploy admin service.
        DeployService ds = (DeployService) SysServices.lookup(serverURL, "Deploy", "4.6");

        MessageAttachment ma = new MessageAttachment();
        ma.setData(new ByteArrayInputStream(bytes.toByteArray()));
        ma.setContentType("application/octet-stream");
        // The returned Package is kept so that the same package can be undeployed later.
        Package pckg = ds.deployPackage("", false, ma);
        assertEquals("Hello you", callHello("/hello2"));
        assertTrue(listed(ds.getAllPackages(), "Hello2"));

        ma = new MessageAttachment();
        ma.setData(new ByteArrayInputStream(bytes.toByteArray()));
        ma.setContentType("application/octet-stream");
        // Redeploying the same bytes keeps /hello2 answering.
        ds.redeployPackage("", false, ma, true);
        assertEquals("Hello you", callHello("/hello2"));

        // After undeploy the path returns 404 and the package is no longer listed.
        ds.undeployPackage(pckg, false);
        assertEquals(404, httpStatus("/hello2"));
        assertFalse(listed(ds.getAllPackages(), "Hello2"));
    }
}
