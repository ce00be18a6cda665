package com.vmware.vise.util.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * Counts work in progress. Once blockUntilEmpty has begun, no more work is admitted.
 */
public class BlockingCounter {

   private int _count;
   private boolean _blocking;

   /**
    * @return false when blockUntilEmpty has begun and the work is refused
    */
   public synchronized boolean increment() {
      if (_blocking) {
         return false;
      }
      _count++;
      return true;
   }

   public synchronized void decrement() {
      _count--;
      if (_count <= 0) {
         notifyAll();
      }
   }

   /**
    * Refuses further increments and waits until the count is zero.
    *
    * @return true when the count reached zero; false on timeout or interruption
    */
   public synchronized boolean blockUntilEmpty(long timeout, TimeUnit unit) {
      // Set before waiting and never cleared in this class, so once this begins, increment refuses
      // work for good.
      _blocking = true;
      long remaining = unit.toNanos(timeout);
      try {
         while (_count > 0) {
            // A zero or negative timeout with work pending returns false at once.
            if (remaining <= 0) {
               return false;
            }
            long start = System.nanoTime();
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
            // Only the time actually waited is deducted, so early wakeups don't stretch the total
            // wait.
            remaining -= System.nanoTime() - start;
         }
         return true;
      } catch (InterruptedException e) {
         // Restores the interrupt flag for the caller, since the exception is swallowed.
         Thread.currentThread().interrupt();
         return false;
      }
   }
}
