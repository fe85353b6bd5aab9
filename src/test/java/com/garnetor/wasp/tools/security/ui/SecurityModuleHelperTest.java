/*
 * Drives SecurityModuleHelper against an AdminService built as a dynamic proxy, with no file
 * involved. The helper reads the security preferences element through getPreferences, changes are
 * made through its provider API, and flush sends the element back through setPreferences together
 * with metadata describing it. The first test checks that the sent element keeps the existing
 * provider and adds the new one. The second test checks that a save refused by the service reaches
 * the caller as a RuntimeWrappedException.
 */
package com.garnetor.wasp.tools.security.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.wasp.config.SecurityModuleConfig;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Security settings edited on a server through its Administration service: the preferences come
 * as XML and go back as XML.
 */
public class SecurityModuleHelperTest {

    /** The server's side: hands out its preferences element and keeps what is sent back. */
    private static class Server implements InvocationHandler {
        /**
         * Returned unchanged from every getPreferences call.
         */
        Element preferences;
        /**
         * Filled from the two arguments of the last setPreferences call; they stay null until
         * flush sends.
         */
        PrefsMetadata savedMetadata;
        Element saved;

        /**
         * Dispatches on the method name only; any call other than these two throws, so a helper
         * that uses other service methods fails the test.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("getPreferences")) {
                return preferences;
            }
            if (method.getName().equals("setPreferences")) {
                savedMetadata = (PrefsMetadata) args[0];
                saved = (Element) args[1];
                return null;
            }
            throw new UnsupportedOperationException(method.getName());
        }
    }

    @Test
    public void preferencesReadFromTheServerAreSentBackWithTheChanges() throws Exception {
        Server server = new Server();
        // One existing provider, foo, which the preferences also name as the initiating provider.
        String xml = "<securityPreferences name=\"main\" initiatingSecurityProvider=\"foo\">"
                + "<securityProvider providerName=\"foo\" providerClass=\"com.x.Foo\"/></securityPreferences>";
        server.preferences = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        SecurityModuleHelper helper = new SecurityModuleHelper();
        // Setting the service instead of a config file makes the helper read and write the
        // preferences through the proxy.
        helper.setConfigService((AdminService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {AdminService.class}, server));

        SecurityProviderData[] datas = helper.getSecurityProviderDatas(helper.getSecurityProviders());
        assertEquals("foo", datas[0].name);
        // The initiating flag comes from the attribute on securityPreferences, not from the
        // provider element.
        assertTrue(datas[0].initiating);

        SecurityModuleConfig.SecurityProvider bar = helper.newSecurityProvider();
        bar.setProviderName("bar");
        bar.setProviderClass("com.x.Bar");
        // Keeps foo as it was read and appends bar; the order matters, since item(1) below must be
        // bar.
        helper.setSecurityProviders(new SecurityModuleConfig.SecurityProvider[] {helper.getSecurityProviders()[0], bar});
        // flush is the step that calls setPreferences; before it, server.saved is still null.
        helper.flush();

        // The metadata must identify the preferences by name, element type, the element's name
        // attribute and the configuration interface.
        assertEquals("SecurityPreferences", server.savedMetadata.name);
        assertEquals("securityPreferences", server.savedMetadata.type);
        assertEquals("main", server.savedMetadata.typeSpecific);
        assertEquals(SecurityModuleConfig.class.getName(), server.savedMetadata.configurationIface);
        assertEquals(2, server.saved.getElementsByTagName("securityProvider").getLength());
        assertEquals("bar", ((Element) server.saved.getElementsByTagName("securityProvider").item(1)).getAttribute("providerName"));
    }

    @Test
    public void saveRefusedByTheServerIsReported() throws Exception {
        final Element preferences = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<securityPreferences name=\"main\"/>".getBytes("UTF-8"))).getDocumentElement();
        SecurityModuleHelper helper = new SecurityModuleHelper();
        // Every method except getPreferences throws AdminServiceException, so the save itself is
        // refused.
        helper.setConfigService((AdminService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {AdminService.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("getPreferences")) {
                            return preferences;
                        }
                        throw new AdminServiceException("read-only");
                    }
                }));
        // Nothing has been edited, yet flush must still call the service beyond getPreferences, or
        // no exception would come and fail would run.
        try {
            helper.flush();
            fail("refused save reported as done");
        } catch (RuntimeWrappedException e) {
            // The server's message must survive the wrapping.
            assertTrue(e.getMessage(), e.getMessage().indexOf("read-only") >= 0);
        }
    }
}
