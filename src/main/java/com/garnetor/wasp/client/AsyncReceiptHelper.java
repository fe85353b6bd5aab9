package com.garnetor.wasp.client;

import com.garnetor.debug.Category;
import com.ixretia.wasp.async.AsyncConversationImpl;
import com.ixretia.wasp.client.BCAwareClientProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.garnetor.wasp.types.AsyncReceipt;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.async.GenericAsyncCallback;

/**
 * Invocation handler backing asynchronous call receipts.
 */
public class AsyncReceiptHelper
    implements InvocationHandler, AsyncReceipt
{

    /**
     * log category
     */
    private static final Category log =
        Category.getCategory("com.garnetor.wasp.client.AsyncReceiptHelper");

    /**
     * Async conversation to receive result from
     */
    private AsyncConversation async;

    /**
     * Set true only in setFinished; read by select and the waits.
     */
    private boolean finished = false;

    /**
     * Client proxy
     */
    private BCAwareClientProxy bcProxy;

    /**
     * Metod to receive response on
     */
    private Method method;

    /**
     * One monitor shared by all receipts so select can wake when any of them completes.
     */
    private static String lock = new String();

    private boolean interrupted = false;

    private Throwable exception;

    private Object result;

    boolean deserialized = false;

    Object retval;

    /**
     * Response parameters
     */
    Object paramStruct;

    /**
     * Constructs an instance of this class
     * 
     */
    public AsyncReceiptHelper()
    {
    }

    /**
     * Constructs an instance of this class
     * 
     * @param async
     *            async
     * @param handler
     *            handler
     * @param method
     *            method
     */
    public AsyncReceiptHelper(AsyncConversation async,
                              BCAwareClientProxy handler, Method method)
    {
        this.async = async;
        this.bcProxy = handler;
        this.method = method;
        // The callback fires finishReceive when the response arrives.
        async.setCallback(new Callback());
    }

    /**
     * Class Callback
     * 
     */
    private class Callback
        extends GenericAsyncCallback
    {

        /**
         * {@inheritDoc}
         */
        public void onResponse(AsyncConversation async)
        {
            finishReceive();
        }
    }

    /**
     * 
     * @param timeout
     *            timeout
     * @return count of finished
     * @throws InterruptedException
     *             interrupted exception
     */
    public static int select(AsyncReceipt[] receipts, long timeout)
        throws InterruptedException
    {
        // Counts receipts that are already finished; every element must be a proxy backed by this
        // class, or the cast fails.
        int count = 0;
        boolean waited = false;
        AsyncReceipt receipt;
        AsyncReceiptHelper async;

        synchronized (lock)
        {
            while (count == 0)
            {
                for (int i = 0; i < receipts.length; i++)
                {

                    receipt = receipts[i];
                    async =
                        (AsyncReceiptHelper) Proxy.getInvocationHandler(receipt);
                    if (async.isFinished())
                    {
                        count++;
                    }
                }

                if (count == 0)
                {
                    // With a positive timeout it recounts once after one wait and returns, even
                    // with a count of 0.
                    if (waited)
                    {
                        return count;
                    }
                    // A timeout of 0 waits until some receipt finishes; the loop then recounts, so
                    // spurious wakeups are handled.
                    lock.wait(timeout);
                    waited = timeout > 0;
                }
            }
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isFinished()
    {
        return finished;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public final boolean finish(long timeout)
    {
        // After waiting, the receipt is marked interrupted, so later getters return at once
        // without blocking.
        waitForResponseReady(timeout);
        setInterrupted(true);
        return isFinished();
    }

    /**
     * Dispatches receipt method calls to this helper.
     * 
     * @param proxy
     *            proxy
     * @param method
     *            method
     * @param args
     *            args
     * @return result
     * @throws Exception
     *             exception
     */
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Exception
    {
        String methodName = method.getName();
        // Getters are dispatched by name; other AsyncReceipt and Object methods run on this
        // helper.
        if ("getResult".equals(methodName))
        {
            return getResult();
        }

        if ("getParams".equals(methodName))
        {
            return getParams();
        }
        if ("getException".equals(methodName))
        {
            return getException();
        }

        if (method.getDeclaringClass() != Object.class
            && method.getDeclaringClass() != AsyncReceipt.class)
        {
            throw new UnsupportedOperationException("Method not implemented: "
                + method.getName());
        }

        return method.invoke(this, args);
    }

    /**
     * Get result, waiting for the response if not interrupted
     * 
     * @return value
     */
    private Object getResult()
    {
        // An interrupted receipt returns whatever is set, possibly null, without waiting.
        if (!isInterrupted())
        {
            waitForResponseReady(0);
        }
        return result;
    }

    /**
     * Get params, waiting for the response if not interrupted
     * 
     * @return result
     */
    private Object getParams()
    {
        if (!isInterrupted())
        {
            waitForResponseReady(0);
        }
        return paramStruct;
    }

    /**
     * Get exception, waiting for the response if not interrupted
     * 
     * @return exception
     */
    private Throwable getException()
    {
        if (!isInterrupted())
        {
            waitForResponseReady(0);
        }
        return exception;
    }

    /**
     * Wait for response ready
     */
    private void waitForResponseReady(long timeout)
    {
        // This is checked while holding the monitor that setFinished notifies on.
        synchronized (this)
        {
            if (!isFinished())
            {
                try
                {
                    wait(timeout);
                }
                catch (InterruptedException e)
                {
                    // We can ignore that, this method is called only when
                    // waiting for response
                    log.warn(new StringBuffer().append(
                        "Waiting on async response interrupted.").append(
                        e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Set exception
     * 
     * @param exception
     *            exception
     */
    public void setException(Throwable exception)
    {
        this.exception = exception;
    }

    /**
     * Set result
     * 
     * @param result
     *            result
     */
    public void setResult(Object result)
    {
        this.result = result;
    }

    /**
     * Marks the receipt finished and wakes up all waiters.
     */
    public void setFinished()
    {
        // Lock order is lock then this; the same order must be kept elsewhere to avoid deadlock.
        async.finish();
        synchronized (lock)
        {
            this.finished = true;
            synchronized (this)
            {
                // Wakes getters waiting in waitForResponseReady.
                notifyAll();
            }
            // Wakes select callers.
            lock.notifyAll();
        }
    }

    /**
     * Set params
     * 
     * @param paramStruct
     *            paramStruct
     */
    public void setParams(Object paramStruct)
    {
        this.paramStruct = paramStruct;
    }

    /**
     * Finish receive
     */
    private void finishReceive()
    {
        // The proxy fills result, params or exception before finished is set, so woken waiters see
        // them.
        bcProxy.finishAsyncCall(async, this, method);
        setFinished();
    }

    /**
     * Gets the interrupted value for this AsyncReceiptHelper.
     * 
     * @return interrupted
     */
    public boolean isInterrupted()
    {
        return interrupted;
    }

    /**
     * Set interrupted
     * 
     * @param interrupted
     *            interrupted
     */
    public void setInterrupted(boolean interrupted)
    {
        // Assumes the conversation is an AsyncConversationImpl and ends it at most once.
        if (!((AsyncConversationImpl) async).isFinished())
        {
            async.finish();
        }
        this.interrupted = interrupted;
    }

}
