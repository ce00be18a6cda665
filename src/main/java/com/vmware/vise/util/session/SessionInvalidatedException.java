package com.vmware.vise.util.session;

/**
 * The session was invalidated before or while its data was used.
 */
public class SessionInvalidatedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * The cause is the IllegalStateException the servlet container threw for the invalidated
    * session.
    */
   public SessionInvalidatedException(String message, Throwable cause) {
      super(message, cause);
   }
}
