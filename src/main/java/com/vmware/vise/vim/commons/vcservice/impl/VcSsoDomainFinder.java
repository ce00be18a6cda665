package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vise.util.Optional;

/**
 * Abstraction that hides the complexity of finding the SsoDomain of a particular VcService.
 *
 */
public interface VcSsoDomainFinder {
   /**
    * Finds a VC's SsoDomain when given service guid.
    *
    * @param serviceGuid VC's instance uuid
    * @return an optional containing the SsoDomain, or empty optional if not found
    */
   Optional<SsoDomain> findDomainByServiceGuid(String serviceGuid);
}
