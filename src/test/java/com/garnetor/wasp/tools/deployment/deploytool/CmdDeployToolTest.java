/*
 * Starts a server in a separate Java process, with a home built in a temporary directory, then
 * drives the deploy tool's command line against it. The test builds a package jar with the package
 * tool from two copied class files. It then deploys, lists, redeploys, calls the service through a
 * client proxy, undeploys and lists again, reading each step's result from captured standard
 * output. The server process and the runtime are shut down once after all tests.
 */
package com.garnetor.wasp.tools.deployment.deploytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnetor.wasp.tools.deployment.packagemaker.CmdPackageTool;
import com.ixretia.wasp.admin.Hello;
import com.ixretia.wasp.admin.HelloService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The deploy tool's command line deploys a package jar to the Deploy service of a server running
 * in another process, lists it, redeploys it and undeploys it; a client calls it meanwhile.
 */
public class CmdDeployToolTest {

    private static File home;
    private static Process server;
    private static String serverURL;

    /**
     * Binding port 0 lets the system choose a free port, which is then released for the server to
     * take.
     */
    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static String resource(String name) throws Exception {
        InputStream in = CmdDeployToolTest.class.getResourceAsStream(name);
        String text = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return text;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // A relative path, resolved against the working directory the tests run in.
        System.setProperty("wasp.config.include", new File("src/test/resources/com/garnetor/wasp/tools/tools-modules.xml").getAbsolutePath());
        home = Files.createTempDirectory("deploytool-home").toFile();
        // The server home needs the Deploy and security info system packages copied from
        // resources.
        write(new File(home, "app/system/deploy/WASP-INF/package.xml"), resource("/etc/app/system/deploy/WASP-INF/package.xml").getBytes("UTF-8"));
        write(new File(home, "app/system/securityinfo/WASP-INF/package.xml"), resource("/etc/app/system/securityinfo/WASP-INF/package.xml").getBytes("UTF-8"));
        int port = freePort();
        // The quoted ports 6060 and 6061 in the shipped configuration become two free ports; only
        // the first is kept, for the server URL.
        String conf = resource("/conf/server.xml").replace("\"6060\"", "\"" + port + "\"").replace("\"6061\"", "\"" + freePort() + "\"");
        // The PackageRepository module is added only when the configuration does not already name
        // one.
        if (conf.indexOf("\"PackageRepository\"") < 0) {
            conf = conf.replace("</config>", "<module name=\"PackageRepository\" loader=\"com.ixretia.wasp.admin.PackageRepositoryImpl\" classSpace=\"root.wasp\"/></config>");
        }
        write(new File(home, "conf/server.xml"), conf.getBytes("UTF-8"));
        // Runs the server class with the same Java installation and classpath as the tests,
        // passing the home directory.
        ProcessBuilder pb = new ProcessBuilder(new String[] {new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "com.ixretia.wasp.Server", home.getPath()});
        pb.redirectErrorStream(true);
        // Standard error is merged into server.out, which the startup failure message includes.
        pb.redirectOutput(new File(home, "server.out"));
        server = pb.start();
        serverURL = "http://localhost:" + port;
        // Any HTTP response means the server is listening, while an IOException means not yet;
        // polling gives up once i reaches 120, after 120 waits of 500 ms (about 60 seconds), or at
        // once if the process has exited.
        for (int i = 0; ; i++) {
            try {
                ((HttpURLConnection) new URL(serverURL + "/").openConnection()).getResponseCode();
                break;
            } catch (java.io.IOException notYetUp) {
                if (i == 120 || !server.isAlive()) {
                    throw new IllegalStateException("server did not start: " + new String(Files.readAllBytes(new File(home, "server.out").toPath()), "UTF-8"));
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        // server is still null when startup failed before the process was started.
        if (server != null) {
            server.destroy();
        }
        // Shuts down the runtime in this test JVM as well.
        Wasp.destroy();
    }

    /**
     * Runs the command line in this JVM and returns what it printed, decoded as UTF-8; the
     * previous System.out is restored even on failure.
     */
    private static String deployTool(String[] args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            CmdDeployTool.processArguments(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Copies a compiled class file under its package path, so the classes directory passed to the
     * package tool with -s has the usual classpath layout.
     */
    private static void copyClass(Class c, File classes) throws Exception {
        String name = c.getName().replace('.', '/') + ".class";
        InputStream in = c.getClassLoader().getResourceAsStream(name);
        write(new File(classes, name), in.readAllBytes());
        in.close();
    }

    @Test
    public void deploysListsAndUndeploysPackageFromPackageMaker() throws Exception {
        File classes = new File(home, "classes");
        copyClass(Hello.class, classes);
        copyClass(HelloService.class, classes);
        File jar = new File(home, "toolhello.jar");
        // Packages the Hello service as ToolHello in namespace urn:test:hello, published at
        // /toolhello, into the jar.
        CmdPackageTool.processArguments(new String[] {"-p", "ToolHello", "--tns=urn:test:hello", "-s", classes.getPath(),
            "-n", "ToolHello", "-c", HelloService.class.getName(), "-u", "/toolhello", "-o", jar.getPath()});

        String out = deployTool(new String[] {"--deploy", "-t", serverURL, jar.getPath()});
        assertTrue(out, out.indexOf("Package successfully deployed to " + serverURL) >= 0);
        out = deployTool(new String[] {"-l", "-t", serverURL});
        // The listing shows the package as {namespace}name followed by its version.
        assertTrue(out, out.indexOf("{urn:test:hello}ToolHello, 1.0") >= 0);
        // -r repeats the deploy of the same jar, which must succeed again.
        out = deployTool(new String[] {"--deploy", "-r", "-t", serverURL, jar.getPath()});
        assertTrue(out, out.indexOf("Package successfully deployed to " + serverURL) >= 0);
        // the package maker's WSDL has no address; the server serves it with the endpoint's
        Hello hello = (Hello) Registry.lookup(serverURL + "/toolhello/wsdl", Hello.class);
        assertEquals("Hello you", hello.hello("you"));

        out = deployTool(new String[] {"--undeploy", "-t", serverURL, jar.getPath()});
        assertTrue(out, out.indexOf("Package successfully undeployed.") >= 0);
        out = deployTool(new String[] {"-l", "-t", serverURL});
        // After undeploy, the listing no longer mentions the package.
        assertTrue(out, out.indexOf("ToolHello") < 0);
    }
}
