package com.vmware.vise.vim.commons.security.internal;

import com.vmware.vise.vim.commons.security.AuthData;
import com.vmware.vise.vim.commons.security.AuthDataRegistry;

/**
 * The registry's reading side, for this library only.
 */
public interface AuthDataRegistryInternal extends AuthDataRegistry {

   /**
    * @return the credentials registered for the exact endpoint URL; null when none
    */
   AuthData get(String serviceEndpointUrl);
}
