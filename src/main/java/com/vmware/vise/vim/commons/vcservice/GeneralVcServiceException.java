package com.vmware.vise.vim.commons.vcservice;

/**
 * General or unexpected exception thrown by the internal connection with VC
 */
public class GeneralVcServiceException extends RuntimeException {

   /**
    * generated serial verstion UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Unchecked, so callers of VC service methods need not declare it.
    */
   public GeneralVcServiceException() {
      super();
   }

   public GeneralVcServiceException(final String message) {
      super(message);
   }

   public GeneralVcServiceException(final Throwable cause) {
      super(cause);
   }

   public GeneralVcServiceException(final String message, final Throwable cause) {
      super(message, cause);
   }

}
