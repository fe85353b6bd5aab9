/*
 * Collects the items of one kind, such as handlers, interceptors, serializations or type mappings,
 * that apply to a processing, and returns them as the list an ordering graph yields. Each public
 * method picks a stateless strategy object; extractProcessingsAsList fills a fresh graph first
 * from the pushing exports of descriptors that p's descriptor depends on, then from p and its
 * nested processings. A visited set shared across that whole walk makes each processing count
 * once, and each strategy adds its item kind to the graph keyed by the item's name.
 */
package com.ixretia.wasp.dd;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.Export;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.Handler;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.TypeMapping;
import org.ixretia.wasp.webservice.PublishException;

public class DescriptorHelper {
    /**
     * export is null when items come from the processing itself; otherwise the strategy may read
     * the export's own lists, with p passed as context.
     */
    static interface ProcessingExtractor {
        void extract(QNameDAG graph, Processing p, Export export);
    }

    public static Iterator getProcessedFaultSerializations(Processing p) throws PublishException {
        return extractProcessings(p, FAULT_SERIALIZATION_EXTRACTOR);
    }

    public static Iterator getProcessedHeaderProcessors(Processing p) throws PublishException {
        return extractProcessings(p, HEADER_PROCESSOR_EXTRACTOR);
    }

    public static List getProcessedHeaderProcessorsAsList(Processing p) throws PublishException {
        return extractProcessingsAsList(p, HEADER_PROCESSOR_EXTRACTOR);
    }

    public static Iterator getProcessedHandlers(Processing p) throws PublishException {
        return extractProcessings(p, HANDLER_EXTRACTOR);
    }

    public static List getProcessedHandlersAsList(Processing p) throws PublishException {
        return extractProcessingsAsList(p, HANDLER_EXTRACTOR);
    }

    public static Iterator getProcessedSerializations(Processing p) throws PublishException {
        return extractProcessings(p, SERIALIZATION_EXTRACTOR);
    }

    public static Iterator getProcessedInterceptors(Processing p) throws PublishException {
        return extractProcessings(p, INTERCEPTOR_EXTRACTOR);
    }

    public static Iterator getProcessedTypeMappings(Processing p) throws PublishException {
        return extractProcessings(p, TYPE_MAPPING_EXTRACTOR);
    }

    public static Iterator getProcessedSchemaProcessings(Processing p) throws PublishException {
        return extractProcessings(p, SCHEMA_PROCESSING_EXTRACTOR);
    }

    private static Iterator extractProcessings(Processing p, ProcessingExtractor e)
            throws PublishException {
        // Only wraps the list result in an iterator.
        return extractProcessingsAsList(p, e).iterator();
    }

    private static List extractProcessingsAsList(Processing p, ProcessingExtractor e)
            throws PublishException {
        // A new graph and visited set on each call, so nothing carries over from earlier calls.
        QNameDAG g = new QNameDAG();
        Set v = new HashSet();
        // With ignore-pushed set, only p and its nested processings feed the graph.
        if (!p.isIgnorePushed()) {
            DeploymentDescriptor dd = p.getDeploymentDescriptor();
            if (dd != null) {
                for (Iterator it = dd.getDependencies().iterator(); it.hasNext();) {
                    Dependency dependency = (Dependency) it.next();
                    DeploymentDescriptor ddd = dependency.getReferredDeploymentDescriptor();
                    if (ddd != null) {
                        for (Iterator it2 = ddd.getExports().iterator(); it2.hasNext();) {
                            Export export = (Export) it2.next();
                            // Only exports marked push contribute: their processings are walked
                            // first, then the strategy reads the export's own item lists with p as
                            // context.
                            if (export.isPush()) {
                                for (Iterator i = export.getProcessings().iterator(); i.hasNext();) {
                                    extractProcessing(g, (Processing) i.next(), e, v);
                                }
                                e.extract(g, p, export);
                            }
                        }
                    }
                }
            }
        }
        // p goes in last; if a pushed export already reached a processing equal to p, the visited
        // set skips it here.
        extractProcessing(g, p, e, v);
        // Example: an export pushing processing A with handler h1, and p holding handler h2, gives
        // insertions A, h1, the export's handlers, then p and h2, and the result is whatever
        // getSortedObjects returns.
        return g.getSortedObjects();
    }

    private static void extractProcessing(QNameDAG g, Processing p, ProcessingExtractor extractor,
            Set v) {
        // Marking before recursing stops a cycle of nested processings from looping and keeps a
        // processing reached through two parents from being added twice.
        if (!v.contains(p)) {
            v.add(p);
            // Nested processings are inserted before their parent.
            for (Iterator i = p.getProcessings().iterator(); i.hasNext();) {
                extractProcessing(g, (Processing) i.next(), extractor, v);
            }
            // The processing itself is entered with true, while the strategies pass false for the
            // items they add.
            g.insertOrderInfo(p, p.getName(), true);
            extractor.extract(g, p, null);
        }
    }

    /**
     * This strategy and the next three read the export's list when one is given and the
     * processing's list otherwise.
     */
    static class FaultSerializationExtractor implements ProcessingExtractor {
        public void extract(QNameDAG g, Processing p, Export export) {
            List data = (export == null) ? p.getFaultSerializations() : export
                    .getFaultSerializations();
            for (Iterator i = data.iterator(); i.hasNext();) {
                FaultSerialization obj = (FaultSerialization) i.next();
                g.insertOrderInfo(obj, obj.getName(), false);
            }
        }
    }

    /**
     * Stateless, so one shared instance serves all calls.
     */
    private static final FaultSerializationExtractor FAULT_SERIALIZATION_EXTRACTOR
            = new FaultSerializationExtractor();

    static class HeaderProcessorExtractor implements ProcessingExtractor {
        public void extract(QNameDAG g, Processing p, Export export) {
            List data = (export == null) ? p.getHeaderProcessors() : export.getHeaderProcessors();
            for (Iterator i = data.iterator(); i.hasNext();) {
                HeaderProcessor obj = (HeaderProcessor) i.next();
                g.insertOrderInfo(obj, obj.getName(), false);
            }
        }
    }

    private static final HeaderProcessorExtractor HEADER_PROCESSOR_EXTRACTOR
            = new HeaderProcessorExtractor();

    static class HandlerExtractor implements ProcessingExtractor {
        public void extract(QNameDAG g, Processing p, Export export) {
            List data = (export == null) ? p.getHandlers() : export.getHandlers();
            for (Iterator i = data.iterator(); i.hasNext();) {
                Handler obj = (Handler) i.next();
                g.insertOrderInfo(obj, obj.getName(), false);
            }
        }
    }

    private static final HandlerExtractor HANDLER_EXTRACTOR = new HandlerExtractor();

    static class InterceptorExtractor implements ProcessingExtractor {
        public void extract(QNameDAG g, Processing p, Export export) {
            List data = (export == null) ? p.getInterceptors() : export.getInterceptors();
            for (Iterator i = data.iterator(); i.hasNext();) {
                Interceptor obj = (Interceptor) i.next();
                g.insertOrderInfo(obj, obj.getName(), false);
            }
        }
    }

    private static final InterceptorExtractor INTERCEPTOR_EXTRACTOR = new InterceptorExtractor();

    static class SerializationExtractor implements ProcessingExtractor {
        public void extract(QNameDAG g, Processing p, Export export) {
            List data = (export == null) ? p.getSerializations() : export.getSerializations();
            for (Iterator i = data.iterator(); i.hasNext();) {
                Serialization obj = (Serialization) i.next();
                g.insertOrderInfo(obj, obj.getName(), false);
            }
        }
    }

    private static final SerializationExtractor SERIALIZATION_EXTRACTOR
            = new SerializationExtractor();

    static class TypeMappingExtractor implements ProcessingExtractor {
        public void extract(QNameDAG g, Processing p, Export export) {
            // Always reads p's type mappings; the export argument is not consulted, so a pushed
            // export adds no type mappings of its own.
            List data = p.getTypeMappings();
            for (Iterator i = data.iterator(); i.hasNext();) {
                TypeMapping obj = (TypeMapping) i.next();
                g.insertOrderInfo(obj, obj.getName(), false);
            }
        }
    }

    private static final TypeMappingExtractor TYPE_MAPPING_EXTRACTOR
            = new TypeMappingExtractor();

    static class SchemaProcessingExtractor implements ProcessingExtractor {
        public void extract(QNameDAG g, Processing p, Export export) {
            List data = p.getSchemas();
            // Only a processing that declares at least one schema is added, and the processing
            // itself goes in through the one-argument insertOrderInfo rather than its schemas.
            if (data.size() != 0) {
                g.insertOrderInfo(p);
            }
        }
    }

    private static final SchemaProcessingExtractor SCHEMA_PROCESSING_EXTRACTOR
            = new SchemaProcessingExtractor();
}
