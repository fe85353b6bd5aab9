/*
 * Tests an XMLUpdateablePolicy whose grants are written through one instance and then read from
 * the file by a second instance, which is installed as the JVM-wide Policy. Checks are made for a
 * given user by running WaspSecurity.checkPermission inside Subject.doAs with a subject holding
 * one WASPPrincipal. The Policy Management service is also driven over that policy: an admin-role
 * user may add a grant, and a call with no subject is refused. tearDown restores the previous
 * policy, so other tests keep theirs.
 */
package com.ixretia.security.policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.security.policy.xml.XMLUpdateablePolicy;
import com.ixretia.wasp.admin.security.PolicyManagementImpl;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.policy.UpdateablePolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Permission checks of invokers against the XML file policy, and the Policy Management service
 * over it.
 */
public class XMLUpdateablePolicyTest {

    /**
     * JVM-wide policy saved before each test and put back afterwards.
     */
    private Policy previous;
    /**
     * A new file in a fresh temporary directory for each test, so no grants leak between tests.
     */
    private File file;

    @Before
    public void setUp() throws Exception {
        previous = Policy.getPolicy();
        file = new File(Files.createTempDirectory("policy").toFile(), "policy.xml");
        UpdateablePolicy policy = newPolicy();
        // Grants: alice may invoke op1 of /svc; the admins role holds an ACLPermission on "perm"
        // with actions get,modify; bob is in role admins.
        policy.addPermission(null, new WASPPrincipal("alice"), new WSInvokePermission("/svc", "op1"));
        policy.addPermissionToRole("admins", new ACLPermission("perm", "get,modify"));
        policy.addPermission(null, new WASPPrincipal("bob"), new WASPRole("admins"));
        // the checks below use the policy as read back from its file
        Policy.setPolicy(newPolicy());
    }

    @After
    public void tearDown() {
        Policy.setPolicy(previous);
    }

    /**
     * Each call creates a separate policy object over the same file.
     */
    private UpdateablePolicy newPolicy() {
        Map params = new HashMap();
        params.put("wasp.policy.xml.file", file.getPath());
        return new XMLUpdateablePolicy(params);
    }

    /**
     * The subject is read-only and holds only the given user's principal. AccessControlException
     * counts as a refusal, and any other exception propagates.
     */
    private static boolean granted(String user, final Permission permission) {
        Subject subject = new Subject(true, Collections.singleton(new WASPPrincipal(user)), Collections.EMPTY_SET, Collections.EMPTY_SET);
        try {
            Subject.doAs(subject, new PrivilegedAction() {
                public Object run() {
                    WaspSecurity.checkPermission(permission);
                    return null;
                }
            });
            return true;
        } catch (AccessControlException e) {
            return false;
        }
    }

    @Test
    public void invokersGetWhatThePolicyGrantsAndNoMore() {
        assertTrue(granted("alice", new WSInvokePermission("/svc", "op1")));
        // alice's grant names both the service and the operation, so neither another operation nor
        // another service matches it.
        assertFalse(granted("alice", new WSInvokePermission("/svc", "op2")));
        assertFalse(granted("alice", new WSInvokePermission("/other", "op1")));
        // bob has no direct ACLPermission; it reaches him through role admins.
        assertTrue(granted("bob", new ACLPermission("perm", 2)));
        // carol has no grants at all in setUp.
        assertFalse(granted("carol", new ACLPermission("perm", 1)));
    }

    @Test
    public void policyManagementServiceChecksTheInvoker() {
        final PolicyManagementImpl service = new PolicyManagementImpl();
        Subject bob = new Subject(true, Collections.singleton(new WASPPrincipal("bob")), Collections.EMPTY_SET, Collections.EMPTY_SET);
        // Runs as bob, who holds the admins role, so the service accepts the change.
        Boolean added = (Boolean) Subject.doAs(bob, new PrivilegedAction() {
            public Object run() {
                return Boolean.valueOf(service.addPermission(null, new WASPPrincipal("carol"), new WSInvokePermission("/svc")));
            }
        });
        assertTrue(added.booleanValue());
        // The grant added for carol names no operation, and it still covers op2 of /svc.
        assertTrue(granted("carol", new WSInvokePermission("/svc", "op2")));
        try {
            // Called outside any doAs, so no subject is present and reading the policy is refused.
            service.getPrincipalEntries();
            fail("anonymous invoker read the policy");
        } catch (AccessControlException e) {
            // refused
        }
    }
}
