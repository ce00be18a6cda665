package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.vim.commons.interceptors.VimAggregationInterceptorProvider;
import com.vmware.vise.vim.commons.vmomi.ClientFactory;

import java.util.List;

/**
 * Builds linked VC groups, either with default dependencies or with each dependency supplied.
 */
public interface LinkedVcGroupFactory {

   /**
    * Creates a LinkedVC group for the provide {@link LoginSpec}
    * @param loginSpec - Specification of the login (endpoint, credentials of the
    *        user to log in)
    */
   LinkedVcGroup create(final LoginSpec loginSpec);

   /**
    * Takes every collaborator explicitly, including the endpoints for the group's service hosts.
    */
   LinkedVcGroup create(final LoginSpec loginSpec,
         final VcServiceCompatibilityChecker vcServiceCompatibilityChecker,
         final ConfigurationService configurationService,
         final SSLConfigurationProvider sslConfigurationProvider,
         final VimAggregationInterceptorProvider interceptorProvider,
         final ClientFactory vmomiClientFactory,
         final List<ServiceEndpointEx> serviceHostEndPoints);
}
