package com.vmware.vise.vim.commons.vcservice;

/**
 * The servers are not compatible with this client.
 */
public class CompatibilityException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * Unchecked, so it passes through calls that do not declare it.
    */
   public CompatibilityException(String message) {
      super(message);
   }
}
