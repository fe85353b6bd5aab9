package com.ixretia.wasp.mtom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnetor.wasp.jndi.HostTestServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.garnetor.util.Base64;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.BeforeClass;
import org.junit.Test;

/** A byte[] argument sent with MTOM on and off, seen on the wire by a forwarding socket. */
public class MtomTest {

    public interface Text {
        String text(byte[] data);
    }

    public static class TextService {
        public String text(byte[] data) throws Exception {
            return new String(data, "UTF-8");
        }
    }

    private static final String DATA = "binary data with MTOM";

    private static String server;

    @BeforeClass
    public static void publish() throws Exception {
        server = HostTestServer.start();
        Registry.publish("/mtomtext", new TextService());
    }

    /** Calls text(DATA) through a socket that forwards to the server; returns the request bytes. */
    private static String call(boolean mtom) throws Exception {
        final ServerSocket spy = new ServerSocket(0);
        final ByteArrayOutputStream wire = new ByteArrayOutputStream();
        final int port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket in = spy.accept();
                    Socket out = new Socket("localhost", port);
                    pipe(out.getInputStream(), in.getOutputStream(), null);
                    pipe(in.getInputStream(), out.getOutputStream(), wire);
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        ServiceClient client = ServiceClient.create(server + "/mtomtext/wsdl");
        client.setServiceURL("http://localhost:" + spy.getLocalPort() + "/mtomtext");
        if (mtom) {
            client.getCallContext().getContextData().put(MtomXopHelper.DOING_MTOM, Boolean.TRUE);
        }
        Text text = (Text) client.createProxy(Text.class);
        assertEquals(DATA, text.text(DATA.getBytes("UTF-8")));
        spy.close();
        synchronized (wire) {
            return wire.toString("ISO-8859-1");
        }
    }

    private static void pipe(final InputStream in, final OutputStream out, final ByteArrayOutputStream copy) {
        Thread t = new Thread() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    for (int n; (n = in.read(buf)) > 0;) {
                        if (copy != null) {
                            synchronized (copy) {
                                copy.write(buf, 0, n);
                            }
                        }
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void withMtomTheBytesTravelAsXopIncludeAttachment() throws Exception {
        String wire = call(true);
        assertTrue(wire, wire.indexOf(MtomXopHelper.XOP_NS) >= 0);
        assertTrue(wire, wire.indexOf(DATA) >= 0);
        assertTrue(wire, wire.indexOf(new String(Base64.encode(DATA.getBytes("UTF-8"), false))) < 0);
    }

    @Test
    public void withoutMtomTheBytesTravelInlineAsBase64() throws Exception {
        String wire = call(false);
        assertTrue(wire, wire.indexOf(MtomXopHelper.XOP_NS) < 0);
        assertTrue(wire, wire.indexOf(new String(Base64.encode(DATA.getBytes("UTF-8"), false))) >= 0);
    }
}
