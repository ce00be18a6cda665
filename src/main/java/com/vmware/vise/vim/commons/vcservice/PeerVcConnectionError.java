/*
 * Runtime fault whose message is the text I18nUtil.getLocalizedString returns for
 * "error.vc.connectionError", formatted with the service URL, and whose cause is the given
 * throwable.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.vim.commons.I18nUtil;

public class PeerVcConnectionError extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   public PeerVcConnectionError(String serviceUrl, Throwable cause) {
      String message = String.format(
            I18nUtil.getLocalizedString("error.vc.connectionError"), serviceUrl);
      setMessage(message);
      initCause(cause);
   }
}
