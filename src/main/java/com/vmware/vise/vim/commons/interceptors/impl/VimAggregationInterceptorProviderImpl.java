package com.vmware.vise.vim.commons.interceptors.impl;

import com.vmware.vim.vmomi.client.ext.AggregationInvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vise.vim.commons.interceptors.VimAggregationInterceptorProvider;

import java.util.Collection;

import org.springframework.util.CollectionUtils;

/**
 * Combines every registered InvocationInterceptor into one aggregation interceptor.
 */
public class VimAggregationInterceptorProviderImpl implements VimAggregationInterceptorProvider {

   private final Collection<InvocationInterceptor> _interceptors;

   /**
    * Default constructor that keeps the reference to all the {@link InvocationInterceptor} beans
    * registered.
    *
    * @param interceptors represents all {@link InvocationInterceptor} spring bean instances
    */
   public VimAggregationInterceptorProviderImpl(Collection<InvocationInterceptor> interceptors) {
      _interceptors = interceptors;
   }

   /**
    * Returns a new aggregation interceptor holding all the registered interceptors
    *
    * @return AggregationInvocationInterceptor
    */
   @Override
   public AggregationInvocationInterceptor getAggregationInvocationInterceptor() {
      // A new aggregation is built on each call, so interceptors registered later do not change
      // ones already returned.
      AggregationInvocationInterceptor aggregationInterceptors = new AggregationInvocationInterceptor();

      // If no interceptors are registered, returns an empty aggregation interceptor
      if (CollectionUtils.isEmpty(_interceptors)) {
         return aggregationInterceptors;
      }

      // Interceptors are added in the iteration order of the collection
      for (InvocationInterceptor interceptor : _interceptors) {
         aggregationInterceptors.addInvocationInterceptor(interceptor);
      }

      return aggregationInterceptors;
   }
}
