/*
 * Checked exception carrying the "error.vc.connectionError" text, looked up once when the class
 * loads and formatted with the service URL, with or without a cause.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vise.vim.commons.I18nUtil;

public class SSPIException extends Exception {

   private static final long serialVersionUID = 1L;
   private static final String SSPI_ERROR = I18nUtil
            .getLocalizedString("error.vc.connectionError");

   public SSPIException(String serviceUrl) {
      super(String.format(SSPI_ERROR, serviceUrl));
   }

   public SSPIException(String serviceUrl, Throwable cause) {
      super(String.format(SSPI_ERROR, serviceUrl), cause);
   }
}
