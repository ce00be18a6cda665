package com.vmware.vise.vim.commons.sso;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vise.util.session.SessionUtil;

import java.util.Map;

/**
 * The SSO tokens of the user of the current session.
 */
public final class AuthSessionUtil {

   /**
    * The session data under which the host's sign-in keeps the user's tokens, a
    * {@code Map<SsoDomain, SamlTokenEx>}.
    */
   public static final String SSO_TOKENS = "SSO_TOKENS";

   private AuthSessionUtil() {
   }

   /**
    * @return the user's token for the domain; null when there is no session or no such token
    */
   @SuppressWarnings("unchecked")
   public static SamlTokenEx getSsoTokenEx(SsoDomain ssoDomain) {
      // Reads from the current request's session, so this is null on a thread without a request. A
      // value of another type fails with ClassCastException on get, not here.
      Map<SsoDomain, SamlTokenEx> tokens = (Map<SsoDomain, SamlTokenEx>) SessionUtil.getData(SSO_TOKENS);
      return tokens != null ? tokens.get(ssoDomain) : null;
   }
}
