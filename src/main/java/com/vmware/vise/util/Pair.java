package com.vmware.vise.util;

/**
 * Two values held together.
 */
public class Pair<A, B> {

   /**
    * These fields are final but not copied, so a mutable value can still change after the pair is
    * made.
    */
   public final A first;

   public final B second;

   /**
    * @param allowNulls when false, null values are refused
    */
   public Pair(A first, B second, boolean allowNulls) {
      // With allowNulls false both values must be non-null; with true, either or both may be null.
      if (!allowNulls && (first == null || second == null)) {
         throw new IllegalArgumentException("A pair holds no null values");
      }
      this.first = first;
      this.second = second;
   }
}
