/*
 * Publishes JAXM listener objects as services on the shared test server and posts raw SOAP
 * envelopes to them. A one-way listener records the body text and wakes the waiting test; a
 * request-response listener builds a reply whose text the test finds in the HTTP response.
 */
package com.ixretia.wasp.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixretia.wasp.client.TestServer;

import java.net.HttpURLConnection;

import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.webservice.Registry;
import org.junit.BeforeClass;
import org.junit.Test;

/** SOAP messages posted to services that are JAXM listeners. */
public class JaxmListenerTest {

    /**
     * Holds the body text of the last message; onMessage and the test both synchronize on the
     * instance, so the write is visible and notifyAll wakes the waiting test.
     */
    public static class Receiver implements OnewayListener {
        String received;

        public synchronized void onMessage(SOAPMessage message) {
            try {
                received = message.getSOAPBody().getTextContent();
            } catch (SOAPException e) {
                throw new RuntimeException(e);
            }
            notifyAll();
        }
    }

    public static class Answerer implements ReqRespListener {
        public SOAPMessage onMessage(SOAPMessage message) {
            try {
                String text = message.getSOAPBody().getTextContent();
                SOAPMessage reply = MessageFactory.newInstance().createMessage();
                // For body text "question" the reply body is a t:answer element holding
                // "re:question", which the test's substring checks look for.
                reply.getSOAPBody().addChildElement(new QName("urn:test", "answer", "t")).addTextNode("re:" + text);
                return reply;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = TestServer.start();
    }

    /**
     * Wraps the text in a t:note element inside a SOAP 1.1 envelope and sends an empty SOAPAction.
     */
    private static HttpURLConnection post(String path, String text) throws Exception {
        return TestServer.post(base + path, "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>"
            + "<t:note xmlns:t=\"urn:test\">" + text + "</t:note></e:Body></e:Envelope>", "");
    }

    @Test
    public void oneWayMessageReachesOnMessage() throws Exception {
        Receiver receiver = new Receiver();
        Registry.publish("/jaxm/oneway/", receiver);
        HttpURLConnection c = post("/jaxm/oneway/", "hello");
        assertTrue(String.valueOf(c.getResponseCode()), c.getResponseCode() < 300);
        synchronized (receiver) {
            // The message may already have arrived before the lock was taken; waiting only while
            // received is still null avoids sleeping the full ten seconds after a notify that was
            // already sent.
            if (receiver.received == null) {
                receiver.wait(10000);
            }
            assertEquals("hello", receiver.received);
        }
    }

    @Test
    public void reqRespListenerAnswers() throws Exception {
        Registry.publish("/jaxm/reqresp/", new Answerer());
        HttpURLConnection c = post("/jaxm/reqresp/", "question");
        String response = TestServer.read(c);
        assertEquals(response, 200, c.getResponseCode());
        assertTrue(response, response.indexOf("answer") > 0 && response.indexOf(">re:question<") > 0);
    }
}
