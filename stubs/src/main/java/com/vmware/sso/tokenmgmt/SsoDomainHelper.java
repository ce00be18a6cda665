// Stand-in for the SSO library (outside code): the local domain and the kind of a domain.
package com.vmware.sso.tokenmgmt;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;

public final class SsoDomainHelper {

   public static final String LOCAL_TYPE = "LOCAL";
   public static final String CLOUD_TYPE = "CLOUD";

   private static final SsoDomain LOCAL = new SsoDomain("local", "local", LOCAL_TYPE);

   private SsoDomainHelper() {
   }

   public static SsoDomain getLocal() {
      return LOCAL;
   }

   public static boolean isCloud(SsoDomain domain) {
      return CLOUD_TYPE.equals(domain.getType());
   }
}
