package com.vmware.vise.vim.commons.security;

/**
 * The user's session is not, or no longer, authenticated.
 */
public class NotAuthenticatedError extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public NotAuthenticatedError() {
      super("Not authenticated");
   }

   /**
    * Keeps the session failure that showed the user is not authenticated.
    */
   public NotAuthenticatedError(Throwable cause) {
      super("Not authenticated", cause);
   }
}
