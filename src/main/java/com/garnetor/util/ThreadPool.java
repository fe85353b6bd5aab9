/*
 * Runs jobs on reusable worker threads that pass each submitted object to the subclass's handle
 * method. job gives the object to the most recently idled thread, creates a thread while fewer
 * than maxThreads exist, or blocks until a worker frees up. Workers move between the busy set
 * trash and the idle list pool under the pool's lock, and after each job they wait on their own
 * monitor for the next one. destroy stops both busy and idle workers.
 */
package com.garnetor.util;

import com.garnetor.debug.Category;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class ThreadPool
{
    private static final Category log = Category.getCategory("com.garnetor.util.ThreadPool");

    private String name;

    /**
     * Number of threads created so far; destroy does not lower it.
     */
    private int count;
    private List pool;
    private Set trash;
    private int maxThreads;

    private boolean daemon;

    public static class ThreadEx extends Thread
    {
        private final ThreadPool owner;
        public ThreadPool threadPool;
        public Object ext;
        public boolean stopping;

        public ThreadEx(ThreadPool owner, ThreadPool threadPool, boolean daemon)
        {
            // count is raised only after construction, so the first thread is named name-1.
            super(owner.name + "-" + (owner.count + 1));
            this.owner = owner;
            this.stopping = false;
            this.threadPool = threadPool;
            setDaemon(daemon);
        }

        public void run()
        {
            try
            {
                // The thread holds its own monitor from handle through release to wait(). job
                // locks the thread before notifying it, so it can only hand over work once this
                // thread is waiting, and no notify is lost.
                for (; ;)
                {
                    synchronized (this)
                    {
                        try
                        {
                            owner.handle(ext);
                        }
                        catch (Exception e)
                        {
                            log.error(getName(), e);
                        }

                        // A stopping flag set by destroy while handle runs ends the thread before
                        // it rejoins the idle list.
                        if (stopping)
                        {
                            break;
                        }

                        release();

                        wait();

                        // destroy wakes idle threads with stopping set, so this check ends them
                        // instead of running handle again.
                        if (stopping)
                        {
                            break;
                        }
                    }

                }
            }
            catch (InterruptedException e)
            {
            }
        }

        void release()
        {
            synchronized (threadPool)
            {
                owner.trash.remove(this);
                owner.pool.add(this);
                threadPool.notify();
            }
        }

        void unrelease()
        {
            synchronized (threadPool)
            {
                owner.trash.add(this);
                threadPool.notify();
            }
        }
    }

    public ThreadPool(String name,
                      int minThreads, int maxThreads, boolean daemon)
    {
        this.name = name;
        pool = new LinkedList();
        // the pre-created threads take their daemon flag from this field
        this.daemon = daemon;
        setMinThreads(minThreads);

        this.maxThreads = maxThreads;

        trash = new HashSet(minThreads);
    }

    protected abstract void handle(Object o);

    /**
     * Counts idle threads plus threads still allowed to be created. Example: maxThreads 10, count
     * 4 and two idle threads give 2 + 6 = 8.
     */
    public int getFreeThreadsCount()
    {
        synchronized (this)
        {
            int poolSize = pool.size();
            int reserve = this.maxThreads - this.count;

            if (reserve > 0)
            {
                return poolSize + reserve;
            }
            else
            {
                return poolSize;
            }
        }
    }

    public void job(Object object)
    {
        synchronized (this)
        {
            try
            {
                // The wait is ended by a worker's release or by setMinThreads or setMaxThreads. An
                // interrupt here returns without running object.
                while (pool.size() == 0 && this.count >= this.maxThreads)
                {
                    wait();
                }

                ThreadEx thread = null;
                if (pool.size() > 0)
                {
                    thread = (ThreadEx)pool.remove(pool.size() - 1);
                }
                else
                {
                    thread = new ThreadEx(this, this, daemon);
                    this.count++;
                }

                synchronized (thread)
                {
                    thread.unrelease();
                    thread.ext = object;

                    // Threads from setMinThreads are created but not started, so their first job
                    // starts them and run calls handle on ext straight away.
                    if (!thread.isAlive())
                    {
                        thread.start();
                    }
                    else
                    {
                        thread.notify();
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void setMinThreads(int minThreads)
    {
        synchronized (this)
        {
            // Counts idle threads rather than count, and ignores maxThreads. Example: minThreads 5
            // with two idle threads creates three more.
            for (int i = pool.size(); i < minThreads; i++)
            {
                ThreadEx thread = new ThreadEx(this, this, daemon);
                this.count++;
                pool.add(thread);
            }
            notify();
        }
    }

    public void setMaxThreads(int maxThreads)
    {
        synchronized (this)
        {
            this.maxThreads = maxThreads;
            notify();
        }
    }

    public void destroy()
    {
        synchronized (this)
        {
            for (Iterator i = trash.iterator(); i.hasNext();)
            {
                ThreadEx thread = (ThreadEx)i.next();
                thread.stopping = true;
                thread.interrupt();
            }

            trash.clear();

            for (Iterator i = pool.iterator(); i.hasNext();)
            {
                ThreadEx thread = (ThreadEx)i.next();
                synchronized (thread)
                {
                    thread.stopping = true;
                    thread.notify();
                }
            }

            pool.clear();
        }
    }
}
