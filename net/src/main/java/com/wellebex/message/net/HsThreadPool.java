/*
 * Holds one executor with two core threads, a four-thread ceiling and a one-minute idle timeout;
 * tasks wait in an unbounded queue while the core threads are busy.
 */
package com.wellebex.message.net;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class HsThreadPool {
    private ThreadPoolExecutor threadPoolExecutor;
    private LinkedBlockingQueue linkedBlockingQueue;
    
    public HsThreadPool(){
        linkedBlockingQueue = new LinkedBlockingQueue();
        final int availableProcessCount = 2;
        threadPoolExecutor = new ThreadPoolExecutor(availableProcessCount, availableProcessCount * 2, 1, TimeUnit.MINUTES,
                linkedBlockingQueue){
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
            }
        };
    }

    public ThreadPoolExecutor getThreadPoolInstance()
    {
        return this.threadPoolExecutor;
    }
    
    /**
     * Interrupts running tasks, drops queued ones and clears the field, so later calls do nothing
     * and getThreadPoolInstance returns null.
     */
    public synchronized void shutdownNow()
    {
        if(this.threadPoolExecutor != null)
        {
            this.threadPoolExecutor.shutdownNow();
            this.threadPoolExecutor = null;
        }
    }
}
