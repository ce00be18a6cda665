/*
 * Adds SAML token signing data to the request context, but only for loginByToken calls on a
 * SessionManager managed object; every other invocation returns without touching the context. The
 * SSO domain comes from the login spec, or the local domain when the spec has none. For
 * non-solution users the token is first looked up in the current auth session, and the spec's
 * token provider is used when that lookup finds nothing.
 */
package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.vim.commons.sso.AuthSessionHelper;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;

import org.apache.commons.lang3.Validate;

/**
 * {@link ManagedObjectContextHandler} that pushes authentication information
 * when interacting with vCenter's {@link SessionManager#loginByToken()}
 *
 */
public class SessionManagerContextHandler implements ManagedObjectContextHandler {

   private final LoginSpec _loginSpec;
   private final AuthSessionHelper _authSessionHelper;

   private final static String SESSION_MANAGER_MO_TYPE = "SessionManager";
   private final static String LOGIN_BY_TOKEN_METHOD_NAME = "loginByToken";

   /**
    * Constructor
    *
    * @param loginSpec {@link LoginSpec} configuration for authentication
    */
   public SessionManagerContextHandler(LoginSpec loginSpec) {
      // Uses the shared AuthSessionHelper instance; the package-private constructor below lets
      // another helper be supplied.
      this(loginSpec, AuthSessionHelper.getInstance());
   }

   /**
    * Constructor
    *
    * @param loginSpec {@link LoginSpec} configuration for authentication
    * @param authSessionHelper {@link AuthSessionHelper} instance
    */
   SessionManagerContextHandler(LoginSpec loginSpec, AuthSessionHelper authSessionHelper) {
      // Validate.notNull throws NullPointerException for a null argument and otherwise returns it
      // unchanged.
      _loginSpec = Validate.notNull(loginSpec);
      _authSessionHelper = Validate.notNull(authSessionHelper);
   }

   @Override
   public void handle(RequestContextImpl requestContext,
                      InvocationContext invocationContext) {

      // The type check runs before the method check, so calls to other managed objects skip the
      // method lookup.
      ManagedObjectReference moRef = invocationContext.getMoRef();
      String moType = moRef.getType();
      if (!SESSION_MANAGER_MO_TYPE.equals(moType)) {
         return;
      }

      String methodName = invocationContext.getMethod().getName();
      if (!LOGIN_BY_TOKEN_METHOD_NAME.equals(methodName)) {
         return;
      }

      SsoDomain ssoDomain = _loginSpec.ssoDomain != null
         ? _loginSpec.ssoDomain : SsoDomainHelper.getLocal();

      SamlTokenEx tokenEx = null;
      // Solution users skip the session lookup and get a token only from the token provider.
      if (!_loginSpec.isSolutionUser) {
         // User SSO
         tokenEx = _authSessionHelper.getSsoTokenEx(ssoDomain);
      }

      // fall back to the configured token provider when no token has been
      // found for the session
      if (tokenEx == null && _loginSpec.tokenProvider != null) {
         tokenEx = _loginSpec.tokenProvider.getSamlToken(ssoDomain);
      }

      // When the token has no private key, the sign info is built with a null key and just the
      // token.
      requestContext.setSignInfo(new SignInfoImpl(tokenEx.getPrivateKey().orElse(null), tokenEx.getToken()));
   }
}
