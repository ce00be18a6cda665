package com.vmware.vise.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

/**
 * Exception helpers.
 */
public final class ExceptionUtil {

   private ExceptionUtil() {
   }

   /**
    * Returns the real error inside the wrappers that executors, reflection and proxies put around
    * it: ExecutionException, InvocationTargetException and UndeclaredThrowableException.
    */
   public static Throwable unwrap(Throwable t) {
      // A wrapper without a cause is returned as is, so a non-null input never gives null.
      while ((t instanceof ExecutionException || t instanceof InvocationTargetException
            || t instanceof UndeclaredThrowableException) && t.getCause() != null) {
         t = t.getCause();
      }
      return t;
   }

   /**
    * Tells whether the throwable or one of its causes is of the given type.
    */
   public static boolean isCausedBy(Throwable t, Class<? extends Throwable> type) {
      // A null throwable gives false.
      for (; t != null; t = t.getCause()) {
         if (type.isInstance(t)) {
            return true;
         }
         // A throwable that is its own cause ends the walk here.
         if (t.getCause() == t) {
            break;
         }
      }
      return false;
   }

   /**
    * The stack of the calling thread, one frame a line, for logging.
    */
   public static String getCurrentStackTrace() {
      // The frames of getStackTrace and this method are left out, so the first line shows the
      // caller.
      StringBuilder sb = new StringBuilder("Stack trace:");
      StackTraceElement[] frames = Thread.currentThread().getStackTrace();
      // The first two frames are getStackTrace and this method.
      for (int i = 2; i < frames.length; i++) {
         sb.append("\n\tat ").append(frames[i]);
      }
      return sb.toString();
   }
}
