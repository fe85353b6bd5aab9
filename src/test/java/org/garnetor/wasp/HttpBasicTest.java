/*
 * Boots a test server from a fresh temporary home holding copied configuration, two users in the
 * user store and an XML policy. It then calls the PStore admin service's getUserIds in two ways:
 * as a raw JAX-RPC call and through SysServices, as the tools do. boot() must run before the
 * tests, because it installs a JVM-wide Policy, sets a system property and keeps the server URL in
 * a static field. restore() undoes those settings and destroys Wasp.
 */
package org.garnetor.wasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.tools.security.ProvidersManager;
import com.ixretia.security.policy.xml.XMLUpdateablePolicy;
import com.ixretia.wasp.bc.SysServices;
import com.ixretia.wasp.client.TestServer;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.AccessControlException;
import java.security.Policy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserStore;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.rpc.WaspCall;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HttpBasic callers of the PStore admin service on a server that accepts HttpBasic: its user
 * store authenticates them and its XML policy grants bob alone.
 */
public class HttpBasicTest {

    private static Policy previous;
    private static String server;

    /**
     * Copies a classpath resource, looked up from the root (hence the leading '/'), to file and
     * creates its parent directories first. A missing resource makes getResourceAsStream return
     * null, so readAllBytes throws NullPointerException.
     */
    private static void copy(String resource, File file) throws Exception {
        InputStream in = Wasp.class.getResourceAsStream("/" + resource);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), in.readAllBytes());
        in.close();
    }

    @BeforeClass
    public static void boot() throws Exception {
        File home = Files.createTempDirectory("wasp-httpbasic").toFile();
        copy("conf/server.xml", new File(home, "conf/server.xml"));
        copy("conf/log4j.config", new File(home, "conf/log4j.config"));
        copy("etc/app/system/security/WASP-INF/package.xml", new File(home, "app/system/security/WASP-INF/package.xml"));
        copy("etc/app/system/securityinfo/WASP-INF/package.xml", new File(home, "app/system/securityinfo/WASP-INF/package.xml"));
        // Runs the ProvidersManager command line against the copied server.xml with -a HttpBasic
        // before the server boots; the second test then expects HttpBasic as the only provider
        // reported for PStore.
        ProvidersManager.main(new String[] {"--file=" + new File(home, "conf/server.xml"), "-a", "HttpBasic"});
        System.setProperty("pstore.source.config.file", new File(home, "conf/pstore.xml").getPath());
        UserStore users = PStore.getInstance(null).getUserStore();
        users.setUserProperty("bob", "password", "secret");
        users.setUserProperty("carol", "password", "carolpw");
        Map params = new HashMap();
        params.put("wasp.policy.xml.file", new File(home, "conf/wasp.policy.xml").getPath());
        XMLUpdateablePolicy policy = new XMLUpdateablePolicy(params);
        // Only bob receives a grant. carol, authenticated by the same user store, is therefore
        // refused in the first test with an AccessControlException rather than an HTTP 401.
        policy.addPermission(null, new WASPPrincipal("bob"), new PStorePermission("userstore", "get"));
        previous = Policy.getPolicy();
        Policy.setPolicy(policy);
        server = TestServer.boot(home);
    }

    @AfterClass
    public static void restore() {
        ToolsSetup.resetSecurity();
        Policy.setPolicy(previous);
        // System properties are JVM-wide, so the property is removed to keep later test classes
        // from seeing this run's temporary pstore.xml.
        System.getProperties().remove("pstore.source.config.file");
        Wasp.destroy();
    }

    /**
     * Builds a dynamic getUserIds call from the service WSDL and sets the standard JAX-RPC
     * username and password properties, so each invocation carries the given credentials.
     */
    private static Object call(String user, String password) throws Exception {
        WaspCall call = ((ServiceClientImpl) ServiceClient.create(server + "/admin/PStore/wsdl")).createCall("getUserIds");
        call.setProperty("javax.xml.rpc.security.auth.username", user);
        call.setProperty("javax.xml.rpc.security.auth.password", password);
        return call.invoke(new Object[0]);
    }

    @Test
    public void grantedUserIsServedAnOtherOrAWrongPasswordRefused() throws Exception {
        assertEquals(Arrays.asList(new String[] {"bob", "carol"}), Arrays.asList((String[]) call("bob", "secret")));
        try {
            call("carol", "carolpw");
            fail("ungranted user served");
        } catch (RemoteException e) {
            assertTrue(e.getCause() instanceof AccessControlException);
        }
        try {
            call("bob", "wrong");
            fail("wrong password served");
        } catch (JAXRPCException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("401") >= 0);
        }
    }

    @Test
    public void toolCredentialsGoWithTheProviderTheServerReports() throws Exception {
        String[] providers = SysServices.getAnRequirementsForEndpoint(server, "PStore");
        assertEquals(Arrays.asList(new String[] {"HttpBasic"}), Arrays.asList(providers));
        ToolsSetup.setCredentials(providers, "bob", "secret");
        PStoreService pstore = (PStoreService) SysServices.lookup(server, "PStore", "4.6");
        // Makes the SysServices proxy use the HttpBasic credentials stored by setCredentials, so
        // the call runs as bob and returns both users.
        SysServices.setInitiatingProvider(pstore, "HttpBasic");
        assertEquals(2, pstore.getUserIds().length);
    }
}
