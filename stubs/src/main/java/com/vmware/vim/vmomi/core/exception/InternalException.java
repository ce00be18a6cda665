// Stand-in for the VMOMI client library (outside code): a failure inside the client library,
// such as a connection that can't be made.
package com.vmware.vim.vmomi.core.exception;

public class InternalException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public InternalException(String message, Throwable cause) {
      super(message, cause);
   }
}
