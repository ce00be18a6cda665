package com.vmware.vise.vim.commons.vcservice;

import javax.annotation.Nonnull;

/**
 * Decides whether a VC can be used by this client; implementations report incompatibility through
 * the result rather than by throwing.
 */
public interface VcServiceCompatibilityChecker {

   /**
    * Evaluates whether the specified {@code VcService} instance is compatible
    * with this vSphere client instance.
    *
    * @param vcService {@code VcService} instance under verification. Cannot be
    * {@code null}.
    *
    * @return the result of the compatibility check of the specified
    * {@code VcService} instance with this vSphere client instance.
    */
   @Nonnull
   public VcServiceCompatibilityResult verify(@Nonnull final VcService vcService);

}
