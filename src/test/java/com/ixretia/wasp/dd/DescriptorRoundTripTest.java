/*
 * Checks that a deployment descriptor survives being written and read back, and that migration
 * renames an older serializer part. Class setup shuts down any running runtime and context, starts
 * a fresh context, installs an XML configurator, and registers the builder and writer factories as
 * initial references under the keys that Builder and Writer expose. Teardown destroys the context.
 * The round-trip test reads a packaged resource, writes it to bytes, reads those bytes back, and
 * compares the two written forms before checking individual parsed settings.
 */
package com.ixretia.wasp.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.namespace.QName;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.wasp.InitialReferencesRegistrar;

import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.Writer;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DescriptorRoundTripTest {

    /** The references the runtime registers at boot for reading and writing descriptors. */
    @BeforeClass
    public static void registerFactories() {
        Wasp.destroy(); // a runtime another test class left running, before its references are replaced
        Context.destroy();
        Context.doInitialization(false);
        XMLConfigurator configurator = new XMLConfigurator();
        InitialReferencesRegistrar.addInitialReference("org.garnetor.config.IConfigurator", configurator);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.config.Configurator", new Configurator());
        configurator.init(new HashMap(), false);
        // The two factories are registered after the configurator is initialised, so every test in
        // the class starts from the same set of references.
        InitialReferencesRegistrar.addInitialReference(Builder.BUILDER_FACTORY, new BuilderImpl.BuilderFactoryImpl());
        InitialReferencesRegistrar.addInitialReference(Writer.WRITER_FACTORY, new WriterImpl.WriterFactoryImpl());
    }

    @AfterClass
    public static void unregister() {
        Context.destroy();
    }

    /**
     * Writes into memory and returns the bytes, so the caller can compare them as UTF-8 text and
     * also feed them to a second builder.
     */
    private static byte[] write(DeploymentDescriptor dd) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Writer.createWriter().write(dd, out);
        return out.toByteArray();
    }

    @Test
    public void descriptorWrittenByWriterReadsBackEqual() throws Exception {
        // The resource URL is passed as the document location next to the stream. The second read
        // reuses it, so both reads differ only in their input bytes.
        String uri = getClass().getResource("roundtrip-package.xml").toExternalForm();
        Builder builder = Builder.createBuilder();
        builder.setResolvingMode(Builder.RESOLVE_NODEPS);
        InputStream in = getClass().getResourceAsStream("roundtrip-package.xml");
        DeploymentDescriptor dd = builder.read(uri, in);
        in.close();
        byte[] written = write(dd);

        Builder builder2 = Builder.createBuilder();
        builder2.setResolvingMode(Builder.RESOLVE_NODEPS);
        DeploymentDescriptor back = builder2.read(uri, new ByteArrayInputStream(written));

        // Writing the read-back descriptor must give the same text as the first write. This shows
        // that a second read and write loses or changes nothing.
        assertEquals(new String(written, "UTF-8"), new String(write(back), "UTF-8"));
        assertEquals("RoundTrip", back.getName());
        HeaderProcessor hp = (HeaderProcessor) back.getHeaderProcessors().get("HP");
        assertTrue(hp.getUnderstoodHeaders().contains(new QName("urn:test:headers", "Auth")));
        assertTrue(hp.isProcessingOutFaultMessages());
        assertFalse(hp.isProcessingOutMessages());
        assertFalse(hp.isNeedsBody());
        ServiceEndpoint se = (ServiceEndpoint) back.getServiceEndpoints().get("Svc");
        Processing p = se.getProcessing();
        // The endpoint's processing must be the very object registered under "Proc", not an equal
        // copy.
        assertSame(back.getProcessings().get("Proc"), p);
        assertTrue(p.isIgnorePushed());
        assertEquals(1, p.getHandlers().size());
        assertEquals(1, p.getSchemas().size());
        // handlers and header processors get their places in the chain in document order
        assertEquals(0, ((HeaderProcessorImpl) hp).getPosition());
        assertEquals(1, ((HandlerImpl) p.getHandlers().get(0)).getPosition());
    }

    @Test
    public void migratedRequestAttachmentSerializerPartTakesTheBuiltinAttachmentSerializerName() throws Exception {
        // The descriptor is built directly in code with the 1.0 package namespace, a dependency,
        // and one serialization whose preceding part uses the older namespace.
        DeploymentDescriptorImpl dd = new DeploymentDescriptorImpl();
        dd.setNamespace(DeploymentDescriptor.NAMESPACE_PACKAGE_1_0);
        dd.addDependency(new QName("http://ixretia.com/wasp", "DefaultWASPSerialization"), "4.0");
        org.ixretia.wasp.dd.Serialization ser = dd.addSerialization("Ser", "test.Ser", "test.Deser");
        ser.setPrecedingParts(new QName[] {new QName("http://ixretia.com/wasp", "RequestMessageAttachmentSerializer")});

        // The same Serialization object is checked after migrate returns true, so the renamed part
        // must be set on the existing object.
        assertTrue(com.ixretia.wasp.dd.bc.DescriptorMigrator.migrate(dd));
        assertEquals(new QName("http://ixretia.com/wasp/app/builtin_serialization", "MessageAttachmentSerializer"),
            ser.getPrecedingParts()[0]);
    }
}
