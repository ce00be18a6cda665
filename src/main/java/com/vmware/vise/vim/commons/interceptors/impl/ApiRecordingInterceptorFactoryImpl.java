package com.vmware.vise.vim.commons.interceptors.impl;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.interceptors.ApiRecordingInterceptorFactory;
import com.vmware.vise.vim.interceptors.ApiRecordingInterceptorProvider;

/**
 * Hands out the recording interceptor only while code capture is on, and a no-op one otherwise.
 */
public class ApiRecordingInterceptorFactoryImpl implements ApiRecordingInterceptorFactory {

   private final ApiRecordingInterceptorProvider _interceptorsRegistry;
   private final ConfigurationService _configService;
   private final boolean _isCodeCaptureFeatureEnabled;
   /**
    * The property is a "disabled" switch, so its absence (default false) leaves code capture on.
    */
   private static final String CODECAPTURE_CONFIG_PROPERTY = "codecapture.disabled";

   /**
    * Constructor to keep reference to registry of vmomi interceptors, that used only if code capture
    * feature is enabled. Otherwise noop interceptor returned.
    *
    * @param interceptorRegistry holds the vmomi interceptor
    */
   public ApiRecordingInterceptorFactoryImpl(ApiRecordingInterceptorProvider interceptorRegistry,
                                             ConfigurationService configService) {
      _interceptorsRegistry = interceptorRegistry;
      _configService = configService;
      // Read once here, so a later change to the property takes effect only for new instances of
      // this factory.
      _isCodeCaptureFeatureEnabled
              = !PropertyUtil.getBooleanProperty(_configService, CODECAPTURE_CONFIG_PROPERTY, false);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.vim.commons.interceptors.ApiRecordingInterceptorFactory#
    * getVmomiInterceptor()
    */
   @Override
   public InvocationInterceptor getVmomiInterceptor() {
      // Callers always get a non-null interceptor, so they need no separate check for the disabled
      // case.
      if (_isCodeCaptureFeatureEnabled) {
         return _interceptorsRegistry.getVmomiRecordingInterceptor();
      } else {
         //Returning noop interceptor instance, if code recording feature disabled
         return new InvocationInterceptor() {
            @Override
            public void beginInvocation(InvocationContext invocationContext) {
               //Do nothing
            }

            @Override
            public void completeInvocation(InvocationContext invocationContext,
                                           boolean success) {
               //Do nothing
            }
         };
      }
   }

}
