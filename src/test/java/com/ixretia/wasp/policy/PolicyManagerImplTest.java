/*
 * Builds a minimal install location in a temporary directory with a configuration and a policy
 * file, starts the context by hand from that configuration, and loads a PolicyManagerImpl from its
 * PolicyManager module entry before every test. The tests query effective policies: the attachment
 * applies to the path /demo/Hello only, makes WSA04 required with a preference, rejects WSA03 and
 * carries an expiry already past. Removing the policy file's URL detaches it, and a policy or an
 * attachment can also be parsed from a stream.
 */
package com.ixretia.wasp.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.PolicyUsage;
import org.ixretia.wasp.policy.assertion.ExpirationAssertion;
import org.ixretia.wasp.policy.assertion.SpecVersionAssertion;
import org.junit.Before;
import org.junit.Test;

public class PolicyManagerImplTest {

    /**
     * The two addressing namespaces named in the policy file's SpecVersion assertions; they also
     * serve as keys when looking assertions up.
     */
    private static final String WSA04 = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    private static final String WSA03 = "http://schemas.xmlsoap.org/ws/2003/03/addressing";

    private PolicyManagerImpl manager;
    private File location;

    private static void write(File f, String s) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes("UTF-8"));
        out.close();
    }

    @Before
    public void loadManager() throws Exception {
        // createTempFile reserves a unique name; deleting the file frees it so mkdirs can create a
        // directory of that name.
        location = File.createTempFile("wasp", "");
        location.delete();
        new File(location, "conf").mkdirs();
        // Declares the class spaces, the PolicyManager module with policy.xml as its default
        // policy, and the element names mapped to the domain expression and assertion classes the
        // policy file uses.
        write(new File(location, "conf/wasp.xml"), "<config name='main'><preferences name='main'/>"
                + "<waspClassSpace>root.wasp</waspClassSpace><serviceDefaultParentClassSpace>root.services</serviceDefaultParentClassSpace>"
                + "<classSpace name='root'><classSpace name='wasp'/><classSpace name='services'/></classSpace>"
                + "<module name='PolicyManager' loader='com.ixretia.wasp.policy.PolicyManagerImpl' classSpace='root.wasp' defaultPolicy='policy.xml'/>"
                + "<domainExpression name='wasp:ServiceEndpointReference' xmlns:wasp='http://ixretia.com/wasp/policy/1.0'"
                + " class='org.ixretia.wasp.webservice.ServiceEndpointReference'/>"
                + "<policyAssertion name='wsu:Expires' xmlns:wsu='http://schemas.xmlsoap.org/ws/2002/07/utility'"
                + " class='org.ixretia.wasp.policy.assertion.ExpirationAssertion'/>"
                + "<policyAssertion name='wsp:SpecVersion' xmlns:wsp='http://schemas.xmlsoap.org/ws/2002/12/policy'"
                + " class='org.ixretia.wasp.policy.assertion.SpecVersionAssertion'/></config>");
        // One attachment for /demo/Hello whose ExactlyOne offers WSA04 as required with preference
        // 10 and WSA03 as rejected, plus an expiry already in the past.
        write(new File(location, "conf/policy.xml"), "<wsp:Policies xmlns:wsp='http://schemas.xmlsoap.org/ws/2002/12/policy'"
                + " xmlns:wsu='http://schemas.xmlsoap.org/ws/2002/07/utility' xmlns:wasp='http://ixretia.com/wasp/policy/1.0'>"
                + "<wsp:PolicyAttachment><wsp:AppliesTo><wasp:ServiceEndpointReference><wasp:Path>/demo/Hello</wasp:Path>"
                + "</wasp:ServiceEndpointReference></wsp:AppliesTo><wsp:Policy><wsp:ExactlyOne>"
                + "<wsp:SpecVersion URI='" + WSA04 + "' wsp:Usage='wsp:Required' wsp:Preference='10'/>"
                + "<wsp:SpecVersion URI='" + WSA03 + "' wsp:Usage='wsp:Rejected'/></wsp:ExactlyOne>"
                + "<wsu:Expires>2001-01-01T00:00:00Z</wsu:Expires></wsp:Policy></wsp:PolicyAttachment></wsp:Policies>");

        Map args = new HashMap();
        args.put("wasp.location", location.getAbsolutePath());
        args.put("wasp.config.location", "conf/wasp.xml");
        XMLConfigurator configurator = new XMLConfigurator();
        configurator.init(args);
        Wasp.destroy(); // a runtime another test class left running, before its references are replaced
        Context.destroy();
        // An empty context receives this test's configurators by hand before class spaces are set
        // up, so the module lookup below reads this configuration and not one left by another
        // test.
        Context.doInitialization(false);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.config.IConfigurator", configurator);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.config.Configurator", new Configurator());
        ClassSpaceHelper.initializeClassSpaces(new Configurator(), getClass().getClassLoader(), getClass().getClassLoader());
        manager = new PolicyManagerImpl();
        manager.load(Configurator.getConfigurable("module", "PolicyManager"));
    }

    @Test
    public void attachedPolicyIsTheEndpointsEffectivePolicy() throws Exception {
        EffectivePolicy ep = manager.getEffectivePolicy(new EndpointReference("http://localhost:6060/demo/Hello"));
        // getAssertion takes a template: a SpecVersion with WSA04 and no usage finds the matching
        // assertion, whose preference and usage then come from the file.
        SpecVersionAssertion wsa04 = (SpecVersionAssertion) ep.getAssertion(new SpecVersionAssertion(WSA04, null));
        assertEquals(10, wsa04.getPreference());
        assertEquals(PolicyUsage.REQUIRED, wsa04.getUsage());
        assertEquals(PolicyUsage.REJECTED, ep.getAssertion(new SpecVersionAssertion(WSA03, null)).getUsage());
        ExpirationAssertion expires = (ExpirationAssertion) ep.getAssertion(new ExpirationAssertion(null, null));
        // The expiry in the file lies in the past, so it is before the current time.
        assertEquals(true, expires.getExpires().before(new Date()));

        EffectivePolicy other = manager.getEffectivePolicy(new EndpointReference("http://localhost:6060/demo/Other"));
        // No attachment applies to /demo/Other, so the same lookup yields null.
        assertNull(other.getAssertion(new SpecVersionAssertion(WSA04, null)));
    }

    @Test
    public void removingThePolicyFileDetachesItsPolicies() throws Exception {
        // The policy is removed by the file: URL of conf/policy.xml, the file the module's default
        // policy named.
        String url = new File(location, "conf/policy.xml").toURL().toExternalForm();
        EndpointReference hello = new EndpointReference("http://localhost:6060/demo/Hello");
        assertNotNull(manager.getEffectivePolicy(hello).getAssertion(new SpecVersionAssertion(WSA04, null)));
        manager.removePolicy(url);
        assertNull(manager.getEffectivePolicy(hello).getAssertion(new SpecVersionAssertion(WSA04, null)));
    }

    @Test
    public void policyAndAttachmentAreLoadedFromAStream() throws Exception {
        String policy = "<wsp:Policy xmlns:wsp='http://schemas.xmlsoap.org/ws/2002/12/policy'>"
                + "<wsp:SpecVersion URI='" + WSA04 + "' wsp:Usage='wsp:Required'/></wsp:Policy>";
        // The parsed policy holds one element, its single SpecVersion; the attachment call returns
        // an array of length one for the one attachment in the stream.
        assertEquals(1, manager.loadPolicy(new StreamSource(new StringReader(policy))).getElements().length);
        assertEquals(1, manager.loadPolicyAttachment(new StreamSource(new StringReader("<wsp:PolicyAttachment"
                + " xmlns:wsp='http://schemas.xmlsoap.org/ws/2002/12/policy' xmlns:wasp='http://ixretia.com/wasp/policy/1.0'>"
                + "<wsp:AppliesTo><wasp:ServiceEndpointReference><wasp:Path>/demo/Other</wasp:Path></wasp:ServiceEndpointReference>"
                + "</wsp:AppliesTo>" + policy + "</wsp:PolicyAttachment>"))).length);
    }
}
