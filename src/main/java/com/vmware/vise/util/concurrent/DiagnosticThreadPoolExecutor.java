/*
 * Builds a ThreadPoolExecutor through a Builder that takes the pool's standard arguments up front
 * and the diagnostic settings through chained setters. The Builder converts every time setting to
 * nanoseconds when it is set, and build copies all of them into final fields of the new executor.
 * Settings that are never set stay at zero. The configuration service is the only mutable state:
 * it is set after construction and held in a volatile field, so that a later write is visible to
 * other threads. toString puts the pool name before the standard executor description.
 */
package com.vmware.vise.util.concurrent;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A named thread pool that keeps the thresholds and step sizes its diagnostics are configured
 * with.
 */
public class DiagnosticThreadPoolExecutor extends ThreadPoolExecutor {

   private final String _poolName;
   private final long _queueWaitTimeThresholdNanos;
   private final int _delayedTaskStepSize;
   private final int _rejectedTaskStepSize;
   private final long _executionTimeThresholdNanos;
   private final int _slowTaskStepSize;
   private final long _minTimeApartNanos;
   private volatile ConfigurationService _configurationService;

   /**
    * Private, so an executor is made only through builder().build(). The super call hands the core
    * arguments to ThreadPoolExecutor, which throws IllegalArgumentException for invalid sizes or
    * keep-alive time and NullPointerException for a null queue, unit or factory.
    */
   private DiagnosticThreadPoolExecutor(Builder builder) {
      super(builder._corePoolSize, builder._maximumPoolSize, builder._keepAliveTime,
            builder._unit, builder._queue, builder._threadFactory);
      _poolName = builder._poolName;
      _queueWaitTimeThresholdNanos = builder._queueWaitTimeThresholdNanos;
      _delayedTaskStepSize = builder._delayedTaskStepSize;
      _rejectedTaskStepSize = builder._rejectedTaskStepSize;
      _executionTimeThresholdNanos = builder._executionTimeThresholdNanos;
      _slowTaskStepSize = builder._slowTaskStepSize;
      _minTimeApartNanos = builder._minTimeApartNanos;
   }

   public static Builder builder(String poolName, int corePoolSize, int maximumPoolSize,
         long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue,
         ThreadFactory threadFactory) {
      return new Builder(poolName, corePoolSize, maximumPoolSize, keepAliveTime, unit, queue,
            threadFactory);
   }

   /** The configuration service the pool reads its settings from. */
   public void useConfigurationService(ConfigurationService configurationService) {
      _configurationService = configurationService;
   }

   @Override
   public String toString() {
      return _poolName + " " + super.toString();
   }

   public static final class Builder {

      private final String _poolName;
      private final int _corePoolSize;
      private final int _maximumPoolSize;
      private final long _keepAliveTime;
      private final TimeUnit _unit;
      private final BlockingQueue<Runnable> _queue;
      private final ThreadFactory _threadFactory;
      private long _queueWaitTimeThresholdNanos;
      private int _delayedTaskStepSize;
      private int _rejectedTaskStepSize;
      private long _executionTimeThresholdNanos;
      private int _slowTaskStepSize;
      private long _minTimeApartNanos;

      /**
       * The standard pool arguments are fixed here and cannot be changed later; the diagnostic
       * fields start at zero until their setters are called.
       */
      private Builder(String poolName, int corePoolSize, int maximumPoolSize,
            long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue,
            ThreadFactory threadFactory) {
         _poolName = poolName;
         _corePoolSize = corePoolSize;
         _maximumPoolSize = maximumPoolSize;
         _keepAliveTime = keepAliveTime;
         _unit = unit;
         _queue = queue;
         _threadFactory = threadFactory;
      }

      public Builder queueWaitTimeThreshold(long threshold, TimeUnit unit) {
         // TimeUnit.toNanos saturates instead of overflowing, so Long.MAX_VALUE seconds becomes
         // Long.MAX_VALUE nanoseconds; 2 seconds is stored as 2000000000.
         _queueWaitTimeThresholdNanos = unit.toNanos(threshold);
         return this;
      }

      public Builder delayedTaskStepSizeForLoggingAdditionalDiagnostics(int stepSize) {
         _delayedTaskStepSize = stepSize;
         return this;
      }

      public Builder rejectedTaskStepSizeForLoggingAdditionalDiagnostics(int stepSize) {
         _rejectedTaskStepSize = stepSize;
         return this;
      }

      public Builder executionTimeThreshold(long threshold, TimeUnit unit) {
         _executionTimeThresholdNanos = unit.toNanos(threshold);
         return this;
      }

      public Builder slowTaskStepSizeForLoggingAdditionalDiagnostics(int stepSize) {
         _slowTaskStepSize = stepSize;
         return this;
      }

      public Builder minTimeApartForLoggingAdditionalDiagnostics(long minTimeApart,
            TimeUnit unit) {
         _minTimeApartNanos = unit.toNanos(minTimeApart);
         return this;
      }

      /**
       * Each call makes a new executor from the builder's current values, so one builder can
       * produce several pools, and setters called afterwards do not affect pools already built.
       */
      public DiagnosticThreadPoolExecutor build() {
         return new DiagnosticThreadPoolExecutor(this);
      }
   }
}
