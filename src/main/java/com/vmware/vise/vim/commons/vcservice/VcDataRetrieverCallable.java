/*
 * Adapts a VcDataRetriever to a Callable. call() passes the VC fixed at construction to retrieve()
 * and returns its result, letting any exception propagate to whoever runs the task.
 */
package com.vmware.vise.vim.commons.vcservice;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.apache.commons.lang.Validate;

public class VcDataRetrieverCallable<T> implements Callable<T> {

   private final VcDataRetriever _vcDataRetriever;

   private final VcService _vcService;

   public VcDataRetrieverCallable(@Nonnull final VcDataRetriever vcDataRetriever,
                                  @Nonnull final VcService vcService) {
      Validate.notNull(vcDataRetriever);
      Validate.notNull(vcService);

      _vcDataRetriever = vcDataRetriever;
      _vcService = vcService;
   }

   @Override
   @SuppressWarnings("unchecked")
   public T call() throws Exception {
      // The retriever field is a raw type, so this cast is unchecked. A wrong type surfaces later,
      // where the caller uses the value.
      return (T) _vcDataRetriever.retrieve(_vcService);
   }

}
