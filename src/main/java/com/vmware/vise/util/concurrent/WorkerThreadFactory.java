/*
 * Creates daemon threads named after the pool plus an atomic counter starting at 1, so names stay
 * distinct under concurrent calls and the threads do not keep the JVM alive.
 */
package com.vmware.vise.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the daemon threads of a pool, named after it: "pool-1", "pool-2", ...
 */
public class WorkerThreadFactory implements ThreadFactory {

   private final String _poolName;
   private final AtomicInteger _counter = new AtomicInteger();

   public WorkerThreadFactory(String poolName) {
      _poolName = poolName;
   }

   @Override
   public Thread newThread(Runnable task) {
      Thread thread = new Thread(task, _poolName + "-" + _counter.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
