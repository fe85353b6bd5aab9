/*
 * Prepares a server home in a new temporary directory, boots it and returns its URL to callers.
 * The home gets the shipped server configuration with ENTRIES inserted before its closing tag, the
 * shipped log configuration, two system packages copied from resources and the EJB_PACKAGE
 * descriptor. The URL and the configurator instance registered in Context after boot are cached.
 * start boots again whenever no configurator is registered or a different one is.
 */
package com.garnetor.wasp.jndi;

import com.ixretia.wasp.client.TestServer;
import com.ixretia.wasp.ejb.Calc;
import com.ixretia.wasp.ejb.CalcBean;
import com.ixretia.wasp.ejb.CalcHome;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;

/**
 * Starts the server inside the stand-in application server (again when another test class has
 * replaced the runtime): shipped configuration plus the JNDI service, EjbModule and two JNDI
 * finder entries; the JNDI and EJB packages under
 * app/system/ and the test EJB package under app/calcejb.
 */
public final class HostTestServer {

    public static final String FACTORY = "appserver.naming.AppServerInitialContextFactory";

    /**
     * Adds a JNDI service that lets through only greeting and rows, with everything else excluded,
     * an EJB module mapping ejb/Calc to the home and bean classes, and two finder entries whose
     * instantiators resolve names by prefix.
     */
    private static final String ENTRIES =
        "<module name=\"JNDIContextAccessor\" loader=\"com.garnetor.wasp.jndi.service.JNDIContextAccessorModule\" classSpace=\"root.wasp\"/>\n"
        + "<JNDIServiceConfig name=\"jndi_connector\">\n"
        + "  <includes>greeting</includes><includes>rows</includes><excludes>*</excludes>\n"
        + "  <properties propertyName=\"java.naming.factory.initial\" propertyValue=\"" + FACTORY + "\"/>\n"
        + "</JNDIServiceConfig>\n"
        + "<module name=\"EjbModule\" loader=\"com.ixretia.wasp.ejb.EjbModule\" classSpace=\"root.wasp\"/>\n"
        + "<EJBServiceConfig name=\"ejb_webservice\">\n"
        + "  <properties propertyName=\"java.naming.factory.initial\" propertyValue=\"" + FACTORY + "\"/>\n"
        + "  <properties propertyName=\"appserver.ejb.ejb/Calc\" propertyValue=\"" + CalcHome.class.getName() + " " + CalcBean.class.getName() + "\"/>\n"
        + "</EJBServiceConfig>\n"
        + "<JNDIFinderConfig name=\"first\"><instantiator instantiatorClass=\"" + PrefixInstantiator.First.class.getName() + "\"/></JNDIFinderConfig>\n"
        + "<JNDIFinderConfig name=\"second\"><instantiator instantiatorClass=\"" + PrefixInstantiator.Second.class.getName() + "\"/></JNDIFinderConfig>\n";

    /**
     * Publishes the bean found at JNDI name ejb/Calc, as mapped in ENTRIES, as a Java service at
     * path /calcejb with the Calc interface.
     */
    private static final String EJB_PACKAGE =
        "<package xmlns=\"http://ixretia.com/wasp/package/1.3\" xmlns:tns=\"urn:test:calcejb\"\n"
        + "         targetNamespace=\"urn:test:calcejb\" name=\"CalcEjb\" version=\"1.0\">\n"
        + "  <service-instance name=\"CalcInstance\" implementation-class=\"jndi:ejb/Calc:" + CalcHome.class.getName() + "\"/>\n"
        + "  <service-endpoint name=\"Calc\" path=\"/calcejb\" service-type=\"java\"\n"
        + "                    service-instance=\"tns:CalcInstance\" interface=\"" + Calc.class.getName() + "\"/>\n"
        + "</package>\n";

    private static String url;
    private static Object configurator;

    private HostTestServer() {
    }

    private static String resource(String name) throws Exception {
        // Resources are looked up by absolute name, from the root of the classpath seen by the
        // Wasp class.
        InputStream in = Wasp.class.getResourceAsStream("/" + name);
        String text = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return text;
    }

    private static void write(File home, String name, String text) throws Exception {
        File file = new File(home, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    public static synchronized String start() throws Exception {
        // Boots when nothing was booted yet, when the registry no longer has a configurator, or
        // when its configurator is not the one recorded after the last boot; synchronized keeps
        // two callers from booting at once.
        if (url == null || !Context.isRegistered("org.garnetor.config.IConfigurator")
                || Context.getInstance("org.garnetor.config.IConfigurator") != configurator) {
            // This system property names the delegate class and is set before the server boots.
            System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", PortableRemoteObjectDelegate.class.getName());
            File home = Files.createTempDirectory("wasp-host").toFile();
            write(home, "conf/server.xml", resource("conf/server.xml")
                .replace("</config>", ENTRIES + "</config>"));
            write(home, "conf/log4j.config", resource("conf/log4j.config"));
            write(home, "app/system/jndi/WASP-INF/package.xml", resource("etc/app/system/jndi/WASP-INF/package.xml"));
            write(home, "app/system/ejb/WASP-INF/package.xml", resource("etc/app/system/ejb/WASP-INF/package.xml"));
            write(home, "app/calcejb/WASP-INF/package.xml", EJB_PACKAGE);
            url = TestServer.boot(home);
            // Recorded so the next call can spot a replacement of the runtime.
            configurator = Context.getInstance("org.garnetor.config.IConfigurator");
        }
        return url;
    }
}
