/*
 * Supplies a new SingleRunner on each get(). Each runner wraps a fresh VcDataRetrieverCallable
 * built over the retriever and VC given here.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.google.common.base.Supplier;
import com.vmware.vise.util.concurrent.SingleRunner;

import java.util.concurrent.Callable;

public class VcDataRetrieverSupplier<T> implements Supplier<SingleRunner<T>> {

   private final VcDataRetriever _vcDataRetriever;

   private final VcService _vcService;

   /**
    * There is no null check here. A null argument fails only in get(), when the callable's
    * Validate check throws IllegalArgumentException.
    */
   public VcDataRetrieverSupplier(final VcDataRetriever vcDataRetriever,
                                  final VcService vcService) {
      _vcDataRetriever = vcDataRetriever;
      _vcService       = vcService;
   }

   @Override
   public SingleRunner<T> get() {
      final Callable<T> task =
         new VcDataRetrieverCallable<T>(_vcDataRetriever, _vcService);

      // Each call builds a separate runner, so any caching set by cacheAndNeverExpire belongs to
      // that runner alone.
      return SingleRunner.<T>newBuilder(task).cacheAndNeverExpire().build();
   }

}
