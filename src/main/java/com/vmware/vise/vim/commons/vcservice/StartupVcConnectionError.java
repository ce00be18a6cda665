/*
 * Runtime fault like the peer connection error, but the message text is looked up once at class
 * load. The message is formatted with the service URL and the cause is attached.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.vim.commons.I18nUtil;

public class StartupVcConnectionError extends RuntimeFault {

   private static final long serialVersionUID = 1L;
   private static final String CONNECTION_ERROR = I18nUtil.getLocalizedString("error.vc.connectionError");

   public StartupVcConnectionError(String serviceUrl, Throwable cause) {
      setMessage(String.format(CONNECTION_ERROR, serviceUrl));
      initCause(cause);
   }
}
