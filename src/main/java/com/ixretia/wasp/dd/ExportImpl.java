/*
 * Keeps every item an export carries, such as interceptors, serializations, handlers, service
 * instances and nested processings, in one insertion-ordered list, plus a push flag. Each adder
 * and addIntoMess append to that same list. Typed getters filter it by the exact runtime class of
 * an implementation class named in a string, which is loaded on first use and cached in static
 * fields shared by all exports.
 */
package com.ixretia.wasp.dd;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Export;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.Handler;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.NamedPart;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.ServiceInstance;

public class ExportImpl
    extends DeploymentPartDImpl
    implements Export {

    /**
     * The single store for all kinds; the order of adds is the order in which getList returns
     * matching items.
     */
    private List wholeMess = new Vector();
    /**
     * False unless setPush is called; DescriptorHelper only walks exports whose flag is true.
     */
    private boolean push = false;

    /**
     * Each starts null, is filled by the first getter call that needs it, and is reused afterwards
     * by every instance.
     */
    static Class interceptorImplClass;
    static Class serializationImplClass;
    static Class faultSerializationImplClass;
    static Class headerProcessorImplClass;
    static Class handlerImplClass;
    static Class serviceInstanceImplClass;
    static Class processingImplClass;

    public ExportImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ExportImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public void addInterceptor(Interceptor interceptor) {
        wholeMess.add(interceptor);
    }

    public List getInterceptors() {
        // Example: with the list holding InterceptorImpl a, HandlerImpl h and InterceptorImpl b,
        // this returns a new list holding a and b.
        return getList(interceptorImplClass == null
                       ? (interceptorImplClass = loadClass("com.ixretia.wasp.dd.InterceptorImpl"))
                       : interceptorImplClass);
    }

    public void addSerialization(Serialization serialization) {
        wholeMess.add(serialization);
    }

    public List getSerializations() {
        return getList(serializationImplClass == null
                       ? (serializationImplClass = loadClass("com.ixretia.wasp.dd.SerializationImpl"))
                       : serializationImplClass);
    }

    public void addFaultSerialization(FaultSerialization faultSerialization) {
        wholeMess.add(faultSerialization);
    }

    public List getFaultSerializations() {
        return getList(faultSerializationImplClass == null
                ? (faultSerializationImplClass = loadClass("com.ixretia.wasp.dd.FaultSerializationImpl"))
                        : faultSerializationImplClass);
    }

    public void addHeaderProcessor(HeaderProcessor headerProcessor) {
        wholeMess.add(headerProcessor);
    }

    public List getHeaderProcessors() {
        return getList(headerProcessorImplClass == null
                   ? (headerProcessorImplClass = loadClass("com.ixretia.wasp.dd.HeaderProcessorImpl"))
                   : headerProcessorImplClass);
    }

    public void addHandler(Handler handler) {
        wholeMess.add(handler);
    }

    public List getHandlers() {
        return getList(handlerImplClass == null
                       ? (handlerImplClass = loadClass("com.ixretia.wasp.dd.HandlerImpl"))
                       : handlerImplClass);
    }

    public void addServiceInstance(ServiceInstance serviceInstance) {
        wholeMess.add(serviceInstance);
    }

    public List getServiceInstances() {
        return getList(serviceInstanceImplClass == null
                   ? (serviceInstanceImplClass = loadClass("com.ixretia.wasp.dd.ServiceInstanceImpl"))
                   : serviceInstanceImplClass);
    }

    public void addProcessing(Processing processing) {
        wholeMess.add(processing);
    }

    public List getProcessings() {
        return getList(processingImplClass == null
                   ? (processingImplClass = loadClass("com.ixretia.wasp.dd.ProcessingImpl"))
                   : processingImplClass);
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    /**
     * Accepts any object; one whose class matches none of the typed getters is reachable only
     * through getWholeMess or getObjectByGivenQName.
     */
    public void addIntoMess(Object o) {
        wholeMess.add(o);
    }

    /**
     * Returns the live list, unlike the typed getters, so changes through it alter the export.
     */
    public List getWholeMess() {
        return wholeMess;
    }

    public List getList(Class cl) {
        // A new Vector on each call, so adding to the result does not change the export.
        List list = new Vector();
        for (Iterator it = wholeMess.iterator(); it.hasNext();) {
            Object o = it.next();
            // Exact class equality rather than instanceof, so a subclass or another implementation
            // of the interface is left out of every typed list.
            if (o.getClass().equals(cl)) {
                list.add(o);
            }
        }
        return list;
    }
    
    /**
     * Returns the first NamedPart, in insertion order, whose qualified name equals qname; objects
     * that are not NamedPart are skipped, and null comes back when nothing matches.
     */
    public Object getObjectByGivenQName(QName qname) {
        for (Iterator it = wholeMess.iterator(); it.hasNext();) {
            Object o = it.next();
            if ((o instanceof NamedPart) && ((NamedPart)o).getName().equals(qname)) {
                return o;
            }
        }
        return null;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, so a typed getter fails with
            // NoClassDefFoundError instead of declaring a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
