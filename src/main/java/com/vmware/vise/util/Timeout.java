package com.vmware.vise.util;

/**
 * A span of time to wait, in milliseconds, or no limit at all.
 */
public final class Timeout {

   /**
    * No limit is held as Long.MAX_VALUE milliseconds, which toMillis returns as is.
    */
   public static final Timeout INFINITE = new Timeout(Long.MAX_VALUE);

   private final long _millis;

   private Timeout(long millis) {
      _millis = millis;
   }

   public static Timeout valueOf(long millis) {
      // Any value is accepted, negative ones included.
      return new Timeout(millis);
   }

   public long toMillis() {
      return _millis;
   }
}
