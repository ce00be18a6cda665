package com.vmware.vise.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs a task for its callers: concurrent callers share one run, and a successful result may be
 * kept for later callers. A failed run is not kept.
 */
public final class SingleRunner<T> {

   private final Callable<T> _task;
   private final boolean _cache;
   /**
    * Read and replaced only while holding the lock on this runner.
    */
   private FutureTask<T> _run;

   private SingleRunner(Callable<T> task, boolean cache) {
      _task = task;
      _cache = cache;
   }

   public static <T> Builder<T> newBuilder(Callable<T> task) {
      return new Builder<>(task);
   }

   public T get() throws ExecutionException, InterruptedException {
      return get(false);
   }

   /**
    * @param refresh whether to run the task again even when a result is kept; a run in progress
    *           is shared either way
    */
   public T get(boolean refresh) throws ExecutionException, InterruptedException {
      FutureTask<T> run;
      boolean isNewRun = false;
      synchronized (this) {
         // A new run starts when there is none, or the last one is done and either refresh was
         // asked or results are not kept; an unfinished run is always joined.
         if (_run == null || (_run.isDone() && (refresh || !_cache))) {
            _run = new FutureTask<>(_task);
            isNewRun = true;
         }
         run = _run;
      }
      if (isNewRun) {
         // The caller that made the run executes it on its own thread; the others block in get
         // until it ends.
         run.run();
      }
      try {
         return run.get();
      } catch (ExecutionException e) {
         synchronized (this) {
            // Clears only the run this caller saw fail, so a newer run started meanwhile is kept.
            if (_run == run) {
               _run = null;
            }
         }
         throw e;
      }
   }

   /**
    * @return whether a result is kept that get() returns without running the task
    */
   public synchronized boolean isCachedResultAvailable() {
      if (!_cache || _run == null || !_run.isDone()) {
         return false;
      }
      try {
         // The run is done, so get returns at once and doesn't block while the lock is held.
         _run.get();
         return true;
      } catch (ExecutionException | InterruptedException e) {
         return false;
      }
   }

   public static final class Builder<T> {

      private final Callable<T> _task;
      private boolean _cache;

      private Builder(Callable<T> task) {
         _task = task;
      }

      /** Keeps the first successful result for good. */
      public Builder<T> cacheAndNeverExpire() {
         _cache = true;
         return this;
      }

      public SingleRunner<T> build() {
         return new SingleRunner<>(_task, _cache);
      }
   }
}
