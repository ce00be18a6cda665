// Stand-in for the SSO library (outside code): one fixed token for one domain, never renewed.
package com.vmware.vcenter.apigw.api.sso.tokenmgmt;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;

public class ImmutableSingleDomainNonRenewingTokenProvider implements TokenProvider {

   private final SsoDomain _ssoDomain;
   private final SamlTokenEx _token;

   public ImmutableSingleDomainNonRenewingTokenProvider(SsoDomain ssoDomain, SamlTokenEx token) {
      _ssoDomain = ssoDomain;
      _token = token;
   }

   @Override
   public SamlTokenEx getSamlToken(SsoDomain ssoDomain) throws TokenException {
      if (!_ssoDomain.equals(ssoDomain)) {
         throw new TokenException("No token for SSO domain " + ssoDomain);
      }
      return _token;
   }
}
