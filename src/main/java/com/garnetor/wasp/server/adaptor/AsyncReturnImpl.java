/*
 * Serves as the handler of a dynamic proxy that collects the result of an asynchronous call. Proxy
 * calls to Object or AsyncReturn methods run on this object, a one-argument setResult stores the
 * return value, and any other method throws UnsupportedOperationException. finish marks the call
 * done and wakes threads blocked in waitForFinish; afterwards every proxy call is rejected.
 * getReturnValue rethrows a recorded throwable in preference to the stored value.
 */
package com.garnetor.wasp.server.adaptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.types.AsyncReturn;

public class AsyncReturnImpl implements InvocationHandler,
        AsyncReturn {

    private Object[] args;

    private boolean finished = false;

    private Object returnValue = null;
    private Throwable exception = null;

    public static final String SET_RESULT = "setResult";

    public AsyncReturnImpl() {
    }

    public AsyncReturnImpl(Object[] args) {
        this.args = args;
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.types.AsyncReturn#isFinished()
     */
    public boolean isFinished() {
        return finished;
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        // Checked first, so after finish even toString or equals through the proxy throw
        // IllegalStateException.
        if (finished) {
            throw new IllegalStateException("calling methods on a finished AsyncReturn");
        }
        try {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class || method.getDeclaringClass() == AsyncReturn.class) {
                // Runs reflectively on this handler; an exception thrown by the target arrives
                // wrapped in InvocationTargetException and is wrapped again below.
                return method.invoke(this, args);
            }
            // Needs exactly one argument; setResult with none or several falls through to
            // UnsupportedOperationException.
            if (SET_RESULT.equals(name) && args != null && args.length == 1) {
                setReturnValue(args[0]);
                return null;
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeWrappedException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeWrappedException(e);
        }
        throw new UnsupportedOperationException("Method unknown: " + method);
    }

    /**
     * Synchronized because notifyAll requires holding this object's monitor, the same one
     * waitForFinish waits on.
     */
    public synchronized void finish() {
        finished = true;
        notifyAll();
    }

    public void throwException(Throwable e) {
        // Only records the throwable for getReturnValue; it neither throws nor marks the call
        // finished.
        exception = e;
    }

    private void setReturnValue(Object x) {
        returnValue = x;
    }


    /**
     * waits for the service to finish, if needed
     */
    public synchronized void waitForFinish() {
        // Returns at once if finish already ran, so an earlier finish is not missed; otherwise
        // waits once for finish's notifyAll.
        if (finished) {
            return;
        }
        try {
            wait();
        } catch (InterruptedException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * returns the result, or throws the exception that was set
     */
    public Object getReturnValue() throws Throwable {
        // A recorded throwable wins even if a return value was also set.
        if (exception != null) {
            throw exception;
        }
        return returnValue;
    }

}
