// Stand-in for the SSO library (outside code): gives the token for an SSO domain.
package com.vmware.vcenter.apigw.api.sso.tokenmgmt;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;

public interface TokenProvider {

   SamlTokenEx getSamlToken(SsoDomain ssoDomain) throws TokenException;
}
