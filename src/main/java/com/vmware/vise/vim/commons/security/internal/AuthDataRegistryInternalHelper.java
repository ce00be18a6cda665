package com.vmware.vise.vim.commons.security.internal;

import com.vmware.vise.vim.commons.security.AuthData;
import com.vmware.vise.vim.commons.security.AuthDataProvider;
import com.vmware.vise.vim.commons.security.AuthDataRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the process's one credentials registry.
 */
public final class AuthDataRegistryInternalHelper {

   private static final AuthDataRegistryInternal _registry = new Registry();

   private AuthDataRegistryInternalHelper() {
   }

   /**
    * @return the registry, which is an {@link AuthDataRegistryInternal} too
    */
   public static AuthDataRegistry getAuthDataRegistry() {
      return _registry;
   }

   private static final class Registry implements AuthDataRegistryInternal {

      private final Map<String, AuthDataProvider> _providers = new ConcurrentHashMap<>();

      @Override
      public void add(String serviceEndpointUrl, AuthDataProvider provider) {
         _providers.put(serviceEndpointUrl, provider);
      }

      @Override
      public void remove(String serviceEndpointUrl) {
         _providers.remove(serviceEndpointUrl);
      }

      @Override
      public AuthData get(String serviceEndpointUrl) {
         AuthDataProvider provider = _providers.get(serviceEndpointUrl);
         return provider != null ? provider.getAuthData(serviceEndpointUrl) : null;
      }
   }
}
