package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.UserSession;

/**
 * Immutable snapshot of a VC login outcome; every field may be null and nothing is validated.
 */
public final class VcServiceConnectionInfo {

   private final UserSession _userSession;

   private final String _errorCode;

   private final boolean _isAuthenticated;

   private final String _sessionCookie;


   public VcServiceConnectionInfo(UserSession userSession, String errorCode,
                                  boolean isAuthenticated,
                                  String sessionCookie) {
      _userSession = userSession;
      _errorCode = errorCode;
      _isAuthenticated = isAuthenticated;
      _sessionCookie = sessionCookie;
   }

   /**
    * Gets the connection state of the {@link VcServiceConnectionInfo}.
    * This does not perform any remote operations.
    *
    * @return - true if authenticated or false otherwise
    */
   public boolean getConnectionState() {
      // Reports only the flag captured at construction; the session may have expired since then.
      return _isAuthenticated;
   }

   /**
    * Gets the error code of this {@link VcServiceConnectionInfo}. This does not
    * perform any remote operations.
    *
    * @return - the error code as string.
    */
   public String getErrorCode() {
      return _errorCode;
   }

   /**
    * Returns the {@link UserSession} for this connection.
    *
    * @return - the user session object
    */
   public UserSession getUserSession() {
      return _userSession;
   }

   public String getSessionCookie() {
      return _sessionCookie;
   }
}
