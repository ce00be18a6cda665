package com.vmware.vise.vim.commons;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.session.SessionDataContainerMissingException;
import com.vmware.vise.util.session.SessionInvalidatedException;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.lang.invoke.MethodHandles;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @deprecated use {@link VimSessionHelper}
 */
@Deprecated
public class VimSessionUtil {

   /**
    * The logger name comes from the class that declares this field, so copying the line into
    * another class needs no edit.
    */
   private static final Log _logger =
         LogFactory.getLog(MethodHandles.lookup().lookupClass());

   /**
    * Session key shared by the lookup, create and remove paths. Changing it separates them, and
    * existing registries would no longer be found or removed.
    */
   public static final String LINKED_VC_GROUP_REGISTRY = "LINKED_VC_GROUP_REGISTRY";

   /**
    * Returns VcService instance corresponding to the specified service GUID. The method works for both
    * local and remote services.
    * <p>
    * If the session is associated with multiple linked vcenter groups the method will return result based on the
    * precedence of the LLVcGroups using the following rules.
    *     1) If there is a unique represented group in then return it.
    *     2) If the result is a group with a service uuid, then if it's a startup use it, if not use it if there isn't
    *     a group with the same service uuid that is a startup group
    *     3) If everything fails use the first group
    * <p>
    * For more control over the returned value you may implement LinkedVcGroupRegistryListener to listen for changes in
    * the linked vc groups in the session.
    * <p>
    * If the underlying client plug-in routing protocol does not support obtaining the current HTTP session, null is
    * returned.
    *
    * @param serviceGuid the server GUID
    * @return the specified VcService instance or null if not found.
    */
   public static VcService getService(String serviceGuid) {
      // The cast picks the HttpSession overload. A bare null would be ambiguous between the
      // session and registry overloads.
      return getService(serviceGuid, (HttpSession)null);
   }

   /**
    * Returns VcService instance corresponding to the specified service GUID for a specific clientId. The method
    * works for both local and remote services.
    * <p>
    * If the session is associated with multiple linked vcenter groups the method will return result based on the
    * precedence of the LLVcGroups using the following rules.
    *     1) If there is a unique represented group in then return it.
    *     2) If the result is a group with a service uuid, then if it's a startup use it, if not use it if there isn't
    *     a group with the same service uuid that is a startup group
    *     3) If everything fails use the first group
    * <p>
    * @param serviceGuid the server GUID
    * @param clientId the client id
    * @return the specified VcService instance or null if not found.
    */
   public static VcService getServiceByClientId(String serviceGuid, String clientId) {
      // Returning early prevents getLinkedVcGroupRegistryByClientId from falling back to the
      // current session and throwing NotAuthenticatedError.
      if (clientId == null) {
         return null;
      }
      // This call may create and store an empty registry as a side effect, so even a lookup that
      // finds nothing leaves a registry behind.
      LinkedVcGroupRegistry registry = getLinkedVcGroupRegistryByClientId(clientId);
      return getService(serviceGuid, registry);
   }

   /**
    * Returns VcService instance corresponding to the specified service GUID. The method works for both
    * local and remote services.
    * <p>
    * This is intended for debug purposes, allowing to pass a given registry and get the result that would be returned.
    * <p>
    * @param serviceGuid the server GUID
    * @return the specified VcService instance or null if not found.
    */
   public static VcService getService(String serviceGuid, LinkedVcGroupRegistry registry) {
      if (registry == null) {
         return null;
      }
      // The registry decides which group wins when several groups list the same GUID. This method
      // adds no precedence rules of its own.
      LinkedVcGroup group = registry.getLinkedGroupByServiceUuid(serviceGuid);
      // A null group means no registered group carries this GUID.
      if (group != null) {
         return group.getVcService(serviceGuid);
      }
      return null;
   }

   /**
    * Returns VcService instance corresponding to the specified service GUID. The method works for both
    * local and remote services.
    * <p>
    * If the session is associated with multiple linked vcenter groups the method will return result based on the
    * precedence of the LLVcGroups using the following rules.
    *     1) If there is a unique represented group in then return it.
    *     2) If the result is a group with a service uuid, then if it's a startup use it, if not use it if there isn't
    *     a group with the same service uuid that is a startup group
    *     3) If everything fails use the first group
    * <p>
    * @param serviceGuid the server GUID
    * @param session the session, the session is used to determine the clientId and the LinkedVcGroupRegistry
    * @return the specified VcService instance or null if not found.
    */
   public static VcService getService(String serviceGuid, HttpSession session) {
      // Falls back to the current thread's session without creating one, so a lookup never creates
      // a session as a side effect.
      if (session == null) {
         session = SessionUtil.getHttpSession(false);
         if (session == null) {
            return null;
         }
      }
      String clientId = SessionUtil.getClientId(session);
      // Returning null here keeps a session without a client id from reaching
      // getServiceByClientId's registry lookup.
      if (clientId == null) {
         return null;
      }
      return getServiceByClientId(serviceGuid, clientId);
   }

   /**
    * Returns whether a LinkedVcGroup is one of the startup groups.
    * This method is not meant to be used by clients who should be using the listener to detect changes in VcServices.
    *
    * @param registry the registry to use to determine the startup groups
    * @param group the group
    * @return true if the LinkedVcGroup is a startup group.
    */
   public static boolean isStartupGroup(@Nonnull LinkedVcGroupRegistry registry, @Nonnull LinkedVcGroup group) {
      // Walks the startup list linearly. An empty array gives false, while a null array would
      // throw here.
      LinkedVcGroup[] lvgs = registry.getUtils().getStartupLinkedVcGroups();
      for (LinkedVcGroup lvg : lvgs) {
         // Identity comparison on purpose; the equals method of LinkedVcGroup is not consulted.
         if (lvg == group) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the LinkedVcGroupRegistry for the session associated with a clientId.
    *
    * @param clientId the client id attached to the session
    * @return the registry
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistryByClientId(String clientId) {
      try {
         // Only a null clientId triggers the fallback to the session. An empty string is used as
         // given.
         if (clientId == null) {
            HttpSession session = SessionUtil.getHttpSession(false);
            if (session != null) {
               clientId = SessionUtil.getClientId(session);
            }
         }
         // Reached when no client id was passed and none could be derived from a session.
         if (clientId == null) {
            _logger.error("The clientId is null:\n" + ExceptionUtil.getCurrentStackTrace());
            throw new NotAuthenticatedError();
         }
         LinkedVcGroupRegistry registry =
               (LinkedVcGroupRegistry) SessionUtil.getData(LINKED_VC_GROUP_REGISTRY, clientId);
         // Create the registry on first use. setDataIfAbsent keeps two concurrent first calls from
         // each storing their own registry.
         if (registry == null) {
            registry = new LinkedVcGroupRegistryImpl();
            ((LinkedVcGroupRegistryImpl) registry).setClientId(clientId);
            // The trailing true asks the store to fail on an invalidated session, which the catch
            // block below turns into NotAuthenticatedError.
            Object currentValue = SessionUtil.setDataIfAbsent(LINKED_VC_GROUP_REGISTRY, registry, clientId,
                  true);
            // A non-null result means another thread stored a registry first. Adopting that one
            // makes every caller share a single registry.
            if (currentValue != null) {
               registry = (LinkedVcGroupRegistry) currentValue;
            }
         }
         return registry;
      } catch (SessionDataContainerMissingException | SessionInvalidatedException
            | IllegalStateException e) {
         // Session-level failures are all reported the same way, as lost authentication, keeping
         // the original cause attached.
         throw new NotAuthenticatedError(e);
      }
   }

   /**
    * Returns the LinkedVcGroupRegistry for the session.
    *
    * @param session the session
    * @return the registry
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry(HttpSession session) {
      // Falls back to the current thread's session without creating a new one.
      if (session == null) {
         session = SessionUtil.getHttpSession(false);
      }
      if (session == null) {
         _logger.error("The session is null:\n" + ExceptionUtil.getCurrentStackTrace());
         throw new NotAuthenticatedError();
      }
      // Resolving the client id here means the delegate never has to fall back to the session
      // itself.
      String clientId = SessionUtil.getClientId(session);
      if (clientId == null) {
         _logger.error("The clientId is null:\n" + ExceptionUtil.getCurrentStackTrace());
         throw new NotAuthenticatedError();
      }
      return getLinkedVcGroupRegistryByClientId(clientId);
   }

   /**
    * Returns the LinkedVcGroupRegistry for the session associated with the current thread.
    *
    * @return the registry
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
         // Passing null makes the delegate take the client id from the current thread's session.
         return getLinkedVcGroupRegistryByClientId(null);
   }

   /**
    * Removes the LinkedVcGroupRegistry for the session.
    * It should be called by UI session invalidation code (listener, etc)
    *
    * @param session the session
    * @return return the registry or null if not attached to the session
    */
   public static LinkedVcGroupRegistry removeLinkedVcGroupRegistry(HttpSession session) {
      // Returns the removed registry, or null if none was stored. Its listeners and groups are not
      // touched here.
      return (LinkedVcGroupRegistry) SessionUtil.removeData(LINKED_VC_GROUP_REGISTRY, session);
   }

   /**
    * Returns http session.
    *
    * @param create if true, then a new session may be created if necessary
    * @return the session or null if the current runtime thread is not associated with a request the current
    *         client-side plugin routing protocol does not support obtaining the current HTTP session
    * @deprecated use {@link #getClientId(HttpSession) }
    */
   @Deprecated
   public static HttpSession getHttpSession(boolean create) {
      return SessionUtil.getHttpSession(create);
   }

   /**
    * Returns session without force creating if not existing.
    *
    * @deprecated use {@link #getClientId(HttpSession) }
    */
   @Deprecated
   public static HttpSession getHttpSession() {
      return SessionUtil.getHttpSession();
   }

   /**
    * Returns the client specific id from the session which could be null
    * or an empty string if it is not set.
    * This is intended for use with methods accepting a clientId.
    * @param session the session or null if the current runtime thread is not associated with a request the current
    *         client-side plugin routing protocol does not support obtaining the current HTTP session
    * @return the client id or null
    */
   public static String getClientId(HttpSession session) {
      return SessionUtil.getClientId(session);
   }

   /** Returns a struct/object stored in the browser session.
    *
    * @param name must not be null
    * @see com.vmware.vsphere.client.vsphere/SessionUtilService
    * @return the value associated with the name or null
    */
   public static <T> T getData(String name) {
      // Unchecked cast to the caller's inferred type.
      return (T) SessionUtil.getData(name);
   }

   /**
    * Returns data associated with the specified session.
    *
    * @param name must not be null
    * @param session the session. If null, the method works like {@link #getData(String)}
    * @return the data, returned by this session and key
    */
   public static <T> T getData(String name, HttpSession session) {
      return (T) SessionUtil.getData(name, session);
   }

   /**
    * Returns data associated with a specified session and client id.
    *
    * @param name must not be null
    * @param clientId the clientId to use. If null, the method
    *                    works like {@link #getData(String, HttpSession)}
    * @return the data, returned by this session, key and client id
    */
   public static <T> T getData(String name, String clientId) {
      return (T) SessionUtil.getData(name, clientId);
   }

   /**
    * Stores data in session.
    * <b>CAUTION:</b> Make sure, that the object does not leak any services/objects to the wrong client.
    * For example, one can make a single MobService per session, but make sure all subsequent call reuse the same
    * MobConnection.
    * <p>Use this method if user login state is expected to be the same and do not
    * fail if the session is invalidated in parallel with the data store operation.
    *
    * @param name must not be null
    * @param data struct/object to store
    * @see #setData(String, Object, HttpSession, boolean)
    */
   public static void setData(String name, Object data) {
      SessionUtil.setData(name, data);
   }

   /**
    * Stores data in session.
    * <b>CAUTION:</b> Make sure, that the object does not leak any services/objects to the wrong client.
    * For example, one can make a single MobService per session, but make sure all subsequent call reuse the same
    * MobConnection.
    *
    * @param name must not be null
    * @param data struct/object to store
    * @param exceptionOnFailure if throw NotAuthenticatedError if the session is invalidated while storing the data.<p>
    *    If <code>true</code>, then should return to the client an "abort" signal, that the login operation has
    *    failed as if the operation failed earlier. There will be a corresponding client log information,
    *    that a server call has failed.</p>
    * <p>If <code>false</code> then the session data associated with this name will be set anyway.</p>
    * @see com.vmware.vsphere.client.vsphere/SessionUtilService
    */
   public static void setData(String name, Object data, boolean exceptionOnFailure) {
      SessionUtil.setData(name, data, exceptionOnFailure);
   }

   /**
    * Stores data in session.
    * <b>CAUTION:</b> Make sure, that the object does not leak any services/objects to the wrong client.
    * For example, one can make a single MobService per session, but make sure all subsequent call reuse the same
    * MobConnection.
    * <p>Use this method if user login state is expected to be the same and do not
    * fail if the session is invalidated in parallel with the data store operation.
    *
    * @param name must not be null
    * @param data struct/object to store
    * @param session the session. if null, the method
    *                   works like {@link #setData(String, Object)}
    * @see #setData(String, Object, HttpSession, boolean)
    */
   public static void setData(String name, Object data, HttpSession session) {
      SessionUtil.setData(name, data, session);
   }

   /**
    * Stores data in session.
    *
    * @param name must not be null
    * @param data struct/object to store
    * @param session the session. if null, the method
    *                   works like {@link #setData(String, Object)}
    * @param exceptionOnFailure   throw NotAuthenticatedError if the session is invalidated while storing the data.
    */
   public static void setData(String name, Object data, HttpSession session, boolean exceptionOnFailure) {
      SessionUtil.setData(name, data, session, exceptionOnFailure);
   }

   /**
    * Stores data in session assicoated with a specific client id.
    * <b>CAUTION:</b> Make sure, that the object does not leak any services/objects to the wrong client.
    * For example, one can make a single MobService per session, but make sure all subsequent call reuse the same
    * MobConnection.
    * <p>Use this method if user login state is expected to be the same and do not
    * fail if the session is invalidated in parallel with the data store operation.
    *
    * @param name must not be null
    * @param data struct/object to store
    * @param clientId the client id. if null, the method
    *                   works like {@link #setData(String, Object)}
    * @see #setData(String, Object, String, boolean)
    */
   public static void setData(String name, Object data, String clientId) {
      SessionUtil.setData(name, data, clientId);
   }

   /**
    * Stores data in session.
    *
    * @param name must not be null
    * @param data struct/object to store
    * @param clientId the client id. if null, the method
    *                   works like {@link #setData(String, Object)}
    * @param exceptionOnFailure   throw NotAuthenticatedError if the session is invalidated while storing the data.
    */
   public static void setData(String name, Object data, String clientId, boolean exceptionOnFailure) {
      SessionUtil.setData(name, data, clientId, exceptionOnFailure);
   }

   /**
    * Returns the token extended based on the VcService, associated with the specified service GUID.
    * <p>
    * If the session is associated with multiple linked vcenter groups the method will return result based on the
    * precedence of the LLVcGroups using the following rules.
    *     1) If there is a unique represented group that supports switching tenants, then return it
    *     2) If there is a single group that represents it, return that.
    *     3) If there are two groups that represent it
    *     4) If one of them is a startup group, prefer that over the non startup group
    *     5) If neither of them is the startup group - [legacy behavior] just use the first one.
    * NOTE: Local groups are included!
    *
    * @param serverGuid the server GUID
    * @return SAML token or null if there is no VcService matching the specified serverGuid
    */
   public static SamlTokenEx getTokenEx(String serverGuid) {
      // Checked before the lookup, so a null GUID yields null without touching the session.
      if (serverGuid == null) {
         return null;
      }
      // This goes through the session-based lookup. Without a current session or client id it
      // yields null, and therefore so does this method.
      VcService vcService = getService(serverGuid);
      if (vcService == null) {
         return null;
      }
      SsoDomain ssoDomain = vcService.getSsoDomain();
      return AuthSessionUtil.getSsoTokenEx(ssoDomain);
   }

   /**
    * Returns SSO domain corresponding to the VC with the given serverGuid
    *
    * @param serverGuid the given serverGuid
    * @return the SSO domain of the VC with the given serverGuid
    */
   public static SsoDomain getSsoDomain(String serverGuid) {
      if (serverGuid == null) {
         // A null GUID is treated as the local server.
         return SsoDomainHelper.getLocal();
      }
      VcService vcService = getService(serverGuid);
      if (vcService == null) {
         // An unknown or unreachable service also falls back to local, so the result is never null
         // on account of the lookup.
         return SsoDomainHelper.getLocal();
      }
      return vcService.getSsoDomain();
   }

}
