/*
 * Wraps a value for later retrieval: of refuses null with IllegalArgumentException, and orElse
 * gives the held value or, when it is null, the fallback.
 */
package com.vmware.vise.util;

/**
 * A value that may be absent.
 */
public final class Optional<T> {

   private final T _value;

   private Optional(T value) {
      _value = value;
   }

   public static <T> Optional<T> of(T value) {
      if (value == null) {
         throw new IllegalArgumentException("value is null");
      }
      return new Optional<>(value);
   }

   public T orElse(T other) {
      return _value != null ? _value : other;
   }
}
