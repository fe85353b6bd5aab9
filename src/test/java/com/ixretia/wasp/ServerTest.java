/*
 * Starts the server as a separate JVM on free ports, using a temporary home directory whose conf
 * files are copied from the test classpath, and watches its merged output in home/server.log. The
 * first test stops the server by running this class's main in a second JVM, which boots only the
 * Connector and calls shutdown. The second test stops it with a process signal, and the third
 * starts it on an empty directory. Each test forces the server down in finally, so a failed
 * assertion does not leave it running.
 */
package com.ixretia.wasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnetor.wasp.client.Connector;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.junit.Test;

/** Starts the server as a user would, in its own JVM, from a copy of the install template. */
public class ServerTest {

    /**
     * Port 0 lets the OS pick a free port; the socket is closed so that the server can bind that
     * number.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Copies the template's conf files with the given HTTP and connector ports. */
    private static File install(int httpPort, int connectorPort) throws Exception {
        File home = Files.createTempDirectory("wasp-server").toFile();
        new File(home, "conf").mkdir();
        String[] files = {"server.xml", "clientconf.xml", "log4j.config"};
        for (int i = 0; i < files.length; i++) {
            InputStream in = ServerTest.class.getClassLoader().getResourceAsStream("conf/" + files[i]);
            String text = new String(in.readAllBytes(), "UTF-8");
            in.close();
            // Only the quoted values "6060" and "6061" are replaced, so the template's ports are
            // changed wherever they appear as quoted strings.
            text = text.replace("\"6060\"", "\"" + httpPort + "\"").replace("\"6061\"", "\"" + connectorPort + "\"");
            Files.write(new File(home, "conf/" + files[i]).toPath(), text.getBytes("UTF-8"));
        }
        return home;
    }

    /** Runs a class's main in its own JVM with its output in home/log. */
    private static Process java(String[] mainAndArgs, File home, String log) throws Exception {
        // Uses the running JVM's own java binary and test classpath; the --add-opens opens
        // java.lang to reflective access from classpath code.
        String[] cmd = {new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")};
        String[] all = new String[cmd.length + mainAndArgs.length];
        System.arraycopy(cmd, 0, all, 0, cmd.length);
        System.arraycopy(mainAndArgs, 0, all, cmd.length, mainAndArgs.length);
        ProcessBuilder pb = new ProcessBuilder(all);
        // Standard error goes into the same log, so error messages show up in output().
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(home, log));
        return pb.start();
    }

    /** Starts the server; returns when it waits for the stop signal or has ended. */
    private static Process start(File home) throws Exception {
        // The redirect creates server.log when the process starts, so output() can read it
        // straight away.
        Process p = java(new String[] {Server.class.getName(), home.getPath()}, home, "server.log");
        // Polls every 100 ms, up to 300 times (about 30 seconds), and stops early once the process
        // has ended or the log shows it is waiting for shutdown; callers check which happened.
        for (int i = 0; i < 300 && p.isAlive() && output(home).indexOf("Waiting for the shutdown signal") < 0; i++) {
            Thread.sleep(100);
        }
        return p;
    }

    /** Stops the server at args[0] as a program does (README): boots only the Connector and sends the stop byte. */
    public static void main(String[] args) throws Exception {
        Map map = new HashMap();
        // Boots Wasp from the server's home with the ConnectorBoot implementation, which gives
        // access to the Connector context entry.
        map.put("wasp.location", args[0]);
        map.put("wasp.impl.class", "com.garnetor.wasp.ConnectorBoot");
        Wasp.init(map);
        ((Connector) Context.getInstance(Context.CONNECTOR)).shutdown();
        Wasp.destroy();
    }

    private static String output(File home) throws Exception {
        return new String(Files.readAllBytes(new File(home, "server.log").toPath()), "UTF-8");
    }

    private static int status(int port) throws Exception {
        // getResponseCode returns error statuses such as 404 without throwing.
        return ((HttpURLConnection) new URL("http://localhost:" + port + "/anything").openConnection()).getResponseCode();
    }

    @Test
    public void startsAnswers404AndStopsOnConnectorShutdown() throws Exception {
        int httpPort = freePort();
        File home = install(httpPort, freePort());
        Process p = start(home);
        try {
            assertTrue(output(home), output(home).indexOf("Server is started") >= 0);
            // Any path under the HTTP port answers; an unknown one must give 404.
            assertEquals(404, status(httpPort));

            // The stop program's output goes to stop.log, apart from the server's log.
            Process stop = java(new String[] {ServerTest.class.getName(), home.getPath()}, home, "stop.log");
            // Returns false if the stop JVM has not ended within 30 seconds.
            assertTrue("stop hangs", stop.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, stop.exitValue());

            // The server must end by itself, with exit code 0, after the connector shutdown.
            assertTrue("server did not stop", p.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
            assertTrue(output(home), output(home).indexOf("Server is stopped") >= 0);
        } finally {
            // Harmless if the process has already ended; otherwise it kills a server left running
            // by a failed assertion.
            p.destroyForcibly();
        }
    }

    @Test
    public void shutdownHookStopsServerOnSignal() throws Exception {
        File home = install(freePort(), freePort());
        Process p = start(home);
        try {
            // destroy asks for normal termination (SIGTERM on Unix), which runs JVM shutdown
            // hooks, unlike destroyForcibly.
            p.destroy();
            assertTrue("server did not stop", p.waitFor(20, TimeUnit.SECONDS));
            // Only the log message is checked, not the exit code.
            assertTrue(output(home), output(home).indexOf("Server is stopped") >= 0);
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void locationWithoutConfigurationFailsWithClearError() throws Exception {
        // An empty directory with no conf folder, so the server has no configuration to load.
        File home = Files.createTempDirectory("wasp-empty").toFile();
        // start returns as soon as the process has ended, since the shutdown-wait line never
        // appears.
        Process p = start(home);
        assertTrue("start hangs", p.waitFor(20, TimeUnit.SECONDS));
        assertTrue(p.exitValue() != 0);
        // The server must end with a nonzero exit code and say in its log that the configuration
        // is missing.
        assertTrue(output(home), output(home).indexOf("Can't find configuration") >= 0);
    }
}
