package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

/**
 * Handler for setting up {@link RequestContext} for {@link InvocationContext}.
 *
 * @see {@link DelegatingRequestContextProvider}
 */
public interface ManagedObjectContextHandler {

   /**
    * Configures requestContext for the given invocation context.
    *
    * @param requestContext {@link RequestContextImpl}. It is assumed that
    *       implementation will be able to modify it.
    * @param invocationContext {@link InvocationContext}
    */
   void handle(RequestContextImpl requestContext, InvocationContext invocationContext);
}
