// Stand-in for the SSO library (outside code): anything that belongs to an SSO domain.
package com.vmware.sso.tokenmgmt;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;

public interface SsoDomainHolder {

   SsoDomain getSsoDomain();
}
