package com.vmware.vise.vim.commons.interceptors;

import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;

/**
 * Supplies the interceptor used to record vmomi calls made by the client.
 */
public interface ApiRecordingInterceptorFactory {

   /**
    * Returns the invocation interceptor for the vmomi calls
    *
    * @return InvocationInterceptor
    */
   InvocationInterceptor getVmomiInterceptor();
}
