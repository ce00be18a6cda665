/*
 * Creates a fresh request context for each VMOMI invocation and has every registered handler
 * configure it, in list order. A handler that throws is logged as a warning and skipped, so the
 * handlers after it still run. The handler list is a copy-on-write list exposed through
 * getHandlers, so callers can add or remove handlers while invocations are iterating over it.
 */
package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link RequestContextProvider} that delegates to all configured instances of
 * {@link ManagedObjectContextHandler}
 */
public class DelegatingRequestContextProvider implements RequestContextProvider {

   private final static Log _logger =
                              LogFactory.getLog(DelegatingRequestContextProvider.class);

   /**
    * Copy-on-write, so each loop in getRequestContext walks a snapshot and concurrent edits never
    * throw ConcurrentModificationException.
    */
   protected final List<ManagedObjectContextHandler> handlers;

   /**
    * Constructor
    *
    * @param contextHandlers {@link ManagedObjectContextHandler} array
    */
   public DelegatingRequestContextProvider(
         ManagedObjectContextHandler... contextHandlers) {

      // An empty varargs call gives an empty list, and getRequestContext then returns an
      // unconfigured context.
      handlers = new CopyOnWriteArrayList<>(contextHandlers);
   }

   /**
    * Returns the live list, so any change made through it applies to every later invocation.
    */
   public List<ManagedObjectContextHandler> getHandlers() {
      return handlers;
   }

   /**
    * Creates {@link RequestContext} for this {@link InvocationContext} and
    * iterates over the plugged {@link ManagedObjectContextHandler} to apply the
    * necessary configuration.
    */
   public RequestContext getRequestContext(InvocationContext invocationContext) {
      RequestContextImpl requestContext = new RequestContextImpl();

      for (ManagedObjectContextHandler handler : handlers) {
         // Any edits a handler made to the context before it threw stay in the returned context.
         try {
            handler.handle(requestContext, invocationContext);
         } catch (Exception ex) {
            // The method name and managed object type are only looked up when warn logging is
            // enabled.
            if (_logger.isWarnEnabled()) {
               String methodName = invocationContext.getMethod().getName();
               String moRefType = invocationContext.getMoRef().getType();

               _logger.warn("Failed to generate RequestContext for "
                     + moRefType + "#" + methodName, ex);
            }
         }
      }

      // Returned even if every handler failed.
      return requestContext;
   }
}
