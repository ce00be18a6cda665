package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.interceptors.VimAggregationInterceptorProvider;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroupFactory;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityChecker;
import com.vmware.vise.vim.commons.vmomi.ClientFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.Validate;

/**
 * Factory class for {@link LinkedVcGroup} and related helper classes.
 *
 * NOTE: by using this you will, almost for sure, bypass certain steps necessary for the proper initialization,
 *       lifecycle events generation and proper functionality of the created VcService and VcServiceConnection
 *       objects. USE AT OWN RISK !!!
 *
 * Objects of this type are service scoped - i.e. they are not bound, in any way, to the current vSphere Web Client
 * session and the user currently using it - i.e. authentication is not performed
 *
 */
public class LinkedVcGroupFactoryImpl implements LinkedVcGroupFactory {

   private final ExecutorService           _executor;
   private final SidecarUrlService  _sidecarUrlService;
   private final ConfigurationService      _configurationService;

   /**
    * Constructor
    *
    * @param executor used during login or other operations that might require interaction with vCenter Server
    * @param sidecarUrlService
    * @param configurationService
    */
   public LinkedVcGroupFactoryImpl(final ExecutorService executor,
                                   final SidecarUrlService sidecarUrlService,
                                   final ConfigurationService configurationService) {
      // All three dependencies are checked up front, so create never passes a null executor or URL
      // service into LinkedVcGroupImpl.
      Validate.notNull(executor);
      Validate.notNull(sidecarUrlService);
      Validate.notNull(configurationService);
      _executor             = executor;
      _sidecarUrlService    = sidecarUrlService;
      _configurationService = configurationService;
   }

   @Override
   public LinkedVcGroup create(LoginSpec loginSpec) {
      try {
         // The null arguments leave the compatibility checker, SSL provider, interceptors, client
         // factory and ignore list to whatever LinkedVcGroupImpl does when they are absent. The
         // configuration service given to the constructor is used here.
         return new LinkedVcGroupImpl(loginSpec,
                                       null, // vcCompatibilityChecker
                                       _configurationService,
                                       null, // sslConfigurationProvider
                                       null, // vimInterceptorsProvider
                                       null, // clientFactory
                                       null, // endpointsToIgnore
                                       _executor,
                                       _sidecarUrlService);
      } catch (Exception ex) {
        // Every checked or unchecked failure from construction is wrapped, so callers only need to
        // catch IllegalArgumentException and can read the cause.
        throw new IllegalArgumentException(ex);
      }
   }

   @Override
   public LinkedVcGroup create(LoginSpec loginSpec,
                               VcServiceCompatibilityChecker vcCompatibilityChecker,
                               ConfigurationService configService,
                               SSLConfigurationProvider sslConfigurationProvider,
                               VimAggregationInterceptorProvider vimInterceptorsProvider,
                               ClientFactory clientFactory,
                               List<ServiceEndpointEx> endpointsToIgnore) {
      try {
         // Unlike the single-argument create, this uses the caller's configService and ignores the
         // one held by the factory; only the executor and URL service always come from the
         // factory.
         return new LinkedVcGroupImpl(loginSpec, 
                                       vcCompatibilityChecker,
                                       configService,
                                       sslConfigurationProvider,
                                       vimInterceptorsProvider,
                                       clientFactory,
                                       endpointsToIgnore,
                                       _executor,
                                       _sidecarUrlService);
      } catch (Exception ex) {
         throw new IllegalArgumentException(ex);
      }
   }
}
