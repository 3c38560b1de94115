/*
 * A fixed pool of three worker threads by default over an unbounded queue, so extra tasks wait
 * instead of being rejected. Workers are named with a prefix and a running number, and run just
 * below normal priority.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool extends ThreadPoolExecutor {
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 3;
    private static final long KEEP_ALIVE_MILLIS = 0;

    public ThreadPool() {
        this(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_MILLIS);
    }

    public ThreadPool(int corePoolSize, int maxPoolSize, long keepAliveMillis) {
        // With an unbounded queue the pool never grows past corePoolSize; a max smaller than core
        // makes the constructor throw.
        super(corePoolSize, maxPoolSize, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory());
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so numbering continues across every pool in the process: the first thread is #1
         * and the next one created anywhere is #2.
         */
        private static final AtomicInteger threadCounter = new AtomicInteger(1);
        private final String namePrefix;

        public NamedThreadFactory() {
            this("SSThreadExecutor");
        }

        public NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, namePrefix + " #"
                    + threadCounter.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }
}
