package com.vmware.vise.vim.commons.vcservice;

import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * <p>
 * Expert interface which specifies how to retrieve a value from VC.
 * </p>
 *
 * <p>
 * Implementations should not be used directly, use
 * {@link com.vmware.vise.util.concurrent.SingleRunner} instead.
 * </p>
 *
 */
@VisibleForTesting
public interface VcDataRetriever<T> {

   /**
    * <p>
    * Expert method which retrieves a value from VC.
    * </p>
    *
    * @param vcService the VC as targeted by this retrieve call.
    *
    * @return retrieved value
    *
    * @throws Exception if the value could not be retrieved because of an error
    */
   T retrieve(@Nonnull final VcService vcService) throws Exception;

}
