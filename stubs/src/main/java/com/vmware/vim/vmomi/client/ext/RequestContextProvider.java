// Stand-in for the VMOMI client library (outside code): makes the request context of each call.
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.vmomi.core.RequestContext;

public interface RequestContextProvider {

   RequestContext getRequestContext(InvocationContext invocationContext);
}
