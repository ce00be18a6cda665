package com.vmware.vise.vim.commons.security;

/**
 * Where the credentials of server endpoints are registered, by the exact endpoint URL.
 */
public interface AuthDataRegistry {

   void add(String serviceEndpointUrl, AuthDataProvider provider);

   /**
    * URLs must match exactly; one differing in case or by a trailing slash is another entry.
    */
   void remove(String serviceEndpointUrl);
}
