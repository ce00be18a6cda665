// Stand-in for the VMOMI client library (outside code): hands each call to every interceptor
// added, in the order they were added.
package com.vmware.vim.vmomi.client.ext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AggregationInvocationInterceptor implements InvocationInterceptor {

   private final List<InvocationInterceptor> _interceptors = new CopyOnWriteArrayList<>();

   public void addInvocationInterceptor(InvocationInterceptor interceptor) {
      _interceptors.add(interceptor);
   }

   @Override
   public void beginInvocation(InvocationContext invocationContext) {
      for (InvocationInterceptor interceptor : _interceptors) {
         interceptor.beginInvocation(invocationContext);
      }
   }

   @Override
   public void completeInvocation(InvocationContext invocationContext, boolean success) {
      for (InvocationInterceptor interceptor : _interceptors) {
         interceptor.completeInvocation(invocationContext, success);
      }
   }
}
