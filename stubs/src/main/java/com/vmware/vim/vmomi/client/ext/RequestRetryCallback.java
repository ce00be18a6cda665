// Stand-in for the VMOMI client library (outside code): decides whether a failed call is sent
// again.
package com.vmware.vim.vmomi.client.ext;

public interface RequestRetryCallback {

   /** @param count the number of times this call was retried already */
   boolean retry(Exception fault, InvocationContext context, int count);
}
