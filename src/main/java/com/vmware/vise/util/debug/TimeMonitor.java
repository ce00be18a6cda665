package com.vmware.vise.util.debug;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Measures how long a piece of work takes and logs it.
 */
public class TimeMonitor {

   private static final Log _logger = LogFactory.getLog(TimeMonitor.class);

   private long _startNanos;

   /** Starts the measurement. */
   public void init() {
      _startNanos = System.nanoTime();
   }

   /** Logs the time since init() under the given name. */
   public void logTime(String name) {
      // nanoTime is monotonic, so clock changes don't skew the result; fractions are cut, so 1.9
      // ms logs as 1.
      long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - _startNanos);
      _logger.info(name + " took " + millis + " ms");
   }
}
