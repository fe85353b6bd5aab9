/*
 * Hands out WaspCall objects in three variants, drawing instances from one shared pool created
 * with size 10. Calls made for a service client or an operation name are set to go back to that
 * shared pool. Calls made for a method info are first taken from a buffer kept for that method
 * info. Their pool is a WaspCallPool whose release stores the call in that buffer instead of the
 * shared pool, so it is reused for the same method info. The buffer map is weakly keyed and
 * synchronized.
 */
package com.ixretia.wasp.rpc;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;

import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.wasp.rpc.IWaspCall;
import org.ixretia.wasp.rpc.WaspCall;
import org.ixretia.wasp.rpc.WaspCallFactory;
import org.ixretia.wasp.webservice.ServiceClient;

public class WaspCallFactoryImpl extends WaspCallFactory {

	Pool waspCallPool = new ObjectPool(new WaspCallFactoryInternal(), 10);
	
    /** Buffers of released calls, weakly keyed by method info. */
	Map methodInfoTowaspCallBuffer = Collections.synchronizedMap(new WeakHashMap());

	public WaspCall createWaspCall(ServiceClient serviceClient) {
		IWaspCall call = (IWaspCall) waspCallPool.get();
		call.setPool(waspCallPool);
		call.setRelease(true);
		call.init(serviceClient);
		return call;
	}

	public WaspCall createWaspCall(ServiceClient serviceClient,
			SOAPMethodInfo methodInfo) {
		IWaspCall call = null;
		
		if(methodInfoTowaspCallBuffer.containsKey(methodInfo)) {
			CallBuffer callBuffer = (CallBuffer) methodInfoTowaspCallBuffer.get(methodInfo);
			// A buffered call keeps its earlier initialisation for this method info; only the
			// service client is replaced. An empty or absent buffer leads to full initialisation
			// below.
			call = callBuffer.get();
			if(call != null) {
				call.setServiceCient(serviceClient);
			}
		}
		if(call == null) {
			call = (IWaspCall) waspCallPool.get();
			call.init(serviceClient, methodInfo);
		}
		call.setRelease(false);
		// A fresh WaspCallPool is made per call; it only records the method info so that release
		// can find the right buffer.
		call.setPool(new WaspCallPool(methodInfo));
		return call;
	}

	public WaspCall createWaspCall(ServiceClient serviceClient,
			QName operationName) {
		// Always a new instance rather than one from the pool, although its release still targets
		// the shared pool.
		WaspCallImpl call = new WaspCallImpl();
		call.setPool(waspCallPool);
		call.setRelease(true);
		call.init(serviceClient, operationName);
		return call;
	}

	
	class WaspCallFactoryInternal implements Pool.Factory {
		public Object getNewInstance() {
			return new WaspCallImpl();
		}
	}

	private class WaspCallPool implements Pool {
		SOAPMethodInfo methodInfo;
		
		public WaspCallPool(SOAPMethodInfo methodInfo) {
			this.methodInfo = methodInfo;
		}

		public void init(Factory fact, int size) {
			// nothing to initialize; instances come from the shared pool
		}

		public Object get() {
			return waspCallPool.get();
		}

		public void release(Object obj) {
			CallBuffer callBuffer = null;
			// The first release for a method info creates its buffer.
			if(methodInfoTowaspCallBuffer.containsKey(methodInfo)) {
				callBuffer = (CallBuffer) methodInfoTowaspCallBuffer.get(methodInfo);
			} else {
				callBuffer = new CallBuffer();
				methodInfoTowaspCallBuffer.put(methodInfo, callBuffer);
			}
			
			callBuffer.add((IWaspCall) obj);
		}
		
	}

	/** Simple class for storing instances of WaspCalls for a MethodInfo in LIFO stack. */
	private static class CallBuffer {
		/**
		 * Slot 0 stays unused: top counts stored calls, which sit at indices 1 to top. Example: on
		 * an empty buffer add grows capacity from 1 to 2 and stores at index 1, so top becomes 1;
		 * get then returns index 1 and top returns to 0.
		 */
		private IWaspCall[] calls = new IWaspCall[1];
		
		private int top = 0;
		
		public IWaspCall get() {
			// The lock is on the buffer itself, which ensureCapacity does not replace, so all
			// threads share one lock.
			synchronized(this) {
				IWaspCall ret = null;
				if(top > 0) {
					ret = calls[top--];
				}
				return ret;
			}
		}
		
		public void add(IWaspCall call) {
			synchronized(this) {
				ensureCapacity(top + 1);
				calls[++top] = call;
			}
		}
		
		private void ensureCapacity(int len) {
			synchronized(calls) {
				// Capacity doubles whenever the next index would not fit.
				if(len >= calls.length) {
					IWaspCall[] newCalls = new IWaspCall[calls.length * 2];
					System.arraycopy(calls, 0, newCalls, 0, calls.length);
					calls = newCalls;
				}
			}
		}
	}
}
