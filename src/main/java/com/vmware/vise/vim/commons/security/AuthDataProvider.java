package com.vmware.vise.vim.commons.security;

/**
 * Gives the credentials for a server endpoint.
 */
public interface AuthDataProvider {

   /**
    * Called on every registry lookup, with the exact URL the provider was registered under.
    */
   AuthData getAuthData(String serviceEndpointUrl);
}
