/*
 * Boots a test server on a temporary install location and checks the security tools' helpers
 * against its administration services. boot copies the server configuration, log settings and
 * three system package descriptors, adds an Info service at /info/ with authorization required,
 * enables HttpBasic, stores passwords for bob and carol, and installs an XML policy that grants
 * bob WSManageACLPermission on "*" before the server starts. The tests log in as bob, as carol and
 * with a wrong password. restore puts back the JVM policy and the system property that boot
 * changed.
 */
package com.ixretia.wasp.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.tools.security.ProvidersManager;
import com.garnetor.wasp.tools.security.ui.AuthorizationPolicyHelper;
import com.garnetor.wasp.tools.security.ui.SecurityModuleHelper;
import com.garnetor.wasp.tools.security.ui.SecurityProviderData;
import com.ixretia.security.policy.xml.XMLUpdateablePolicy;
import com.ixretia.wasp.client.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.security.Policy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.PStore;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The security tools' client of the Administration service on a server that accepts HttpBasic and
 * whose policy lets bob manage every endpoint.
 */
public class AdministrationServiceTest {

    /**
     * The JVM-wide policy in force before boot replaced it; restore sets it back.
     */
    private static Policy previous;
    /**
     * The server.xml in the temporary home; the first test rereads it to see what the helper's
     * flush wrote.
     */
    private static File config;
    /**
     * Base URL returned by TestServer.boot, which every test uses as the administration address.
     */
    private static String server;

    @BeforeClass
    public static void boot() throws Exception {
        File home = Files.createTempDirectory("wasp-administration").toFile();
        String[] resources = {"conf/server.xml", "conf/log4j.config", "etc/app/system/securityinfo/WASP-INF/package.xml",
            "etc/app/system/security/WASP-INF/package.xml",
            "etc/app/system/administration/WASP-INF/package.xml"};
        for (int i = 0; i < resources.length; i++) {
            // Resources are read from the classpath next to Wasp, and the etc/ prefix is dropped
            // when copying, so etc/app/system/security/... lands at app/system/security/... under
            // home.
            File file = new File(home, resources[i].replace("etc/", ""));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Wasp.class.getResourceAsStream("/" + resources[i]).readAllBytes());
        }
        config = new File(home, "conf/server.xml");
        // Appends the Info instance and its /info/ binding just before the closing config tag; the
        // third test reads the authorizationRequired flag back through
        // isAuthorizationRequiredPerEnd.
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), "UTF-8").replace("</config>",
            "<ServiceInstance name=\"Info\" class=\"com.ixretia.wasp.admin.SecurityInfoServiceImpl\" classSpace=\"root.wasp\"/>"
            + "<ServiceBinding name=\"/info/\" classRef=\"Info\" adaptor=\"JavaAdaptor\" authorizationRequired=\"true\"/></config>").getBytes("UTF-8"));
        // Runs the provider tool on the copied file with -a HttpBasic before the server boots; the
        // first test then expects HttpBasic as the only requirement of /info/.
        ProvidersManager.main(new String[] {"--file=" + config, "-a", "HttpBasic"});
        // Points the protected store at conf/pstore.xml in home before PStore is first used here,
        // so the two users below are stored there.
        System.setProperty("pstore.source.config.file", new File(home, "conf/pstore.xml").getPath());
        // bob gets the policy grant below; carol has a password but no grant, which the second
        // test relies on.
        PStore.getInstance(null).getUserStore().setUserProperty("bob", "password", "secret");
        PStore.getInstance(null).getUserStore().setUserProperty("carol", "password", "carolpw");
        Map params = new HashMap();
        // The policy persists to conf/wasp.policy.xml in home.
        params.put("wasp.policy.xml.file", new File(home, "conf/wasp.policy.xml").getPath());
        XMLUpdateablePolicy policy = new XMLUpdateablePolicy(params);
        policy.addPermission(null, new WASPPrincipal("bob"), new WSManageACLPermission("*"));
        // Saved before setPolicy so that restore can reinstate it.
        previous = Policy.getPolicy();
        Policy.setPolicy(policy);
        server = TestServer.boot(home);
    }

    @AfterClass
    public static void restore() {
        // Resets the tools' security state, then tears down the runtime so a later test class can
        // start its own.
        ToolsSetup.resetSecurity();
        Policy.setPolicy(previous);
        System.getProperties().remove("pstore.source.config.file");
        Wasp.destroy();
    }

    /**
     * Builds the provider row the helper setters take; the two flags say whether the provider is
     * accepting, initiating, or both.
     */
    private static SecurityProviderData provider(String name, boolean accepting, boolean initiating) {
        SecurityProviderData data = new SecurityProviderData();
        data.name = name;
        data.accepting = accepting;
        data.initiating = initiating;
        return data;
    }

    @Test
    public void grantedUserListsAndChangesProvidersOfTheRunningServer() throws Exception {
        SecurityModuleHelper helper = new SecurityModuleHelper();
        // Logs in to the running server's configuration service as bob over HttpBasic; later calls
        // on this helper act on that server.
        helper.setConfigService(server, "bob", "secret", "HttpBasic");
        ServiceEndpoint[] endpoints = helper.getServiceEndpoints();
        ServiceEndpoint info = null;
        // Picks the endpoint bound at /info/; if none matches, info stays null and the next line
        // throws a NullPointerException.
        for (int i = 0; i < endpoints.length; i++) {
            if (endpoints[i].path.equals("/info/")) {
                info = endpoints[i];
            }
        }
        assertEquals("Info", info.serviceInstance.name);

        assertEquals(Arrays.asList(new String[] {"HttpBasic"}), Arrays.asList(WaspSecurity.getAnRequirementsForEndpoint(server, "/info/")));
        helper.setEndpointPath(info.serviceInstance, info.path, info.transportMethod);
        // With HttpBasic set as initiating only for the selected endpoint, /info/ reports zero
        // requirements.
        helper.setInitiatingSecurityProviderPerEnd(new SecurityProviderData[] {provider("HttpBasic", false, true)});
        assertEquals(0, WaspSecurity.getAnRequirementsForEndpoint(server, "/info/").length);

        // After flush, /admin/SecurityInfo reports both accepting providers in the order given
        // here.
        helper.setAcceptingSecurityProviders(new SecurityProviderData[] {provider("HttpBasic", true, false), provider("Other", true, false)});
        helper.flush();
        assertEquals(Arrays.asList(new String[] {"HttpBasic", "Other"}),
            Arrays.asList(WaspSecurity.getAnRequirementsForEndpoint(server, "/admin/SecurityInfo")));
        // The saved file must hold the new accepting provider and the per-endpoint initiating one,
        // so flush wrote to the file as well as to the running server.
        String saved = new String(Files.readAllBytes(config.toPath()), "UTF-8");
        assertTrue(saved, saved.indexOf("<acceptingSecurityProvider>Other</acceptingSecurityProvider>") > 0);
        assertTrue(saved, saved.indexOf("initiatingSecurityProvider=\"HttpBasic\"") > 0);
    }

    @Test
    public void userWithoutTheGrantIsRefused() {
        SecurityModuleHelper helper = new SecurityModuleHelper();
        try {
            // carol has a password but no grant, so the server refuses her; the refusal reaches
            // the caller as a RuntimeWrappedException whose message contains "access denied".
            helper.setConfigService(server, "carol", "carolpw", "HttpBasic");
            fail("ungranted user served");
        } catch (RuntimeWrappedException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("access denied") >= 0);
        }
        // A failed login leaves the helper without a configuration.
        assertFalse(helper.isConfigAvailable());
    }

    @Test
    public void loginWithTheShippedClientProviderAndAServerURLEndingInSlash() throws Exception {
        // Takes the providerName of the first securityProvider in the shipped client
        // configuration, so the login uses whatever provider the client ships with.
        String provider = ((org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(Wasp.class.getResourceAsStream("/conf/clientconf.xml")).getElementsByTagName("securityProvider").item(0))
            .getAttribute("providerName");
        SecurityModuleHelper helper = new SecurityModuleHelper();
        AuthorizationPolicyHelper policyHelper = new AuthorizationPolicyHelper();
        // The URL ends in a slash and must still reach the same services.
        helper.setConfigService(server + "/", "bob", "secret", provider);
        assertTrue(helper.getServiceEndpoints().length > 0);
        policyHelper.setPolicyService(server + "/", "bob", "secret", provider);
        assertTrue(policyHelper.isConfigAvailable());
        // A null instance and transport 0 still select /info/ by its path.
        helper.setEndpointPath(null, "/info/", 0);
        assertTrue(helper.isAuthorizationRequiredPerEnd());

        try {
            // A wrong password on helpers that were already logged in gets 401 from the server,
            // and afterwards neither helper reports a configuration.
            helper.setConfigService(server + "/", "bob", "wrong", provider);
            fail("wrong password served");
        } catch (RuntimeWrappedException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("401") >= 0);
        }
        try {
            policyHelper.setPolicyService(server + "/", "bob", "wrong", provider);
            fail("wrong password served");
        } catch (RuntimeWrappedException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("401") >= 0);
        }
        assertFalse(helper.isConfigAvailable());
        assertFalse(policyHelper.isConfigAvailable());
    }
}
