/*
 * Checks an EJB published as a web service at /calcejb on the shared host test server. Its WSDL is
 * served on GET and lists the business method add but not the EJBObject method getEJBHome, and a
 * proxy built from it returns a sum. A second test fetches the home and remote WSDL for one JNDI
 * name and checks that each names its own path.
 */
package com.ixretia.wasp.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnetor.wasp.jndi.HostTestServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.naming.Context;

import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.BeforeClass;
import org.junit.Test;

/** An EJB of the stand-in container deployed as the service instance "jndi:ejb/Calc:...". */
public class EjbModuleTest {

    private static String endpoint;

    @BeforeClass
    public static void start() throws Exception {
        endpoint = HostTestServer.start() + "/calcejb";
    }

    @Test
    public void ejbAnswersSoapAndItsWsdlIsServedOnGet() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint + "/wsdl").openConnection();
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        String wsdl = new String(in.readAllBytes(), "UTF-8");
        in.close();
        assertTrue(wsdl, wsdl.indexOf("\"add\"") >= 0);
        assertTrue(wsdl, wsdl.indexOf("getEJBHome") < 0);

        ServiceClient client = ServiceClient.create(endpoint + "/wsdl");
        // The proxy posts to the endpoint itself, whatever address the fetched WSDL carries.
        client.setServiceURL(endpoint);
        CalcClient calc = (CalcClient) client.createProxy(CalcClient.class);
        assertEquals(5, calc.add(2, 3));
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        String text = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return text;
    }

    @Test
    public void homeAndRemoteWsdlOfOneNameAreServedApart() throws Exception {
        // Strips the last path segment to leave the server root, e.g. "localhost:port/calcejb"
        // becomes "localhost:port".
        String server = endpoint.substring(0, endpoint.lastIndexOf('/'));
        // the WSDL generators of app/system/ejb look EJBs up in the default initial context
        String factory = System.setProperty(Context.INITIAL_CONTEXT_FACTORY, HostTestServer.FACTORY);
        try {
            String home = get(server + "/ejb/home/?jndiName=ejb/Calc");
            String remote = get(server + "/ejb/remote/?jndiName=ejb/Calc");
            assertTrue(home, home.indexOf("/ejb/home/ejb-Calc/") >= 0);
            assertTrue(remote, remote.indexOf("/ejb/remote/ejb-Calc/") >= 0);
        } finally {
            if (factory == null) {
                System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            } else {
                System.setProperty(Context.INITIAL_CONTEXT_FACTORY, factory);
            }
        }
    }
}
