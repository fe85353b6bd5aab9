/*
 * Boots a server whose home holds the security system package and a policy file in which alice has
 * the admins role and admins hold an ACL get permission. A JVM policy that implies every
 * permission is installed before boot, and the policy file location is passed through a system
 * property. The tests create an identity with IdentityTool and read it back through the PStore
 * service, add a permission through Policy Management and read it from the file, and list roles
 * and users with AuthorizationPolicyHelper. restore puts back the previous policy and clears the
 * property.
 */
package com.ixretia.wasp.admin.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnetor.wasp.security.tools.IdentityTool;
import com.garnetor.wasp.tools.security.ui.AuthorizationPolicyHelper;
import com.ixretia.security.policy.xml.XMLUpdateablePolicy;
import com.ixretia.wasp.bc.SysServices;
import com.ixretia.wasp.client.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.admin.security.PStoreService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin security services of a server whose location holds the security package, its
 * protected store and a policy file, called through the tools' own clients; guarded calls are
 * allowed by a JVM policy grant.
 */
public class AdminSecurityServicesTest {

    /**
     * Temporary install location; the first test checks that conf/pstore.xml appears in it.
     */
    private static File home;
    /**
     * The second test reads this file through a fresh XMLUpdateablePolicy to see what the service
     * saved.
     */
    private static File policyFile;
    private static String url;
    /**
     * The JVM policy from before boot, which restore reinstates.
     */
    private static Policy previous;

    @BeforeClass
    public static void boot() throws Exception {
        home = Files.createTempDirectory("security-home").toFile();
        String[] resources = {"conf/server.xml", "conf/log4j.config", "etc/app/system/security/WASP-INF/package.xml"};
        for (int i = 0; i < resources.length; i++) {
            File file = new File(home, resources[i].replace("etc/", ""));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Wasp.class.getResourceAsStream("/" + resources[i]).readAllBytes());
        }
        policyFile = new File(home, "conf/wasp.policy.xml");
        // alice holds the admins role and the role grants ACLPermission perm with get; the third
        // test expects admins as the only role and alice as the first user.
        Files.write(policyFile.toPath(), ("<policy><grant principal=\"alice\"><permission class=\"org.ixretia.security.perm.WASPRole\" name=\"admins\" actions=\"\"/></grant>"
            + "<role name=\"admins\"><permission class=\"org.ixretia.security.perm.ACLPermission\" name=\"perm\" actions=\"get\"/></role></policy>").getBytes("UTF-8"));
        // Tells XMLUpdateablePolicy where the policy file is when it reads this property.
        System.setProperty(XMLUpdateablePolicy.FILE_PARAM, policyFile.getPath());
        previous = Policy.getPolicy();
        // Implies every permission for every domain, so no guarded call in this class is refused.
        Policy.setPolicy(new Policy() {
            public boolean implies(ProtectionDomain domain, Permission permission) {
                return true;
            }
        });
        url = TestServer.boot(home);
    }

    @AfterClass
    public static void restore() {
        Policy.setPolicy(previous);
        System.getProperties().remove(XMLUpdateablePolicy.FILE_PARAM);
    }

    @Test
    public void keysAndCertificatesOfTheClientsOwnStoreTravelToAndFromThePStoreService() throws Exception {
        // The tool works on the client's own PStore and on the server at url; newIdentity creates
        // alice's key and certificate.
        IdentityTool tool = new IdentityTool(PStore.getInstance(null), url);
        tool.newIdentity("alice", "secret", "CN=Alice, O=Example");
        assertTrue(new File(home, "conf/pstore.xml").isFile());
        // alice is the only alias the server reports.
        assertArrayEquals(new String[] {"alice"}, tool.getAliasesFromServer());

        PStoreService service = (PStoreService) SysServices.lookup(url, "PStore", "4.6");
        Key key = service.getKey("alice", "secret");
        Certificate[] chain = service.getCertificateChain("alice");
        KeyStore own = PStore.getInstance(null).getKeyStore();
        // The service returns the same key and first certificate that the local key store holds.
        assertEquals(own.getKey("alice", "secret"), key);
        assertEquals(own.getCertificateChain("alice")[0], chain[0]);
        // A key entry stored for bob through the service is then readable from the local store.
        service.setKeyEntry("bob", "pw", key, chain);
        assertEquals(chain[0], PStore.getInstance(null).getKeyStore().getCertificateChain("bob")[0]);
    }

    @Test
    public void permissionGrantedThroughPolicyManagementIsSavedInThePolicyFile() throws Exception {
        PolicyManagement service = (PolicyManagement) SysServices.lookup(url, "Policy Management", "4.6");
        // addPermission returns true when the grant is added.
        assertTrue(service.addPermission(null, new WASPPrincipal("carol"), new PStorePermission("userstore", "get")));

        // A new policy read from the file sees carol's grant, so the service wrote it to the file.
        Policy saved = new XMLUpdateablePolicy(Collections.singletonMap(XMLUpdateablePolicy.FILE_PARAM, policyFile.getPath()));
        assertTrue(((XMLUpdateablePolicy) saved).getPrincipalPermissions(null, new WASPPrincipal("carol")).implies(new PStorePermission("userstore", "get")));
        // The role permission written by boot is still present after the update.
        assertTrue(service.getRolePermissions("admins").implies(new ACLPermission("perm", "get")));
    }

    @Test
    public void authorizationPolicyToolListsRolesAndUsersThroughTheService() {
        AuthorizationPolicyHelper helper = new AuthorizationPolicyHelper();
        // Connects with no user, password or provider.
        helper.setPolicyService(url, null, null, null);
        assertEquals(Arrays.asList(new String[] {"admins"}), Arrays.asList(helper.getRoles()));
        assertEquals(new WASPPrincipal("alice"), helper.getUsers()[0]);
    }
}
