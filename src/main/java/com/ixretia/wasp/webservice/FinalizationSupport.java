/*
 * Runs registered callbacks after an object has been garbage-collected. addReference wraps the
 * object in a weak reference tied to a shared queue and keeps that reference in a static list, so
 * the reference itself stays reachable until it is processed. addFinalizable attaches more
 * callbacks by finding the reference whose referent equals the given object. Nothing runs by
 * itself: doFinalization must be called to drain the queue, which calls each reference's callbacks
 * in the order they were added and then drops the reference from the list.
 */
package com.ixretia.wasp.webservice;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FinalizationSupport {
    
    /**
     * Holds the weak references strongly, because a reference that becomes unreachable itself is
     * never enqueued and its callbacks would never run.
     */
    private static List references = new ArrayList(11);
    private static ReferenceQueue queue = new ReferenceQueue();
    
    
    public static FinalizableWeakReference addReference(Object referent) {
        return addReference(referent, new Finalizable[0]);
    }
    
    
    public static FinalizableWeakReference addReference(Object referent, Finalizable[] finalizables) {
        FinalizableWeakReference reference = new FinalizableWeakReference(referent, finalizables, queue);
        synchronized (references) {
            references.add(reference);
        }
        return reference;
    }
    
    
    /**
     * Does nothing if the referent was never registered or has already been collected, because a
     * cleared reference's get returns null and never matches.
     */
    public static void addFinalizable(Object referent, Finalizable finalizable) {
        FinalizableWeakReference ref = getReference(referent);
        if (ref != null) {
            ref.addFinalizableToReference(finalizable);
        }
    }
    
    
    public static void doFinalization() {
        Reference ref = null;
        while ((ref = queue.poll()) != null) {
            ((FinalizableWeakReference)ref).doFinalization();
            synchronized (references) {
                references.remove(ref);
            }
        }
    }
    
    
    private static FinalizableWeakReference getReference(Object referent) {
        FinalizableWeakReference ref = null; 
        synchronized (references) {
            for (Iterator it = references.iterator();it.hasNext();) {
                ref = (FinalizableWeakReference)it.next();
                // Linear search by equals, so the first registered reference with an equal
                // referent is used.
                if (referent.equals(ref.get())) {
                    break;
                } else {
                    ref = null;
                }
            }
            return ref;
        }
    }
    
    
    public interface Finalizable {
        public void onFinalize();
    }
    
    
    private static class FinalizableWeakReference extends WeakReference {
        
        private List tobeFinalized = new ArrayList(2);
        
        public FinalizableWeakReference(Object referent, Finalizable[] finalizable, ReferenceQueue queue) {
            super(referent, queue);
            
            tobeFinalized.addAll(Arrays.asList(finalizable));
        }
        
        
        private void addFinalizableToReference(Finalizable finalizable) {
            tobeFinalized.add(finalizable);
        }
        
        
        private void doFinalization() {
            for (Iterator it = tobeFinalized.iterator();it.hasNext();) {
                ((Finalizable)it.next()).onFinalize();
            }
        }
    }
}
