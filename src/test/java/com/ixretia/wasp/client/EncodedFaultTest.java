/*
 * Boots a private server whose configuration adds an rpc/encoded binding of CalcImpl at /calc/,
 * then calls it through a proxy built from the served WSDL. It checks a normal sum, and that a
 * declared BadValue fault comes back as that exception type with its message and code.
 */
package com.ixretia.wasp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.Test;

/** A service bound rpc/encoded in conf/server.xml, called through a proxy. */
public class EncodedFaultTest {

    /**
     * Copies a bundled resource into the install location, inserting entries just before the
     * closing config tag; with an empty string the text is copied unchanged.
     */
    private static void copy(String name, File home, String entries) throws Exception {
        InputStream in = Wasp.class.getResourceAsStream("/" + name);
        String text = new String(in.readAllBytes(), "UTF-8").replace("</config>", entries + "</config>");
        in.close();
        Files.write(new File(home, name).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void declaredExceptionReachesTheProxyAsItsType() throws Exception {
        File home = Files.createTempDirectory("wasp-encoded").toFile();
        new File(home, "conf").mkdirs();
        copy("conf/log4j.config", home, "");
        copy("conf/server.xml", home,
            "<ServiceInstance name=\"Calc\" class=\"" + CalcImpl.class.getName() + "\" classSpace=\"root.wasp\"/>\n"
            + "<ServiceBinding name=\"/calc/\" classRef=\"Calc\" adaptor=\"JavaAdaptor\" style=\"rpc\""
            + " encoding=\"http://schemas.xmlsoap.org/soap/encoding/\"><wsdl/></ServiceBinding>\n");
        // boot replaces any runtime already running in this JVM, so this test runs on its own
        // server and not on the one TestServer.start shares.
        Calc calc = (Calc) ServiceClient.create(TestServer.boot(home) + "/calc/wsdl").createProxy(Calc.class);
        assertEquals(5, calc.add(2, 3));
        try {
            calc.check(-4);
            fail();
        } catch (BadValue e) {
            // the fault's xsi:type names the exception; its int value picks the (String, int) constructor
            assertEquals("negative", e.getMessage());
            assertEquals(-4, e.getCode());
        }
    }
}
