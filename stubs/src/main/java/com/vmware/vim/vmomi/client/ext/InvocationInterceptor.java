// Stand-in for the VMOMI client library (outside code): told before and after each call.
package com.vmware.vim.vmomi.client.ext;

public interface InvocationInterceptor {

   void beginInvocation(InvocationContext invocationContext);

   void completeInvocation(InvocationContext invocationContext, boolean success);
}
