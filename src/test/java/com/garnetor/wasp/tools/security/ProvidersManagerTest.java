/*
 * Runs the ProvidersManager command line against a temporary server config, then reads the result
 * back through a SecurityModuleHelper pointed at the same file. The first test adds two providers,
 * marks one as accepting and initiating, and removes it. The second test applies provider and
 * authorization settings to one binding of a service that has two. Each helper() call builds a new
 * helper, so what the next command-line run writes is read fresh.
 */
package com.garnetor.wasp.tools.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.tools.security.ui.SecurityModuleHelper;
import com.garnetor.wasp.tools.security.ui.SecurityProviderData;

import java.io.File;
import java.nio.file.Files;

import org.ixretia.wasp.admin.ServiceEndpoint;
import org.junit.Before;
import org.junit.Test;

/**
 * The providers command line on a config file, read back through the settings GUI's helper.
 */
public class ProvidersManagerTest {

    /**
     * Path of the config file, rewritten for every test by setUp.
     */
    private String config;

    @Before
    public void setUp() throws Exception {
        File file = new File(Files.createTempDirectory("providers").toFile(), "server.xml");
        // One service instance, Calc, has two bindings, /calc and /calc/get, and the security
        // preferences start empty.
        Files.write(file.toPath(), ("<config name=\"main\">\n"
                + "  <securityPreferences name=\"main\"/>\n"
                + "  <ServiceInstance name=\"Calc\" class=\"x.CalcImpl\"/>\n"
                + "  <ServiceBinding name=\"/calc\" classRef=\"Calc\"/>\n"
                + "  <GetServiceBinding name=\"/calc/get\" classRef=\"Calc\"/>\n"
                + "</config>\n").getBytes("UTF-8"));
        config = file.getPath();
    }

    /**
     * A new helper for each read, so what it reports always comes from the file as it is at that
     * moment.
     */
    private SecurityModuleHelper helper() {
        SecurityModuleHelper helper = new SecurityModuleHelper();
        helper.setConfigFile(config);
        return helper;
    }

    @Test
    public void addedProvidersAreAcceptingAndInitiatingUntilRemoved() {
        // Each -c gives the class of the --add before it; -a foo and -i foo mark foo as the
        // accepting and the initiating provider.
        ProvidersManager.main(new String[] {"--file=" + config, "--add=foo", "-c", "com.x.Foo",
                "--add=bar", "-c", "com.x.Bar", "-a", "foo", "-i", "foo"});
        SecurityModuleHelper helper = helper();
        SecurityModuleConfig.SecurityProvider[] providers = helper.getSecurityProviders();
        assertEquals(2, providers.length);
        SecurityProviderData[] datas = helper.getSecurityProviderDatas(providers);
        // Pairs datas[i] with providers[i], so this relies on getSecurityProviderDatas keeping the
        // order of the array it is given.
        for (int i = 0; i < datas.length; i++) {
            boolean foo = datas[i].name.equals("foo");
            assertEquals(foo ? "com.x.Foo" : "com.x.Bar", providers[i].getProviderClass());
            assertEquals(foo, datas[i].accepting);
            assertEquals(foo, datas[i].initiating);
        }

        // A separate run that only removes foo; bar must survive unchanged.
        ProvidersManager.main(new String[] {"--file=" + config, "--rem=foo"});
        helper = helper();
        datas = helper.getSecurityProviderDatas(helper.getSecurityProviders());
        assertEquals(1, datas.length);
        assertEquals("bar", datas[0].name);
        // bar was never named by -a or -i, so it remains neither accepting nor initiating.
        assertFalse(datas[0].accepting || datas[0].initiating);
    }

    @Test
    public void endpointSettingsApplyToTheNamedBindingOnly() {
        ProvidersManager.main(new String[] {"--file=" + config, "--add=foo", "-c", "com.x.Foo"});
        // -b selects the /calc binding; -a foo and --az-on apply to that endpoint only.
        ProvidersManager.main(new String[] {"--file=" + config, "-b", "/calc", "-a", "foo", "--az-on"});
        SecurityModuleHelper helper = helper();
        ServiceEndpoint[] endpoints = helper.getServiceEndpoints();
        // One endpoint for each binding in the config: /calc and /calc/get.
        assertEquals(2, endpoints.length);
        for (int i = 0; i < endpoints.length; i++) {
            boolean post = endpoints[i].path.equals("/calc");
            assertEquals("Calc", endpoints[i].serviceInstance.name);
            // The expected transport method is 0 for /calc and 4 for the other binding.
            assertEquals(post ? 0 : 4, endpoints[i].transportMethod);
            // Selects this endpoint, so the PerEnd queries that follow report its settings; index
            // 0 is foo, the only provider.
            helper.setEndpointPath(endpoints[i].serviceInstance, endpoints[i].path, endpoints[i].transportMethod);
            assertEquals(post, helper.isAuthorizationRequiredPerEnd());
            assertEquals(post, helper.getSecurityProviderDatasPerEnd(helper.getSecurityProviders())[0].accepting);
        }
    }
}
