/*
 * Publishes three services on the shared host test server and calls them through proxies whose
 * service URL points at a local forwarding socket, so each test can read the raw HTTP bytes in
 * both directions. With the MTOM flag in the client call context, byte[] and MtomMessageAttachment
 * arguments are expected as XOP includes with the raw bytes in a MIME part; without it, as inline
 * Base64. EchoService forces an MTOM response, and the attachment service is expected to answer
 * with MTOM on its own.
 */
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
import org.garnetor.wasp.types.MtomMessageAttachment;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * byte[] and MtomMessageAttachment values sent with MTOM on and off, seen on the wire by a
 * forwarding socket.
 */
public class MtomTest {

    public interface Text {
        String text(byte[] data);
    }

    public static class TextService {
        public String text(byte[] data) throws Exception {
            return new String(data, "UTF-8");
        }
    }

    public interface Echo {
        byte[] echo(byte[] data);
    }

    public static class EchoService {
        public byte[] echo(byte[] data) {
            // this response goes with MTOM
            Current.getCallContext().getContextData().put("use.mtom", "always");
            return data;
        }
    }

    public interface Attach {
        MtomMessageAttachment echo(MtomMessageAttachment data);

        Document wrap(MtomMessageAttachment data);
    }

    public static class Document {
        public MtomMessageAttachment content;
    }

    public static class AttachService {
        public MtomMessageAttachment echo(MtomMessageAttachment data) {
            return data;
        }

        public Document wrap(MtomMessageAttachment data) {
            Document document = new Document();
            document.content = data;
            return document;
        }
    }

    /**
     * Plain ASCII text, so its bytes appear literally in an ISO-8859-1 view of the wire and its
     * Base64 form is easy to search for.
     */
    private static final String DATA = "binary data with MTOM";

    private static String server;

    @BeforeClass
    public static void publish() throws Exception {
        server = HostTestServer.start();
        Registry.publish("/mtomtext", new TextService());
        Registry.publish("/mtomecho", new EchoService());
        Registry.publish("/mtomattach", new AttachService());
    }

    /**
     * Opens a socket that forwards one connection to the server and copies the requests and the
     * responses; returns its URL.
     */
    private static String spy(final ByteArrayOutputStream requests, final ByteArrayOutputStream responses) throws Exception {
        final ServerSocket spy = new ServerSocket(0);
        // The port is whatever follows the last colon of the server URL, e.g. a URL ending in
        // ":8080" gives 8080.
        final int port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        Thread t = new Thread() {
            public void run() {
                try {
                    // Only one connection is accepted and the listening socket is closed at once,
                    // so each proxy needs its own spy from a new call.
                    Socket in = spy.accept();
                    spy.close();
                    Socket out = new Socket("localhost", port);
                    // Two pipe threads carry the two directions independently, each copying into
                    // its own buffer when one is given; a null buffer means that direction is only
                    // forwarded.
                    pipe(out.getInputStream(), in.getOutputStream(), responses);
                    pipe(in.getInputStream(), out.getOutputStream(), requests);
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread still blocked in accept does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return "http://localhost:" + spy.getLocalPort();
    }

    /** Calls text(DATA) through the spy; returns the request bytes. */
    private static String call(boolean mtom) throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ServiceClient client = ServiceClient.create(server + "/mtomtext/wsdl");
        client.setServiceURL(spy(wire, null) + "/mtomtext");
        if (mtom) {
            client.getCallContext().getContextData().put(MtomXopHelper.DOING_MTOM, Boolean.TRUE);
        }
        Text text = (Text) client.createProxy(Text.class);
        assertEquals(DATA, text.text(DATA.getBytes("UTF-8")));
        // Each chunk is copied under the buffer's lock before it is forwarded, so by the time the
        // reply has come back the whole request is in the buffer and this lock gives a consistent
        // read.
        synchronized (wire) {
            // ISO-8859-1 maps every byte to one char, so binary MIME parts survive and indexOf
            // searches the raw bytes.
            return wire.toString("ISO-8859-1");
        }
    }

    /** A proxy of the attachment service called through the spy. */
    private static Attach attach(boolean mtom, ByteArrayOutputStream requests, ByteArrayOutputStream responses) throws Exception {
        ServiceClient client = ServiceClient.create(server + "/mtomattach/wsdl");
        client.setServiceURL(spy(requests, responses) + "/mtomattach");
        if (mtom) {
            client.getCallContext().getContextData().put(MtomXopHelper.DOING_MTOM, Boolean.TRUE);
        }
        return (Attach) client.createProxy(Attach.class);
    }

    private static String text(ByteArrayOutputStream wire) throws Exception {
        synchronized (wire) {
            return wire.toString("ISO-8859-1");
        }
    }

    private static void pipe(final InputStream in, final OutputStream out, final ByteArrayOutputStream copy) {
        Thread t = new Thread() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    // Reads until end of stream or a socket error, mirroring each chunk into the
                    // copy before forwarding it, and flushes so the peer sees it at once.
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
        // The raw text must appear and its Base64 form must not, which shows the bytes went as a
        // binary part and not inline.
        assertTrue(wire, wire.indexOf(new String(Base64.encode(DATA.getBytes("UTF-8"), false))) < 0);
    }

    @Test
    public void withoutMtomTheBytesTravelInlineAsBase64() throws Exception {
        String wire = call(false);
        assertTrue(wire, wire.indexOf(MtomXopHelper.XOP_NS) < 0);
        assertTrue(wire, wire.indexOf(new String(Base64.encode(DATA.getBytes("UTF-8"), false))) >= 0);
    }

    @Test
    public void theClientReadsAnMtomResponse() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ServiceClient client = ServiceClient.create(server + "/mtomecho/wsdl");
        client.setServiceURL(spy(null, wire) + "/mtomecho");
        Echo echo = (Echo) client.createProxy(Echo.class);
        assertEquals(DATA, new String(echo.echo(DATA.getBytes("UTF-8")), "UTF-8"));
        String response;
        synchronized (wire) {
            response = wire.toString("ISO-8859-1");
        }
        // Finds the cid of the XOP include; 10 is the length of href="cid:, so the substring runs
        // from there to the closing quote, and that cid must name a MIME part's Content-ID header.
        int href = response.indexOf("href=\"cid:");
        assertTrue(response, href >= 0);
        String cid = response.substring(href + 10, response.indexOf('"', href + 10));
        assertTrue(response, response.indexOf("Content-ID: <" + cid + ">") >= 0);
    }

    @Test
    public void withMtomAnAttachmentTravelsAsXopIncludeBothWays() throws Exception {
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        ByteArrayOutputStream responses = new ByteArrayOutputStream();
        MtomMessageAttachment data = MtomMessageAttachment.valueOf(DATA.getBytes("UTF-8"));
        // The content type must come back on the echoed attachment along with its bytes.
        data.setContentType("text/plain");
        MtomMessageAttachment echoed = attach(true, requests, responses).echo(data);
        assertEquals(DATA, new String(MtomXopHelper.inputStreamToByteArray(echoed.getData()), "UTF-8"));
        assertEquals("text/plain", echoed.getContentType());
        String request = text(requests);
        assertTrue(request, request.indexOf(MtomXopHelper.XOP_NS) >= 0 && request.indexOf(DATA) >= 0);
        // the server on auto answers with MTOM: the return type is an MtomMessageAttachment
        String response = text(responses);
        assertTrue(response, response.indexOf(MtomXopHelper.XOP_NS) >= 0 && response.indexOf(DATA) >= 0);
    }

    @Test
    public void withoutMtomAnAttachmentGoesInlineAndAutoAnswersAHolderOfItWithMtom() throws Exception {
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        ByteArrayOutputStream responses = new ByteArrayOutputStream();
        // Without the client MTOM flag the attachment goes as Base64, yet the server is expected
        // to answer with an XOP include for the returned Document's content field.
        Document document = attach(false, requests, responses).wrap(MtomMessageAttachment.valueOf(DATA.getBytes("UTF-8")));
        assertEquals(DATA, new String(MtomXopHelper.inputStreamToByteArray(document.content.getData()), "UTF-8"));
        String request = text(requests);
        assertTrue(request, request.indexOf(MtomXopHelper.XOP_NS) < 0);
        assertTrue(request, request.indexOf(new String(Base64.encode(DATA.getBytes("UTF-8"), false))) >= 0);
        String response = text(responses);
        assertTrue(response, response.indexOf(MtomXopHelper.XOP_NS) >= 0 && response.indexOf(DATA) >= 0);
    }
}
