/*
 * Runs the code generators and checks their output: WSDL2Java and Java2WSDL through their main
 * methods and Ant tasks, Schema2Java through its factory, the holder task, and MethodInfo on its
 * own. Each test writes into its own subdirectory of one temporary directory. Generated Java is
 * built with the system compiler against the test classpath and loaded through a new
 * URLClassLoader to inspect signatures, while WSDL output is parsed with WSDL4J. setUp and
 * tearDown shut down any runtime the surrounding tests left, since the tools boot the client
 * configuration themselves.
 */
package com.garnetor.wasp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garnetor.util.Base64;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.serialization.ChoiceHelper;
import com.garnetor.wasp.tools.ant.HolderGeneratorTask;
import com.garnetor.wasp.tools.ant.Java2WSDLTask;
import com.garnetor.wasp.tools.ant.Template;
import com.garnetor.wasp.tools.ant.WSDL2JavaTask;
import com.garnetor.wasp.tools.common.util.MethodInfo;
import com.ixretia.wasp.client.CalcImpl;
import com.ixretia.wasp.client.TestServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.tools.common.FileCompilerIO;
import org.garnetor.wasp.tools.schema2java.Schema2Java;
import org.garnetor.wasp.tools.schema2java.Schema2JavaFactory;
import org.garnetor.wasp.types.RequestMessageAttachment;
import org.garnetor.wasp.types.ResponseMessageAttachment;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.webservice.Registry;
import org.apache.tools.ant.Project;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The code generation tools on the client configuration: WSDL2Java and Java2WSDL through their
 * command lines, Schema2Java through its factory; the generated Java must compile.
 */
public class CodeGenerationToolsTest {

    /** A class to describe in WSDL. */
    public static class Calc {
        /**
         * Two simple operations, add and echo, checked by name in the port type Java2WSDL writes
         * for this class.
         */
        public int add(int a, int b) { return a + b; }
        public String echo(String s) { return s; }
    }

    /** A class with an outgoing attachment before an incoming one. */
    public static class Exchange {
        /**
         * The outgoing attachment comes first and the incoming one second, which is the parameter
         * order MethodInfo is tested on.
         */
        public void swap(ResponseMessageAttachment out, RequestMessageAttachment in) {}
    }

    /**
     * Shared by all tests; each uses distinct subdirectory names, so generated outputs do not
     * overwrite each other.
     */
    private static File dir;

    @BeforeClass
    public static void setUp() throws Exception {
        Wasp.destroy(); // a runtime another test class left running; the tools boot the client configuration
        Context.destroy();
        dir = Files.createTempDirectory("wasp-tools").toFile();
    }

    @AfterClass
    public static void tearDown() {
        Wasp.destroy();
    }

    /**
     * The name has no leading slash, so Class.getResourceAsStream looks it up in this class's
     * package; the copy replaces any earlier one of the same name.
     */
    private static File resource(String name) throws Exception {
        File file = new File(dir, name);
        InputStream in = CodeGenerationToolsTest.class.getResourceAsStream(name);
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        return file;
    }

    /** Compiles every .java file under src into classes; returns the compiler's status. */
    private static int compile(File src, File classes) {
        List args = new ArrayList();
        args.add("-nowarn");
        args.add("-d");
        args.add(classes.getPath());
        args.add("-cp");
        args.add(System.getProperty("java.class.path"));
        collect(src, args);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        return javac.run(null, null, null, (String[]) args.toArray(new String[args.size()]));
    }

    /**
     * Walks directories depth-first and keeps only .java files, adding their paths as compiler
     * arguments after the options.
     */
    private static void collect(File f, List args) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) collect(files[i], args);
        } else if (f.getName().endsWith(".java")) {
            args.add(f.getPath());
        }
    }

    @Test
    public void wsdl2javaWritesCompilableInterfaceAndStructures() throws Exception {
        File wsdl = resource("hello.wsdl");
        File out = new File(dir, "wsdl2java");
        // -p names the package of the interface and -s the package of the structures; the WSDL
        // path comes last.
        com.garnetor.wasp.tools.wsdl2java.Main.main(new String[] {
            "-v4", "-d", out.getPath(), "-p", "hello.iface", "-s", "hello.types", wsdl.getPath() });

        assertTrue(new File(out, "hello/iface/HelloPortType.java").isFile());
        assertTrue(new File(out, "hello/types/Person.java").isFile());
        File classes = new File(dir, "wsdl2java-classes");
        classes.mkdirs();
        assertEquals(0, compile(out, classes));

        // With no parent given, URLClassLoader delegates to the system class loader, so generated
        // classes find the runtime and JAX-RPC types while loading their own from the compiled
        // directory.
        ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() });
        Class iface = loader.loadClass("hello.iface.HelloPortType");
        Class greet = loader.loadClass("hello.types.Greet");
        // The generated interface takes the Greet structure and returns GreetResponse, which shows
        // the wrapper elements became classes.
        Method m = iface.getMethod("greet", new Class[] { greet });
        assertEquals("hello.types.GreetResponse", m.getReturnType().getName());
        assertNotNull(loader.loadClass("hello.types.Person").getField("age"));
    }

    @Test
    public void wsdl2javaReturnsTheFirstOfTwoOutPartsAndHoldsTheOther() throws Exception {
        File out = new File(dir, "twoout");
        com.garnetor.wasp.tools.wsdl2java.Main.main(new String[] {
            "-v4", "-d", out.getPath(), "-p", "twoout", resource("twoout.wsdl").getPath() });
        File classes = new File(dir, "twoout-classes");
        classes.mkdirs();
        assertEquals(0, compile(out, classes));

        ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() });
        Class iface = loader.loadClass("twoout.TwoPortType");
        // The first output part becomes the int return value and the second an out parameter of
        // the StringHolder type.
        Method m = iface.getMethod("stats", new Class[] { javax.xml.rpc.holders.StringHolder.class });
        assertEquals(Integer.TYPE, m.getReturnType());
    }

    @Test
    public void schema2javaGeneratesJavaBeans() throws Exception {
        File xsd = resource("types.xsd");
        File out = new File(dir, "schema2java");
        Schema2Java schema2Java = Schema2JavaFactory.newInstance();
        // FileCompilerIO writes generated sources under out, in the types package, as JavaBeans.
        schema2Java.setCompilerIO(new FileCompilerIO(out));
        schema2Java.setTypesPackage("types");
        schema2Java.setTypesGeneratingMode(Schema2Java.MODE_TYPES_AS_JAVABEANS);
        schema2Java.process(xsd.getPath());

        File classes = new File(dir, "schema2java-classes");
        classes.mkdirs();
        assertEquals(0, compile(out, classes));

        ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() });
        Class address = loader.loadClass("types.Address");
        // Building must extend Address, showing that schema type extension became Java
        // inheritance.
        assertEquals("types.Address", loader.loadClass("types.Building").getSuperclass().getName());
        assertEquals(String[].class, address.getMethod("getTags", new Class[0]).getReturnType());
        Class color = loader.loadClass("types.Color");
        assertEquals("red", color.getField("red").get(null).toString());
        Class shapeClass = loader.loadClass("types.Shape");
        assertNotNull(shapeClass.getMethod("getDiscriminator", new Class[0]));
        // the runtime finds the member chosen by the discriminator constants of the generated class
        Object shape = shapeClass.newInstance();
        shapeClass.getMethod("setSquare", new Class[] { Integer.class }).invoke(shape, new Object[] { Integer.valueOf(3) });
        assertEquals("SQUARE", ChoiceHelper.getChoiceDiscriminatorString(shape, shapeClass));
    }

    @Test
    public void java2wsdlWritesWsdlThatWsdl4jReads() throws Exception {
        File out = new File(dir, "java2wsdl");
        // The mapping ties this test's package, which holds the nested Calc class, to the urn:calc
        // target namespace checked below.
        com.garnetor.wasp.tools.java2wsdl.Main.main(new String[] {
            "-d", out.getPath(), "--package-mapping", "com.garnetor.wasp.tools=urn:calc", Calc.class.getName() });

        File[] files = out.listFiles();
        // Exactly one file is expected, so files[0] is the WSDL document itself.
        assertEquals(1, files.length);
        Definition def = WSDLFactory.newInstance().newWSDLReader().readWSDL(files[0].getPath());
        assertEquals("urn:calc", def.getTargetNamespace());
        PortType portType = (PortType) def.getPortTypes().values().iterator().next();
        assertNotNull(portType.getOperation("add", null, null));
        assertNotNull(portType.getOperation("echo", null, null));
        assertEquals(1, def.getServices().size());
    }

    @Test
    public void methodInfoKeepsTheOutputDimeWhenAnInAttachmentFollowsAnOutOne() throws Exception {
        // attachments are the MessageAttachment types, as a configuration with a MIME type gives them
        TypeMappingContext attachments = (TypeMappingContext) Proxy.newProxyInstance(
            TypeMappingContext.class.getClassLoader(), new Class[] { TypeMappingContext.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return ((String) args[0]).endsWith("MessageAttachment") ? "application/octet-stream" : null;
                }
            });
        Method swap = Exchange.class.getMethod("swap", new Class[] {
            ResponseMessageAttachment.class, RequestMessageAttachment.class });
        // MethodInfo is built directly from the reflected method, so no runtime or WSDL is
        // involved.
        MethodInfo info = new MethodInfo(swap, new HashSet(), null, attachments, false, true);
        assertTrue(info.isDIMEOutputMessage());
    }

    @Test
    public void wsdl2javaOfJava2wsdlOutputKeepsTheDeclaredException() throws Exception {
        File wsdl = new File(dir, "checker");
        // CalcImpl is described in WSDL and then generated back to Java, so its declared exception
        // must survive both steps.
        com.garnetor.wasp.tools.java2wsdl.Main.main(new String[] {"-d", wsdl.getPath(), CalcImpl.class.getName()});
        File out = new File(dir, "checker-client");
        com.garnetor.wasp.tools.wsdl2java.Main.main(new String[] {
            "-v4", "-d", out.getPath(), "-p", "gen", wsdl.listFiles()[0].getPath()});
        File classes = new File(dir, "checker-classes");
        classes.mkdirs();
        assertEquals(0, compile(out, classes));

        ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() });
        assertEquals(Exception.class, loader.loadClass("gen.BadValue").getSuperclass());
        Method check = loader.loadClass("gen.CalcImpl").getMethod("check", new Class[] { Integer.TYPE });
        assertEquals("gen.BadValue", check.getExceptionTypes()[0].getName());
        // the client proxy finds the fault mapping of the .xmap file by this signature
        String xmap = new String(Files.readAllBytes(new File(out, "gen/CalcImpl.xmap").toPath()), "UTF-8");
        // The signature is Base64 of the UTF-8 bytes of SignatureHelper's method signature,
        // matched against the attribute written in the .xmap.
        String signature = new String(Base64.encode(SignatureHelper.getSignature(check).getBytes("UTF-8"), false), "UTF-8");
        assertTrue(xmap, xmap.indexOf("method='check' signature='" + signature + "'") > 0);
    }

    @Test
    public void wsdl2javaAntTaskCompilesTheServiceGivenAsQName() throws Exception {
        WSDL2JavaTask task = new WSDL2JavaTask();
        task.setProject(new Project());
        File out = new File(dir, "ant-wsdl2java");
        // The generated service is given in {namespace}local form, which the task must parse as a
        // QName.
        task.setWSDLFile(resource("hello.wsdl").getPath());
        task.setOutputDirectory(out.getPath());
        task.setInterfacePackage("anthello");
        task.setGeneratedService("{urn:hello}HelloService");
        task.execute();
        assertTrue(new File(out, "anthello/HelloPortType.java").isFile());
    }

    @Test
    public void java2wsdlAntTaskTakesNestedEndpointAndServiceName() throws Exception {
        Java2WSDLTask task = new Java2WSDLTask();
        task.setProject(new Project());
        File out = new File(dir, "ant-java2wsdl");
        task.setDir(out.getPath());
        task.setClass(Calc.class.getName());
        // Nested elements map Calc to an endpoint URL and to a service name; both are checked in
        // the written WSDL.
        Template.ClassMapElement endpoint = new Template.ClassMapElement();
        endpoint.setName(Calc.class.getName());
        endpoint.setMapTo("http://localhost:6060/antcalc");
        task.addClass2Endpoint(endpoint);
        Template.MapClass2ServiceNameElement name = new Template.MapClass2ServiceNameElement();
        name.setClass(Calc.class.getName());
        name.setServiceName("AntCalc");
        task.addClass2ServiceName(name);
        task.execute();

        Definition def = WSDLFactory.newInstance().newWSDLReader().readWSDL(out.listFiles()[0].getPath());
        javax.wsdl.Service service = (javax.wsdl.Service) def.getServices().values().iterator().next();
        assertEquals("AntCalc", service.getQName().getLocalPart());
        String wsdl = new String(Files.readAllBytes(out.listFiles()[0].toPath()), "UTF-8");
        assertTrue(wsdl, wsdl.indexOf("location=\"http://localhost:6060/antcalc\"") > 0);
    }

    @Test
    public void holderAntTaskKeepsThePackageOfTheClassName() throws Exception {
        HolderGeneratorTask task = new HolderGeneratorTask();
        task.setProject(new Project());
        File out = new File(dir, "ant-holder");
        // The class name carries the package, so the holder is expected to begin with that package
        // declaration.
        task.setClassName("antholder.PersonHolder");
        task.setValuetype("antholder.Person");
        task.setDir(out.getPath());
        task.execute();
        String holder = new String(Files.readAllBytes(new File(out, "PersonHolder.java").toPath()), "UTF-8");
        assertTrue(holder, holder.startsWith("package antholder;"));
    }

    @Test
    public void holderAntTaskSkipsATypeWithAJaxRpcHolder() throws Exception {
        HolderGeneratorTask task = new HolderGeneratorTask();
        task.setProject(new Project());
        File out = new File(dir, "ant-holder-int");
        // int already has a JAX-RPC holder, so the task writes nothing and never creates the
        // output directory.
        task.setValuetype("int");
        task.setDir(out.getPath());
        task.execute();
        assertTrue(!out.exists());
    }

    @Test
    public void javaAsyncOutputCallsBeginAfterASyncCall() throws Exception {
        File wsdl = new File(dir, "async-wsdl");
        com.garnetor.wasp.tools.java2wsdl.Main.main(new String[] {"-d", wsdl.getPath(), CalcImpl.class.getName()});
        File out = new File(dir, "async-client");
        // The java-async language adds begin and end variants of each operation to the generated
        // interface.
        com.garnetor.wasp.tools.wsdl2java.Main.main(new String[] {
            "-l", "java-async", "-d", out.getPath(), "-p", "asyncgen", wsdl.listFiles()[0].getPath()});
        File classes = new File(dir, "async-client-classes");
        classes.mkdirs();
        assertEquals(0, compile(out, classes));

        String base = TestServer.start();
        try {
            Registry.publish("/gencalc/", new CalcImpl());
            // The source output directory is also on the path, so non-class files generated there
            // can be loaded as resources alongside the compiled classes.
            ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL(), out.toURI().toURL() });
            Class iface = loader.loadClass("asyncgen.CalcImpl");
            Object calc = Registry.lookup(base + "/gencalc/wsdl", iface);
            Class[] ints = new Class[] { Integer.TYPE, Integer.TYPE };
            Object[] args = new Object[] { Integer.valueOf(2), Integer.valueOf(3) };
            // A synchronous call is made first; beginAdd then returns a conversation that endAdd
            // takes to yield the same sum, after which the conversation is finished.
            assertEquals(Integer.valueOf(5), iface.getMethod("add", ints).invoke(calc, args));
            AsyncConversation conversation = (AsyncConversation) iface.getMethod("beginAdd", ints).invoke(calc, args);
            assertEquals(Integer.valueOf(5), iface.getMethod("endAdd", new Class[] { AsyncConversation.class })
                .invoke(calc, new Object[] { conversation }));
            conversation.finish();
        } finally {
            Wasp.destroy(); // the other tests boot the client configuration again
            Context.destroy();
        }
    }
}
