package com.vmware.vise.vim.commons.security.internal;

import com.vmware.vise.util.session.SessionDataContainerMissingException;
import com.vmware.vise.util.session.SessionInvalidatedException;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.security.AuthData;
import com.vmware.vise.vim.commons.security.AuthDataProvider;
import com.vmware.vise.vim.commons.security.AuthDataRegistry;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds each user's credentials registry, in the data of the user's HTTP session.
 */
public final class AuthDataRegistryInternalHelper {

   /** The session data name of the registry. */
   private static final String AUTH_DATA_REGISTRY = "AUTH_DATA_REGISTRY";

   private AuthDataRegistryInternalHelper() {
   }

   /**
    * @return the registry of the current session's user, created on first use; it is an
    *         {@link AuthDataRegistryInternal} too
    * @throws NotAuthenticatedError when the current session has no client id or was invalidated
    */
   public static AuthDataRegistry getAuthDataRegistry() {
      // Only a session with a client id has a client data container to hold the registry.
      String clientId = SessionUtil.getClientId(SessionUtil.getHttpSession(false));
      if (clientId == null) {
         throw new NotAuthenticatedError();
      }
      try {
         // A new registry is offered on every call; setDataIfAbsent keeps the first, so concurrent
         // requests of one user share it.
         AuthDataRegistry registry = new Registry();
         // True, so an ended session fails here rather than storing the registry where nothing
         // finds it.
         Object current = SessionUtil.setDataIfAbsent(AUTH_DATA_REGISTRY, registry, clientId, true);
         return current != null ? (AuthDataRegistry) current : registry;
      } catch (SessionDataContainerMissingException | SessionInvalidatedException e) {
         throw new NotAuthenticatedError(e);
      }
   }

   private static final class Registry implements AuthDataRegistryInternal {

      /**
       * Concurrent, because all requests of one user reach the same registry.
       */
      private final Map<String, AuthDataProvider> _providers = new ConcurrentHashMap<>();

      @Override
      public void add(String serviceEndpointUrl, AuthDataProvider provider) {
         // Replaces any provider already registered for the URL.
         _providers.put(serviceEndpointUrl, provider);
      }

      @Override
      public void remove(String serviceEndpointUrl) {
         _providers.remove(serviceEndpointUrl);
      }

      @Override
      public AuthData get(String serviceEndpointUrl) {
         AuthDataProvider provider = _providers.get(serviceEndpointUrl);
         // The provider is asked on every call, so it can hand out new credentials each time.
         return provider != null ? provider.getAuthData(serviceEndpointUrl) : null;
      }
   }
}
