package com.vmware.vise.vim.interceptors;

import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;

/**
 * Gives the interceptor that records the API calls made to servers, so that they can be shown to
 * the user as code. Handed in by the host.
 */
public interface ApiRecordingInterceptorProvider {

   /**
    * Returns the interceptor that records calls made through VMOMI clients.
    */
   InvocationInterceptor getVmomiRecordingInterceptor();
}
