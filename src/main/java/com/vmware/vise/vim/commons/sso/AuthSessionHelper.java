/*
 * Exposes the static SSO token lookup through one shared, subclassable instance so callers can
 * depend on an object.
 */
package com.vmware.vise.vim.commons.sso;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;

/**
 * Instance access to {@link AuthSessionUtil}, which tests can replace.
 */
public class AuthSessionHelper {

   private static final AuthSessionHelper _instance = new AuthSessionHelper();

   public static AuthSessionHelper getInstance() {
      return _instance;
   }

   /**
    * Returns null when there is no current session or token.
    */
   public SamlTokenEx getSsoTokenEx(SsoDomain ssoDomain) {
      return AuthSessionUtil.getSsoTokenEx(ssoDomain);
   }
}
