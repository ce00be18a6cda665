package com.vmware.vise.util;

/**
 * A test on one value.
 */
public interface Predicate<T> {

   /**
    * Returns true when the value passes the test.
    */
   boolean evaluate(T value);
}
