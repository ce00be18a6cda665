package com.vmware.vise.vim.commons.vsphere.internal;

import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.Timeout;
import com.vmware.vise.vim.commons.VcVersionDeterminationStrategy;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool.IoMode;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds settings that are read once in the static initializer when the class is first initialized;
 * every field is final, so a changed properties file has no effect on an already loaded class.
 */
public final class Config {

   private static final Log _logger = LogFactory.getLog(Config.class);

   private static final String CONFIG_FILE_NAME = "vim-commons-vsphere.properties";

   /**
    * Socket timeout interval in milliseconds to use when calling VC. A timeout of zero is interpreted as an infinite
    * timeout.
    */
   public static final int VMOMI_HTTP_SOCKET_TIMEOUT_VC;
   /**
    * Connection timeout interval in milliseconds to use when calling VC. A timeout of zero is interpreted as an infinte
    * timeout.
    */
   public static final int VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VC;
   /**
    * VC invocation time threshold in milliseconds.
    */
   public static final long VMOMI_VC_INVOCATION_TIME_THRESHOLD_IN_MILLIS;
   /**
    * The timeout for permit release for a specific call to VC
    */
   public static final Timeout VMOMI_VC_CLIENT_PERMIT_RELEASE_TIMEOUT_MS;
   /**
    * The cache expiration for the VC version of the targets.
    */
   public static final long VC_VERSION_CACHE_EXPIRATION_IN_MILLIS;
   /**
    * The IO mode of the HTTP client to the VC VMOMI.
    */
   public static final SharedHttpConfigPool.IoMode VC_VMOMI_HTTP_CLIENT_IO_MODE;
   /**
    * The max size of the HTTP connection pool to the VC VMOMI.
    */
   public static final int VC_VMOMI_HTTP_CONNECTION_POOL_MAX_SIZE;
   /**
    * The max number of connections per route that an HTTPClient can keep in its connection pool.
    */
   public static final int VC_VMOMI_HTTP_MAX_CONNECTIONS_PER_ROUTE;
   /**
    * Threshold for wait time on ThreadPoolExecutor queue.
    * If a task spent over this time in the queue it triggers a diagnostics event.
    */
   public static final long THREAD_POOL_WARN_QUEUE_WAIT_TIME_THRESHOLD_NANOS;
   /**
    * Number of tasks in the wait queue that will trigger a diagnostics event when one or more delayed task exceeded
    * THREAD_POOL_WARN_QUEUE_WAIT_TIME_THRESHOLD_NANOS
    */
   public static final int THREAD_POOL_WARN_DIAGNOSTICS_DELAYED_TASK_STEP_SIZE;
   /**
    * Number of rejected tasks that will trigger a diagnostics event when this number if tasks have been rejected
    */
   public static final int THREAD_POOL_WARN_DIAGNOSTICS_REJECTED_TASK_STEP_SIZE;
   /**
    * Threshold for slow task execution on ThreadPoolExecutor in LinkedVcGroupImpl.
    * If a task takes over this time for execution it triggers a diagnostics event.
    */
   public static final long THREAD_POOL_WARN_LVG_EXECUTION_TIME_THRESHOLD_NANOS;
   /**
    * Number of "slow" tasks in LinkedVcGroupImpl that will
    * trigger a diagnostics event when one or more slow task
    * exceeded THREAD_POOL_WARN_LVG_EXECUTION_TIME_THRESHOLD_NANOS
    */
   public static final int THREAD_POOL_WARN_DIAGNOSTICS_LVG_SLOW_TASK_STEP_SIZE;
   /**
    * Threshold for slow task execution on ThreadPoolExecutor in VcServiceImpl.
    * If a task takes over this time for execution it triggers a diagnostics event.
    */
   public static final long THREAD_POOL_WARN_VSI_EXECUTION_TIME_THRESHOLD_NANOS;
   /**
    * Number of "slow" tasks in VcServiceImpl that will
    * trigger a diagnostics event when one or more slow task
    * exceeded THREAD_POOL_WARN_VSI_EXECUTION_TIME_THRESHOLD_NANOS
    */
   public static final int THREAD_POOL_WARN_DIAGNOSTICS_VSI_SLOW_TASK_STEP_SIZE;
   /**
    * Threshold for slow task execution on ThreadPoolExecutor in VcServiceUtil.
    * If a task takes over this time for execution it triggers a diagnostics event.
    */
   public static final long THREAD_POOL_WARN_VSU_EXECUTION_TIME_THRESHOLD_NANOS;
   /**
    * Number of "slow" tasks in VcServiceUtil that will
    * trigger a diagnostics event when one or more slow task
    * exceeded THREAD_POOL_WARN_VSU_EXECUTION_TIME_THRESHOLD_NANOS
    */
   public static final int THREAD_POOL_WARN_DIAGNOSTICS_VSU_SLOW_TASK_STEP_SIZE;
   /**
    * Minimum time (in nanos) that must pass between two consecutive diagnostics events
    */
   public static final long THREAD_POOL_WARN_DIAGNOSTICS_MIN_TIME_APART_NANOS;

   /**
    * Determines which strategy to use when determining the VC version - the most recent LTS version or the alignment
    * to the LPU as suggested by registry.
    */
   public static final VcVersionDeterminationStrategy VC_VERSION_DETERMINATION_STRATEGY;

   /**
    * The max number of threads in VcServiceUtil's thread pool.
    */
   public static final int VC_SERVICE_UTIL_THREAD_POOL_MAX_SIZE;

   /**
    * The max size of the thread pool's queue.
    */
   public static final int VC_SERVICE_UTIL_THREAD_POOL_QUEUE_SIZE;

   static {
      ClassLoader cl = Config.class.getClassLoader();
      Properties config = PropertyUtil.loadProperties(cl, CONFIG_FILE_NAME);
      // A missing file only logs a warning; loading goes on and every lookup below receives the
      // null config along with its own default.
      if (config == null) {
         _logger.warn("Properties file not found. Will use System properties or, "
               + "if they are not specified or not valid, will use defaults.");
      }

      // Default is 120 * 1000 = 120000 ms, that is two minutes; zero means no socket timeout.
      VMOMI_HTTP_SOCKET_TIMEOUT_VC
         = PropertyUtil.getIntProperty(config, "vim.commons.vmomi.http.socket.timeout.vc", 120 * 1000);
      // Default is 10 * 1000 = 10000 ms, that is ten seconds; zero means no connection timeout.
      VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VC
         = PropertyUtil.getIntProperty(config, "vim.commons.vmomi.http.socket.connection.timeout.vc", 10 * 1000);

      // Read as an int and widened into the long field, so the configured value must fit in an
      // int.
      VMOMI_VC_INVOCATION_TIME_THRESHOLD_IN_MILLIS
         = PropertyUtil.getIntProperty(config, "vim.commons.vmomi.vc.invocation.time.threshold", 10 * 1000);

      // Read as a long in milliseconds, with a default of 5000 ms.
      long timeoutValue
         = PropertyUtil.getLongProperty(config, "vim.commons.vmomi.vc.client.permit.release.timeout", 5 * 1000);
      Timeout timeout;
      // A configured value of zero or less turns the timeout off by using Timeout.INFINITE instead
      // of an empty wait; only a positive value, for example 5000, becomes a real timeout of that
      // many milliseconds.
      if (timeoutValue <= 0) {
         timeout = Timeout.INFINITE;
      } else {
         timeout = Timeout.valueOf(timeoutValue);
      }
      VMOMI_VC_CLIENT_PERMIT_RELEASE_TIMEOUT_MS = timeout;

      // Default is 600000 ms, that is ten minutes.
      VC_VERSION_CACHE_EXPIRATION_IN_MILLIS
         = PropertyUtil.getLongProperty(config, "vc.version.cache.expiration", 600000);

      String ioModePropertyName = "vim.commons.vc.vmomi.http.client.io.mode";
      // The default is the enum name itself, so an unset property always parses cleanly.
      String ioModeString = PropertyUtil.getStringProperty(
            config, ioModePropertyName, IoMode.NON_BLOCKING_IO.name());
      IoMode ioMode;
      // Enum valueOf needs the exact constant name, so a value that differs in case or spelling
      // throws; any failure falls back to NON_BLOCKING_IO and logs the error rather than aborting
      // class initialization.
      try {
         ioMode = IoMode.valueOf(ioModeString);
      } catch (Exception e) {
         _logger.error("Invalid value for \"" + ioModePropertyName + "\" using the default "
               + IoMode.NON_BLOCKING_IO.name(), e);
         ioMode = IoMode.NON_BLOCKING_IO;
      }
      VC_VMOMI_HTTP_CLIENT_IO_MODE = ioMode;

      // The pool size and the per-route limit both default to 10000, so by default a single route
      // may use the whole pool.
      VC_VMOMI_HTTP_CONNECTION_POOL_MAX_SIZE = PropertyUtil.getIntProperty(
            config, "vim.commons.vc.vmomi.http.connection.pool.size", 10000);
      VC_VMOMI_HTTP_MAX_CONNECTIONS_PER_ROUTE = PropertyUtil.getIntProperty(
            config, "vim.commons.vc.vmomi.http.max.connections.route", 10000);

      // The property is given in milliseconds and stored in nanoseconds, so the default 5000 ms
      // becomes 5,000,000,000 ns; the other thread pool thresholds below are converted the same
      // way.
      THREAD_POOL_WARN_QUEUE_WAIT_TIME_THRESHOLD_NANOS
         = TimeUnit.MILLISECONDS.toNanos(PropertyUtil.getLongProperty(
               config, "threadPool.warning.queueWaitTimeThreshold", 5000));
      // Diagnostics for delayed and rejected tasks each fire in steps of 20 tasks unless
      // configured otherwise.
      THREAD_POOL_WARN_DIAGNOSTICS_DELAYED_TASK_STEP_SIZE = PropertyUtil.getIntProperty(
            config, "threadPool.warning.diagnostics.delayedTaskStepSize", 20);
      THREAD_POOL_WARN_DIAGNOSTICS_REJECTED_TASK_STEP_SIZE = PropertyUtil.getIntProperty(
            config, "threadPool.warning.diagnostics.rejectedTaskStepSize", 20);

      THREAD_POOL_WARN_LVG_EXECUTION_TIME_THRESHOLD_NANOS
         = TimeUnit.MILLISECONDS.toNanos(PropertyUtil.getLongProperty(
               config, "threadPool.warning.LinkedVcGroupImpl.executionTimeThreshold", 5000));
      THREAD_POOL_WARN_DIAGNOSTICS_LVG_SLOW_TASK_STEP_SIZE = PropertyUtil.getIntProperty(
            config, "threadPool.warning.diagnostics.LinkedVcGroupImpl.slowTaskStepSize", 20);

      THREAD_POOL_WARN_VSI_EXECUTION_TIME_THRESHOLD_NANOS
         = TimeUnit.MILLISECONDS.toNanos(PropertyUtil.getLongProperty(
               config, "threadPool.warning.VcServiceImpl.executionTimeThreshold", 5000));
      THREAD_POOL_WARN_DIAGNOSTICS_VSU_SLOW_TASK_STEP_SIZE = PropertyUtil.getIntProperty(
            config, "threadPool.warning.diagnostics.VcServiceUtil.slowTaskStepSize", 20);

      THREAD_POOL_WARN_VSU_EXECUTION_TIME_THRESHOLD_NANOS
         = TimeUnit.MILLISECONDS.toNanos(PropertyUtil.getLongProperty(
               config, "threadPool.warning.VcServiceUtil.executionTimeThreshold", 5000));
      THREAD_POOL_WARN_DIAGNOSTICS_VSI_SLOW_TASK_STEP_SIZE = PropertyUtil.getIntProperty(
            config, "threadPool.warning.diagnostics.VcServiceImpl.slowTaskStepSize", 20);

      // Default is 60000 ms, that is one minute between consecutive diagnostics events, stored in
      // nanoseconds.
      THREAD_POOL_WARN_DIAGNOSTICS_MIN_TIME_APART_NANOS
         = TimeUnit.MILLISECONDS.toNanos(PropertyUtil.getLongProperty(
               config, "threadPool.warning.diagnostics.minTimeApart", 60000));

      VcVersionDeterminationStrategy strategy;
      // A null default is used here so that an absent property can be told apart from an invalid
      // one.
      String propertyValue
         = PropertyUtil.getStringProperty(config, "vc.version.determinationStrategy", null);

      // An absent property picks GREATEST_COMMON_LTS_VERSION quietly, while a value that is
      // present but unknown picks the same strategy and also logs an error.
      if (propertyValue == null) {
         strategy = VcVersionDeterminationStrategy.GREATEST_COMMON_LTS_VERSION;
      } else {
         try {
            strategy = VcVersionDeterminationStrategy.valueOf(propertyValue);
         } catch (Exception e) {
            strategy = VcVersionDeterminationStrategy.GREATEST_COMMON_LTS_VERSION;
            _logger.error("Unknown version determination value: " + propertyValue
                  + ". Will use " + strategy);
         }
      }
      VC_VERSION_DETERMINATION_STRATEGY = strategy;

      VC_SERVICE_UTIL_THREAD_POOL_MAX_SIZE
         = PropertyUtil.getIntProperty(config,"VcServiceUtil.threadPool.maxSize", 100);

      // The default queue size is 0.
      VC_SERVICE_UTIL_THREAD_POOL_QUEUE_SIZE
         = PropertyUtil.getIntProperty(config,"VcServiceUtil.threadPool.queueSize", 0);
   }
}
