/*
 * A ThreadPoolExecutor fixed at one worker over an unbounded queue, so submitted tasks run one at
 * a time in submission order. Its thread factory records each thread it creates, so
 * setThreadPriority can change the live worker and also the threads created afterwards.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SingleThreadExecutor extends ThreadPoolExecutor{
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    private static final int KEEP_ALIVE_SECONDS = 10;

    /**
     * Last thread the factory created, or null before the first task runs; it is written on the
     * submitting thread and read from others, hence volatile.
     */
    private volatile Thread thread = null;
    private volatile int priority = Thread.NORM_PRIORITY;

    public Thread getThread()
    {
        return thread;
    }

    public SingleThreadExecutor() {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        setThreadFactory(new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                // Names are numbered from 1 per executor, so any replacement worker gets the next
                // number.
                thread = new Thread(runnable, "SSOneThreadExecutor #"
                        + threadCounter.getAndIncrement());
                thread.setPriority(priority);
                return thread;
            }
        });
    }

    public SingleThreadExecutor(String name) {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        initThreadFactory(name);
    }

    private void initThreadFactory(final String name) {
        setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                thread = new Thread(runnable, name);
                thread.setPriority(priority);
                return thread;
            }
        });
    }


    public void setThreadPriority(int p)
    {
        priority = p;
        // Changes the current worker immediately; threads made later read the same field in the
        // factory.
        if(thread != null) thread.setPriority(priority);
    }
}
