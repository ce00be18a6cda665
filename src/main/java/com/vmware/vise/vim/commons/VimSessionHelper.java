package com.vmware.vise.vim.commons;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

/**
 * A replacement for {@link VimSessionUtil}, which is deprecated.
 * Use this class to query the session data for the Virtual Infrastructure Management thread of the UI client.
 *
 */
public class VimSessionHelper {

   /**
    * Holds the single shared instance that getInstance hands out. It is created eagerly when the
    * class loads, so every caller gets the same object without any locking.
    */
   private static final VimSessionHelper _instance = new VimSessionHelper();

   /**
    * Lets callers depend on an instance rather than on static methods. The instance keeps no state
    * of its own, so all calls on it share the session state that VimSessionUtil reads.
    */
   public static VimSessionHelper getInstance() {
      return _instance;
   }

   /**
    * Package-private so that code in this package, such as tests, can create its own instance.
    * Other callers are expected to use getInstance.
    */
   VimSessionHelper() {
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
    * For more control over the returned value you may implement LinkedVcGroupRegistryListener to listen for changes in
    * the linked vc groups in the session.
    * <p>
    * If the underlying client plug-in routing protocol does not support obtaining the current HTTP session, null is
    * returned.
    *
    * @param serviceGuid the server GUID
    * @return the specified VcService instance or null if not found.
    */
   public VcService getService(String serviceGuid) {
      // Passes no session, so the delegate looks up the current thread's HTTP session. It returns
      // null rather than throwing when this thread has no session or the session has no client id.
      return VimSessionUtil.getService(serviceGuid);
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
   public VcService getServiceByClientId(String serviceGuid, String clientId) {
      // A null clientId gives null straight away. A non-null clientId still fetches or creates the
      // registry, which throws NotAuthenticatedError if the session data container is missing or
      // the session was invalidated.
      return VimSessionUtil.getServiceByClientId(serviceGuid, clientId);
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
   public VcService getService(String serviceGuid, LinkedVcGroupRegistry registry) {
      // A null registry yields null. The registry alone picks the group, so the result matches
      // what the session-based overloads would return for that registry.
      return VimSessionUtil.getService(serviceGuid, registry);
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
   public VcService getService(String serviceGuid, HttpSession session) {
      // A null session falls back to the current thread's session. Having no session at all, or a
      // session without a client id, returns null instead of throwing.
      return VimSessionUtil.getService(serviceGuid, session);
   }

   /**
    * Returns whether a LinkedVcGroup is one of the startup groups.
    * This method is not meant to be used by clients who should be using the listener to detect changes in VcServices.
    *
    * @param registry the registry to use to determine the startup groups
    * @param group the group
    * @return true if the LinkedVcGroup is a startup group.
    */
   public boolean isStartupGroup(@Nonnull LinkedVcGroupRegistry registry, @Nonnull LinkedVcGroup group) {
      // Membership is decided by object identity against the registry's startup list. An equal but
      // distinct group instance is therefore not treated as a startup group.
      return VimSessionUtil.isStartupGroup(registry, group);
   }

   /**
    * Returns the LinkedVcGroupRegistry for the session associated with a clientId.
    *
    * @param clientId the client id attached to the session
    * @return the registry
    */
   public LinkedVcGroupRegistry getLinkedVcGroupRegistryByClientId(String clientId) {
      // A null clientId is resolved from the current session. If that also gives none,
      // NotAuthenticatedError is thrown. When no registry exists yet, an empty one is created and
      // stored.
      return VimSessionUtil.getLinkedVcGroupRegistryByClientId(clientId);
   }

   /**
    * Returns the LinkedVcGroupRegistry for the session.
    *
    * @param session the session
    * @return the registry
    */
   public LinkedVcGroupRegistry getLinkedVcGroupRegistry(HttpSession session) {
      // Unlike getService, this throws NotAuthenticatedError instead of returning null when
      // neither a session nor a client id can be found.
      return VimSessionUtil.getLinkedVcGroupRegistry(session);
   }

   /**
    * Returns the LinkedVcGroupRegistry for the session associated with the current thread.
    *
    * @return the registry
    */
   public LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
      // Same as the clientId lookup with null, so the current thread's session decides which
      // registry is returned.
      return VimSessionUtil.getLinkedVcGroupRegistry();
   }

   /**
    * Removes the LinkedVcGroupRegistry for the session.
    * It should be called by UI session invalidation code (listener, etc)
    *
    * @param session the session
    * @return return the registry or null if not attached to the session
    */
   public LinkedVcGroupRegistry removeLinkedVcGroupRegistry(HttpSession session) {
      // Removes the registry stored under the shared registry key. The next registry lookup for
      // this session creates a fresh, empty registry.
      return VimSessionUtil.removeLinkedVcGroupRegistry(session);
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
   public HttpSession getHttpSession(boolean create) {
      // Kept only for older callers. With create true, a new session may come into existence as a
      // side effect.
      return VimSessionUtil.getHttpSession(create);
   }

   /**
    * Returns session without force creating if not existing.
    *
    * @deprecated use {@link #getClientId(HttpSession) }
    */
   @Deprecated
   public HttpSession getHttpSession() {
      // Kept only for older callers. It never forces creation of a session.
      return VimSessionUtil.getHttpSession();
   }

   /**
    * Returns the client specific id from the session which could be null
    * or an empty string if it is not set.
    * This is intended for use with methods accepting a clientId.
    * @param session the session or null if the current runtime thread is not associated with a request the current
    *         client-side plugin routing protocol does not support obtaining the current HTTP session
    * @return the client id or null
    */
   public String getClientId(HttpSession session) {
      // The result may be null or empty. The registry and service lookups treat null as "no
      // client", but they do not reject an empty string.
      return VimSessionUtil.getClientId(session);
   }

   /** Returns a struct/object stored in the browser session.
    *
    * @param name must not be null
    * @see com.vmware.vsphere.client.vsphere/SessionUtilService
    * @return the value associated with the name or null
    */
   public <T> T getData(String name) {
      // The return type is inferred from the call site and cast without a check. A wrong type
      // surfaces as a ClassCastException where the value is used, not here.
      return VimSessionUtil.getData(name);
   }

   /**
    * Returns data associated with the specified session.
    *
    * @param name must not be null
    * @param session the session. If null, the method works like {@link #getData(String)}
    * @return the data, returned by this session and key
    */
   public <T> T getData(String name, HttpSession session) {
      // Same unchecked cast as the single-argument form. The value is read from the given session.
      return VimSessionUtil.getData(name, session);
   }

   /**
    * Returns data associated with a specified session and client id.
    *
    * @param name must not be null
    * @param clientId the clientId to use. If null, the method
    *                    works like {@link #getData(String, HttpSession)}
    * @return the data, returned by this session, key and client id
    */
   public <T> T getData(String name, String clientId) {
      // Same unchecked cast. Scoping by clientId keeps data from different clients sharing one
      // HTTP session apart.
      return VimSessionUtil.getData(name, clientId);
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
   public void setData(String name, Object data) {
      // Stores the value in the current thread's session. Whatever is stored stays reachable by
      // every later request of that session.
      VimSessionUtil.setData(name, data);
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
   public void setData(String name, Object data, boolean exceptionOnFailure) {
      // With exceptionOnFailure true, an invalidation that races the store is reported as
      // NotAuthenticatedError. With false, the value is stored anyway.
      VimSessionUtil.setData(name, data, exceptionOnFailure);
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
   public void setData(String name, Object data, HttpSession session) {
      // Stores the value in the given session, or in the current one when the session is null.
      VimSessionUtil.setData(name, data, session);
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
   public void setData(String name, Object data, HttpSession session, boolean exceptionOnFailure) {
      // Stores the value in the given session, or in the current one when the session is null.
      VimSessionUtil.setData(name, data, session, exceptionOnFailure);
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
   public void setData(String name, Object data, String clientId) {
      // Stores the value under the client id, which keeps it apart from other clients in the same
      // session.
      VimSessionUtil.setData(name, data, clientId);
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
   public void setData(String name, Object data, String clientId, boolean exceptionOnFailure) {
      // Same as the three-argument form, but a racing invalidation can be raised as
      // NotAuthenticatedError.
      VimSessionUtil.setData(name, data, clientId, exceptionOnFailure);
   }

   /**
    * Returns SAML token with extended information corresponding to the specified service GUID.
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
    * @param serviceGuid the server GUID
    * @return SAML token or null if there is no VcService matching the specified serviceGuid
    */
   public SamlTokenEx getToken(String serviceGuid) {
      // Returns null for a null GUID or an unknown service. Otherwise the token is taken for the
      // SSO domain of the matching service.
      return VimSessionUtil.getTokenEx(serviceGuid);
   }

   /**
    * Returns SSO domain corresponding to the VC with the given serverGuid
    *
    * @param serverGuid the given serverGuid
    * @return the SSO domain of the VC with the given serverGuid
    */
   public SsoDomain getSsoDomain(String serverGuid) {
      // Never returns null on account of the lookup: a null GUID or an unknown service falls back
      // to the local SSO domain.
      return VimSessionUtil.getSsoDomain(serverGuid);
   }
}
