package com.vmware.vise.util.concurrent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Keeps the thread pools of the process, so that they can be shut down together.
 */
public final class ThreadPoolManager {

   private static final ThreadPoolManager _instance = new ThreadPoolManager();

   /**
    * Copy-on-write, so the list can be read while pools register from other threads.
    */
   private final List<ExecutorService> _pools = new CopyOnWriteArrayList<>();

   private ThreadPoolManager() {
   }

   public static ThreadPoolManager getInstance() {
      return _instance;
   }

   public void register(ExecutorService pool) {
      // A pool registered twice is kept twice.
      _pools.add(pool);
   }
}
