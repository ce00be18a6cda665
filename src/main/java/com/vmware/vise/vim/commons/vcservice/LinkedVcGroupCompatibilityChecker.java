package com.vmware.vise.vim.commons.vcservice;

import javax.annotation.Nonnull;

/**
 * For the given linked VC group, checks if it is compatible with the UI,
 * otherwise provides info which tells why it's not compatible.
 *
 */
public interface LinkedVcGroupCompatibilityChecker {

   /**
    * Checks the given linked VC group to determine compatibility with the UI
    *
    * @param linkedVcGroup Linked VC group uder check
    * @return Compatibility verification result ({@code NULL} IS NOT ALLOWED)
    */
   LinkedVcGroupCompatibilityResult verify(@Nonnull LinkedVcGroup linkedVcGroup);
}
