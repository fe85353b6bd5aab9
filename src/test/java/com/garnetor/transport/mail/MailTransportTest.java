/*
 * Sends mail through the SMTP transport and reads it back through the POP transport, checking
 * headers, content type and body bytes. Before each test, both clients are loaded from a small XML
 * configuration written to a temporary directory. The mailbox is then drained by repeated GETs
 * until one answers 404. After each test, both clients are destroyed. Each test polls the mailbox,
 * with the same endpoint and password map, for up to 50 tries until a message arrives.
 */
package com.garnetor.transport.mail;

import static org.junit.Assert.assertEquals;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.transport.pop.client.PopClient;
import com.garnetor.transport.smtp.client.SmtpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs the local mail server of .ci/run: SMTP on localhost:25 delivering to the
 * POP3 mailbox of user wasptest (password secret) on localhost:110.
 */
public class MailTransportTest {

    private SmtpClient smtp;
    private PopClient pop;
    private Map password;
    private Endpoint mailbox;

    @Before
    public void emptyTheMailbox() throws Exception {
        // A unique temporary name is taken, the file is deleted and the name is reused as a
        // directory, so mkdirs creates the config home fresh.
        File location = File.createTempFile("wasp", "");
        location.delete();
        new File(location, "conf").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(location, "conf/wasp.xml"));
        // Defines transports named smtp and pop, which getConfigurable looks up by these names
        // below; only pop gets an updateInterval.
        out.write(("<config name='main'><transport name='smtp' scheme='smtp' defaultTimeout='10000'/>"
                + "<transport name='pop' scheme='pop' defaultTimeout='10000' updateInterval='1000'/></config>")
                .getBytes("UTF-8"));
        out.close();
        Map args = new HashMap();
        args.put("wasp.location", location.getAbsolutePath());
        // Given relative; the config file was written at conf/wasp.xml inside the wasp.location
        // directory.
        args.put("wasp.config.location", "conf/wasp.xml");
        XMLConfigurator configurator = new XMLConfigurator();
        configurator.init(args);
        smtp = new SmtpClient();
        smtp.load(configurator.getConfigurable("transport", "smtp"));
        pop = new PopClient();
        pop.load(configurator.getConfigurable("transport", "pop"));
        password = new HashMap();
        // The POP password travels in this map with each GET, while the user name is part of the
        // endpoint.
        password.put("mail.input.password", "secret");
        mailbox = new Endpoint("pop://wasptest@localhost");

        // empty the mailbox
        InputMessage old;
        // Fetches and closes messages until a GET answers 404, the same status the tests read as
        // an empty mailbox, so mail left from earlier runs is not taken for the new message.
        while ((old = pop.newConnection(mailbox, TransportMethod.GET, password).getInputMessage()).getStatusCode() != 404) {
            old.close();
        }
    }

    @After
    public void destroyClients() {
        smtp.destroy();
        pop.destroy();
    }

    @Test
    public void smtpSendsAndPopReadsMessage() throws Exception {
        // A timestamp id, sent as the X-Id header and compared on receipt, ties the message read
        // back to this send.
        String id = Long.toString(System.currentTimeMillis());
        OutputMessage request = smtp.newConnection(new Endpoint(
                "smtp://localhost/wasptest@localhost?from=sender@localhost"), TransportMethod.POST, null).getOutputMessage();
        request.setStringHeader("X-Id", id);
        request.setContentType("text/xml");
        // The body keeps CRLF line ends and has a line starting with a dot; the final assertion
        // expects the same text, so that dot must survive the trip.
        request.write("<a>\r\n.line\r\n</a>".getBytes("UTF-8"));
        request.close();

        InputMessage reply = null;
        // Up to 50 GETs 200 ms apart, about 10 seconds; after the last try, reply holds whatever
        // status came back, which the next assertion checks.
        for (int i = 0; i < 50; i++) {
            reply = pop.newConnection(mailbox, TransportMethod.GET, password).getInputMessage();
            if (reply.getStatusCode() != 404) {
                break;
            }
            Thread.sleep(200);
        }
        assertEquals(200, reply.getStatusCode());
        assertEquals(id, reply.getStringHeader("X-Id"));
        assertEquals("text/xml", reply.getContentType());
        // The receiver reports the send method in x-wasp-method, here POST as given to
        // newConnection.
        assertEquals("POST", reply.getStringHeader("x-wasp-method"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int c; (c = reply.read()) != -1;) {
            body.write(c);
        }
        reply.close();
        // trim drops any whitespace the transport adds around the body before comparing.
        assertEquals("<a>\r\n.line\r\n</a>", body.toString("UTF-8").trim());
    }

    @Test
    public void bodyLinesStartingWithADotArriveWhole() throws Exception {
        // the first line, a line holding only a dot and a line after an empty line begin with a dot
        OutputMessage request = smtp.newConnection(new Endpoint(
                "smtp://localhost/wasptest@localhost?from=sender@localhost"), TransportMethod.POST, null).getOutputMessage();
        // Bare LF line ends: the expected text turns .a\n into .a\r\n and .\n into .\r\n, keeps
        // the \r\n as is and leaves .b last, with each leading dot intact.
        request.write(".a\n.\n\r\n.b".getBytes("UTF-8"));
        request.close();
        InputMessage reply = null;
        // The assignment inside the condition keeps the last fetched message; the loop ends on the
        // first status other than 404 or after 50 tries.
        for (int i = 0; i < 50 && (reply = pop.newConnection(mailbox, TransportMethod.GET, password).getInputMessage()).getStatusCode() == 404; i++) {
            Thread.sleep(200);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int c; (c = reply.read()) != -1;) {
            body.write(c);
        }
        reply.close();
        assertEquals(".a\r\n.\r\n\r\n.b", body.toString("UTF-8").trim());
    }
}
