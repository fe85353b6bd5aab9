/*
 * Publishes a slow echo service on a test server and calls it asynchronously through client
 * proxies. Slow counts its running calls in a static field guarded by Slow.class. AsyncSlow gives
 * the begin/end style, ReceiptSlow gives the receipt style, and Callback records which
 * notification arrived. publish boots the server with a configured binding at /configuredSlow/ and
 * also publishes Slow at /slow/. The tests cover a callback followed by end, select on a receipt,
 * the configured binding, and a client timeout; awaitServerCalls then waits for any server-side
 * sleep to finish.
 */
package com.ixretia.wasp.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.wasp.client.AsyncReceiptHelper;
import com.ixretia.wasp.client.TestServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.garnetor.wasp.types.AsyncReceipt;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.async.AsyncCallback;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.async.TimeoutException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A service method called through the begin/end methods of a client proxy. */
public class AsyncCallTest {

    /**
     * Its static counter is shared by every instance, the published one and the configured one
     * alike.
     */
    public static class Slow {
        /** Calls still running on the server. */
        static int running;

        /**
         * Increments before sleeping and decrements in finally, so the count drops even when the
         * sleep is interrupted; notifyAll wakes awaitServerCalls.
         */
        public String echo(String text, int millis) throws InterruptedException {
            synchronized (Slow.class) {
                running++;
            }
            try {
                Thread.sleep(millis);
                return "echo:" + text;
            } finally {
                synchronized (Slow.class) {
                    running--;
                    Slow.class.notifyAll();
                }
            }
        }
    }

    public interface AsyncSlow {
        /**
         * beginEcho returns at once with a conversation, and endEcho gives the result of that
         * conversation.
         */
        AsyncConversation beginEcho(String text, int millis);

        String endEcho(AsyncConversation conversation);
    }

    public interface EchoReceipt extends AsyncReceipt {
        /**
         * The echo result, read once the receipt has finished.
         */
        String getResult();
    }

    /** The receipt style: the begin method returns a receipt and carries an "Async" suffix. */
    public interface ReceiptSlow {
        EchoReceipt echoAsync(String text, int millis);
    }

    /** Records which notification came for which conversation. */
    static class Callback implements AsyncCallback {
        AsyncConversation responded;
        AsyncConversation timedOut;

        /**
         * Synchronized like await, so the field write and notifyAll happen under the same monitor
         * that await checks.
         */
        public synchronized void onResponse(AsyncConversation conversation) {
            responded = conversation;
            notifyAll();
        }

        public synchronized void onTimeout(AsyncConversation conversation) {
            timedOut = conversation;
            notifyAll();
        }

        /**
         * Waits at most 20 seconds, once; if a notification already arrived, the check skips the
         * wait, so an early response is not missed.
         */
        synchronized void await() throws InterruptedException {
            if (responded == null && timedOut == null) {
                wait(20000);
            }
        }
    }

    private static String wsdl;
    private static String configuredWsdl;

    /**
     * Copies a classpath resource into home and inserts the given entries before the closing
     * config tag.
     */
    private static void copy(String name, File home, String entries) throws Exception {
        InputStream in = Wasp.class.getResourceAsStream("/" + name);
        String text = new String(in.readAllBytes(), "UTF-8").replace("</config>", entries + "</config>");
        in.close();
        Files.write(new File(home, name).toPath(), text.getBytes("UTF-8"));
    }

    /** A server whose configuration also binds Slow at /configuredSlow/ (without a wsdl element). */
    @BeforeClass
    public static void publish() throws Exception {
        File home = Files.createTempDirectory("wasp-async").toFile();
        new File(home, "conf").mkdirs();
        copy("conf/log4j.config", home, "");
        copy("conf/server.xml", home,
            "<ServiceInstance name=\"ConfiguredSlow\" class=\"" + Slow.class.getName() + "\" classSpace=\"root.wasp\"/>\n"
            + "<ServiceBinding name=\"/configuredSlow/\" classRef=\"ConfiguredSlow\" adaptor=\"JavaAdaptor\"/>\n");
        String url = TestServer.boot(home);
        wsdl = url + "/slow/wsdl";
        configuredWsdl = url + "/configuredSlow/wsdl";
        // Publishes a second Slow instance at /slow/ at run time, next to the one bound by the
        // configuration.
        Registry.publish("/slow/", new Slow());
    }

    /**
     * The call that timed out on the client still runs on the server: let it end before another
     * test class replaces the runtime under it.
     */
    @AfterClass
    public static void awaitServerCalls() throws InterruptedException {
        synchronized (Slow.class) {
            // Waits at most 20 seconds in total, waking every second to recheck, so a missed
            // notification only delays the check.
            long end = System.currentTimeMillis() + 20000;
            while (Slow.running > 0 && System.currentTimeMillis() < end) {
                Slow.class.wait(1000);
            }
        }
    }

    @Test
    public void resultComesLaterThroughCallbackAndEnd() throws Exception {
        AsyncSlow slow = (AsyncSlow) ServiceClient.create(wsdl).createProxy(AsyncSlow.class);
        long start = System.currentTimeMillis();
        // The server sleeps 1000 ms, so beginEcho must return well within that and the response is
        // not ready yet.
        AsyncConversation conversation = slow.beginEcho("hi", 1000);
        assertFalse(conversation.isResponseReady());
        assertTrue(System.currentTimeMillis() - start < 1000);

        Callback callback = new Callback();
        // The callback is set after the call; await returns at once if the response has already
        // arrived.
        conversation.setCallback(callback);
        callback.await();
        assertSame(conversation, callback.responded);
        assertEquals("echo:hi", slow.endEcho(conversation));
        // Ends the conversation after its result has been read.
        conversation.finish();
    }

    @Test
    public void selectCountsAReceiptThatFinishesWhileItWaits() throws Exception {
        ReceiptSlow slow = (ReceiptSlow) ServiceClient.create(wsdl).createProxy(ReceiptSlow.class);
        EchoReceipt receipt = slow.echoAsync("receipt", 500);
        // select returns 1 here: the one receipt passed in finished within the 20-second limit.
        assertEquals(1, AsyncReceiptHelper.select(new AsyncReceipt[] {receipt}, 20000));
        assertEquals("echo:receipt", receipt.getResult());
    }

    @Test
    public void serviceBoundInTheConfigurationAnswers() throws Exception {
        AsyncSlow slow = (AsyncSlow) ServiceClient.create(configuredWsdl).createProxy(AsyncSlow.class);
        // With zero sleep, endEcho waits for the result from the configured binding.
        AsyncConversation conversation = slow.beginEcho("configured", 0);
        assertEquals("echo:configured", slow.endEcho(conversation));
        conversation.finish();
    }

    @Test
    public void noResponseInTimeGivesTimeoutException() throws Exception {
        ServiceClient client = ServiceClient.create(wsdl);
        AsyncSlow slow = (AsyncSlow) client.createProxy(AsyncSlow.class);
        // A 300 ms connection timeout against a 3000 ms sleep makes the client give up: onTimeout
        // fires and endEcho throws TimeoutException, while the call keeps running on the server.
        client.getCallContext().getContextData().put("wasp.transport.connection.timeout", Integer.valueOf(300));
        AsyncConversation conversation = slow.beginEcho("late", 3000);
        Callback callback = new Callback();
        conversation.setCallback(callback);
        callback.await();
        assertSame(conversation, callback.timedOut);
        try {
            slow.endEcho(conversation);
            fail();
        } catch (TimeoutException e) {
            // expected
        }
    }
}
