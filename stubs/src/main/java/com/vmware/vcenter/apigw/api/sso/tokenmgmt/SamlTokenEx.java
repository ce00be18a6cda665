// Stand-in for the SSO library (outside code): a SAML token with its domain and signing key.
package com.vmware.vcenter.apigw.api.sso.tokenmgmt;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Optional;

public class SamlTokenEx {

   private final SamlToken _token;
   private final SsoDomain _ssoDomain;
   private final PrivateKey _privateKey;

   public SamlTokenEx(SamlToken token, SsoDomain ssoDomain, PrivateKey privateKey) {
      _token = token;
      _ssoDomain = ssoDomain;
      _privateKey = privateKey;
   }

   public SamlToken getToken() {
      return _token;
   }

   public SsoDomain getSsoDomain() {
      return _ssoDomain;
   }

   public Optional<PrivateKey> getPrivateKey() {
      return Optional.ofNullable(_privateKey);
   }
}
