package com.vmware.vise.vim.commons.interceptors;

import com.vmware.vim.vmomi.client.ext.AggregationInvocationInterceptor;

/**
 * Supplies one interceptor that combines several vmomi invocation interceptors.
 */
public interface VimAggregationInterceptorProvider {

   /**
    * Returns the aggregation invocation interceptor
    *
    * @return AggregationInvocationInterceptor
    */
   AggregationInvocationInterceptor getAggregationInvocationInterceptor();
}
