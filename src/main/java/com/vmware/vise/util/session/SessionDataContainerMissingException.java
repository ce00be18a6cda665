package com.vmware.vise.util.session;

/**
 * There is no data container for a client id: it was never attached to a session, or its session
 * has ended.
 */
public class SessionDataContainerMissingException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * Thrown when no session is registered for the client id.
    */
   public SessionDataContainerMissingException(String message) {
      super(message);
   }
}
