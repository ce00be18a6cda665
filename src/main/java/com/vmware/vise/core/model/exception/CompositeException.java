/*
 * Carries several exceptions as one unchecked exception, keeping the caller's list and returning
 * that same list from getExceptions.
 */
package com.vmware.vise.core.model.exception;

import java.util.List;

/**
 * Several failures reported as one.
 */
public class CompositeException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final List<Exception> _exceptions;

   public CompositeException(List<Exception> exceptions) {
      // With two failures, the message reads "2 failures: " followed by the list's toString.
      super(exceptions.size() + " failures: " + exceptions);
      _exceptions = exceptions;
   }

   public List<Exception> getExceptions() {
      return _exceptions;
   }
}
