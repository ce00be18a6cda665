/*
 * Unchecked exception whose three constructors each pass a message, a cause or both straight to
 * RuntimeException, so callers need not declare it.
 */
package com.vmware.vise.vim.commons;

public class VcVersionException
      extends RuntimeException {

   /**
    * Fixed serialization version for this Serializable exception.
    */
   private static final long serialVersionUID = 1L;

   /**
    * @see java.lang.RuntimeException#RuntimeException(java.lang.String)
    */
   public VcVersionException(String message) {
      super(message);
   }

   /**
    * @see java.lang.RuntimeException#RuntimeException(java.lang.Throwable)
    */
   public VcVersionException(Throwable cause) {
      super(cause);
   }

   /**
    * @see java.lang.RuntimeException#RuntimeException(java.lang.String, java.lang.Throwable)
    */
   public VcVersionException(String message, Throwable cause) {
      super(message, cause);
   }
}
